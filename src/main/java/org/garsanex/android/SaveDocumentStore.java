/*
 * Keeps a fixed set of save files in a folder the user picked through the Storage Access
 * Framework, building every document URI from the granted tree URI. list scans the folder's direct
 * children and maps each recognised save name to its document URI, rejecting conflict copies,
 * folders and duplicate names; read loads those documents through list. probe checks that the
 * provider lets the app create, write and rename a file. publish stages each new save under a
 * hidden name and verifies it, moves each original aside as a backup, renames the staged copy into
 * place and re-reads the folder. If any step throws, publish removes the new copies and restores
 * the backups.
 */
package org.garsanex.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

final class SaveDocumentStore {
    final ContentResolver resolver;
    /**
     * Tree URI granted by the document picker; directory and every child URI are derived from it
     * plus a document ID.
     */
    final Uri tree;

    SaveDocumentStore(Context context, Uri tree) {
        this.resolver = context.getContentResolver();
        this.tree = tree;
    }

    /**
     * Converts the tree URI into the document URI of the tree's root folder, which createDocument
     * needs as the parent.
     */
    Uri directory() {
        return DocumentsContract.buildDocumentUriUsingTree(
            tree, DocumentsContract.getTreeDocumentId(tree));
    }

    Map<String, Uri> list() throws IOException {
        Map<String, Uri> found = new TreeMap<>();
        String[] columns = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE
        };
        // Lists only the direct children of the tree root, so saves in subfolders are never found.
        try (Cursor cursor = resolver.query(
            DocumentsContract.buildChildDocumentsUriUsingTree(
                tree, DocumentsContract.getTreeDocumentId(tree)),
            columns, null, null, null)) {
            if (cursor == null) {
                throw new IOException("The selected save folder is unavailable");
            }
            int scanned = 0;
            while (cursor.moveToNext()) {
                // The count is raised before the check, so the 257th child row of any kind throws;
                // a folder with 300 entries fails even if none of them is a save.
                if (++scanned > 256) {
                    throw new IOException("Choose a dedicated save folder, not an entire storage volume");
                }
                // Column indices follow the columns array: 0 is the document ID, 1 the display
                // name and 2 the MIME type.
                String name = cursor.getString(1);
                if (name == null) {
                    continue;
                }
                // This runs before the NAMES filter, so a matching conflict name aborts the whole
                // listing instead of being skipped.
                if (name.contains("sync-conflict") && (name.startsWith("save0") || name.startsWith("system"))) {
                    throw new IOException("Resolve the Syncthing conflict files before syncing saves");
                }
                if (!SaveFilesCore.NAMES.contains(name)) {
                    continue;
                }
                // A recognised save name that belongs to a directory is an error, not something to
                // skip.
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))) {
                    throw new IOException("A save filename is a folder");
                }
                // put returns the URI already stored for that name, so a second child with the
                // same display name throws instead of silently replacing the first.
                if (found.put(name, DocumentsContract.buildDocumentUriUsingTree(
                    tree, cursor.getString(0))) != null) {
                    throw new IOException("Duplicate save filename in folder");
                }
            }
        } catch (SecurityException error) {
            // A SecurityException from the query is rewrapped, so callers only handle IOException.
            throw new IOException("Save folder permission was lost. Choose the folder again.", error);
        }
        return found;
    }

    /**
     * Reads every listed save, passing SaveFilesCore.size for that name as the length argument to
     * SaveFilesCore.read; the TreeMap keeps the names sorted.
     */
    Map<String, byte[]> read() throws IOException {
        Map<String, byte[]> result = new TreeMap<>();
        for (Map.Entry<String, Uri> entry : list().entrySet()) {
            try (InputStream stream = resolver.openInputStream(entry.getValue())) {
                SaveFilesCore.add(result, entry.getKey(),
                    SaveFilesCore.read(stream, SaveFilesCore.size(entry.getKey())));
            }
        }
        return result;
    }

    /**
     * Creates a uniquely named hidden scratch file, writes one byte in truncate mode and renames
     * it, the same create, write and rename steps that publish depends on.
     */
    void probe() throws IOException {
        Uri probe = null;
        Uri renamed = null;
        try {
            probe = DocumentsContract.createDocument(
                resolver, directory(), "application/octet-stream",
                ".retuned-write-check-" + UUID.randomUUID());
            if (probe == null) {
                throw new IOException("Folder is not writable");
            }
            try (OutputStream stream = resolver.openOutputStream(probe, "wt")) {
                if (stream == null) {
                    throw new IOException("Folder is not writable");
                }
                stream.write(1);
            }
            renamed = rename(probe, ".retuned-write-check-renamed-" + UUID.randomUUID());
        } finally {
            // A rename can give the document a new URI, so after a successful rename the renamed
            // URI is deleted, and otherwise the original probe URI is. Delete failures are ignored
            // so cleanup never replaces the outcome of the try block.
            if (renamed != null) {
                try {
                    DocumentsContract.deleteDocument(resolver, renamed);
                } catch (Exception ignored) {
                }
            } else if (probe != null) {
                try {
                    DocumentsContract.deleteDocument(resolver, probe);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Callers must use the returned URI from then on. A null result is treated as the provider not
     * supporting rename.
     */
    private Uri rename(Uri document, String name) throws IOException {
        Uri renamed = DocumentsContract.renameDocument(resolver, document, name);
        if (renamed == null) {
            throw new IOException("This folder provider cannot safely replace save files. Choose a local Documents folder.");
        }
        return renamed;
    }

    /**
     * Reads back the display name to confirm the provider kept exactly the requested name.
     */
    private void requireName(Uri document, String expected) throws IOException {
        try (Cursor cursor = resolver.query(document,
            new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst() || !expected.equals(cursor.getString(0))) {
                throw new IOException("Folder provider changed the requested filename");
            }
        }
    }

    /**
     * verifiedFolderDigest is the folder state the caller expects; SaveFilesCore.mayPublish checks
     * it against the current folder contents and the new files before anything is written.
     */
    void publish(Map<String, byte[]> files, String verifiedFolderDigest) throws IOException {
        // An empty map returns before any folder access, so it never clears the folder.
        if (files.isEmpty()) {
            return;
        }
        Map<String, byte[]> before = read();
        if (!SaveFilesCore.mayPublish(verifiedFolderDigest, before, files)) {
            throw new IOException("Save conflict: the selected folder changed during play. Return to startup to choose which saves to keep.");
        }
        // Nothing to write when the folder already holds these saves.
        if (SaveFilesCore.digest(before).equals(SaveFilesCore.digest(files))) {
            return;
        }
        // existing holds the current document URIs; staged, backups and published record what each
        // phase has produced, so the catch and finally blocks know what to undo.
        Map<String, Uri> existing = list();
        Map<String, Uri> staged = new TreeMap<>();
        Map<String, Uri> backups = new TreeMap<>();
        Map<String, Uri> published = new TreeMap<>();
        // One token per call keeps this run's staging and backup names apart from leftovers of
        // earlier runs.
        String token = UUID.randomUUID().toString();
        try {
            // Phase one writes every file to a hidden staging document and reads it back byte for
            // byte before any original is touched.
            for (Map.Entry<String, byte[]> entry : files.entrySet()) {
                Uri temporary = DocumentsContract.createDocument(
                    resolver, directory(), "application/octet-stream",
                    ".retuned-stage-" + token + "-" + entry.getKey());
                if (temporary == null) {
                    throw new IOException("Cannot create a save in this folder");
                }
                // Recorded before writing, so the finally block deletes the document even if the
                // write or the check fails.
                staged.put(entry.getKey(), temporary);
                try (OutputStream stream = resolver.openOutputStream(temporary, "wt")) {
                    if (stream == null) {
                        throw new IOException("Cannot write a save in this folder");
                    }
                    stream.write(entry.getValue());
                }
                try (InputStream stream = resolver.openInputStream(temporary)) {
                    if (!Arrays.equals(entry.getValue(),
                        SaveFilesCore.read(stream, entry.getValue().length))) {
                        throw new IOException("Save write verification failed");
                    }
                }
            }

            // Re-reading after staging catches changes to the saves made while staging ran;
            // nothing has been renamed yet at this point.
            Map<String, byte[]> allBefore = read();
            if (!SaveFilesCore.digest(allBefore).equals(SaveFilesCore.digest(before))) {
                throw new IOException("Save folder changed during sync. Existing saves were left untouched.");
            }
            // Move each original aside before publishing its replacement, so a
            // failure can put the original back.
            for (String name : files.keySet()) {
                // A name with no existing document is published without a backup. The backup's
                // bytes are compared with the before snapshot, so a save altered since the first
                // read aborts the publish instead of being discarded.
                if (existing.containsKey(name)) {
                    backups.put(name, rename(existing.get(name), ".retuned-backup-" + token + "-" + name));
                    try (InputStream stream = resolver.openInputStream(backups.get(name))) {
                        if (!Arrays.equals(before.get(name), SaveFilesCore.read(stream, SaveFilesCore.size(name)))) {
                            throw new IOException("Save changed while publishing; recovering original files");
                        }
                    }
                }
                // Once the original has moved aside the name must be free; if it is listed again,
                // another document took it and publishing stops.
                if (list().containsKey(name)) {
                    throw new IOException("A save appeared during publishing; existing files were preserved");
                }
                Uri target = rename(staged.get(name), name);
                // Removed from staged once renamed, so the finally block does not delete the
                // published file.
                staged.remove(name);
                published.put(name, target);
                // Checked after the file is recorded in published, so a wrong name is still
                // cleaned up by the catch block.
                requireName(target, name);
            }
            // The final check reads the whole folder and requires every requested file to hold
            // exactly its new bytes.
            Map<String, byte[]> allAfter = read();
            for (Map.Entry<String, byte[]> entry : files.entrySet()) {
                if (!Arrays.equals(entry.getValue(), allAfter.get(entry.getKey()))) {
                    throw new IOException("Save folder changed before sync verification completed");
                }
            }
        } catch (Exception error) {
            // Remove published copies that still hold the new bytes, then
            // restore the originals under their own names.
            for (Map.Entry<String, Uri> entry : published.entrySet()) {
                // A copy is deleted only if it still equals what this call wrote; the IOException
                // thrown otherwise is swallowed by the same catch, which leaves the changed file
                // in place.
                try (InputStream stream = resolver.openInputStream(entry.getValue())) {
                    if (!Arrays.equals(files.get(entry.getKey()), SaveFilesCore.read(
                        stream, files.get(entry.getKey()).length))) {
                        throw new IOException("Save changed during recovery");
                    }
                    DocumentsContract.deleteDocument(resolver, entry.getValue());
                } catch (Exception ignored) {
                }
            }
            // A backup is renamed back only if its name is not listed; if the listing or the
            // rename fails, the backup stays under its recovery name.
            for (Map.Entry<String, Uri> entry : backups.entrySet()) {
                try {
                    if (!list().containsKey(entry.getKey())) {
                        rename(entry.getValue(), entry.getKey());
                    }
                } catch (Exception ignored) {
                }
            }
            // Every failure is rethrown as one IOException that keeps the original message and
            // cause.
            throw new IOException(
                "Save folder update failed. App saves are preserved; recovery copies may remain in the selected folder. "
                    + (error.getMessage() == null ? "" : error.getMessage()), error);
        } finally {
            // Runs on both success and failure; staged now holds only copies that were never
            // renamed into place.
            for (Uri temporary : staged.values()) {
                try {
                    DocumentsContract.deleteDocument(resolver, temporary);
                } catch (Exception ignored) {
                }
            }
        }
        // Reached only after verification succeeds, so the originals' backups are deleted only
        // once the new set is confirmed.
        for (Uri backup : backups.values()) {
            try {
                DocumentsContract.deleteDocument(resolver, backup);
            } catch (Exception ignored) {
            }
        }
    }

}
