package com.melsania.io;

import com.melsania.utils.DOMUtilities;
import com.melsania.utils.serialisers.IndentSerialiser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helper class to carry out file updates using a temporary file    <br>
 *                                                                 <br>
 * The algo is as follows:                                         <br>
 *   1. Lock "file.lck";       If file already exists, abort.      <br>
 *   2. Check "file.xml";      If file does not exist, continue.   <br>
 *   3. Compare its last-modified date with our timestamp; abort if it is later.<br>
 *   4. Open "file.tmp";       Abort if file already exists        <br>
 *   5. Write the new document and set the timestamp "T1".         <br>
 *   6. Close "file.tmp"                                           <br>
 *   7. On Windows, delete "file.xml"                              <br>
 *   8. Rename "file.tmp" to "file.xml"                            <br>
 *   9. If the rename fails ...                                    <br>
 *       a: sleep for 100ms and try to rename once more            <br>
 *       b: If it fails, sleep 200ms and to rename once more       <br>
 *       c: If it fails, sleep 400ms and to rename once more       <br>
 *       d: If it fails, sleep 800ms and to rename once more       <br>
 *       e: If it fails, issue a message to the user saying 'emergency rename required!' <br>
 *  10. Unlock "file.lck"                                          <br>
 */
public class LockedFileUpdate
{
   private static final Logger cat = Logger.getLogger (LockedFileUpdate.class);
   private static final boolean debug = cat.isDebugEnabled ();

   private String username = null;
   private String address = null;
   private String type = null;
   private int version = 0;

   /**
    * "SSSS" pads milliseconds to four digits, e.g. 123 ms prints as "0123". With the fixed zone
    * below, "Z" prints "+0000".
    */
   private final static String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSS Z";
   private static boolean windows = false;
   static {
      // Read once at class load. The test is a case-insensitive "windows" prefix on os.name.
      String os = System.getProperty("os.name");
      if (os != null) {
         os = os.toLowerCase();
         windows = os.startsWith("windows");
      }
   }

   /**
    * Constructor
    * 
    * @param username the full user-name of the update
    * @param address the network address of the update
    * @param type the type of file being written to (for errors)
    * @param version the current version number
    */
   public LockedFileUpdate (String username, String address, String type, int version)
   {
      this.username = username;
      this.address = address;
      this.type = type;
      this.version = version;
   }

   /**
    * Formats a timestamp to be XML compatible<br/>
    * The XML-format is fixed as:
    * <ul>
    * <li>&lt;YYYY&gt;-&lt;MM&gt;-&lt;DD&gt;T&lt;HH&gt;:&lt;MI&gt;:&lt;SS&gt;.&lt;SSSS&gt; &lt;ZONE&gt;</li>
    * </ul>
    * 
    * The YMD order is fixed for consistent human comparison
    * 
    * @param timestamp the timestamp to translate
    * @return the String-based date-format
    */
   public static String serialiseTimestamp(long timestamp)
   {
      Date date = new Date(timestamp);
      // A fixed zero-offset zone gives the same string for the same instant on any host.
      SimpleTimeZone zulu = new SimpleTimeZone(0, "GMT+0");
      // A new formatter is made on every call, so concurrent callers never share SimpleDateFormat
      // state.
      SimpleDateFormat formatter = new SimpleDateFormat(TIME_FORMAT);
      formatter.setTimeZone(zulu);
      return formatter.format(date);
   }

   /**
    * Formats the current timestamp to be XML compatible<br/>
    * The XML-format is fixed as:
    * <ul>
    * <li>&lt;YYYY&gt;-&lt;MM&gt;-&lt;DD&gt;T&lt;HH&gt;:&lt;MI&gt;:&lt;SS&gt;.&lt;SSSS&gt; &lt;ZONE&gt;</li>
    * </ul>
    * 
    * The YMD order is fixed for consistent human comparison
    * 
    * @return the String-based date-format which can be applied to the <code>parseTimestamp</code> method
    */
   public static String getCurrentTimestamp()
   {
      Date date = new Date();
      SimpleTimeZone zulu = new SimpleTimeZone(0, "GMT+0");
      SimpleDateFormat formatter = new SimpleDateFormat(TIME_FORMAT);
      formatter.setTimeZone(zulu);
      return formatter.format(date);
   }

   /**
    * Parses an XML timestamp
    * 
    * @param date the timestamp data
    * @return the numeric timestamp
    */
   public static long parseTimestamp(String date)
   {
      // The first parse reads the format written by serialiseTimestamp. The fallback accepts
      // whole-second stamps without zone and reads them as UTC.
      try {
         SimpleTimeZone zulu = new SimpleTimeZone(0, "GMT+0");
         SimpleDateFormat formatter = new SimpleDateFormat(TIME_FORMAT);
         formatter.setTimeZone(zulu);
         return formatter.parse(date).getTime();
      } catch (Throwable e) {
         try {
            SimpleTimeZone zulu = new SimpleTimeZone(0, "GMT+0");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            formatter.setTimeZone(zulu);
            return formatter.parse(date).getTime() + 1; // It should be > file date
         }  catch (Throwable x) {
            cat.error("Unable to parse timestamp ["+date+"]: "+e.getMessage(),e);
            // A value of 0 makes checkTimestamps skip the conflict check.
            return 0; // If not valid, then assume 0 (the timestamp check is bypassed)
         }
      }
   }

   /**
    * Gets the last timestamp written to a file
    * 
    * @param doc the XML document
    * @return long the timestamp
    */
   public long getTimestamp (Document doc)
   {
      Element root = doc.getDocumentElement ();
      // DOM returns "" for a missing attribute, which is treated as never saved.
      String stamp = root.getAttribute ("Timestamp");
      if (stamp == null || stamp.length() == 0) {
         return 0; // No stamp, then it has never been saved.
      }
      return parseTimestamp (stamp);
   }

   /**
    * Checks the timestamp of a file vs. my in-memory timestamp
    * 
    * @param file the file to check synch against
    * @param timestamp the timestamp to check
    * @throws LockedFileException if a synch error is found<br/>
    *   It is safe to ignore this exception if you want to throw away your modifications and reload the file as required.
    */
   private void 
      checkTimestamps(File file, long timestamp)
   throws LockedFileException
   {
      // Valid timetstamps only. No stamp, then it has never been saved
      if (!file.exists()) {
         if (debug) {
            cat.debug("File "+file.getAbsolutePath()+" does not exist - bypassing timestamp check!");
         }
         return;
      }
      if (timestamp == 0) {
         if (debug) {
            cat.debug("File "+file.getAbsolutePath()+" does not exist - bypassing timestamp check!");
         }
         return;
      }
      // lastModified gives 0 when the time cannot be read. Equal times pass the check below, so
      // the value returned by save lets the same caller save again.
      long existing = file.lastModified();
      if (existing == 0) {
         if (debug) {
            cat.debug("File "+file.getAbsolutePath()+" has no timestamp - bypassing timestamp check!");
         }
         return;
      }

      // Is our version later than the file?
      if (timestamp >= existing) {
         if (debug) {
            cat.debug("Our timestamp "+timestamp+" is later or equal to tmestamp "+existing+" on file "+file.getAbsolutePath());
         }
         return;
      }

      // Reached only when the file on disk is newer than the caller's copy. The file is parsed
      // only to name the last writer. Any read or parse failure gives the shorter message, still
      // as a LockedFileException.
      FileInputStream istr = null;
      try {
         // Out of synch, find out who updated the file
         istr = new FileInputStream (file);
         Document newdoc = DOMUtilities.parse (istr);
         Element newroot = newdoc.getDocumentElement ();
         StringBuilder buf = new StringBuilder ();
         buf.append ("Synchronization error: You loaded the ");
         buf.append (type);
         buf.append (" [");
         buf.append (file.getAbsolutePath());
         buf.append ("] at ");
         buf.append (serialiseTimestamp (timestamp));
         buf.append (" but it was updated by ");
         buf.append (newroot.getAttribute ("Username"));
         buf.append (" @ ");
         buf.append (newroot.getAttribute ("Address"));
         buf.append (" at ");
         buf.append (serialiseTimestamp (existing));
         throw new LockedFileException (buf.toString ());
      }
      catch (LockedFileException e) {
         // Pass the detailed error on
         throw e;
      }
      catch (Throwable e) {
         StringBuilder buf = new StringBuilder ();
         buf.append ("Synchronization error: You loaded the ");
         buf.append (type);
         buf.append (" at ");
         buf.append (serialiseTimestamp (timestamp));
         buf.append (" but it was updated at ");
         buf.append (serialiseTimestamp (existing));
         throw new LockedFileException (buf.toString ());
      }
      finally {
         try {
            if (istr != null) {
               istr.close();
            }
         } catch (Throwable e) {}
      }
   }

   /**
    * Saves a document to a file
    * 
    * @param path the path of the file to save it to
    * @param doc the document to save
    * @param timestamp the last valid timestamp
    * @return the updated timestamp
    * @throws LockedFileException if it fails
    */
   public long 
      save(String path, Document doc, long timestamp)
   throws LockedFileException
   {
      // Ensure the path exists
      int sep = path.lastIndexOf(File.separator);
      // Only File.separator is searched for. A failed mkdirs is only logged, so the later file
      // open reports the error.
      if (sep > -1) {
         String dir = path.substring(0,sep);
         if (debug) {
            cat.debug("Ensuring that folder "+dir+" exists.");
         }
         File file = new File(dir);
         if (!file.exists()) {
            if (debug) {
               cat.debug("Creating folder "+dir);
            }
            if (!file.mkdirs()) {
               cat.error("Unable to create folder "+dir);
            }
         }
      }

      LockedFile lock = null;
      File file = null;
      File temp = null;
      OutputStream ostr = null;
      long written = 0;
      try {
         // Obtain a lock, so that two updates can't happen simultaneously
         try {
            // Lock the lock-file, so that we don't clash with others
            if (debug) {
               cat.debug("Locking file "+path+".lck");
            }
            // "rws" creates the .lck file if it is absent. A second LockedFile on the same path in
            // this JVM fails here.
            lock = new LockedFile (path+".lck", "rws");
            // exists() is the snapshot taken before this lock created the file. A .lck file
            // already on disk means another save is in progress, so this one aborts.
            if (lock.exists()) {
               throw new IOException ("Lock file already in use.");
            }
         } catch (IOException e) {
            throw new LockedFileException ("Unable to get exclusive write-lock on file "+path+".lck: "+e.getMessage());
         }
         // Must check the outstanding timestamp!
         if (debug) {
            cat.debug("Opening target file "+path);
         }
         file = new File (path);
         if (debug) {
            cat.debug("Checking timestamp on file "+file+" against my timestamp.");
         }
         // Checked before anything is written, so an out-of-date copy never reaches the temp file.
         checkTimestamps (file, timestamp);

         // Timestamp checked and is valid
         if (debug) {
            cat.debug("Opening temporary file "+path+".tmp");
         }
         // Must obtain/check outstanding temporary file
         temp = new File (path+".tmp");
         if (temp.exists()) {
            // Nulled so the failure handler below does not delete a temp file that another update
            // owns.
            temp = null;  // Must not be cleaned up, it belongs to another update
            throw new LockedFileException (
                "Another user is already in the processes of updating the "+type);
         }
         if (debug) {
            cat.debug("Timestamp OK, outputting data to temporary file "+temp.getAbsolutePath());
         }
         // All ready, do the update
         ostr = new FileOutputStream (temp);
         ostr = new BufferedOutputStream (ostr);
         Element root = doc.getDocumentElement ();
         // These attributes are set on the caller's document, and checkTimestamps later reads them
         // back to name the last writer.
         root.setAttribute ("Username",username);
         root.setAttribute ("Address",address);
         root.setAttribute ("Version",Integer.toString(version));
         written = new Date ().getTime();
         root.setAttribute ("Timestamp",serialiseTimestamp (written));

         // Pretty print the file. Closed here, so a failure to flush the rest fails the save.
         new IndentSerialiser ().serialise (doc, ostr);
         ostr.close ();
         if (debug) {
            cat.debug("Data successfully written to "+temp.getAbsolutePath());
         }
      }
      catch (Throwable e) {
         // Every failure in the write phase ends here, including a timestamp conflict. It is
         // rethrown as "Unable to save ..." after the lock and any partial temp file are removed.
         // A lock file that was already there belongs to another save and is left in place.
         if (lock != null) {
            if (debug) {
               cat.debug("Write failed! Releasing lock file "+lock.getAbsolutePath());
            }
            lock.release();
            if (!lock.exists()) lock.delete();
         }
         if (temp != null) {
            if (debug) {
               cat.debug("Write failed! Cleaning up temporary file "+temp.getAbsolutePath());
            }
            temp.delete ();
         }
         cat.error(e.getMessage(),e);
         throw new LockedFileException ("Unable to save "+path+": "+e.getMessage(), e);
      }
      finally {
         // The stream is closed before the rename phase. Windows cannot rename a file that is
         // still open.
         try {
            if (debug) {
               cat.debug("Closing output stream to temporary file.");
            }
            if (ostr != null) {
               ostr.close ();
            }
         } catch (Throwable e) {}
      }

      try {
         // Windows cannot do renames of currently/previously open files
         if (windows) {
            // On Windows renameTo fails while the target exists, so the target is deleted first.
            // Between the delete and the rename no target file exists.
            if (file.exists()) {
               if (!file.delete()) {
                  throw new LockedFileException("Unable to update file "+path);
               }
            }
         }
         // We must rename from the tmp to original file
         if (debug) {
            cat.debug("Renaming temporary file "+temp.getAbsolutePath()+" to target file "+file.getAbsolutePath());
         }
         //  If it fails, try to rename later on
         long sleep = 50;
         // The sleep doubles 50→100, 200, 400, 800; 1600 exceeds the limit. That makes five rename
         // attempts and at most 1.5 s of sleeping. On failure the .tmp file stays, so later saves
         // are refused until it is moved by hand.
         while (!temp.renameTo (file)) {
            // Sleep and try again
            sleep += sleep; // double sleep time will be:
            if (sleep > 1000) { // 100ms, 200ms, 400ms, 800ms
               throw new LockedFileException (
                   "CONTACT YOUR SYSTEM ADMINISTRATOR!\n"+
                   "The file-system used to store this resource is out of synch.\n"+
                   "The file "+temp.getAbsolutePath()+" must be manually renamed to "+file.getAbsolutePath());
            }
            try {
               if (debug) {
                  cat.debug("Unable to rename "+temp.getAbsolutePath()+" to "+file.getAbsolutePath()+"... sleeping "+sleep+"ms, then trying once more.");
               }
               // An interrupt is swallowed and the retries continue, so the thread's interrupt
               // status is lost.
               Thread.sleep (sleep);
            }
            catch (InterruptedException e) {
               // Blow it off - this is ok
            }
         }

         // The file's lastModified is set to the Timestamp written into it, so the two agree
         file.setLastModified(written);
         long updated = new File(path).lastModified();
         // Returns the file's lastModified, which the next save's check compares with the disk.
         String stamp = serialiseTimestamp (updated);
         doc.getDocumentElement ().setAttribute ("Timestamp",stamp);
         if (debug) {
            cat.debug("Updating own timestamp to "+updated);
         }
         return updated;
      }
      finally {
         // Runs after a successful rename and after a rename failure alike; either way the .lck
         // file is removed.
         if (lock != null) {
            if (debug) {
               cat.debug("Releasing lock on file "+lock.getAbsolutePath());
            }
            lock.release();
            lock.delete();
         }
      }
   }
}
