/*
 * Decides at startup whether a prepared game can launch directly or a ROM setup screen must be
 * built, then runs that setup. It reads the launch arguments in native-launch.json to find a
 * process manifest and a title plugin, and checks the manifest for newer frontend features; if
 * both checks pass it hands off to SaveFiles.launch. Otherwise it builds its layout in code, lets
 * the user pick a ROM through the document picker, and starts RomPreparationService in the
 * foreground with the ROM's URI. Progress arrives as status broadcasts while the activity is
 * resumed, and each resume rereads the last status file so an interrupted run is shown as an
 * error. The busy flag, set only by showStatus, controls cancel visibility, the back key and
 * access to save files.
 */
package org.garsanex.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RomSetupActivity extends Activity {
  /**
   * Request code for the picker; onActivityResult ignores results that carry any other code.
   */
  private static final int PICK_ROM = 206;

  private TextView message;
  private Button choose;
  private Button start;
  private Button cancel;
  private Typeface regular;
  private Typeface bold;
  /**
   * Tracks whether statusReceiver is registered, because onResume skips registration when onCreate
   * returned early and onPause must unregister at most once.
   */
  private boolean registered;
  /**
   * True while the last reported stage is not complete, error or cancelled.
   */
  private boolean busy;
  private ProgressBar spinner;

  /**
   * Returns true only when native-launch.json in the external files directory parses, names an
   * existing --a32-process-manifest file, and the plugin file exists. The plugin path comes from
   * --title-plugin or falls back to native/garsanex_title_aot.so in internal storage. A missing
   * external directory, a read failure or a JSON failure gives false.
   */
  static boolean ready(Context context) {
    File files = context.getExternalFilesDir(null);
    if (files == null) return false;
    try {
      JSONObject launch = new JSONObject(new String(Files.readAllBytes(new File(files, "native-launch.json").toPath()), StandardCharsets.UTF_8));
      JSONArray arguments = launch.getJSONArray("arguments");
      File manifest = null, plugin = null;
      // Stopping at length minus one guarantees each flag has a following value; with three
      // arguments, i takes only 0 and 1. A repeated flag keeps its last value.
      for (int i = 0; i + 1 < arguments.length(); i++) {
        if ("--a32-process-manifest".equals(arguments.getString(i))) manifest = new File(arguments.getString(i + 1));
        if ("--title-plugin".equals(arguments.getString(i))) plugin = new File(arguments.getString(i + 1));
      }
      if (plugin == null) plugin = new File(context.getFilesDir(), "native/garsanex_title_aot.so");
      return manifest != null && manifest.isFile() && plugin.isFile();
    } catch (Exception ignored) {}
    return false;
  }

  /**
   * Checks that the prepared process manifest exposes the manual jump function and the
   * presentation settings.
   */
  private boolean hasCurrentFeatures() {
    try {
      File files = getExternalFilesDir(null);
      JSONObject launch = new JSONObject(new String(Files.readAllBytes(new File(files, "native-launch.json").toPath()), StandardCharsets.UTF_8));
      JSONArray arguments = launch.getJSONArray("arguments");
      // Only the first manifest flag is examined, because the method returns inside the loop. A
      // manifest without reframed_frontend or functions makes getJSONObject throw, which ends in
      // false.
      for (int i = 0; i + 1 < arguments.length(); i++) {
        if (!"--a32-process-manifest".equals(arguments.getString(i))) continue;
        JSONObject installed = new JSONObject(new String(Files.readAllBytes(new File(arguments.getString(i + 1)).toPath()), StandardCharsets.UTF_8));
        JSONObject frontend = installed.getJSONObject("reframed_frontend");
        return frontend.getJSONObject("functions").has("ManualJump_Set")
            && frontend.has("presentation");
      }
    } catch (Exception ignored) {}
    return false;
  }

  /**
   * Converts dp units to whole pixels; at density 2.75, dp(56) is 154.
   */
  private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  /**
   * Uses the bold or regular face, so onCreate must load both faces before any label is built.
   */
  private TextView text(String value, int size, boolean strong) {
    TextView view = new TextView(this);
    view.setText(value); view.setTextColor(0xffeff3fa); view.setTextSize(size);
    view.setTypeface(strong ? bold : regular); return view;
  }

  private Button button(String value) {
    Button button = new Button(this);
    button.setText(value); button.setTextSize(20); button.setAllCaps(false);
    button.setTypeface(regular); button.setTextColor(Color.WHITE);
    button.setMinHeight(dp(56));
    button.setPadding(dp(20), dp(10), dp(20), dp(10));
    // State lists match in order, so pressed and focused both get the lighter blue and the empty
    // set is the default dark fill. The focused entry makes keyboard or controller focus visible.
    ColorStateList fill = new ColorStateList(
        new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { android.R.attr.state_focused }, new int[] {} },
        new int[] { 0xff235389, 0xff235389, 0xff112642 });
    GradientDrawable shape = new GradientDrawable();
    shape.setCornerRadius(dp(12)); shape.setColor(fill); button.setBackground(shape);
    button.setFocusable(true);
    return button;
  }

  /**
   * Every child spans the panel's width, with a top margin given in dp.
   */
  private void add(LinearLayout layout, View view, int top) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(top);
    layout.addView(view, params);
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // When recover returns true, nothing else runs and message stays null; onResume and showStatus
    // both check for that.
    if (StartupDiagnostics.recover(this)) return;
    StartupDiagnostics.stage(this, "launcher / checking prepared ROM");
    boolean prepared = ready(this);
    // A prepared but outdated setup falls through to the setup screen, which then uses the update
    // wording and shows the continue button.
    if (prepared && hasCurrentFeatures()) {
      launchGame();
      return;
    }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    // If loading the asset fonts throws, the system sans-serif faces are used instead.
    try {
      regular = Typeface.createFromAsset(getAssets(), "retuned/InterfaceSans-Regular.ttf");
      bold = Typeface.createFromAsset(getAssets(), "retuned/InterfaceSans-Bold.ttf");
    } catch (Exception ignored) {
      regular = Typeface.create("sans-serif", Typeface.NORMAL);
      bold = Typeface.create("sans-serif", Typeface.BOLD);
    }
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.HORIZONTAL);
    root.setBackgroundColor(Color.BLACK);
    root.setPadding(dp(24), dp(24), dp(24), dp(24));
    ImageView image = new ImageView(this);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // A missing illustration leaves the image empty rather than stopping setup.
    try (InputStream stream = getAssets().open("retuned/ocarina-illustration.png")) {
      image.setImageDrawable(Drawable.createFromStream(stream, null));
    } catch (Exception ignored) {}
    // A width of zero with weights 0.4 and 0.6 splits the row between the image and the scrolling
    // panel.
    root.addView(image, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.4f));

    ScrollView scrollView = new ScrollView(this);
    scrollView.setFillViewport(true);
    root.addView(scrollView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.6f));
    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(20), 0, 0, 0);
    scrollView.addView(panel);

    add(panel, text("Ocarina ReTuned", 34, true), 0);
    add(panel, text(prepared ? "Update game preparation" : "First-time setup", 22, false), 12);
    message = text("Choose your clean, decrypted Ocarina of Time 3D USA ROM (.3ds or .cci). Preparation runs entirely on this device. First-time setup can take some time.", 18, false);
    add(panel, message, 12);
    if (prepared) message.setText("Prepare your ROM again to enable dual-screen mode and manual jump. Your saves, textures, and settings are preserved. You can also continue with your existing prepared game.");
    spinner = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    spinner.setIndeterminate(true); spinner.setVisibility(View.GONE);
    add(panel, spinner, 14);
    choose = button("Choose ROM");
    choose.setOnClickListener(view -> {
      Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
      picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
      try { startActivityForResult(picker, PICK_ROM); } catch (ActivityNotFoundException ignored) {
        message.setText("No file picker is available on this device.");
      }
    });
    add(panel, choose, 18);
    start = button("Continue to startup");
    // Shown from the start only when an earlier preparation exists.
    start.setVisibility(prepared ? View.VISIBLE : View.GONE);
    start.setOnClickListener(view -> launchGame());
    add(panel, start, 12);
    cancel = button("Cancel setup");
    cancel.setVisibility(View.GONE);
    cancel.setOnClickListener(view -> requestCancel());
    add(panel, cancel, 12);
    Button files = button("Manage save files");
    // Save files cannot be opened while preparation is running.
    files.setOnClickListener(view -> { if (!busy) SaveFiles.open(this); });
    add(panel, files, 12);
    add(panel, text("Your original ROM, saves and controller settings will not be replaced.", 15, false), 18);
    Button diagnostics = button("Startup diagnostics");
    diagnostics.setOnClickListener(view -> startActivity(new Intent(this, StartupDiagnosticsActivity.class)));
    add(panel, diagnostics, 12);
    setContentView(root);
    choose.requestFocus();
    StartupDiagnostics.stage(this, "ROM chooser ready");
  }

  private void launchGame() {
    StartupDiagnostics.stage(this, "reconciling saves before game launch");
    SaveFiles.launch(this);
  }

  private void requestCancel() {
    // Cancellation is sent to the service as an action. The button stays disabled until the next
    // status arrives, since showStatus enables it again.
    startService(new Intent(this, RomPreparationService.class).setAction("cancel"));
    message.setText("Cancelling after the current preparation stage...");
    cancel.setEnabled(false);
  }

  /**
   * The stages complete, error and cancelled end a run; any other stage, including starting, sets
   * busy. Complete counts only if ready() now passes, and then the continue button replaces the
   * chooser.
   */
  private void showStatus(String stage, String value) {
    if (message == null || stage == null) return;
    if (!stage.equals("starting")) starting = false;
    busy = !stage.equals("complete") && !stage.equals("error") && !stage.equals("cancelled");
    message.setText(value);
    choose.setEnabled(!busy);
    cancel.setVisibility(busy ? View.VISIBLE : View.GONE);
    cancel.setEnabled(true);
    spinner.setVisibility(busy ? View.VISIBLE : View.GONE);
    boolean complete = stage.equals("complete") && ready(this);
    start.setVisibility(complete ? View.VISIBLE : View.GONE);
    choose.setVisibility(complete ? View.GONE : View.VISIBLE);
    if (complete) start.requestFocus();
  }

  /**
   * Set between starting the service and its first other status, so onResume does not overwrite
   * the screen with an older status file.
   */
  private boolean starting;

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // A cancelled pick or an empty result changes nothing.
    if (request != PICK_ROM || result != RESULT_OK || data == null || data.getData() == null) return;
    Uri uri = data.getData();
    // Some providers do not offer a persistable grant; the SecurityException is ignored and the
    // service still receives the URI string.
    try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
    catch (SecurityException ignored) {}
    starting = true;
    showStatus("starting", "Preparing your ROM on this device...");
    startForegroundService(new Intent(this, RomPreparationService.class).putExtra("uri", uri.toString()));
  }

  /**
   * Forwards the stage and message extras; a broadcast without a stage is dropped by the null
   * check in showStatus.
   */
  private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent data) {
      showStatus(data.getStringExtra("stage"), data.getStringExtra("message"));
    }
  };

  @Override protected void onResume() {
    super.onResume();
    if (message == null) return;
    IntentFilter filter = new IntentFilter("org.garsanex.android.ROM_SETUP_STATUS");
    // From Android 13 the receiver is registered as not exported, so only broadcasts from this app
    // reach it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else registerReceiver(statusReceiver, filter);
    registered = true;
    // While a new run is starting, the status file may still describe the previous run, so it is
    // skipped.
    if (starting) return;
    try {
      JSONObject status = new JSONObject(new String(Files.readAllBytes(new File(getFilesDir(), "rom-setup-status.json").toPath()), StandardCharsets.UTF_8));
      String stage = status.getString("stage");
      boolean active = false;
      Iterator<ActivityManager.RunningServiceInfo> services = getSystemService(ActivityManager.class)
          .getRunningServices(Integer.MAX_VALUE).iterator();
      while (services.hasNext()) {
        ActivityManager.RunningServiceInfo service = services.next();
        // The service counts as active if any running service has its class name.
        if (RomPreparationService.class.getName().equals(service.service.getClassName())) active = true;
      }
      // A stage that is still in progress with no running service means the run stopped partway
      // through, so an error is shown instead of the stale stage.
      if (!active && !stage.equals("complete") && !stage.equals("error") && !stage.equals("cancelled")) {
        showStatus("error", "The previous setup was interrupted. Choose your ROM again to retry; your saves are unchanged.");
        return;
      }
      showStatus(stage, status.getString("message"));
    } catch (Exception ignored) {}
  }

  @Override protected void onPause() {
    // unregisterReceiver throws for a receiver that is not registered, so the flag guards the
    // call.
    if (registered) { unregisterReceiver(statusReceiver); registered = false; }
    super.onPause();
  }

  @Override public void onBackPressed() {
    // While preparation is running, back asks the service to cancel instead of leaving the screen.
    if (busy) requestCancel(); else super.onBackPressed();
  }
}
