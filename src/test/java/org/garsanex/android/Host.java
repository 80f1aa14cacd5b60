package org.garsanex.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/** What the host does in tests: finds and taps views, and lets the app's threads finish. */
final class Host {
  private Host() {}

  /** The first view of the tree, depth first, that matches. */
  static View find(View view, Predicate<View> match) {
    if (match.test(view)) return view;
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), match);
        if (found != null) return found;
      }
    return null;
  }

  static <T extends View> T find(View view, Class<T> type) { return type.cast(find(view, type::isInstance)); }

  static TextView find(View view, String text) {
    return (TextView) find(view, found -> found instanceof TextView && text.contentEquals(((TextView) found).getText()));
  }

  static TextView find(Activity activity, String text) { return find(activity.getWindow().getDecorView(), text); }

  static boolean shown(Activity activity, String text) {
    TextView view = find(activity, text);
    return view != null && view.isShown();
  }

  static void click(Activity activity, String text) {
    TextView view = find(activity, text);
    assertNotNull(text, view);
    view.performClick();
    idle();
  }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Waits for the save worker's queue, then runs what it posted. */
  static void drain() throws Exception {
    for (int i = 0; i < 3; i++) { SaveFiles.WORK.submit(() -> {}).get(); idle(); }
  }

  /** Waits for the preparation service to reach a final stage and returns its status. */
  static JSONObject preparation(Context context) throws Exception {
    for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      idle();
      File file = new File(context.getFilesDir(), "rom-setup-status.json");
      if (!file.isFile()) continue;
      JSONObject status = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
      if (status.getString("stage").matches("complete|error|cancelled")) { Thread.sleep(50); idle(); return status; }
    }
    throw new AssertionError("preparation did not finish");
  }

  /** Prepares the game image in documents/game.3ds through the preparation service. */
  static void prepare(Context context, File documents) throws Exception {
    org.garsanex.android.stubs.FolderDocuments.register(documents);
    Files.write(new File(documents, "game.3ds").toPath(), game());
    org.robolectric.Robolectric.buildService(RomPreparationService.class, new android.content.Intent()
        .putExtra("uri", org.garsanex.android.stubs.FolderDocuments.document("game.3ds").toString())).create().startCommand(0, 1);
    preparation(context);
  }

  /** A save of the size its name asks for, every byte fill. */
  static byte[] save(String name, int fill) {
    byte[] bytes = new byte[SaveFilesCore.size(name)];
    Arrays.fill(bytes, (byte) fill);
    return bytes;
  }

  /** A ZIP of the given entries: folders as named, saves filled with 1, other files of three bytes. */
  static byte[] zip(String... names) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (String name : names) {
        zip.putNextEntry(new ZipEntry(name));
        String file = name.substring(name.lastIndexOf('/') + 1);
        if (!file.isEmpty()) zip.write(SaveFilesCore.size(file) < 0 ? new byte[3] : save(file, 1));
      }
    }
    return bytes.toByteArray();
  }

  /** A game image: the NCSD magic at 0x100, the image size and media id after it. */
  static byte[] game() {
    byte[] rom = new byte[0x4000];
    System.arraycopy("NCSD".getBytes(StandardCharsets.US_ASCII), 0, rom, 0x100, 4);
    rom[0x104] = 0x20;
    rom[0x10b] = 0x7f;
    return rom;
  }
}
