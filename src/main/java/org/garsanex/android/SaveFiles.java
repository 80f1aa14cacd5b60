/*
 * Keeps the app's own save directory in step with an optional user-picked folder, storing the
 * folder URI and a digest baseline in a private SharedPreferences file. root finds the local save
 * directory, which a launch manifest can override, and confines it to the app's storage. prepare
 * compares the folder and local digests with the baseline and either copies one side onto the
 * other or stops on a conflict. committed publishes local saves on a single background thread, and
 * useFolder adopts a newly picked folder. A volatile status string records the latest outcome.
 */
package org.garsanex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SaveFiles {
    /**
     * One worker thread runs the tasks in submission order, so publishes queued by committed never
     * overlap each other.
     */
    static final ExecutorService WORK = Executors.newSingleThreadExecutor(
        runnable -> new Thread(runnable, "retuned-save-files"));
    /**
     * volatile because the worker thread writes it while other threads read it through status().
     */
    private static volatile String status = "";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("save-files", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to saves under the external files directory; a manifest whose arguments contain
     * --save-data followed by a path overrides it.
     */
    static File root(Context context) throws IOException {
        File external = context.getExternalFilesDir(null);
        if (external == null) {
            throw new IOException("App save storage is unavailable");
        }
        File current = new File(external, "saves");
        File manifest = new File(external, "native-launch.json");
        if (manifest.isFile()) {
            try {
                JSONArray arguments = new JSONObject(new String(
                    Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8))
                    .getJSONArray("arguments");
                // Stopping at index + 1 ensures the flag has a value after it; a trailing
                // --save-data is ignored.
                for (int index = 0; index + 1 < arguments.length(); ++index) {
                    if (arguments.getString(index).equals("--save-data")) {
                        current = new File(arguments.getString(index + 1));
                        break;
                    }
                }
            } catch (JSONException error) {
                throw new IOException("Launch settings are invalid; saves were not changed", error);
            }
        }
        // Canonical paths resolve .. and symbolic links, so files/../../other fails the prefix
        // check; the appended separator stops a sibling such as files-extra from matching files.
        String canonical = current.getCanonicalPath();
        String appFiles = external.getCanonicalPath() + File.separator;
        String privateFiles = context.getFilesDir().getCanonicalPath() + File.separator;
        if (!canonical.startsWith(appFiles) && !canonical.startsWith(privateFiles)) {
            throw new IOException("This custom launch profile uses an unsupported save path");
        }
        return current;
    }

    /**
     * An empty stored value means no folder is selected and yields null.
     */
    static Uri folder(Context context) {
        String value = prefs(context).getString("tree", "");
        return value.isEmpty() ? null : Uri.parse(value);
    }

    public static String status() {
        return status;
    }

    static void status(String value) {
        status = value;
    }

    /**
     * commit writes synchronously and reports failure, which is raised here as an unchecked
     * exception.
     */
    static void baseline(Context context, Map<String, byte[]> files) {
        if (!prefs(context).edit().putString("baseline", SaveFilesCore.digest(files)).commit()) {
            throw new IllegalStateException("Could not save folder sync state");
        }
    }

    static void prepare(Context context) throws IOException {
        Uri tree = folder(context);
        if (tree == null) {
            status = "Using the app save folder.";
            return;
        }
        SaveDocumentStore documents = new SaveDocumentStore(context, tree);
        Map<String, byte[]> folder = documents.read();
        Map<String, byte[]> local = SaveFilesCore.local(root(context));
        String baseline = prefs(context).getString("baseline", "");
        String folderDigest = SaveFilesCore.digest(folder);
        String localDigest = SaveFilesCore.digest(local);
        // With folder digest F, local digest L and baseline B: equal F and L only refresh B. If B
        // is empty, or neither F nor L equals B, both sides changed and the user must choose. If F
        // equals B, only the app saves changed and they are published; otherwise only the folder
        // changed.
        if (folderDigest.equals(localDigest)) {
            baseline(context, local);
        } else if (baseline.isEmpty() || !folderDigest.equals(baseline)
            && !localDigest.equals(baseline)) {
            throw new IOException("Both app saves and folder saves changed. Open Save files and choose Use folder saves or Keep app saves.");
        } else if (folderDigest.equals(baseline)) {
            // publish receives the baseline as the folder state it expects.
            documents.publish(local, baseline);
            baseline(context, local);
        } else {
            // An empty folder is refused here instead of being treated as the newer copy.
            if (folder.isEmpty()) {
                throw new IOException("The selected folder has no saves. App saves are preserved. Open Save files to choose which copy to keep.");
            }
            // Only the folder changed: install its saves locally, then
            // publish the resulting set back to the folder.
            SaveFilesCore.install(root(context), folder);
            // Local saves are re-read after install, so the published set and the new baseline
            // come from what the directory actually holds.
            local = SaveFilesCore.local(root(context));
            documents.publish(local, folderDigest);
            baseline(context, local);
        }
        status = "Custom save folder is up to date.";
    }

    /**
     * Takes a snapshot of the local saves on the calling thread and publishes it on WORK; that
     * snapshot, not later disk contents, is published and becomes the baseline.
     */
    public static void committed(Context context) {
        Context app = context.getApplicationContext();
        if (folder(app) == null) {
            return;
        }
        try {
            Map<String, byte[]> local = SaveFilesCore.local(root(app));
            WORK.execute(() -> {
                try {
                    // The folder is looked up again on the worker because it may have been cleared
                    // between queuing and running.
                    Uri tree = folder(app);
                    if (tree == null) {
                        return;
                    }
                    new SaveDocumentStore(app, tree).publish(
                        local, prefs(app).getString("baseline", ""));
                    baseline(app, local);
                    status = "Saved to custom folder.";
                } catch (Exception error) {
                    // Worker failures only set status; nothing is thrown back to the caller.
                    status = "Custom folder needs attention: " + message(error) + " App saves are safe.";
                }
            });
        } catch (Exception error) {
            // Catches failures that happen before queuing, such as root rejecting the save path or
            // WORK refusing the task.
            status = "Could not sync saves: " + message(error);
        }
    }

    static void useFolder(Context context, Uri tree, boolean keepAppSaves) throws IOException {
        SaveDocumentStore documents = new SaveDocumentStore(context, tree);
        // Check that the folder accepts creating, writing and renaming a file.
        documents.probe();
        Map<String, byte[]> folder = documents.read();
        Map<String, byte[]> local = SaveFilesCore.local(root(context));
        // With keepAppSaves false and a non-empty folder, the folder's saves are installed
        // locally. With keepAppSaves true, only folder files whose names local lacks are
        // installed, so local copies win for names present in both. An empty folder with
        // keepAppSaves false leaves local as it is.
        if (!keepAppSaves && !folder.isEmpty()) {
            SaveFilesCore.install(root(context), folder);
            local = SaveFilesCore.local(root(context));
        } else if (keepAppSaves) {
            Map<String, byte[]> toPublish = new TreeMap<>(folder);
            for (String file : local.keySet()) {
                toPublish.remove(file);
            }
            if (!toPublish.isEmpty()) {
                SaveFilesCore.install(root(context), toPublish);
                local = SaveFilesCore.local(root(context));
            }
        }
        // The folder digest read above is passed as the folder state publish expects.
        documents.publish(local, SaveFilesCore.digest(folder));
        // The selected tree is persisted only after its complete working set
        // has been published and verified.
        if (!prefs(context).edit()
            .putString("tree", tree.toString())
            .putString("baseline", SaveFilesCore.digest(local)).commit()) {
            throw new IOException("Could not retain save folder selection");
        }
        status = "Custom folder selected. Saves load before gameplay and write back after an in-game save.";
    }

    /**
     * Falls back to the exception's class name when it has no message.
     */
    static String message(Exception error) {
        return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    }

    public static void open(Activity activity) {
        open(activity, "");
    }

    /**
     * startActivity goes through runOnUiThread, so open may be called from a background thread.
     */
    public static void open(Activity activity, String action) {
        activity.runOnUiThread(() -> activity.startActivity(
            new Intent(activity, SaveFilesActivity.class)
                .putExtra("return-to-caller", true)
                .putExtra("action", action)));
    }

    /**
     * Opens the save screen with launch-game set and finishes the current activity.
     */
    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, SaveFilesActivity.class)
            .putExtra("launch-game", true));
        activity.finish();
    }
}
