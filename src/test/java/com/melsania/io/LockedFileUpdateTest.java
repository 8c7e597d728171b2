/*
 * Checks LockedFileUpdate's guarded save of an XML document. A save stamps the root with the user
 * name and version and returns a timestamp, which getTimestamp reads back from the saved file. A
 * save given a stamp older than the file's is refused with LockedFileException naming the last
 * saver. A save made while a ".lck" file exists fails and leaves that file in place.
 */
package com.melsania.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melsania.utils.DOMUtilities;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class LockedFileUpdateTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void savesWithStampsAndRefusesAnOlderCopy() throws Exception {
      String path = new File(tmp.getRoot(), "sub/data.xml").getPath();
      // The last argument, 3, is written as the root's Version attribute.
      LockedFileUpdate alice = new LockedFileUpdate("alice", "10.0.0.1", "data", 3);

      // A previous stamp of 0 is used for a file that does not exist yet, and the "sub" folder is
      // created by the save.
      long saved = alice.save(path, DOMUtilities.parse("<Data><a/></Data>"), 0);
      Document loaded = DOMUtilities.parse(new File(path));
      assertEquals("alice", loaded.getDocumentElement().getAttribute("Username"));
      assertEquals("3", loaded.getDocumentElement().getAttribute("Version"));
      // The saved XML is indented by four spaces with CRLF line ends.
      assertTrue(new String(java.nio.file.Files.readAllBytes(new File(path).toPath()), "UTF-8").contains("\r\n    <a/>"));

      // The stamp in the file and the file's time agree, so a copy loaded back saves again
      long stamp = alice.getTimestamp(loaded);
      assertEquals(saved, stamp);
      assertEquals(stamp, LockedFileUpdate.parseTimestamp(LockedFileUpdate.serialiseTimestamp(stamp)));
      // The pause puts the next save at a later time than the stamp it is given.
      Thread.sleep(20);
      alice.save(path, loaded, stamp);

      try {
         // stamp - 1000 is older than the file's stamp, as when another user loaded an earlier
         // copy before this save.
         new LockedFileUpdate("bob", "10.0.0.2", "data", 3).save(path, DOMUtilities.parse("<Data/>"), stamp - 1000);
         fail("older copy saved");
      }
      catch (LockedFileException e) {
         assertTrue(e.getMessage(), e.getMessage().contains("updated by alice @ 10.0.0.1"));
      }

      // Another save holds the lock file: this one fails and leaves that lock in place
      File lock = new File(path + ".lck");
      assertTrue(lock.createNewFile());
      try {
         // The stamp is read fresh from the file, so only the lock file can make this save fail.
         alice.save(path, loaded, alice.getTimestamp(DOMUtilities.parse(new File(path))));
         fail("saved while locked");
      }
      catch (LockedFileException expected) {
      }
      assertTrue(lock.exists());
   }
}
