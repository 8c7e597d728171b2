/*
 * Builds small folder trees in a TemporaryFolder to check the com.melsania.io helpers. The checks
 * cover plugin folder search, with the default folder first and exclusion patterns, plus recursive
 * copy, search by name, listing by extension and recursive delete. They also cover LockedFile,
 * which refuses a second lock on a path until the first is released and can open an existing file
 * for reading.
 */
package com.melsania.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilesTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * makeFile is used for paths whose parent folders do not exist yet, such as "a/one.xml" below;
    * the caller closes the stream.
    */
   private static void write(File file, String text) throws IOException {
      FileOutputStream out = Files.makeFile(file);
      out.write(text.getBytes("UTF-8"));
      out.close();
   }

   @Test
   public void findsPluginFolders() {
      File root = tmp.getRoot();
      String plugins = root.getPath() + "/plugins";
      new File(plugins, "a/conf").mkdirs();
      new File(plugins, "b/x/conf").mkdirs();
      new File(plugins, "main/conf").mkdirs();
      String def = plugins + "/main/conf";

      // The default folder comes first, and the rest come in no fixed order, so only the entries
      // after index 0 are sorted before comparing. The nested "b/x/conf" is found too, so the
      // search goes below the first level.
      String[] folders = FileSystem.getFolderList(def, plugins, "conf");
      Arrays.sort(folders, 1, folders.length);
      assertArrayEquals(new String[] {def, plugins + "/a/conf", plugins + "/b/x/conf"}, folders);

      String[] scanned = FileSystem.scanPluginPaths(plugins, "conf", new String[] {"b/**"});
      Arrays.sort(scanned);
      assertArrayEquals(new String[] {plugins + "/a/conf", plugins + "/main/conf"}, scanned);
   }

   @Test
   public void copiesFindsListsAndDeletes() throws IOException {
      File from = new File(tmp.getRoot(), "from");
      write(new File(from, "a/one.xml"), "1");
      write(new File(from, "two.txt"), "2");
      File to = new File(tmp.getRoot(), "to");

      Files.copy(from, to);
      // A length of 1 is the single byte "1" written above, so the file's content was copied, not
      // just its name.
      assertEquals(1, new File(to, "a/one.xml").length());

      // The name "one" alone finds "one.xml".
      List found = Files.findFilesByName(to, "one");
      assertEquals(Arrays.asList(new File(to, "a/one.xml")), found);

      // The filter "XML" finds "one.xml", so the extension match ignores case; with no filter,
      // both files are listed.
      Vector xml = RecursiveFileReader.getFileList(to.getPath(), "XML");
      assertEquals(1, xml.size());
      assertTrue(xml.get(0).toString().endsWith("one.xml"));
      assertEquals(2, RecursiveFileReader.getFileList(to.getPath()).size());

      // Deletes the whole tree, including the subfolder, and reports true.
      assertTrue(Files.deleteFile(to));
      assertFalse(to.exists());
   }

   @Test
   public void lockedFileRefusesASecondLockUntilReleased() throws IOException {
      String path = new File(tmp.getRoot(), "locked.txt").getPath();
      // Constructing a LockedFile takes the lock even before the file exists; a second lock on the
      // same path fails with "already locked" in its message.
      LockedFile first = new LockedFile(path);
      try {
         new LockedFile(path, "rw");
         throw new AssertionError("second lock granted");
      }
      catch (IOException expected) {
         assertTrue(expected.getMessage().contains("already locked"));
      }
      FileOutputStream out = first.getOutputStream();
      out.write("data".getBytes("UTF-8"));
      out.close();
      // Release must come before the next LockedFile on this path; the length of 4 checked below
      // is the bytes of "data".
      first.release();

      LockedFile again = new LockedFile(path);
      assertTrue(again.exists());
      assertEquals(4, again.length());
      again.release();
   }

   @Test
   public void lockedFileOpensAnExistingFileForReading() throws IOException {
      File file = new File(tmp.getRoot(), "read.txt");
      write(file, "data");
      // Mode "r" opens a file that was written earlier without any lock.
      LockedFile reader = new LockedFile(file.getPath(), "r");
      assertTrue(reader.exists());
      reader.release();
   }
}
