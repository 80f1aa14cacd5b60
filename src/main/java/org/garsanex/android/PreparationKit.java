/*
 * Installs the tool bundle shipped in the APK assets into a private directory named after its
 * SHA-256 checksum, and returns that directory. A small JSON manifest supplies the format tag, the
 * expected checksum and the total unpacked size. The zip is extracted into a uniquely named
 * staging directory while its raw bytes are hashed. Only when both size and hash match is a marker
 * file written and the staging directory renamed into place. A directory that already holds the
 * marker is returned at once, and any failure removes the staging tree.
 */
package org.garsanex.android;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Extracts the bundled preparation tools into app storage after checking their size and checksum.
 */
final class PreparationKit {
    /**
     * Throws IOException for a missing manifest, a bad format, checksum or size field, a refused
     * or oversized archive, or a hash mismatch. Repeated calls with the same kit reuse the first
     * finished install.
     */
    static File install(Context context) throws Exception {
        final JSONObject manifest;
        try (InputStream input = context.getAssets().open("retuned/preparation-kit.json")) {
            ByteArrayOutputStream json = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int read; (read = input.read(chunk)) != -1; ) {
                // The manifest is capped at 16384 bytes, counted across reads before parsing, so a
                // 16385-byte manifest fails on its last chunk.
                if (json.size() + read > 16384) throw new IOException("Invalid tools manifest");
                json.write(chunk, 0, read);
            }
            manifest = new JSONObject(json.toString("UTF-8"));
        } catch (FileNotFoundException e) {
            throw new IOException("ROM preparation tools are not included in this build.", e);
        }
        if (!"retuned_preparation_asset_v1".equals(manifest.getString("format")))
            throw new IOException("Unsupported preparation tools");
        String expected = manifest.getString("sha256");
        // Only lowercase hex is accepted, because the value is compared directly with the
        // lowercase digest built below and also names the install directory.
        if (!expected.matches("[0-9a-f]{64}")) throw new IOException("Invalid tools checksum");
        long declared = manifest.getLong("unpacked_bytes");
        // The unpacked size must lie between one byte and 1 GiB; it bounds the extraction loop
        // below.
        if (declared < 1 || declared > 1024L * 1024L * 1024L)
            throw new IOException("Invalid tools size");

        File installations = new File(context.getFilesDir(), "preparation-tools");
        if (!installations.isDirectory() && !installations.mkdirs())
            throw new IOException("Cannot create tools directory");
        File destination = new File(installations, expected);
        // A directory without the marker counts as unfinished and is replaced later, not reused.
        if (new File(destination, "complete").isFile()) return destination;

        // The random suffix keeps concurrent or earlier interrupted installs from sharing a
        // staging directory.
        File staging = new File(installations, ".install-" + UUID.randomUUID());
        if (!staging.mkdir()) throw new IOException("Cannot stage preparation tools");
        boolean installed = false;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The zip reader pulls its bytes through the digest stream, so the hash covers the
            // compressed archive file, not the extracted contents.
            try (InputStream source = context.getAssets().open("retuned/preparation-kit.zip");
                 DigestInputStream digested = new DigestInputStream(source, digest);
                 ZipInputStream zip = new ZipInputStream(digested)) {
                long actual = 0;
                int entries = 0;
                byte[] buffer = new byte[64 * 1024];
                HashSet<String> names = new HashSet<>();
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    // More than 100000 entries, or any name seen twice, rejects the whole archive.
                    if (++entries > 100_000 || !names.add(entry.getName()))
                        throw new IOException("Invalid tools archive");
                    File output = new File(staging, entry.getName());
                    String root = staging.getCanonicalPath();
                    // Canonical paths resolve any .. parts, so an entry such as ../x lands outside
                    // the staging root and is refused. The root itself is refused too, because the
                    // separator is required.
                    if (!output.getCanonicalPath().startsWith(root + File.separator))
                        throw new IOException("Unsafe tools archive path");
                    if (entry.isDirectory()) {
                        if (!output.isDirectory() && !output.mkdirs())
                            throw new IOException("Cannot create tools folder");
                        continue;
                    }
                    File parent = output.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs())
                        throw new IOException("Cannot create tools folder");
                    try (OutputStream file = new FileOutputStream(output)) {
                        for (int read; (read = zip.read(buffer)) != -1; ) {
                            // The count spans all entries, so with a declared size of 1000,
                            // entries of 600 and 401 bytes fail during the second one.
                            actual += read;
                            if (actual > declared)
                                throw new IOException("Tools archive exceeds declared size");
                            file.write(buffer, 0, read);
                        }
                    }
                    if (!output.setReadOnly()) throw new IOException("Cannot protect preparation tools");
                }
                // Drains whatever follows the last entry so the digest has seen the whole archive
                // before it is finished.
                while (digested.read(buffer) != -1) {}
                // Falling short of the declared size is an error, just as exceeding it is.
                if (actual != declared) throw new IOException("Incomplete preparation tools");
            }
            StringBuilder actual = new StringBuilder();
            // Masking with 255 turns a negative byte into 0 to 255, so -1 prints as ff and every
            // byte gives two digits.
            for (byte b : digest.digest())
                actual.append(String.format(Locale.ROOT, "%02x", b & 255));
            if (!expected.equals(actual.toString()))
                throw new IOException("Preparation tools failed their checksum");
            // The marker is written before the rename, so only a finished tree can look reusable.
            try (FileOutputStream marker = new FileOutputStream(new File(staging, "complete"))) {
                marker.write(expected.getBytes(StandardCharsets.US_ASCII));
                marker.getFD().sync();
            }
            // Reached only when the destination lacks the marker, so this clears an unfinished
            // tree that would otherwise block the rename.
            if (destination.exists()) deleteTree(destination);
            if (!staging.renameTo(destination)) throw new IOException("Cannot activate preparation tools");
            installed = true;
            return destination;
        } finally {
            // Any exception, including a failed checksum, leaves installed false and removes the
            // staging tree.
            if (!installed) deleteTree(staging);
        }
    }

    /**
     * Deletes depth first. A symbolic link is removed as a link without visiting its target, and a
     * path that has already disappeared is not an error.
     */
    static void deleteTree(File path) throws IOException {
        if (Files.isSymbolicLink(path.toPath())) {
            Files.deleteIfExists(path.toPath());
            return;
        }
        File[] children = path.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        if (path.exists() && !path.delete()) throw new IOException("Cannot remove interrupted preparation tools");
    }
}
