package com.melsania.io;

import java.io.File;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class recursively finds all the files in the specified directory and it's sub-directories.
 * The files must be of the specified extension. If the extension is set to null and no filtering will occur.
 */
public final class RecursiveFileReader
{
   private static final Logger CAT = Logger.getLogger(RecursiveFileReader.class);
   private static final boolean DEBUG = CAT.isDebugEnabled();

   /**
    * Hidden Constructor
    */
   private RecursiveFileReader()
   {
   }

   /**
    * Creates the list of all files from the specified String path.
    *
    * @param directory String the filesystem directory to start the search from
    * @return Vector a list of fully qualified filenames as Java Strings.
    */
   public static Vector getFileList(String directory)
   {
      return getFileList(directory, null);
   }

   /**
    * Creates the list of files from the specified String path and file extension.
    *
    * @param directory String the filesystem directory to start the search from
    * @param extension String the file extension to match, i.e. XML, CVL etc.,
    * @return Vector a list of fully qualified filenames as Java Strings.
    */
   public static Vector getFileList(String directory, String extension)
   {
      Vector fileList = new Vector();
      String ext = null;

      if(DEBUG)
      {
         CAT.debug("Root Directory is " + directory);

      }

      if(extension != null)
      {
         // The dot and upper case make the match case-insensitive and limited to true extensions.
         // "xml" accepts "a.XML" and "a.xml" but not "axml".
         ext = "." + extension.toUpperCase();
      }

      File dir = new File(directory);
      // A missing path, a plain file or a directory that cannot be listed gives an empty Vector,
      // and a subdirectory that cannot be listed is skipped; the start path itself is never added.
      if(dir.isDirectory())
      {
         String[] children = dir.list();
         for (int i=0; children != null && i<children.length; i++)
         {
            visitAllFiles(fileList, new File(dir, children[i]), ext);
         }
      }
      return fileList;
   }

   /**
    * Recursive method to find all the files in the directory and sub-directories.
    * The algorithm uses a typical pattern of checking for folders, and
    * recursing into them, otherwise matching the file extension.
    *
    * @param filelist Vector the List of files to return
    * @param dir      File   the file entry to scan (can be a directory or file)
    * @param extension String the file extension to match, i.e. XML, CVL etc.,
    */
   private static void visitAllFiles(Vector filelist, File dir, String extension)
   {
      if (dir.isDirectory())
      {
         if(DEBUG)
         {
            CAT.debug("Sub Directory is " + dir.getAbsolutePath());
         }
         String[] children = dir.list();
         for (int i=0; children != null && i<children.length; i++)
         {
            visitAllFiles(filelist, new File(dir, children[i]), extension);
         }
      }
      else
      {
         // A null extension accepts every file. Directories are never added, only searched.
         if (extension == null || dir.getName().toUpperCase().endsWith(extension))
         {
            filelist.add(dir.getAbsolutePath());
         }
         // Every file visited is logged, including those the extension rejects.
         if(DEBUG)
         {
            CAT.debug("Found File " + dir.getAbsolutePath());
         }

      }
   }

}
