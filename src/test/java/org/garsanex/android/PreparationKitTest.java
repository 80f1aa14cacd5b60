/*
 * Checks that PreparationKit.install unpacks the bundled tools once and returns the same folder on
 * later calls, and that a kit whose checksum disagrees with its JSON descriptor is refused and
 * leaves preparation-tools empty.
 */
package org.garsanex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreparationKitTest {
  private final Context app = RuntimeEnvironment.getApplication();

  @Test public void bundledKitIsUnpackedOnceAndReused() throws Exception {
    File tools = PreparationKit.install(app);
    assertTrue(new File(tools, "lower-equipment/boots-1.png").isFile());
    // A file added after the first install surviving the second call shows the folder was reused
    // and not unpacked again.
    File marker = new File(tools, "kept");
    assertTrue(marker.createNewFile());
    assertEquals(tools, PreparationKit.install(app));
    assertTrue(marker.isFile());
  }

  @Test public void kitWhoseChecksumDoesNotMatchIsRefused() throws Exception {
    File apk = new File(app.getCacheDir(), "bad-kit.apk");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      zip.putNextEntry(new ZipEntry("assets/retuned/preparation-kit.json"));
      // A fake APK holds a descriptor in the expected format and a one-entry kit whose checksum
      // differs from the one the descriptor claims.
      zip.write(("{\"format\":\"retuned_preparation_asset_v1\",\"sha256\":\"" + "0".repeat(64) + "\",\"unpacked_bytes\":5}").getBytes(StandardCharsets.UTF_8));
      zip.putNextEntry(new ZipEntry("assets/retuned/preparation-kit.zip"));
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ZipOutputStream kit = new ZipOutputStream(bytes)) { kit.putNextEntry(new ZipEntry("tool")); kit.write("tools".getBytes(StandardCharsets.UTF_8)); }
      zip.write(bytes.toByteArray());
    }
    // An AssetManager reading only that APK is returned through a ContextWrapper, so install sees
    // this kit while files still go to the app's own files directory.
    AssetManager assets = new AssetManager();
    assets.addAssetPath(apk.getPath());
    Context context = new ContextWrapper(app) { @Override public AssetManager getAssets() { return assets; } };
    try {
      PreparationKit.install(context);
      fail();
    } catch (IOException error) {
      assertEquals("Preparation tools failed their checksum", error.getMessage());
    }
    // Neither the folder named after the claimed checksum nor any other entry remains, so a
    // refused kit leaves nothing behind.
    assertFalse(new File(app.getFilesDir(), "preparation-tools/" + "0".repeat(64)).exists());
    assertEquals(0, new File(app.getFilesDir(), "preparation-tools").list().length);
  }
}
