/*
 * Builds a save-management screen in code whose buttons open Android's document pickers for
 * importing save files, exporting a ZIP, or binding a custom folder. Picker results come back
 * through onActivityResult, keyed by the request codes. Slow steps run on SaveFiles.WORK through
 * work(), which disables every button and reports progress and errors through SaveFiles.status. A
 * repeating refresh runnable copies that status into the message view while the screen is resumed.
 * The intent extras "launch-game", "action" and "return-to-caller" can start a step automatically
 * or change how the screen exits.
 */
package org.garsanex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Save import/export and custom SAF folder binding. */
public final class SaveFilesActivity extends Activity {
  /**
   * Request codes passed to startActivityForResult so that onActivityResult can tell which picker
   * answered.
   */
  private static final int IMPORT = 4620, EXPORT = 4621, FOLDER = 4622;
  private TextView message;
  /**
   * Incremented by each work() call, so only the most recently started task re-enables the buttons
   * when it finishes.
   */
  private long generation;
  /**
   * Mirrors the buttons' disabled state so that onBackPressed can ignore Back while a task runs.
   */
  private boolean busy;
  /**
   * buttons holds every button in creation order, and the "action" extra indexes into it.
   * customButtons holds the three folder-only buttons that refresh hides when no custom folder is
   * bound.
   */
  private final List<Button> buttons = new ArrayList<>(), customButtons = new ArrayList<>();
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Polls every 500 ms because status is written from worker threads. onResume starts it and
   * onPause removes it, so it stops rescheduling itself while the screen is hidden.
   */
  private final Runnable refresh = new Runnable() {
    @Override public void run() {
      if (message != null) message.setText(SaveFiles.status());
      for (Button button : customButtons) button.setVisibility(SaveFiles.folder(SaveFilesActivity.this) == null ? View.GONE : View.VISIBLE);
      handler.postDelayed(this, 500);
    }
  };

  /**
   * Converts density-independent pixels to pixels, rounding to the nearest pixel; at density 2.75,
   * dp(28) gives 77.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  @SuppressWarnings("deprecation")
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    ScrollView page = new ScrollView(this);
    page.setFillViewport(true);
    page.setFitsSystemWindows(true);
    page.setBackgroundColor(Color.rgb(8, 14, 20));
    LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(dp(28), dp(24), dp(28), dp(24)); page.addView(layout);
    text(layout, "Ocarina ReTuned — Save files", 22);
    text(layout, "Import Citra/Azahar in-game saves (USA version), or export a ZIP. Save states are separate.", 17);
    text(layout, "For Syncthing, choose a folder such as Documents/ReTuned Saves. Changes load when you reopen the app; new in-game saves copy back automatically. Play on one synced device at a time.", 17);
    message = text(layout, "", 16);
    button(layout, "Import saves", () -> picker(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
      .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), IMPORT));
    button(layout, "Export saves", () -> picker(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/zip").addCategory(Intent.CATEGORY_OPENABLE)
      .putExtra(Intent.EXTRA_TITLE, "Ocarina-ReTuned-Saves.zip"), EXPORT));
    button(layout, "Choose custom save folder", () -> picker(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).putExtra(Intent.EXTRA_LOCAL_ONLY, true)
      .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION), FOLDER));
    // button() appends to buttons, so the last element is the button just created.
    button(layout, "Use folder saves", () -> resolve(false)); customButtons.add(buttons.get(buttons.size()-1));
    button(layout, "Keep app saves", () -> resolve(true)); customButtons.add(buttons.get(buttons.size()-1));
    button(layout, "Use app save folder", () -> {
      if (SaveFiles.folder(this) == null) { SaveFiles.status("Using the app save folder."); return; }
      new AlertDialog.Builder(this).setTitle("Stop using the custom folder?")
        .setMessage("Current app saves remain available. Files in the selected folder will not be deleted.")
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Use app folder", (d, w) -> work("Disconnecting custom folder...", () -> {
          // commit() writes synchronously and returns false on failure. The thrown IOException
          // lets work() report the failure instead of showing the success message.
          if (!SaveFiles.prefs(this).edit().remove("tree").remove("baseline").commit()) throw new IOException("Could not save folder setting");
          SaveFiles.status("Using the app save folder. Custom folder files were kept.");
        })).show();
    }); customButtons.add(buttons.get(buttons.size()-1));
    button(layout, "Startup diagnostics", () -> startActivity(new Intent(this, StartupDiagnosticsActivity.class)));
    // With "return-to-caller" set, prepareAndLaunch only finishes this screen and does not start
    // the game activity.
    button(layout, getIntent().getBooleanExtra("return-to-caller", false) ? "Done" : "Continue to startup", this::prepareAndLaunch);
    setContentView(page);
    SaveFiles.status(SaveFiles.folder(this) == null ? "Using the app save folder." : "A custom save folder is selected. Folder access uses Android's document permission.");
    // state is null only on a fresh start, so a recreated activity does not relaunch the game or
    // reopen a picker.
    if (state == null && getIntent().getBooleanExtra("launch-game", false)) {
      prepareAndLaunch();
      return;
    }
    if (state == null) {
      String action = getIntent().getStringExtra("action");
      // Indices 0, 1 and 2 depend on the Import, Export and folder buttons being created first, in
      // that order.
      int index = "import".equals(action) ? 0 : "export".equals(action) ? 1 : "folder".equals(action) ? 2 : -1;
      // The click is posted to run after onCreate returns, once the content view has been set.
      if (index >= 0) handler.post(() -> buttons.get(index).performClick());
    }
  }

  private TextView text(LinearLayout layout, String value, int size) {
    TextView out = new TextView(this); out.setText(value); out.setTextSize(size); out.setTextColor(Color.WHITE);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.bottomMargin = dp(14); layout.addView(out, params); return out;
  }

  @SuppressWarnings("deprecation")
  private void button(LinearLayout layout, String label, Runnable action) {
    Button button = new Button(this); button.setText(label); button.setAllCaps(false); button.setTextColor(Color.WHITE); button.setTextSize(18);
    android.graphics.drawable.GradientDrawable fill = new android.graphics.drawable.GradientDrawable(); fill.setCornerRadius(dp(10));
    fill.setColor(new android.content.res.ColorStateList(new int[][] {{android.R.attr.state_pressed}, {android.R.attr.state_focused}, {}},
      new int[] {Color.rgb(35, 83, 137), Color.rgb(35, 83, 137), Color.rgb(17, 38, 66)}));
    button.setBackground(fill); button.setMinHeight(dp(52)); button.setOnClickListener(view -> action.run());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.bottomMargin = dp(8); layout.addView(button, params); buttons.add(button);
  }

  /**
   * Every button is disabled, including Done and Startup diagnostics.
   */
  private void busy(boolean value) { busy = value; for (Button button : buttons) button.setEnabled(!value); }

  private interface Task { void run() throws Exception; }

  /**
   * Sets the status before the task starts and converts any exception into a failure status. The
   * finally block re-enables the buttons on the UI thread only if generation still equals this
   * task's id, so an older task cannot unlock the screen while a newer one runs.
   */
  private void work(String operation, Task task) {
    final long id = ++generation; busy(true); SaveFiles.status(operation);
    SaveFiles.WORK.execute(() -> {
      try { task.run(); }
      catch (Exception e) { SaveFiles.status("Save operation failed: " + SaveFiles.message(e) + " Existing saves were preserved unless an import already completed."); }
      finally { runOnUiThread(() -> { if (generation == id) busy(false); }); }
    });
  }

  /**
   * Failures such as a missing picker app are shown as status and do not crash the screen.
   */
  private void picker(Intent intent, int request) {
    try { startActivityForResult(intent, request); }
    catch (Exception e) { SaveFiles.status("Could not open the file picker: " + SaveFiles.message(e)); }
  }

  /**
   * SaveFiles.prepare runs on the worker thread. If it throws, the UI block is never posted, so
   * the screen stays open with the error shown and the buttons re-enabled.
   */
  private void prepareAndLaunch() {
    work("Checking save folder...", () -> {
      SaveFiles.prepare(this);
      runOnUiThread(() -> {
        if (!getIntent().getBooleanExtra("return-to-caller", false))
          startActivity(new Intent().setClassName(getPackageName(), "org.garsanex.android.RetunedGameActivity"));
        finish();
      });
    });
  }

  private void resolve(boolean keepApp) {
    // Captured before the dialog so that the confirmation acts on the folder bound when the button
    // was pressed.
    final Uri tree = SaveFiles.folder(this);
    if (tree == null) { SaveFiles.status("Choose a custom save folder first."); return; }
    new AlertDialog.Builder(this).setTitle(keepApp ? "Keep app saves?" : "Use folder saves?")
      .setMessage(keepApp ? "Matching save files in the selected folder will be replaced with the app's copies."
          : "Matching app save files will be replaced with the selected folder's copies. A local recovery copy is kept.")
      .setNegativeButton("Cancel", null)
      .setPositiveButton("Continue", (d, w) -> work("Updating save copies...", () -> SaveFiles.useFolder(this, tree, keepApp))).show();
  }

  @SuppressWarnings("deprecation")
  private String name(Uri uri) throws IOException {
    try (Cursor c = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
    }
    throw new IOException("Cannot read selected filename");
  }

  @SuppressWarnings("deprecation")
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Covers every request code, so any cancelled picker leaves saves untouched.
    if (result != RESULT_OK || data == null) { SaveFiles.status("Selection cancelled. Saves are unchanged."); return; }
    if (request == IMPORT) {
      List<Uri> uris = new ArrayList<>();
      // A multi-select result arrives as ClipData; a single pick may arrive only through getData.
      if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
      else if (data.getData() != null) uris.add(data.getData());
      work("Reading selected saves...", () -> {
        // The count check runs inside work() so that an empty or oversized selection appears as a
        // failure status.
        if (uris.isEmpty() || uris.size() > SaveFilesCore.NAMES.size()) throw new IOException("Select up to seven save files, or one ZIP");
        // Keys stay sorted, and add() rejects the same file name picked twice.
        Map<String, byte[]> incoming = new TreeMap<>();
        for (Uri uri : uris) {
          String name = name(uri);
          try (InputStream in = getContentResolver().openInputStream(uri)) {
            // A name ending in .zip, in any case, must be the only selection. Any other file is
            // read up to its expected size; an unsupported name gives a limit of 0, so a non-empty
            // file fails in read() before add() sees the name.
            if (name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
              if (uris.size() != 1) throw new IOException("Select one ZIP without other files");
              incoming.putAll(SaveFilesCore.readZip(in));
            }
            else SaveFilesCore.add(incoming, name, SaveFilesCore.read(in, Math.max(0, SaveFilesCore.size(name))));
          }
        }
        // Reading and installing are separate tasks: nothing is written until the user confirms,
        // and then a second work() call performs the install.
        runOnUiThread(() -> new AlertDialog.Builder(this).setTitle("Import " + incoming.size() + " save files?")
          .setMessage("Matching app saves will be replaced. Other slots are kept, and the previous save folder is retained as a local recovery copy.")
          .setNegativeButton("Cancel", (d, w) -> SaveFiles.status("Import cancelled. Saves are unchanged."))
          .setPositiveButton("Import", (d, w) -> work("Importing saves...", () -> {
            // install's return value, the previous folder, is not used here.
            SaveFilesCore.install(SaveFiles.root(this), incoming);
            SaveFiles.status("Saves imported. Continue to startup to load them.");
            SaveFiles.committed(this);
          })).show());
      });
    } else if (request == EXPORT && data.getData() != null) {
      Uri uri = data.getData();
      work("Exporting saves...", () -> {
        // Only regular files from the supported set are collected; a wrong-size local file makes
        // the export fail.
        Map<String, byte[]> files = SaveFilesCore.local(SaveFiles.root(this));
        if (files.isEmpty()) throw new IOException("No in-game saves to export yet");
        // Mode "wt" truncates any existing content of the chosen document before the ZIP is
        // written.
        try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
          if (out == null) throw new IOException("Cannot write selected ZIP");
          SaveFilesCore.writeZip(files, out);
        }
        SaveFiles.status("Save ZIP exported. It contains ordinary in-game save files.");
      });
    } else if (request == FOLDER && data.getData() != null) {
      Uri tree = data.getData();
      try {
        // Read and write grants must both be present before the permission is persisted, so that
        // access to the folder survives restarts.
        int access = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (access != (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) throw new IOException("Choose a writable local folder");
        getContentResolver().takePersistableUriPermission(tree, access);
      } catch (Exception e) { SaveFiles.status("Could not retain folder permission: " + SaveFiles.message(e)); return; }
      work("Checking the selected folder...", () -> {
        SaveDocumentStore documents = new SaveDocumentStore(this, tree);
        documents.probe();
        Map<String, byte[]> folder = documents.read(), local = SaveFilesCore.local(SaveFiles.root(this));
        // The choice dialog appears only when the folder already holds saves whose names and bytes
        // differ from the local set. An empty folder, or one matching exactly, is bound directly
        // and keeps the app's copies.
        if (!folder.isEmpty() && !SaveFilesCore.digest(folder).equals(SaveFilesCore.digest(local))) {
          runOnUiThread(() -> new AlertDialog.Builder(this).setTitle("This folder already has saves")
            .setMessage("Choose which copies to keep for matching save files. Other slots are preserved.")
            .setNegativeButton("Cancel", (d, w) -> SaveFiles.status("Folder selection cancelled. Previous selection is unchanged."))
            .setNeutralButton("Keep app saves", (d, w) -> work("Selecting save folder...", () -> SaveFiles.useFolder(this, tree, true)))
            .setPositiveButton("Use folder saves", (d, w) -> work("Selecting save folder...", () -> SaveFiles.useFolder(this, tree, false))).show());
        } else SaveFiles.useFolder(this, tree, true);
      });
    }
  }

  /**
   * Posting refresh updates the status at once and starts the 500 ms polling loop.
   */
  @Override protected void onResume() { super.onResume(); handler.post(refresh); }
  @Override protected void onPause() { handler.removeCallbacks(refresh); super.onPause(); }

  /**
   * Back is ignored while any work() task has the buttons disabled.
   */
  @Override public void onBackPressed() { if (!busy) super.onBackPressed(); }
}
