package com.melsania.io;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.tools.ant.DirectoryScanner;

/**
 * Utility method to scan for alternate base-folders located within the plugin path
 */
public class FileSystem {
   private static Logger CAT = Logger.getLogger(FileSystem.class);
   private final static boolean DEBUG = CAT.isDebugEnabled();

   /**
    * Scans the complete path supplied for all folders named as requested, but ignoring those folders in the excluded pattern
    * 
    * @param path the plugin path to scan
    * @param folderName the name of folder to look for
    * @param excludes folder names to ignore
    * @return an array of folder paths prefixed with the plugin path
    */
   public static String[] scanPluginPaths(String path, String folderName, String[] excludes) {
      // Excludes must not be null. The caller's excludes array is rewritten in place, so after the
      // call it holds the relative forms.
      if (DEBUG) {
         CAT.debug("scanPluginPaths - passed "+path+" and "+folderName);
      }
      // The result is never null. It stays empty when path or folderName is null.
      String[] folderList = new String[0];
      if (path != null && folderName != null) {
         // Ensures path ends with /
         String filePath = path.replace('\\','/');
         // Backslashes become '/' and a trailing '/' is added, so prefix stripping and
         // concatenation below give "base/child". For example, "C:\p" becomes "C:/p/".
         if (!filePath.substring(filePath.length()-1).equals("/")) {
            filePath += "/";
         }

         // Exclude file Path
         for (int i=0; i<excludes.length; i++) {
            String exclude = excludes[i];
            String normalisedPath = filePath;
            String normalisedExclude = excludes[i].replace('\\','/');
            // DirectoryScanner matches excludes relative to its base dir, so absolute excludes
            // under the plugin path are cut down. For example, "C:/p/conf" with base "C:/p/"
            // becomes "conf". Entries outside the path are left exactly as given.
            if (normalisedExclude.startsWith(normalisedPath)) {
               excludes[i] = normalisedExclude.substring(normalisedPath.length());
            }
            if (DEBUG) {
               CAT.debug("Processing exclude "+exclude+" into "+excludes[i]);
            }
         }

         // Scan File Path
         String pattern = "**/"+folderName;
         DirectoryScanner ds = new DirectoryScanner();
         String[] includes = {pattern};

         ds.setExcludes(excludes);
         ds.setIncludes(includes);
         ds.setBasedir(new File(filePath));
         // "Conf" never matches a requested "conf", even on a case-insensitive file system.
         ds.setCaseSensitive(true);
         ds.scan();
         // The scanner returns paths relative to the base dir.
         folderList = ds.getIncludedDirectories();

         for (int i=0; i < folderList.length; i++) {
            // Makes each entry a full path, e.g. "C:/p/" + "a/conf".
            folderList[i] = filePath + folderList[i];
         }
         if (DEBUG) {
            StringBuilder sb = new StringBuilder();
            for (int i=0; i<folderList.length; i++) {
               sb.append(folderList[i]).append(";");
            }
            CAT.debug("scanPluginPaths - pattern "+pattern+" has matched "+sb.toString());
         }
      }
      return folderList;
   }

   /**
    * Searches the plugin path for folder names and returns a composite list of the default folder and all matching paths
    * 
    * @param defaultFolder the default folder path
    * @param pluginPath the base path to scan for files
    * @param folderName the name of folder to look for
    * @return String[] an array of folder paths to search in
    */
   public static String[] getFolderList(String defaultFolder, String pluginPath, String folderName) {
      // The default folder is passed as an exclude so it is not listed twice. It is always at
      // index 0, followed by the scanned matches. Two matches give an array of length 3.
      String[] pluginFolders = scanPluginPaths(pluginPath, folderName, new String[]{defaultFolder});
      String[] folderList = new String[pluginFolders.length+1];
      folderList[0] = defaultFolder;
      System.arraycopy(pluginFolders,0,folderList,1,pluginFolders.length);
      return folderList;
   }
}
