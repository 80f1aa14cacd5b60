/*
 * Lets the user pick a folder with the system document-tree picker, then indexes it on a
 * background thread into a fresh private directory. Each texture image becomes an empty
 * placeholder file at its relative path, and JSON files are copied in. A map from placeholder path
 * to document URI is saved next to them. The activity must pass the picker result to result();
 * afterwards take() hands out the new index path once, status() reports progress or errors, and
 * read() turns a placeholder path back into the document's bytes. The constructor reloads the last
 * index and points the startup config at it.
 */
package org.garsanex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class TextureFolder {
	private final Activity activity;
	/**
	 * Request code the activity must match before forwarding a result to result().
	 */
	public static final int REQUEST = 0x1204;
	/**
	 * Placeholder absolute path → document URI string; filled on the indexing thread and read from
	 * other threads.
	 */
	private final Map<String, String> documents = new ConcurrentHashMap<>();
	private final android.content.SharedPreferences preferences;
	/**
	 * New index path waiting for take(); read and written under this object's lock.
	 */
	private volatile String selection = "";
	private volatile String status = "";
	/**
	 * Set when the picker opens; cleared when it fails, when result() rejects the pick, or when
	 * indexing ends.
	 */
	private volatile boolean busy = false;

	public TextureFolder(Activity activity) {
		this.activity = activity;
		preferences = activity.getSharedPreferences("texture-folder", Context.MODE_PRIVATE);
		// Stored index directory; empty until a folder has been indexed once.
		String text = preferences.getString("index", "");
		if (!text.isEmpty()) try {
			loadIndex(new File(text));
			// The config is updated only after the index loads; failure of either just sets a
			// status asking for a new pick.
			updateStartupConfig(text);
		} catch (Exception error) {
			status = "Choose your texture folder again: " + message(error);
		}
	}

	private static String message(Exception error) {
		return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
	}

	public void choose() {
		activity.runOnUiThread(() -> {
			// Repeated requests are ignored while a pick or an index run is in progress.
			if (busy) return; busy = true; status = "Choose a texture folder.";
			try {
				var intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
				activity.startActivityForResult(intent, REQUEST);
			} catch (Exception error) { busy = false; status = "Could not open folder picker: " + message(error); }
		});
	}

	/** Return and clear the most recently selected texture folder. */
	public String take() { synchronized (this) { var value = selection; selection = ""; return value; } }
	public String status() { return status; }

	public void result(int code, Intent data) {
		if (code != Activity.RESULT_OK || data == null || data.getData() == null) { busy = false; status = "Folder selection cancelled; your existing textures are unchanged."; return; }
		var tree = data.getData();
		// A persistable read grant keeps the document URIs readable after the app restarts.
		try { activity.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
		catch (Exception error) { busy = false; status = "Could not keep folder permission: " + message(error); return; }
		status = "Finding textures in all subfolders...";
		new Thread(() -> {
			// Each run writes into a new random directory, so a failed run never disturbs the
			// index in use.
			var destination = new File(new File(activity.getFilesDir(), "retuned-texture-links"), UUID.randomUUID().toString());
			try {
				if (!destination.mkdirs()) throw new IOException("Cannot create texture index");
				var links = new HashMap<String, String>();
				// Breadth-first queue of {document id, relative path, depth as text}, starting at
				// the tree root.
				var pending = new ArrayDeque<String[]>(); pending.add(new String[] { DocumentsContract.getTreeDocumentId(tree), "", "0" });
				var seen = new HashSet<String>(); int indexed = 0, scanned = 0;
				while (!pending.isEmpty()) {
					// Skips document ids already visited, so a repeated id cannot loop the scan.
					var folder = pending.remove(); if (!seen.add(folder[0])) continue;
					int depth = Integer.parseInt(folder[2]); if (depth > 128) throw new IOException("Too many nested folders");
					var uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, folder[0]);
					var projection = new String[] {
							DocumentsContract.Document.COLUMN_DOCUMENT_ID,
							DocumentsContract.Document.COLUMN_DISPLAY_NAME,
							DocumentsContract.Document.COLUMN_MIME_TYPE };
					try (var cursor = activity.getContentResolver().query(uri, projection, null, null, null)) {
						if (cursor == null) throw new IOException("Cannot read the selected folder");
						while (cursor.moveToNext()) {
							// Counts every child row across all folders, capping one scan at
							// 200,000 entries.
							if (++scanned > 200_000) throw new IOException("Too many files in selected folder");
							String id = cursor.getString(0), name = cursor.getString(1), mime = cursor.getString(2);
							// Names that are empty, dot entries, or that contain a separator are
							// skipped, so a name can never add or climb path segments.
							if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
									|| name.contains("/") || name.contains("\\")) continue;
							// E.g. folder path "hires" and name "a.png" give "hires/a.png".
							String relative = folder[1].isEmpty() ? name : folder[1] + "/" + name;
							if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime))
								pending.add(new String[] { id, relative, Integer.toString(depth + 1) });
							else if (name.toLowerCase(java.util.Locale.ROOT).endsWith(".png")
									|| name.toLowerCase(java.util.Locale.ROOT).endsWith(".dds")
									|| name.toLowerCase(java.util.Locale.ROOT).endsWith(".ktx")
									|| name.toLowerCase(java.util.Locale.ROOT).endsWith(".json")) {
								var document = DocumentsContract.buildDocumentUriUsingTree(tree, id);
								var placeholder = new File(destination, relative);
								var parent = placeholder.getParentFile();
								// Appending the separator keeps a sibling directory whose name
								// merely starts with the destination's name from passing.
								if (!placeholder.getCanonicalPath().startsWith(destination.getCanonicalPath() + File.separator))
									throw new IOException("Invalid texture path");
								if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot index subfolder");
								if (name.toLowerCase(java.util.Locale.ROOT).endsWith(".json")) {
									// JSON files are copied, capped at 4 << 20 = 4,194,304 bytes.
									try (var output = new FileOutputStream(placeholder)) { output.write(readUri(document, 4 << 20)); }
								} else {
									// Images get empty placeholders; createNewFile fails when that
									// relative path was already created.
									if (!placeholder.createNewFile()) throw new IOException("Duplicate texture filename");
									links.put(placeholder.getAbsolutePath(), document.toString()); indexed++;
								}
							}
						}
					}
				}
				// JSON files alone do not count, and the catch below deletes the partial
				// directory.
				if (indexed == 0) throw new IOException("No texture images found in that folder");
				// The link map is saved inside the index so the constructor can reload it.
				try (var output = new FileOutputStream(new File(destination, ".document-links"))) {
					output.write(new JSONObject(links).toString().getBytes(StandardCharsets.UTF_8)); }
				// Adds to the existing map; earlier entries stay readable.
				documents.putAll(links);
				preferences.edit().putString("index", destination.getAbsolutePath()).putString("tree", tree.toString()).apply();
				// Published under the same lock that take() uses.
				synchronized (this) { selection = destination.getAbsolutePath(); }
				status = indexed + " texture images found. Source files stay in your selected folder.";
			} catch (Exception error) {
				status = "Could not use texture folder: " + message(error) + ". Existing textures are unchanged.";
				delete(destination);
			} finally { busy = false; }
		}, "texture-folder-index").start();
	}

	/**
	 * Reads the whole stream into memory. The limit test is written as size > maximum - count to
	 * avoid int overflow: with maximum 4194304, size 4194300 and count 10, 4194300 > 4194294
	 * throws.
	 */
	private byte[] readUri(Uri uri, int maximum) throws IOException {
		try (var input = activity.getContentResolver().openInputStream(uri);
				var output = new ByteArrayOutputStream()) {
			if (input == null) throw new IOException("Cannot read selected texture");
			byte[] buffer = new byte[64 * 1024]; int count;
			while ((count = input.read(buffer)) != -1) {
				if (output.size() > maximum - count) throw new IOException("Texture file is too large");
				output.write(buffer, 0, count);
			}
			return output.toByteArray();
		}
	}

	/** Read the bytes of an indexed texture through its document link. */
	public byte[] read(String path) {
		// Returns null on any failure and records it in status; files are capped at 256 MiB.
		try {
			String documentText = documents.get(path);
			if (documentText == null) throw new IOException("Folder permission or index is missing");
			return readUri(Uri.parse(documentText), 256 << 20);
		} catch (Exception error) {
			status = "Texture access failed: " + message(error) + ". Choose the folder again.";
			return null;
		}
	}

	/**
	 * Throws if the link file is missing or not valid JSON; the constructor turns that into a
	 * status message.
	 */
	private void loadIndex(File directory) throws Exception {
		var json = new JSONObject(new String(java.nio.file.Files.readAllBytes(new File(directory, ".document-links").toPath()),
				StandardCharsets.UTF_8));
		var keys = json.keys(); while (keys.hasNext()) { String key = keys.next(); documents.put(key, json.getString(key)); }
	}

	/**
	 * Does nothing when the config file is absent, and creates missing nested objects. It skips
	 * the write when LoadDirectory already equals the directory, without checking
	 * LoadCustomTextures.
	 */
	private void updateStartupConfig(String directory) throws Exception {
		var config = new File(activity.getExternalFilesDir(null), "config/native-game.json");
		if (!config.isFile()) return;
		var root = new JSONObject(new String(java.nio.file.Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
		var packs = root.optJSONObject("TexturePacks"); if (packs == null) { packs = new JSONObject(); root.put("TexturePacks", packs); }
		var azahar = packs.optJSONObject("Azahar"); if (azahar == null) { azahar = new JSONObject(); packs.put("Azahar", azahar); }
		if (directory.equals(azahar.optString("LoadDirectory"))) return;
		azahar.put("LoadDirectory", directory); azahar.put("LoadCustomTextures", true);
		// AtomicFile writes to a temporary file and swaps it in on finishWrite; failWrite discards
		// it, leaving the old config intact.
		var atomic = new AtomicFile(config); var output = atomic.startWrite();
		try { output.write(root.toString(2).getBytes(StandardCharsets.UTF_8)); atomic.finishWrite(output); }
		catch (Exception error) { atomic.failWrite(output); throw error; }
	}

	/**
	 * Children are deleted first because File.delete removes only empty directories; failures are
	 * ignored.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles(); if (children != null) for (File child : children) delete(child);
		file.delete();
	}
}
