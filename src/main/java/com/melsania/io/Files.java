package com.melsania.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Utility methods for the java.io.File system
 */
public class Files
{
   private static Logger log = Logger.getLogger (Files.class);

   /**
    * Copies the child `what' of FROM to the same child of `to'
    * 
    * @param from source folder to copy from
    * @param to destination folder to copy to
    * @param what the name of the child to copy
    */
   public static void copy(File from, File to, String what) {
      copy(new File(from, what), new File(to, what));
   }

   /**
    * Copies (recursively) a File FROM to a destination `to'. Existing destination files are not overwritten.
    * 
    * @param from source to copy from
    * @param to destination to copy to
    */
   public static void copy(File from, File to) {
      // Directories are not created here. They only appear when a file below them is written, so
      // an empty source directory produces nothing.
      if (from.isDirectory()) {
         String[] children = from.list();
         for (int i=0; i<children.length; i++) {
            copy(from, to, children[i]);
         }
      }
      else {
         // An existing destination is skipped without any message, so a partial earlier copy is
         // never refreshed.
         if (!to.exists()) {
            FileInputStream is = null;
            FileOutputStream os = null;
            try {
               is = new FileInputStream(from);
               FileChannel ifc = is.getChannel();
               os = makeFile(to);
               FileChannel ofc = os.getChannel();
               ofc.transferFrom(ifc, 0, from.length());
               is.close(); os.close();
            } catch(IOException ex) {
               // Errors are logged rather than thrown, so one failed file does not stop its
               // siblings from being copied.
               log.error("Failed to copy " + from + " to " + to + ": " + ex);
            } finally {
               try { if (is != null) is.close(); if (os != null) os.close(); } catch (IOException ex) { }
            }
         }
      }
   }

   /**
    * Creates a file and ensures that the directories exists ahead of time. You can only write to a file if you first create the path.
    * 
    * @param to the File definition
    * @return an output stream to the newly made file
    * @throws IOException if the file/pathname cannot be created
    */
   public static FileOutputStream makeFile(File to) throws IOException {
      // A bare file name has no parent, so nothing is created. The result of mkdirs is ignored, so
      // a missing folder only shows up when the stream is opened.
      File dir = to.getParentFile();
      if (dir != null && !dir.exists()) {
         dir.mkdirs();
      }
      // This returns false when the file already exists. The stream below then truncates that
      // file.
      to.createNewFile();
      return new FileOutputStream(to);
   }

   /**
    * Performs a delete of the given file or folder.
    * 
    * @param file the file to delete
    * @return <code>true</code> if successful, otherwise <code>false</code> on error.
    */
   public static boolean deleteFile(File file)
   {
      try {
         if (file.isDirectory()) {
            // Children are deleted first because File.delete fails on a non-empty directory. A
            // child failure is not reported directly; it shows up as the parent's delete returning
            // false.
            String fullpath = file.getCanonicalPath();
            String[] children = file.list();
            for (int i=0; i<children.length; i++) {
               deleteFile(new File(fullpath,children[i]));
            }
         }
         // A file that is already missing counts as success.
         return (!file.exists() || file.delete());
      } catch (IOException e) {
         log.error("Error deleting files",e);
         return false;
      }
   }

   /**
    * Creates a list of the files found under a folder, this can also look for substring of files<br/>
    * This mimics the POSIX find command by searching for a substring in a file name.<br/>
    * CVS folders (containing a Root file) are NOT searched
    * 
    * @param dir - the directory to search from
    * @param name - the file name to look for<br/>
    *	<code>null</code> will not be accepted
    * @return a <code>List</code> containing any files found. this is never <code>null</code> but can be empty
    */
   public static List findFilesByName (File dir, String name)
   {
      // Matches in this folder come before those in sub-folders. Matching directories are returned
      // and also searched. A null or empty name throws IllegalArgumentException, but only when dir
      // exists.
      List result = new ArrayList ();
      // If null directory return an empty list.
      if (dir != null && dir.exists()) {
         // CVS files can be ignored
         if (dir.getName ().equals ("CVS") && (new File (dir.getAbsolutePath () + File.separator + "Root").exists ())) {
            return result;
         }
         // listFiles returns null on an I/O error, which yields no matches here.
         File [] filesFound = dir.listFiles (new FileSearchFilter (name));
         if (filesFound != null && filesFound.length > 0) {
            result.addAll (Arrays.asList (filesFound));
         }
         File []files = dir.listFiles ();
         // Search this directory's sub-folders.
         if (files != null) {
            for (int i = 0; i < files.length; i++)
            {
               File file = files [i];
               // If the File is a directory then search using this same method
               if (file.isDirectory ()) {
                  List foundList = findFilesByName (file,name);
                  result.addAll (foundList);
               }
            }
         }
      }

      return result;
   }

   /**
    * A <code>FilenameFilter</code> to filter <code>File</code> objects using a substring match on the name
    */
   private static class FileSearchFilter implements FilenameFilter
   {
      private String pattern;

      public FileSearchFilter (String pattern)
      {
         // A separator is rejected because only a single name component is ever compared.
         if (pattern == null || pattern.length () == 0 || pattern.indexOf (File.separatorChar) != -1) {
            throw new IllegalArgumentException ("The file name pattern is not valid: '" + pattern
                  + "'. Expected a valid filename");
         }
         this.pattern = pattern;
      }

      @Override
      public boolean accept (File dir, String name)
      {
         // This is a case-sensitive substring test, so "a" accepts "data.xml".
         if (name != null && (name.indexOf (pattern) != -1)) {
            return true;
         }
         return false;
      }
   }
}
