/*
 * Copies a ROM picked through a content URI into the cache, unpacks the preparation tools, runs
 * the native preparation into files/native.partial, moves the result to files/native, then
 * rewrites native-launch.json to point at its process manifest. onStartCommand starts the work in
 * the foreground on the single worker thread and drops a second start while one is running. A
 * "cancel" action sets a flag that run checks after copying, after unpacking and after preparing.
 * Each stage goes through report, which writes the status file atomically and broadcasts it; the
 * finally block removes temporary files and stops the service whatever the outcome.
 */
package org.garsanex.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prepares a picked ROM in the foreground, one stage after another on one worker thread. Each
 * stage is written to rom-setup-status.json and broadcast to this package, so RomSetupActivity
 * can show it whether or not it is on screen.
 */
public final class RomPreparationService extends Service {
  /** The maker's preparation: reads the ROM with the installed tools and writes the prepared game. */
  private static native void prepare(String tools, String rom, String output);

  /**
   * One thread keeps the stages in order; together with the running flag it limits the service to
   * one run at a time.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor(
      runnable -> new Thread(runnable, "retuned-rom-preparation"));
  /** Set by a "cancel" request; the worker checks it between stages. */
  private volatile boolean cancelled;
  /**
   * True from an accepted start request until run's finally block; while it is set, new start
   * requests are dropped, and while it is clear a cancel is reported at once.
   */
  private volatile boolean running;

  /**
   * Thrown by checkCancelled to leave run's try block; run catches it before the general Exception
   * handler, so a cancel is reported as "cancelled" and not as an error.
   */
  private static final class Cancelled extends Exception {}

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public int onStartCommand(Intent intent, int flags, int id) {
    // A cancel request never starts work; with a run in progress the flag is only read at the next
    // stage boundary.
    if ("cancel".equals(intent.getAction())) {
      cancelled = true;
      // With nothing running there is no stage boundary to wait for.
      if (!running) { report("cancelled", "Setup cancelled. Your saves are unchanged."); stopSelf(); }
      return START_NOT_STICKY;
    }
    String uri = intent.getStringExtra("uri");
    // A missing uri extra, or a run already in progress, is ignored without touching that run's
    // cancelled flag.
    if (uri == null || running) return START_NOT_STICKY;
    NotificationManager notifications = getSystemService(NotificationManager.class);
    notifications.createNotificationChannel(new NotificationChannel("rom-setup", "ROM preparation", NotificationManager.IMPORTANCE_LOW));
    Notification notification = new Notification.Builder(this, "rom-setup")
        .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle("Preparing your ROM")
        .setOngoing(true).build();
    startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    // Cleared here so that a cancel sent while nothing was running does not stop this new run at
    // its first check.
    cancelled = false;
    running = true;
    worker.execute(() -> run(Uri.parse(uri)));
    return START_NOT_STICKY;
  }

  private void run(Uri uri) {
    // The ROM copy goes in the cache and the partial output in files; both are removed in finally,
    // so only an installed files/native outlasts a run.
    File rom = new File(getCacheDir(), "rom-copy.cci");
    File output = new File(getFilesDir(), "native.partial");
    try {
      report("copying", "Copying your ROM into app storage...");
      try (InputStream input = getContentResolver().openInputStream(uri)) {
        if (input == null) throw new IOException("Cannot open the selected ROM");
        Files.copy(input, rom.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      checkCancelled();
      report("tools", "Unpacking preparation tools...");
      File tools = PreparationKit.install(this);
      checkCancelled();
      report("preparing", "Preparing the game on this device. This can take several minutes...");
      // A partial folder from an interrupted run is removed first, because mkdirs returns false
      // for a folder that already exists.
      if (output.exists()) PreparationKit.deleteTree(output);
      if (!output.mkdirs()) throw new IOException("Cannot create the prepared game folder");
      prepare(tools.getAbsolutePath(), rom.getAbsolutePath(), output.getAbsolutePath());
      checkCancelled();
      report("installing", "Installing the prepared game...");
      // No cancel check follows this stage: once installing starts, the run ends as complete or
      // error.
      install(output);
      report("complete", "Your game is ready. Saves, textures and settings were kept.");
    } catch (Cancelled stop) {
      report("cancelled", "Setup cancelled. Your saves are unchanged.");
    } catch (Exception error) {
      // Any other failure, including the IOExceptions above and JSON errors from reading
      // native-launch.json, becomes an "error" stage with SaveFiles.message's text.
      report("error", SaveFiles.message(error));
    } finally {
      // After a successful install the partial folder has been renamed to files/native, so this
      // targets only what a failed or cancelled run left; its failure is ignored so the service
      // still stops.
      try { PreparationKit.deleteTree(output); } catch (IOException ignored) {}
      rom.delete();
      // Cleared before stopSelf so that a start request arriving afterwards is accepted as a new
      // run.
      running = false;
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
    }
  }

  @Override public void onDestroy() {
    worker.shutdown();
    super.onDestroy();
  }

  private void checkCancelled() throws Cancelled { if (cancelled) throw new Cancelled(); }

  /**
   * Swaps the prepared folder in as files/native, the title plugin's default place, then points
   * native-launch.json's process manifest at it. Other launch arguments are kept.
   */
  private void install(File output) throws Exception {
    // The old prepared game is deleted before the rename; saves, config and textures live
    // elsewhere and are left alone.
    File prepared = new File(getFilesDir(), "native");
    if (prepared.exists()) PreparationKit.deleteTree(prepared);
    if (!output.renameTo(prepared)) throw new IOException("Cannot install the prepared game");
    File launch = new File(getExternalFilesDir(null), "native-launch.json");
    JSONArray arguments = new JSONArray();
    // Without an existing launch file the arguments hold only the manifest pair.
    if (launch.isFile()) {
      JSONArray old = new JSONObject(new String(Files.readAllBytes(launch.toPath()), StandardCharsets.UTF_8)).getJSONArray("arguments");
      // Each --a32-process-manifest flag is dropped together with the value after it (i++ skips
      // that value), and every other argument keeps its order. Example: [--save-data, /x,
      // --a32-process-manifest, /old] becomes [--save-data, /x, --a32-process-manifest,
      // files/native/process-manifest.json].
      for (int i = 0; i < old.length(); i++) {
        if ("--a32-process-manifest".equals(old.getString(i))) i++;
        else arguments.put(old.getString(i));
      }
    }
    arguments.put("--a32-process-manifest").put(new File(prepared, "process-manifest.json").getAbsolutePath());
    write(launch, new JSONObject().put("arguments", arguments));
  }

  private static void write(File file, JSONObject value) throws IOException {
    // Writes a sibling .tmp file and moves it over the target atomically, so a reader sees either
    // the old or the new contents, never a partly written file.
    File temporary = new File(file.getPath() + ".tmp");
    try (OutputStream stream = new FileOutputStream(temporary)) {
      stream.write(value.toString().getBytes(StandardCharsets.UTF_8));
    }
    Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  private void report(String stage, String message) {
    try {
      // A failed status write is ignored so that reporting never aborts a run; the broadcast still
      // goes out, limited to this app's own package.
      write(new File(getFilesDir(), "rom-setup-status.json"), new JSONObject().put("stage", stage).put("message", message));
    } catch (Exception ignored) {}
    sendBroadcast(new Intent("org.garsanex.android.ROM_SETUP_STATUS").setPackage(getPackageName()).putExtra("stage", stage).putExtra("message", message));
  }

  static { System.loadLibrary("retuned"); }
}
