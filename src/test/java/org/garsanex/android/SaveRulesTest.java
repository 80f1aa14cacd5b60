/*
 * Checks the rules beneath the save jobs directly, without the screen: filename and size limits,
 * ZIP entry paths and counts, the order-free content digest, installing over an existing save
 * folder, and the baseline comparison that decides whether app or folder saves win. It also checks
 * publishing through SaveDocumentStore, which refuses a stale digest and restores the originals
 * after a failure. A final test checks how many causes and frames the startup exception report
 * keeps. Most cases go through refused, which expects an IOException whose message begins with a
 * given text.
 */
package org.garsanex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.garsanex.android.stubs.FolderDocuments;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the save jobs rest on, and the startup report's limits. */
@RunWith(RobolectricTestRunner.class)
public class SaveRulesTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private final File documents = new File(app.getCacheDir(), "picker"), folder = new File(documents, "saves");

  /**
   * A lambda shape that may throw checked exceptions, so the save calls can run inside refused.
   */
  private interface Step { void run() throws Exception; }

  private static void refused(String message, Step step) throws Exception {
    // The step must throw; completing normally fails the test, and any exception other than
    // IOException propagates and fails it too.
    try { step.run(); fail(message); } catch (IOException error) { assertTrue(error.getMessage(), error.getMessage().startsWith(message)); }
  }

  @Test public void namesSizesAndZipPathsAreChecked() throws Exception {
    // A TreeMap gives one shared map, so the duplicate check sees the earlier system.dat.
    Map<String, byte[]> files = new TreeMap<>();
    refused("Choose save00.bin", () -> SaveFilesCore.add(files, "save06.bin", new byte[5340]));
    refused("Invalid size for system.dat", () -> SaveFilesCore.add(files, "system.dat", new byte[5340]));
    // 34 bytes is accepted for system.dat, while 5340 bytes is refused above.
    SaveFilesCore.add(files, "system.dat", new byte[34]);
    refused("Duplicate save filename: system.dat", () -> SaveFilesCore.add(files, "system.dat", new byte[34]));
    // A stream one byte past the 34-byte limit is refused rather than truncated.
    refused("Save file is too large", () -> SaveFilesCore.read(new ByteArrayInputStream(new byte[35]), 34));

    // Absolute, backslash and drive-letter entry names are each refused as an invalid archive.
    for (String unsafe : new String[] { "/save00.bin", "a\\save00.bin", "c:save00.bin" })
      refused("Invalid save ZIP", () -> SaveFilesCore.readZip(new ByteArrayInputStream(Host.zip(unsafe))));
    refused("Unsafe ZIP path", () -> SaveFilesCore.readZip(new ByteArrayInputStream(Host.zip("a/./save00.bin"))));
    // Entries are keyed by their bare filename, so the same name in two folders counts as a
    // duplicate.
    refused("Duplicate save filename: save00.bin", () -> SaveFilesCore.readZip(new ByteArrayInputStream(Host.zip("a/save00.bin", "b/save00.bin"))));
    refused("Save ZIP contains an unsupported file: notes.txt", () -> SaveFilesCore.readZip(new ByteArrayInputStream(Host.zip("notes.txt"))));
    String[] many = new String[129];
    for (int i = 0; i < many.length; i++) many[i] = "d" + i + "/";
    // 129 entries are refused even though every one is a directory.
    refused("Invalid save ZIP", () -> SaveFilesCore.readZip(new ByteArrayInputStream(Host.zip(many))));
    refused("No supported game saves found", () -> SaveFilesCore.readZip(new ByteArrayInputStream(Host.zip("empty/"))));
    // A nested save is accepted and keyed by its bare filename.
    assertEquals(Map.of("save00.bin", 1), firstBytes(SaveFilesCore.readZip(new ByteArrayInputStream(Host.zip("a/save00.bin")))));
  }

  @Test public void digestIgnoresOrderButNotNamesOrBytes() {
    Map<String, byte[]> forward = new LinkedHashMap<>(), backward = new LinkedHashMap<>();
    forward.put("save00.bin", Host.save("save00.bin", 1)); forward.put("system.dat", Host.save("system.dat", 2));
    backward.put("system.dat", Host.save("system.dat", 2)); backward.put("save00.bin", Host.save("save00.bin", 1));
    assertEquals(SaveFilesCore.digest(forward), SaveFilesCore.digest(backward));
    // The digest is 64 lowercase hexadecimal characters.
    assertTrue(SaveFilesCore.digest(forward).matches("[0-9a-f]{64}"));
    assertNotEquals(SaveFilesCore.digest(Map.of("save00.bin", Host.save("save00.bin", 1))), SaveFilesCore.digest(Map.of("save01.bin", Host.save("save00.bin", 1))));
    assertNotEquals(SaveFilesCore.digest(Map.of("save00.bin", Host.save("save00.bin", 1))), SaveFilesCore.digest(Map.of("save00.bin", Host.save("save00.bin", 2))));
  }

  @Test public void installKeepsOtherSlotsAndReturnsTheOldFolder() throws Exception {
    File root = new File(app.getFilesDir(), "install/saves");
    // Installing into an empty root returns null, since there is no previous folder to hand back.
    assertNull(SaveFilesCore.install(root, Map.of("save00.bin", Host.save("save00.bin", 1))));
    File old = SaveFilesCore.install(root, Map.of("save01.bin", Host.save("save01.bin", 2)));
    // The root then holds both slots, while the returned folder keeps only the earlier contents.
    assertEquals(Map.of("save00.bin", 1, "save01.bin", 2), firstBytes(SaveFilesCore.local(root)));
    assertEquals(Map.of("save00.bin", 1), firstBytes(SaveFilesCore.local(old)));
    refused("No supported saves to import", () -> SaveFilesCore.install(root, Map.of()));
  }

  private static Map<String, Integer> firstBytes(Map<String, byte[]> files) {
    Map<String, Integer> out = new TreeMap<>();
    // Byte arrays compare by identity, so each file is reduced to its first byte, which these
    // tests use as the fill value given to Host.save.
    files.forEach((name, bytes) -> out.put(name, (int) bytes[0]));
    return out;
  }

  private Map<String, Integer> folderSaves() throws Exception { return firstBytes(new SaveDocumentStore(app, FolderDocuments.tree("saves")).read()); }

  private Map<String, Integer> appSaves() throws Exception { return firstBytes(SaveFilesCore.local(SaveFiles.root(app))); }

  private void put(File directory, String name, int fill) throws Exception {
    directory.mkdirs();
    Files.write(new File(directory, name).toPath(), Host.save(name, fill));
  }

  @Test public void prepareChoosesBetweenAppAndFolderAgainstTheBaseline() throws Exception {
    FolderDocuments.register(documents);
    folder.mkdirs();
    // This app save, written before the folder is chosen, is the baseline that later prepare calls
    // compare against.
    put(SaveFiles.root(app), "save00.bin", 1);
    SaveFiles.useFolder(app, FolderDocuments.tree("saves"), true);

    put(SaveFiles.root(app), "save00.bin", 2);
    // Only the app changed since the baseline, so prepare pushes the app copy to the folder.
    SaveFiles.prepare(app);
    assertEquals(Map.of("save00.bin", 2), folderSaves());

    put(folder, "save01.bin", 3);
    // Only the folder changed, so prepare pulls save01.bin into the app.
    SaveFiles.prepare(app);
    assertEquals(Map.of("save00.bin", 2, "save01.bin", 3), appSaves());

    put(folder, "save00.bin", 4);
    put(SaveFiles.root(app), "save00.bin", 5);
    // Both sides differ from the baseline with different bytes, so prepare refuses to choose.
    refused("Both app saves and folder saves changed", () -> SaveFiles.prepare(app));

    put(folder, "save00.bin", 5);
    // Once both sides hold the same bytes, prepare succeeds.
    SaveFiles.prepare(app);
    new File(folder, "save00.bin").delete();
    new File(folder, "save01.bin").delete();
    refused("The selected folder has no saves", () -> SaveFiles.prepare(app));
    // The refusal over an emptied folder leaves the app saves untouched.
    assertEquals(Map.of("save00.bin", 5, "save01.bin", 3), appSaves());
  }

  @Test public void publishRefusesAChangedFolderAndRollsBackAFailure() throws Exception {
    FolderDocuments.register(documents);
    put(folder, "save00.bin", 1);
    put(folder, "save01.bin", 2);
    SaveDocumentStore store = new SaveDocumentStore(app, FolderDocuments.tree("saves"));
    String digest = SaveFilesCore.digest(store.read());
    // A digest that does not match the folder's current contents is refused as a conflict.
    refused("Save conflict", () -> store.publish(Map.of("save00.bin", Host.save("save00.bin", 7)), "0".repeat(64)));

    // The second file is staged and published, then fails verification, so both originals return.
    Map<String, byte[]> broken = Map.of("save00.bin", Host.save("save00.bin", 7), "save01.bin", new byte[10]);
    refused("Save folder update failed", () -> store.publish(broken, digest));
    assertEquals(Map.of("save00.bin", 1, "save01.bin", 2), folderSaves());
    // Exactly two files remain, so no staged copies are left in the folder.
    assertEquals(2, folder.list().length);
  }

  @Test public void startupReportKeepsFourCausesOfTwelveFrames() {
    Exception error = null;
    for (int i = 0; i < 5; i++) {
      // Each pass wraps the previous exception, building a chain five causes deep with 20 frames
      // each.
      error = new IllegalStateException("level " + i, error);
      StackTraceElement[] frames = new StackTraceElement[20];
      for (int f = 0; f < frames.length; f++) frames[f] = new StackTraceElement("Game", "frame" + f, null, f);
      error.setStackTrace(frames);
    }
    String[] lines = StartupReport.exception(error).split("\n");
    // The report keeps 4 causes, each a header line plus 12 frames: 4 × 13 = 52 lines.
    assertEquals(4 * 13, lines.length);
    assertEquals("  Game.frame11:11", lines[12]);
    // The next cause's header is its class name alone, with no message.
    assertEquals("java.lang.IllegalStateException", lines[13]);

    Exception first = new Exception(), second = new Exception(first);
    // The two exceptions cause each other, and the report still stops after 4 headers instead of
    // looping.
    first.initCause(second);
    assertEquals(4, Arrays.stream(StartupReport.exception(first).split("\n")).filter(line -> !line.startsWith(" ")).count());
  }
}
