/*
 * STAND-IN for the maker's native engine library ("retuned"), for development runs and tests only.
 * Robolectric shadows, registered in src/test/resources/robolectric.properties, take every native
 * method that the app declares. They keep plain state that the app's calls change and answer from
 * it; runs and tests read that state to see what reached the engine. Its preparation call reads
 * the ROM and writes the prepared files that the Java side reads; it renders and emulates nothing.
 */
package org.garsanex.android.stubs;

import android.app.Activity;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.garsanex.android.RetunedGameActivity;
import org.garsanex.android.RomPreparationService;
import org.garsanex.android.TextureFolder;
import org.garsanex.android.TouchOverlay;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowView;

public final class Engine {
  private Engine() {}

  /** Whether the library is loaded; until it is, the touch overlay's native calls throw as on a device. */
  public static boolean loaded;

  // Stand-in settings: what the real engine would take from its own configuration.
  public static int maximumShortSide;
  public static boolean menu, floating, extras, itemIcons, configured, editor, panelEnabled;
  public static int faceLayout, jumpMode;
  public static float opacity, size;
  /** Equipment: levels 1-3 and owned masks (bit 0 is level 1). */
  public static int bootsLevel, tunicLevel, bootsOwned, tunicOwned;

  // What reached the engine.
  public static String[] arguments;
  public static TextureFolder textures;
  public static boolean ready, shown;
  public static Surface surface;
  public static int surfaceWidth, surfaceHeight;
  public static final Map<Integer, Integer> axes = new HashMap<>();
  public static final Map<Integer, Boolean> buttons = new HashMap<>();
  public static float density, height, hudWidth, hudHeight;
  public static final Map<Integer, float[]> anchors = new HashMap<>();
  public static Surface lowerSurface;
  public static int lowerWidth, lowerHeight, touchX, touchY;
  public static boolean touchPressed;

  static { reset(); }

  /** Clears the state between tests; Robolectric calls it through ResetEngine, the shadows' provider. */
  static synchronized void reset() {
    maximumShortSide = 720;
    menu = extras = itemIcons = editor = false;
    floating = configured = panelEnabled = loaded = true;
    faceLayout = jumpMode = 0;
    opacity = 0.28f;
    size = 1f;
    bootsLevel = tunicLevel = 1;
    bootsOwned = tunicOwned = 0b011;
    arguments = null;
    textures = null;
    ready = false;
    shown = true;
    surface = lowerSurface = null;
    surfaceWidth = surfaceHeight = lowerWidth = lowerHeight = touchX = touchY = 0;
    touchPressed = false;
    axes.clear();
    buttons.clear();
    anchors.clear();
    density = height = hudWidth = hudHeight = 0;
  }

  /** The next owned item after level, as the engine cycles equipment. */
  static int next(int level, int owned) {
    for (int step = 1; step <= 3; step++) {
      int candidate = (level - 1 + step) % 3 + 1;
      if ((owned & (1 << (candidate - 1))) != 0) return candidate;
    }
    return level;
  }

  @Implements(RetunedGameActivity.class)
  public static class Game extends ShadowActivity {
    @Implementation protected static void start(Activity activity, String[] arguments, TextureFolder textures) throws Exception {
      String manifest = null;
      for (int i = 0; i + 1 < arguments.length; i++)
        if ("--a32-process-manifest".equals(arguments[i])) manifest = arguments[i + 1];
      if (manifest == null || !new File(manifest).canRead())
        throw new IllegalStateException("Engine start failed: no readable process manifest in the launch arguments");
      File config = new File(activity.getExternalFilesDir(null), "config/native-game.json");
      if (!config.isFile()) {
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
      }
      synchronized (Engine.class) {
        Engine.arguments = arguments;
        Engine.textures = textures;
        ready = true;
      }
    }

    @Implementation protected static void surface(Surface surface, int width, int height) {
      Engine.surface = surface;
      surfaceWidth = width;
      surfaceHeight = height;
    }

    @Implementation protected static int maximumShortSide() { return maximumShortSide; }

    @Resetter public static void resetEngine() { reset(); }
  }

  @Implements(TouchOverlay.class)
  public static class Overlay extends ShadowView {
    /** Packed as TouchOverlay unpacks it: bit 0 ready, 1 menu, 2 shown, 3-4 face layout, 5 editor, 6 floating, 7 extras, 8 item icons, 9 configured, 10-11 jump mode. */
    @Implementation protected static int state() {
      linked();
      return (ready ? 1 : 0) | (menu ? 2 : 0) | (shown ? 4 : 0) | (faceLayout & 3) << 3 | (editor ? 0x20 : 0)
          | (floating ? 0x40 : 0) | (extras ? 0x80 : 0) | (itemIcons ? 0x100 : 0) | (configured ? 0x200 : 0) | (jumpMode & 3) << 10;
    }
    @Implementation protected static void displayMetrics(float density, float height) { linked(); Engine.density = density; Engine.height = height; }
    @Implementation protected static void hudDisplay(float width, float height) { linked(); hudWidth = width; hudHeight = height; }
    @Implementation protected static void hudAnchor(int action, float x, float y) { linked(); anchors.put(action, new float[] { x, y }); }
    @Implementation protected static void enabled(boolean value) { shown = value; }
    @Implementation protected static float opacity() { return opacity; }
    @Implementation protected static float size() { return size; }
    @Implementation protected static void axis(int id, int value) { axes.put(id, value); }
    @Implementation protected static void button(int id, boolean pressed) { buttons.put(id, pressed); }
    private static void linked() { if (!loaded) throw new UnsatisfiedLinkError("retuned is not loaded"); }
  }

  @Implements(className = "org.garsanex.android.RetunedDualScreen")
  public static class Dual {
    @Implementation protected static void size(int width, int height) { lowerWidth = width; lowerHeight = height; }
    @Implementation protected static void surface(Surface surface) { lowerSurface = surface; }
    /** The lower screen is wanted while a game runs. */
    @Implementation protected static boolean displayWanted() { return ready; }
    @Implementation protected static void touch(int x, int y, boolean pressed) { touchX = x; touchY = y; touchPressed = pressed; }
  }

  @Implements(className = "org.garsanex.android.RetunedEquipmentStrip")
  public static class Strip extends ShadowView {
    /** Bit 0 gate, 4-5 boots level, 6-7 tunic level, 8-10 boots owned, 11-13 tunic owned, 14 panel. */
    @Implementation protected static int state() {
      return 1 | bootsLevel << 4 | tunicLevel << 6 | bootsOwned << 8 | tunicOwned << 11 | 1 << 14;
    }
    /** Cell 1 is the boots, cell 2 the tunic. */
    @Implementation protected static void select(int cell) {
      if (cell == 1) bootsLevel = next(bootsLevel, bootsOwned);
      if (cell == 2) tunicLevel = next(tunicLevel, tunicOwned);
    }
    @Implementation protected static boolean panelEnabled() { return panelEnabled; }
  }

  @Implements(RomPreparationService.class)
  public static class Preparation extends ShadowService {
    /**
     * Refuses a file without the NCSD magic at 0x100; otherwise writes the process manifest with
     * what the header holds, the lower-screen art from the tools and the title plugin.
     */
    @Implementation protected static synchronized void prepare(String tools, String rom, String output) throws IOException {
      byte[] header = new byte[0x200];
      try (RandomAccessFile file = new RandomAccessFile(rom, "r")) {
        // A shorter file keeps a zero header and fails the magic check below.
        if (file.length() >= header.length) file.readFully(header);
      }
      if (!"NCSD".equals(new String(header, 0x100, 4, StandardCharsets.US_ASCII)))
        throw new IOException("This file is not a 3DS game image. Choose a decrypted .3ds or .cci ROM.");
      long units = 0, media = 0;
      for (int i = 3; i >= 0; i--) units = units << 8 | header[0x104 + i] & 0xff;
      for (int i = 7; i >= 0; i--) media = media << 8 | header[0x108 + i] & 0xff;
      String mediaId = String.format(Locale.ROOT, "%016X", media);
      File art = new File(output, "lower-equipment");
      if (!art.mkdirs()) throw new IOException("Cannot write prepared artwork");
      File[] pictures = new File(tools, "lower-equipment").listFiles();
      if (pictures != null) for (File picture : pictures)
        Files.copy(picture.toPath(), new File(art, picture.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
      JSONObject manifest = new JSONObject();
      try {
        manifest.put("image", new JSONObject().put("media_id", mediaId)
            .put("bytes", units * 0x200));
        manifest.put("reframed_frontend", new JSONObject()
            .put("functions", new JSONObject().put("ManualJump_Set", new JSONObject().put("stand_in", true)))
            .put("presentation", new JSONObject().put("lower_screen", new JSONArray().put(320).put(240))));
      } catch (Exception error) {
        throw new IOException(error);
      }
      Files.write(new File(output, "process-manifest.json").toPath(), manifest.toString().getBytes(StandardCharsets.UTF_8));
      Files.write(new File(output, "garsanex_title_aot.so").toPath(),
          ("stand-in title plugin for media " + mediaId).getBytes(StandardCharsets.UTF_8));
    }
  }
}
