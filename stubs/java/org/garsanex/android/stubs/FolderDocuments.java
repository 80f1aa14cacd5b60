/*
 * STAND-IN for Android's document storage and its pickers, for development runs and tests only:
 * a DocumentsProvider over a folder on disk, so that picker results are real content URIs.
 * Document ids are paths relative to the folder, "." being the folder itself. Runs and tests
 * register it with register(folder); the app's manifest does not name it.
 */
package org.garsanex.android.stubs;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * Keeps the folder from the latest register call in a static field, which every query, open,
 * create, rename and delete resolves document ids against, so register must run before the
 * provider is used.
 */
public final class FolderDocuments extends DocumentsProvider {
  public static final String AUTHORITY = "org.garsanex.android.stubs.documents";
  private static final String[] DOCUMENT = { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
      Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS };
  private static File folder;

  /** Serves folder as this provider's one root. Robolectric drops providers between tests. */
  public static void register(File folder) {
    FolderDocuments.folder = folder;
    folder.mkdirs();
    ProviderInfo info = new ProviderInfo();
    info.authority = AUTHORITY;
    info.exported = true;
    info.grantUriPermissions = true;
    info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
    Robolectric.buildContentProvider(FolderDocuments.class).create(info);
  }

  /** A picked file, as ACTION_OPEN_DOCUMENT or ACTION_CREATE_DOCUMENT returns it. */
  public static Uri document(String id) { return DocumentsContract.buildDocumentUri(AUTHORITY, id); }

  /** A picked folder, as ACTION_OPEN_DOCUMENT_TREE returns it. */
  public static Uri tree(String id) { return DocumentsContract.buildTreeDocumentUri(AUTHORITY, id); }

  private static File file(String id) throws FileNotFoundException {
    File file = new File(folder, id);
    if (!file.exists()) throw new FileNotFoundException("No document " + id);
    return file;
  }

  private static String child(String parent, String name) { return parent.equals(".") ? name : parent + "/" + name; }

  private static void row(MatrixCursor cursor, String id, File file) {
    String mime = file.isDirectory() ? Document.MIME_TYPE_DIR : MimeTypeMap.getSingleton().getMimeTypeFromExtension(
        MimeTypeMap.getFileExtensionFromUrl(file.getName()));
    cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
        .add(Document.COLUMN_MIME_TYPE, mime == null ? "application/octet-stream" : mime)
        .add(Document.COLUMN_SIZE, file.length())
        .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
            | Document.FLAG_SUPPORTS_RENAME | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0));
  }

  @Override public boolean onCreate() { return true; }

  @Override public Cursor queryRoots(String[] projection) {
    MatrixCursor cursor = new MatrixCursor(projection != null ? projection
        : new String[] { Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS });
    cursor.newRow().add(Root.COLUMN_ROOT_ID, "folder").add(Root.COLUMN_DOCUMENT_ID, ".").add(Root.COLUMN_TITLE, folder.getName())
        .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_LOCAL_ONLY | Root.FLAG_SUPPORTS_IS_CHILD);
    return cursor;
  }

  @Override public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
    MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT);
    row(cursor, id, file(id));
    return cursor;
  }

  @Override public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) throws FileNotFoundException {
    MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT);
    File[] children = file(parent).listFiles();
    if (children != null) for (File child : children) row(cursor, child(parent, child.getName()), child);
    return cursor;
  }

  @Override public boolean isChildDocument(String parent, String id) {
    return parent.equals(".") || id.startsWith(parent + "/");
  }

  @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
  }

  /**
   * If the name already exists, this throws, because createNewFile or mkdir returns false;
   * Android's own file-backed storage provider instead makes the name unique, for example by
   * adding a number in brackets.
   */
  @Override public String createDocument(String parent, String mime, String name) throws FileNotFoundException {
    String id = child(parent, name);
    File file = new File(file(parent), name);
    try {
      if (!(Document.MIME_TYPE_DIR.equals(mime) ? file.mkdir() : file.createNewFile()))
        throw new FileNotFoundException("Cannot create " + id);
    } catch (IOException error) {
      throw new FileNotFoundException(error.getMessage());
    }
    return id;
  }

  @Override public String renameDocument(String id, String name) throws FileNotFoundException {
    File file = file(id);
    String parent = id.contains("/") ? id.substring(0, id.lastIndexOf('/')) : ".";
    if (!file.renameTo(new File(file.getParentFile(), name))) throw new FileNotFoundException("Cannot rename " + id);
    return child(parent, name);
  }

  @Override public void deleteDocument(String id) throws FileNotFoundException {
    if (!file(id).delete()) throw new FileNotFoundException("Cannot delete " + id);
  }
}
