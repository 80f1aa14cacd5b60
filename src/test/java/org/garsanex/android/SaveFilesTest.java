/*
 * Drives the save-file screen end to end under Robolectric, with a documents provider backed by a
 * cache folder standing in for the system picker. Each test writes picker files, opens
 * SaveFilesActivity from the launcher or through SaveFiles.open, answers the picker intent the
 * screen started for a result, then answers any confirmation dialog. Results are read from
 * SaveFiles.status(), the chosen folder and the app's own save directory. The helpers must run in
 * order: the screen starts the picker, then pick delivers the result and drains background work,
 * then answer clicks the newest dialog.
 */
package org.garsanex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.garsanex.android.stubs.FolderDocuments;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SaveFilesTest {
  private final Context app = RuntimeEnvironment.getApplication();
  /**
   * Root of the fake document tree; every picker URI in these tests resolves to a file beneath it.
   */
  private final File documents = new File(app.getCacheDir(), "picker");

  /**
   * Registering before each test lets FolderDocuments.document and tree URIs resolve to files
   * under the documents folder.
   */
  @Before public void documents() { FolderDocuments.register(documents); }

  private void write(String path, byte[] bytes) throws Exception {
    File file = new File(documents, path);
    // Parent folders are created so nested paths such as synced/save00.bin can be written.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), bytes);
  }

  /**
   * Reads the app's own save directory as a filename-to-bytes map, so tests compare installed
   * saves by name.
   */
  private Map<String, byte[]> saves() throws Exception { return SaveFilesCore.local(SaveFiles.root(app)); }

  /** The save screen as the game opens it with SaveFiles.open(activity, action). */
  private Activity screen(String action) {
    Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    SaveFiles.open(game, action);
    // Idling runs the posted start, so the game activity has a started intent to hand on.
    Host.idle();
    // The screen is built from the exact intent SaveFiles.open produced, so its extras reach the
    // activity as they would on a device.
    Activity screen = Robolectric.buildActivity(SaveFilesActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    Host.idle();
    return screen;
  }

  /** Answers the picker that the screen opened, then lets the work finish. */
  private void pick(Activity screen, String action, Intent result) throws Exception {
    Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
    // Checking the action first fails fast if the screen opened a different picker than the test
    // answers.
    assertEquals(action, picker.getAction());
    shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, result);
    // Draining lets the background save job finish and its main-thread results post before the
    // test asserts.
    Host.drain();
  }

  private static void answer(int button) throws Exception {
    // Clicks a button on the newest dialog, then drains so the confirmed job completes.
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    Host.drain();
  }

  @Test public void importInstallsPickedSavesOrAZipAfterConfirming() throws Exception {
    write("save00.bin", Host.save("save00.bin", 1));
    write("system.dat", Host.save("system.dat", 2));
    Activity launcher = Robolectric.buildActivity(GarsaNexActivity.class).setup().get();
    Host.click(launcher, "Manage save files");
    Activity screen = Robolectric.buildActivity(SaveFilesActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    Host.click(screen, "Import saves");
    Intent result = new Intent();
    // Two documents in ClipData model a multiple selection; the dialog title then counts 2.
    result.setClipData(ClipData.newRawUri("", FolderDocuments.document("save00.bin")));
    result.getClipData().addItem(new ClipData.Item(FolderDocuments.document("system.dat")));
    pick(screen, Intent.ACTION_OPEN_DOCUMENT, result);
    assertEquals("Import 2 save files?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    answer(AlertDialog.BUTTON_POSITIVE);
    assertEquals("Saves imported. Continue to startup to load them.", SaveFiles.status());
    assertArrayEquals(Host.save("save00.bin", 1), saves().get("save00.bin"));
    assertEquals(2, saves().size());

    write("saves.zip", Host.zip("backup/save05.bin"));
    screen = screen("import");
    // The archive holds backup/save05.bin; it lands as a third save beside save00.bin and
    // system.dat, so the count becomes 3.
    pick(screen, Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(FolderDocuments.document("saves.zip")));
    answer(AlertDialog.BUTTON_POSITIVE);
    assertEquals(3, saves().size());
    Host.click(screen, "Done");
    Host.drain();
    // Done only marks the screen finishing after the drained queue is empty.
    assertTrue(screen.isFinishing());
  }

  @Test public void importRefusesAWrongSizeOrAnUnsafeZipAndChangesNothing() throws Exception {
    write("save01.bin", new byte[100]);
    write("unsafe.zip", Host.zip("../save02.bin"));
    // Each row pairs a picked document with the refusal its status must begin with.
    String[][] cases = { { "save01.bin", "Invalid size for save01.bin" }, { "unsafe.zip", "Unsafe ZIP path" } };
    for (String[] refused : cases) {
      // A fresh screen per case keeps one refusal from affecting the next.
      pick(screen("import"), Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(FolderDocuments.document(refused[0])));
      assertTrue(SaveFiles.status(), SaveFiles.status().startsWith("Save operation failed: " + refused[1]));
    }
    // Neither refused import leaves a save behind.
    assertTrue(saves().isEmpty());
  }

  @Test public void exportWritesAZipOfTheAppSaves() throws Exception {
    write("export.zip", new byte[0]);
    pick(screen("export"), Intent.ACTION_CREATE_DOCUMENT, new Intent().setData(FolderDocuments.document("export.zip")));
    // With no app saves, export fails even though a writable target was picked.
    assertTrue(SaveFiles.status(), SaveFiles.status().startsWith("Save operation failed: No in-game saves to export yet"));

    SaveFilesCore.install(SaveFiles.root(app), Map.of("save03.bin", Host.save("save03.bin", 4)));
    pick(screen("export"), Intent.ACTION_CREATE_DOCUMENT, new Intent().setData(FolderDocuments.document("export.zip")));
    // The exported document is parsed with the same ZIP reader that import uses.
    Map<String, byte[]> exported = SaveFilesCore.readZip(new ByteArrayInputStream(Files.readAllBytes(new File(documents, "export.zip").toPath())));
    assertArrayEquals(Host.save("save03.bin", 4), exported.get("save03.bin"));
  }

  @Test public void customFolderIsChosenResolvedAndDisconnected() throws Exception {
    int readWrite = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    new File(documents, "empty").mkdirs();
    // A grant with read permission only is refused, and no folder is stored.
    pick(screen("folder"), Intent.ACTION_OPEN_DOCUMENT_TREE, new Intent().setData(FolderDocuments.tree("empty")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    assertEquals("Could not retain folder permission: Choose a writable local folder", SaveFiles.status());
    assertNull(SaveFiles.folder(app));

    SaveFilesCore.install(SaveFiles.root(app), Map.of("save00.bin", Host.save("save00.bin", 1)));
    pick(screen("folder"), Intent.ACTION_OPEN_DOCUMENT_TREE, new Intent().setData(FolderDocuments.tree("empty")).addFlags(readWrite));
    assertEquals(FolderDocuments.tree("empty"), SaveFiles.folder(app));
    // Choosing an empty folder while the app has saves copies them into it.
    assertArrayEquals(Host.save("save00.bin", 1), Files.readAllBytes(new File(documents, "empty/save00.bin").toPath()));

    // A folder with other saves asks which copy to keep.
    write("synced/save00.bin", Host.save("save00.bin", 2));
    write("synced/save04.bin", Host.save("save04.bin", 2));
    Activity screen = screen("folder");
    pick(screen, Intent.ACTION_OPEN_DOCUMENT_TREE, new Intent().setData(FolderDocuments.tree("synced")).addFlags(readWrite));
    // With the neutral choice, save00.bin keeps the app copy in the folder, while save04.bin,
    // found only in the folder, is copied into the app.
    answer(AlertDialog.BUTTON_NEUTRAL);
    assertEquals(FolderDocuments.tree("synced"), SaveFiles.folder(app));
    assertArrayEquals(Host.save("save00.bin", 1), Files.readAllBytes(new File(documents, "synced/save00.bin").toPath()));
    assertArrayEquals(Host.save("save04.bin", 2), saves().get("save04.bin"));

    write("synced/save00.bin", Host.save("save00.bin", 5));
    Host.click(screen, "Use folder saves");
    // Confirming Use folder saves copies the changed folder save00.bin over the app copy.
    answer(AlertDialog.BUTTON_POSITIVE);
    assertArrayEquals(Host.save("save00.bin", 5), saves().get("save00.bin"));
    Host.click(screen, "Keep app saves");
    answer(AlertDialog.BUTTON_POSITIVE);
    assertEquals("Custom folder selected. Saves load before gameplay and write back after an in-game save.", SaveFiles.status());

    Host.click(screen, "Use app save folder");
    answer(AlertDialog.BUTTON_POSITIVE);
    assertNull(SaveFiles.folder(app));
    // Disconnecting clears the folder setting but leaves the folder's files in place.
    assertTrue(new File(documents, "synced/save00.bin").isFile());
    Host.click(screen, "Startup diagnostics");
    assertEquals(StartupDiagnosticsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void backIsRefusedWhileATaskRuns() throws Exception {
    Activity screen = screen("");
    CountDownLatch hold = new CountDownLatch(1);
    // The latch holds the shared work executor busy until the test releases it.
    SaveFiles.WORK.execute(() -> { try { hold.await(); } catch (InterruptedException ignored) {} });
    Host.click(screen, "Done");
    screen.onBackPressed();
    // While the held task runs, neither Done nor back finishes the screen.
    assertFalse(screen.isFinishing());
    hold.countDown();
    Host.drain();
    // The screen finishes only once the held task is released and the queue drains.
    assertTrue(screen.isFinishing());
  }
}
