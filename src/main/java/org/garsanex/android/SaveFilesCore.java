/*
 * Validates, reads, writes and installs a fixed set of seven save files, each name having an exact
 * byte size. Every path into a map of names to bytes goes through add(), which enforces the name,
 * the size and uniqueness; read() caps how many bytes a stream may supply. readZip and writeZip
 * convert between such maps and flat ZIP archives, while digest gives a content hash used to
 * compare file sets. install builds a complete copy of the save folder beside it, then swaps it in
 * with atomic moves and keeps the old folder as a backup.
 */
package org.garsanex.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Pure Java validation and installation logic for the supported seven in-game save files. */
public final class SaveFilesCore {
  /**
   * The only accepted file names; size() derives validity from membership in this list.
   */
  public static final List<String> NAMES = Collections.unmodifiableList(Arrays.asList(
    "save00.bin", "save01.bin", "save02.bin", "save03.bin", "save04.bin", "save05.bin", "system.dat"));

  private SaveFilesCore() {}

  /**
   * Returns -1 for any unsupported name; callers treat a negative value as rejection.
   */
  public static int size(String name) { return name.equals("system.dat") ? 34 : NAMES.contains(name) ? 5340 : -1; }

  /**
   * Caps the total bytes read at max but does not require exactly max bytes; add() checks the
   * exact size.
   */
  public static byte[] read(InputStream in, int max) throws IOException {
    if (in == null) throw new IOException("Cannot open save file");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int read; (read = in.read(buffer)) != -1;) {
      // Comparing against the remaining room instead of out.size() + read avoids integer overflow.
      // With max 34, a 34-byte file passes and any further byte throws.
      if (read > max - out.size()) throw new IOException("Save file is too large");
      out.write(buffer, 0, read);
    }
    return out.toByteArray();
  }

  /**
   * Stores a clone, so later changes to the caller's array do not alter the map; putIfAbsent also
   * rejects a second entry with the same name.
   */
  public static void add(Map<String, byte[]> out, String name, byte[] value) throws IOException {
    if (size(name) < 0) throw new IOException("Choose save00.bin–save05.bin, system.dat, or a save ZIP");
    if (value.length != size(name)) throw new IOException("Invalid size for " + name + ". Use expanded Ocarina of Time 3D in-game saves, not save states.");
    if (out.putIfAbsent(name, value.clone()) != null) throw new IOException("Duplicate save filename: " + name);
  }

  /**
   * Accepts at most 128 entries and rejects absolute paths, backslashes, colons and "." or ".."
   * segments before any data is read. Folder prefixes are stripped, so "saves/save00.bin" is
   * stored as "save00.bin", and two folders holding the same name fail as duplicates.
   */
  public static Map<String, byte[]> readZip(InputStream source) throws IOException {
    Map<String, byte[]> out = new TreeMap<>();
    try (ZipInputStream zip = new ZipInputStream(source)) {
      ZipEntry entry; int count = 0;
      while ((entry = zip.getNextEntry()) != null) {
        String name = entry.getName();
        if (++count > 128 || name.startsWith("/") || name.contains("\\") || name.contains(":")) throw new IOException("Invalid save ZIP");
        for (String part : name.split("/")) if (part.equals("..") || part.equals(".")) throw new IOException("Unsafe ZIP path");
        if (entry.isDirectory()) continue;
        name = name.substring(name.lastIndexOf('/') + 1);
        if (size(name) < 0) throw new IOException("Save ZIP contains an unsupported file: " + name);
        add(out, name, read(zip, size(name)));
      }
    }
    // An archive holding only directories or no entries ends here.
    if (out.isEmpty()) throw new IOException("No supported game saves found");
    return out;
  }

  /**
   * Entries are written in sorted order with flat names; closing the ZipOutputStream also closes
   * destination.
   */
  public static void writeZip(Map<String, byte[]> files, OutputStream destination) throws IOException {
    if (files.isEmpty()) throw new IOException("No in-game saves to export yet");
    try (ZipOutputStream zip = new ZipOutputStream(destination)) {
      for (String name : new TreeSet<>(files.keySet())) {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(files.get(name));
        zip.closeEntry();
      }
    }
  }

  /**
   * Hashes each name, a zero byte, then that file's contents, in sorted name order, so two maps
   * with equal contents give the same 64-character lowercase hex string whatever their iteration
   * order.
   */
  public static String digest(Map<String, byte[]> files) {
    try {
      MessageDigest hash = MessageDigest.getInstance("SHA-256");
      for (String name : new TreeSet<>(files.keySet())) {
        hash.update(name.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        hash.update((byte) 0);
        hash.update(files.get(name));
      }
      StringBuilder out = new StringBuilder();
      for (byte value : hash.digest()) out.append(String.format(java.util.Locale.ROOT, "%02x", value & 0xff));
      return out.toString();
    } catch (Exception e) {
      // Only reachable if the platform lacks SHA-256, so this is unchecked.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Missing files are skipped, so an empty folder yields an empty map. A link, a non-regular file
   * or a wrong-size file throws instead.
   */
  public static Map<String, byte[]> local(File root) throws IOException {
    TreeMap<String, byte[]> out = new TreeMap<>();
    if (Files.isSymbolicLink(root.toPath())) throw new IOException("Save folder cannot be a link");
    for (String name : NAMES) {
      Path file = new File(root, name).toPath();
      if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) continue;
      if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Save file is not a regular file");
      try (InputStream in = Files.newInputStream(file)) { add(out, name, read(in, size(name))); }
    }
    return out;
  }

  /**
   * True when the emulator's files still match the previous digest, or already equal the mirrored
   * set.
   */
  public static boolean mayPublish(String previous, Map<String, byte[]> emulator, Map<String, byte[]> mirrored) {
    return digest(emulator).equals(previous) || digest(emulator).equals(digest(mirrored));
  }

  /** Stages a copy of the save folder with the given files, then swaps it in atomically; returns the previous folder, or null if there was none. */
  public static File install(final File root, Map<String, byte[]> incoming) throws IOException {
    if (incoming.isEmpty()) throw new IOException("No supported saves to import");
    Map<String, byte[]> files = new TreeMap<>();
    // Each entry is checked again, so a map built elsewhere cannot install unsupported names or
    // sizes.
    for (Map.Entry<String, byte[]> entry : incoming.entrySet()) add(files, entry.getKey(), entry.getValue());
    final Path target = root.toPath().toAbsolutePath(), parent = target.getParent();
    Files.createDirectories(parent);
    if (Files.isSymbolicLink(target)) throw new IOException("Save folder cannot be a link");
    // The stage and backup sit in the same parent as the target, so that the ATOMIC_MOVE renames
    // stay within one filesystem.
    final Path stage = Files.createTempDirectory(parent, ".save-stage-");
    Path backup = parent.resolve("save-backup-" + UUID.randomUUID());
    boolean hadExisting = false;
    try {
      if (Files.exists(target)) {
        // Copying the whole existing tree keeps every slot not in incoming. Any link or special
        // file aborts the install before the target is touched.
        Files.walkFileTree(target, new SimpleFileVisitor<Path>() {
          @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
            Files.createDirectories(stage.resolve(target.relativize(dir))); return FileVisitResult.CONTINUE;
          }
          @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            if (!attrs.isRegularFile()) throw new IOException("Save folder contains a link or special file");
            Files.copy(file, stage.resolve(target.relativize(file))); return FileVisitResult.CONTINUE;
          }
        });
      }
      // Incoming files overwrite their staged copies, and each is synced to disk before the swap.
      for (Map.Entry<String, byte[]> entry : files.entrySet())
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(stage.resolve(entry.getKey()).toFile())) {
          out.write(entry.getValue()); out.getFD().sync();
        }
      // The old folder is moved aside first; if moving the stage into place then fails, the backup
      // is moved back so the target is restored.
      if (Files.exists(target)) { Files.move(target, backup, StandardCopyOption.ATOMIC_MOVE); hadExisting = true; }
      try { Files.move(stage, target, StandardCopyOption.ATOMIC_MOVE); }
      catch (IOException e) {
        if (hadExisting) Files.move(backup, target, StandardCopyOption.ATOMIC_MOVE);
        throw e;
      }
      // The backup stays on disk, and the caller receives it.
      return hadExisting ? backup.toFile() : null;
    } finally {
      // After a successful swap the stage path no longer exists, so this deletion only clears a
      // stage left behind by a failure.
      if (Files.exists(stage)) Files.walkFileTree(stage, new SimpleFileVisitor<Path>() {
        @Override public FileVisitResult postVisitDirectory(Path dir, IOException error) throws IOException { Files.delete(dir); return FileVisitResult.CONTINUE; }
        @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException { Files.delete(file); return FileVisitResult.CONTINUE; }
      });
    }
  }

}
