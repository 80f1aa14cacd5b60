/*
 * Robolectric tests of first-time ROM setup, from GarsaNexActivity through RomPreparationService
 * to launch. Each test registers a picker folder holding a game image and a text file; choose
 * picks one through the Choose ROM button and starts the service with the intent the activity
 * sent, and Host.preparation polls rom-setup-status.json for a final stage. The cases cover a
 * finished preparation, preparing again over an older one, an older preparation offered for
 * update, a file that is not a game, and a cancel during work.
 */
package org.garsanex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.garsanex.android.stubs.Engine;
import org.garsanex.android.stubs.FolderDocuments;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RomSetupTest {
  private File documents;
  /**
   * Kept so that a later cancel intent reaches the same service instance.
   */
  private ServiceController<RomPreparationService> service;

  @Before public void documents() throws Exception {
    documents = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picker");
    FolderDocuments.register(documents);
    // Host.game builds a minimal image with the NCSD magic; notes.txt has none and must end in
    // error.
    Files.write(new File(documents, "game.3ds").toPath(), Host.game());
    Files.write(new File(documents, "notes.txt").toPath(), "not a game".getBytes(StandardCharsets.UTF_8));
  }

  /** Opens the setup screen, picks a document with "Choose ROM" and starts the service as Android would. */
  private Activity choose(String document) {
    Activity activity = Robolectric.buildActivity(GarsaNexActivity.class).setup().get();
    Host.click(activity, "Choose ROM");
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(FolderDocuments.document(document)));
    // Robolectric records started services instead of running them, so the service is built and
    // started by hand with the same intent.
    service = Robolectric.buildService(RomPreparationService.class, shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
    return activity;
  }

  @Test public void launchWithNothingPreparedShowsSetup() {
    Activity activity = Robolectric.buildActivity(GarsaNexActivity.class).setup().get();
    assertTrue(Host.shown(activity, "First-time setup"));
    assertTrue(Host.shown(activity, "Choose ROM"));
    assertFalse(Host.shown(activity, "Continue to startup"));
  }

  @Test public void pickedRomIsPreparedAndLaunchGoesOnToTheGame() throws Exception {
    Activity activity = choose("game.3ds");
    assertEquals("complete", Host.preparation(activity).getString("stage"));
    assertTrue(RomSetupActivity.ready(activity));
    assertTrue(Host.shown(activity, "Continue to startup"));
    assertFalse(Host.shown(activity, "Cancel setup"));
    // The service's finally block deletes the ROM copy after success too.
    assertFalse(new File(activity.getCacheDir(), "rom-copy.cci").exists());

    Activity next = Robolectric.buildActivity(GarsaNexActivity.class).setup().get();
    // With a ready preparation the launcher finishes and forwards to the save screen, with
    // launch-game set so that screen goes on to the game.
    assertTrue(next.isFinishing());
    Intent started = shadowOf(next).getNextStartedActivity();
    assertEquals(SaveFilesActivity.class.getName(), started.getComponent().getClassName());
    assertTrue(started.getBooleanExtra("launch-game", false));
  }

  @Test public void preparingAgainKeepsSavesTexturesAndSettings() throws Exception {
    choose("game.3ds");
    // Built without setup, so no screen is shown while the first run finishes.
    Activity activity = Robolectric.buildActivity(GarsaNexActivity.class).get();
    Host.preparation(activity);
    File external = activity.getExternalFilesDir(null);
    File save = new File(external, "saves/save00.bin"), config = new File(external, "config/native-game.json");
    File index = new File(activity.getFilesDir(), "retuned-texture-links/index/.document-links");
    // One-byte files stand for a save, a settings file and a texture link index; each must still
    // be one byte after the second preparation.
    for (File file : new File[] { save, config, index }) { file.getParentFile().mkdirs(); Files.write(file.toPath(), new byte[] { 7 }); }
    // An older preparation, without the current features, with a custom save argument.
    File launch = new File(external, "native-launch.json");
    File manifest = new File(activity.getFilesDir(), "native/process-manifest.json");
    // A manifest without the functions the current preparation writes, paired with a custom
    // --save-data argument, stands for an older preparation.
    Files.write(manifest.toPath(), "{\"reframed_frontend\":{\"functions\":{}}}".getBytes(StandardCharsets.UTF_8));
    Files.write(launch.toPath(), new JSONObject().put("arguments", new JSONArray().put("--save-data").put(save.getParent())
        .put("--a32-process-manifest").put(manifest.getPath())).toString().getBytes(StandardCharsets.UTF_8));
    new File(activity.getFilesDir(), "rom-setup-status.json").delete();

    activity = choose("game.3ds");
    // A prepared game already exists, so the screen offers an update.
    assertTrue(Host.shown(activity, "Update game preparation"));
    assertEquals("complete", Host.preparation(activity).getString("stage"));
    for (File file : new File[] { save, config, index }) assertEquals(1, file.length());
    String arguments = new JSONObject(new String(Files.readAllBytes(launch.toPath()), StandardCharsets.UTF_8)).getJSONArray("arguments").toString();
    // The --save-data pair stays first because install only drops and re-appends the manifest flag
    // and its value.
    assertTrue(arguments, arguments.startsWith("[\"--save-data\""));
    // The manifest at the same path now comes from the new run, which lists ManualJump_Set.
    assertTrue(Files.readString(manifest.toPath()).contains("ManualJump_Set"));
  }

  @Test public void olderPreparationOffersUpdateAndContinue() throws Exception {
    Activity activity = Robolectric.buildActivity(GarsaNexActivity.class).get();
    File manifest = new File(activity.getFilesDir(), "native/process-manifest.json");
    manifest.getParentFile().mkdirs();
    Files.write(manifest.toPath(), "{\"reframed_frontend\":{\"functions\":{}}}".getBytes(StandardCharsets.UTF_8));
    // A prepared folder with a title library and the older manifest makes the launcher stay open
    // and offer both updating and continuing.
    Files.write(new File(activity.getFilesDir(), "native/garsanex_title_aot.so").toPath(), new byte[] { 1 });
    Files.write(new File(activity.getExternalFilesDir(null), "native-launch.json").toPath(),
        ("{\"arguments\":[\"--a32-process-manifest\",\"" + manifest + "\"]}").getBytes(StandardCharsets.UTF_8));
    activity = Robolectric.buildActivity(GarsaNexActivity.class).setup().get();
    assertFalse(activity.isFinishing());
    assertTrue(Host.shown(activity, "Update game preparation"));
    assertTrue(Host.shown(activity, "Continue to startup"));
  }

  @Test public void fileThatIsNotAGameEndsInError() throws Exception {
    Activity activity = choose("notes.txt");
    JSONObject status = Host.preparation(activity);
    assertEquals("error", status.getString("stage"));
    assertTrue(status.getString("message").contains("not a 3DS game image"));
    // The error message is shown as a TextView with exactly that text.
    assertEquals(status.getString("message"), Host.find(activity, status.getString("message")).getText().toString());
    assertFalse(RomSetupActivity.ready(activity));
  }

  @Test public void backWhileBusyCancelsAndAnInterruptedRunIsReported() throws Exception {
    Activity activity;
    // The pick, back press and cancel all happen while this test holds Engine.Preparation's lock,
    // so the run is still busy when the cancel arrives.
    synchronized (Engine.Preparation.class) {
      activity = choose("game.3ds");
      assertTrue(Host.shown(activity, "Cancel setup"));
      activity.onBackPressed();
      // onBackPressed sends a cancel start request; delivering it to the same controller as start
      // id 2 sets the flag that run acts on at its next stage check.
      service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);
    }
    assertEquals("cancelled", Host.preparation(activity).getString("stage"));
    assertFalse(RomSetupActivity.ready(activity));
    // The finally block removes native.partial after a cancel too.
    assertFalse(new File(activity.getFilesDir(), "native.partial").exists());
    assertTrue(Host.shown(activity, "Choose ROM"));

    // A status file left at a working stage with no run behind it stands for a setup cut off
    // mid-way; the launcher then shows the interrupted message with Choose ROM enabled.
    Files.write(new File(activity.getFilesDir(), "rom-setup-status.json").toPath(),
        "{\"stage\":\"preparing\",\"message\":\"Preparing\"}".getBytes(StandardCharsets.UTF_8));
    activity = Robolectric.buildActivity(GarsaNexActivity.class).setup().get();
    assertTrue(Host.find(activity, "Choose ROM").isEnabled());
    assertNotNull(Host.find(activity, "The previous setup was interrupted. Choose your ROM again to retry; your saves are unchanged."));
  }
}
