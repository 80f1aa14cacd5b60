/*
 * Robolectric tests of the running game against the stub Engine, which records what the native
 * calls receive: launch arguments, surface size, buttons, axes, touches and texture calls. Each
 * test starts from a game prepared by Host.prepare and mostly reaches RetunedGameActivity through
 * the launcher and the save screen, with Host.drain letting the save worker finish before the next
 * activity is read. The landscape 960x540 dp mdpi qualifiers fix view sizes, so overlay positions
 * can be computed as fractions of width and height.
 */
package org.garsanex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class GameTest {
  private final Context app = RuntimeEnvironment.getApplication();
  /**
   * Folders registered with the stub document provider live here, so files written under it appear
   * as picked trees or documents.
   */
  private final File documents = new File(app.getCacheDir(), "picker");

  @Before public void prepared() throws Exception { Host.prepare(app, documents); }

  /** Starts the game the way the launcher does: through the save screen. */
  private Activity launch() throws Exception {
    Activity launcher = Robolectric.buildActivity(GarsaNexActivity.class).setup().get();
    // The launcher forwards to the save screen, which syncs saves on SaveFiles.WORK and only then
    // starts the game.
    Activity saves = Robolectric.buildActivity(SaveFilesActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    Host.drain();
    Intent game = shadowOf(saves).getNextStartedActivity();
    // SaveFiles.status() is the assertion message, so a failed sync shows why no game intent was
    // sent.
    assertNotNull(SaveFiles.status(), game);
    assertTrue(saves.isFinishing());
    return Robolectric.buildActivity(RetunedGameActivity.class, game).setup().get();
  }

  private static void draw(View view) { view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888))); }

  private static void touch(View view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    view.dispatchTouchEvent(event);
    event.recycle();
  }

  @Test public void saveScreenStartsTheEngineWithTheLaunchArgumentsAndAFittedSurface() throws Exception {
    Activity game = launch();
    JSONArray arguments = new JSONObject(new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "native-launch.json").toPath()),
        StandardCharsets.UTF_8)).getJSONArray("arguments");
    assertEquals(arguments.length(), Engine.arguments.length);
    for (int i = 0; i < arguments.length(); i++) assertEquals(arguments.getString(i), Engine.arguments[i]);
    assertTrue(new File(app.getExternalFilesDir(null), "config/native-game.json").isFile());

    ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(Host.find(game.getWindow().getDecorView(), SurfaceView.class))).getFakeSurfaceHolder();
    // Calling each registered callback directly stands in for the system reporting a size. With
    // the stub's limit, 1920x1080 becomes 1280x720: the short side drops to 720 and the 16:9 ratio
    // is kept.
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceChanged(holder, 0, 1920, 1080);
    assertEquals(1280, Engine.surfaceWidth);
    assertEquals(720, Engine.surfaceHeight);
    // A limit of 0 turns scaling off, so the reported size passes through unchanged.
    Engine.maximumShortSide = 0;
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceChanged(holder, 0, 1920, 1080);
    assertEquals(1920, Engine.surfaceWidth);
  }

  @Test public void bothSidesChangedKeepsTheSaveScreenWithItsMessage() throws Exception {
    File folder = new File(documents, "saves");
    folder.mkdirs();
    SaveFiles.useFolder(app, FolderDocuments.tree("saves"), true);
    // Files written both in the chosen folder and in app storage make both sides changed since the
    // last sync.
    Files.write(new File(folder, "system.dat").toPath(), new byte[34]);
    File local = new File(SaveFiles.root(app), "save01.bin");
    local.getParentFile().mkdirs();
    Files.write(local.toPath(), new byte[5340]);
    Activity launcher = Robolectric.buildActivity(GarsaNexActivity.class).setup().get();
    Activity saves = Robolectric.buildActivity(SaveFilesActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    Host.drain();
    // The save screen stays open and starts nothing, leaving the conflict message for the player.
    assertFalse(saves.isFinishing());
    assertNull(shadowOf(saves).getNextStartedActivity());
    assertTrue(SaveFiles.status(), SaveFiles.status().contains("Both app saves and folder saves changed"));
  }

  @Test public void touchControlsReachTheEngine() throws Exception {
    Activity game = launch();
    TouchOverlay overlay = Host.find(game.getWindow().getDecorView(), TouchOverlay.class);
    draw(overlay);
    // The stub keeps anchors as fractions of the overlay, so multiplying by its size gives a
    // button's centre in pixels; drawing first lays the controls out.
    float[] a = Engine.anchors.get(0);
    float ax = a[0] * overlay.getWidth(), ay = a[1] * overlay.getHeight();
    touch(overlay, MotionEvent.ACTION_DOWN, ax, ay);
    assertEquals(true, Engine.buttons.get(0));
    touch(overlay, MotionEvent.ACTION_UP, ax, ay);
    assertEquals(false, Engine.buttons.get(0));

    // A touch at 30% width and mid-height grabs the stick; moving 200 px right drives axis 0 to
    // its full 32767 with axis 1 at 0, and lifting returns it to 0.
    float sx = overlay.getWidth() * 0.3f, sy = overlay.getHeight() * 0.5f;
    touch(overlay, MotionEvent.ACTION_DOWN, sx, sy);
    touch(overlay, MotionEvent.ACTION_MOVE, sx + 200, sy);
    assertEquals(32767, (int) Engine.axes.get(0));
    assertEquals(0, (int) Engine.axes.get(1));
    touch(overlay, MotionEvent.ACTION_UP, sx + 200, sy);
    assertEquals(0, (int) Engine.axes.get(0));

    // The show/hide toggle sits in the bottom right corner, 16 units in from both edges.
    float unit = Math.min(1.35f, overlay.getHeight() / 390f);
    // Here 540 / 390 is about 1.385 and is capped to 1.35, so the tap sits 31 units, about 41.9
    // px, in from the right and bottom edges.
    touch(overlay, MotionEvent.ACTION_DOWN, overlay.getWidth() - 31 * unit, overlay.getHeight() - 31 * unit);
    // Once the controls are hidden, a tap where the first button was sends nothing.
    assertFalse(Engine.shown);
    Engine.buttons.clear();
    touch(overlay, MotionEvent.ACTION_DOWN, ax, ay);
    assertTrue(Engine.buttons.isEmpty());
  }

  @Test public void overlayLaidOutBeforeTheLibraryLoadsKeepsTheDPadClearOfTheShoulders() {
    // The overlay is laid out while the stub reports the library unloaded; jump mode and a 1.5
    // size are set only before the first draw, and the d-pad up anchor must still map to button
    // 11.
    Engine.loaded = false;
    TouchOverlay overlay = new TouchOverlay(app);
    overlay.layout(0, 0, 960, 540);
    Engine.loaded = Engine.ready = true;
    Engine.jumpMode = 1;
    Engine.size = 1.5f;
    draw(overlay);
    float[] up = Engine.anchors.get(4);
    touch(overlay, MotionEvent.ACTION_DOWN, up[0] * 960, up[1] * 540);
    assertEquals(true, Engine.buttons.get(11));
  }

  @Test public void secondDisplayShowsTheLowerScreenAndItsEquipment() throws Exception {
    launch();
    // Adding a display lets the dual-screen helper open a dialog on it; idle runs the display
    // callbacks on the main looper.
    ShadowDisplayManager.addDisplay("w480dp-h640dp-mdpi");
    Host.idle();
    View lower = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    SurfaceView view = Host.find(lower, SurfaceView.class);
    assertEquals(480, view.getWidth());
    touch(lower, MotionEvent.ACTION_DOWN, 240, 180);
    // The tap at (240, 180) on the 480-wide view arrives as (160, 120), both scaled by 2/3 into a
    // 320-wide lower screen.
    assertEquals(160, Engine.touchX);
    assertEquals(120, Engine.touchY);
    assertTrue(Engine.touchPressed);

    View strip = Host.find(lower, RetunedEquipmentStrip.class);
    draw(strip);
    // A tap near the bottom left of the lower screen lands on the equipment strip, which the stub
    // records as boots level 2.
    touch(lower, MotionEvent.ACTION_DOWN, 80, 500);
    touch(lower, MotionEvent.ACTION_UP, 80, 500);
    assertEquals(2, Engine.bootsLevel);
  }

  @Test public void pickedTextureFolderIsIndexedReadAndLoadedOnTheNextStart() throws Exception {
    File pack = new File(documents, "textures/pack");
    pack.mkdirs();
    Files.write(new File(pack, "tex1_64x64.png").toPath(), new byte[] { 1, 2, 3 });
    Activity game = launch();
    TextureFolder textures = Engine.textures;
    textures.choose();
    // Runs what choose posted to the main looper before the picker intent is read.
    Host.idle();
    Intent picker = shadowOf(game).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
    shadowOf(game).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(FolderDocuments.tree("textures")));
    // Indexing runs off the main thread; this polls the status for up to 10 seconds until it
    // reports one texture.
    for (long end = System.currentTimeMillis() + 10_000; !textures.status().startsWith("1 texture") && System.currentTimeMillis() < end; ) Thread.sleep(20);
    // The index folder mirrors the picked tree by relative path, and read returns a file's bytes
    // from there.
    String index = textures.take();
    assertTrue(textures.status(), new File(index, "pack/tex1_64x64.png").isFile());
    assertArrayEquals(new byte[] { 1, 2, 3 }, textures.read(new File(index, "pack/tex1_64x64.png").getAbsolutePath()));

    game.finish();
    // A new game activity writes the index folder into config/native-game.json under TexturePacks
    // during start-up.
    Robolectric.buildActivity(RetunedGameActivity.class).setup();
    String config = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "config/native-game.json").toPath()), StandardCharsets.UTF_8);
    assertEquals(index, new JSONObject(config).getJSONObject("TexturePacks").getJSONObject("Azahar").getString("LoadDirectory"));
  }

  @Test public void saveWrittenInGameReachesTheChosenFolder() throws Exception {
    File folder = new File(documents, "saves");
    folder.mkdirs();
    SaveFiles.useFolder(app, FolderDocuments.tree("saves"), true);
    File save = new File(SaveFiles.root(app), "save02.bin");
    save.getParentFile().mkdirs();
    byte[] bytes = new byte[5340];
    bytes[0] = 9;
    Files.write(save.toPath(), bytes);
    // committed signals a finished in-game write; drain lets the save worker copy it byte for byte
    // to the chosen folder.
    SaveFiles.committed(app);
    Host.drain();
    assertEquals("Saved to custom folder.", SaveFiles.status());
    assertArrayEquals(bytes, Files.readAllBytes(new File(folder, "save02.bin").toPath()));
  }
}
