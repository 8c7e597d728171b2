package com.melsania.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A class managing access to files on disk which must not be used in concurrent operations<br/>
 * The implementation uses an NIO <code>FileLock</code> on the File plus a HashSet of names to processes<br/>
 * 
 * The locks are implemented on a per-JVM basis. 2 threads within the same JVM attempting to get the same lock will not work
 * 
 * @see java.io.File
 * @see java.nio.channels.FileLock
 */
public 
   class LockedFile
   extends File
{
   // Club used to avoid concurrency issues with different classes
   private static Set locked = Collections.synchronizedSet (new HashSet ());

   // Used to management failures in the constructor
   private boolean active = false;
   /**
    * The canonical path is the key in the shared set, so two spellings of the same file collide.
    */
   private String filename = null;
   private RandomAccessFile file = null;
   private FileLock lock = null;
   private boolean exists = false;
   private long lastModified = 0;

   /**
    * Constructor, which makes a <code>File</code> and get a <code>FileLock</code> in read/write mode <br/>
    * if it can either create the <code>File</code> and returns itself or throw a <code>IOException</code>
    * 
    * @param filename - the file name to persistlock.
    * @throws IOException - If the file cannot be locked against other threads
    */
   public LockedFile (String filename)
   throws IOException
   {
      this (filename,"rw");
   }

   /**
    * Constructor, which makes a <code>File</code> and get a <code>FileLock</code> by the specified mode <br/>
    * if it can either create the <code>File</code> and returns itself or throw a <code>IOException</code><br/>
    * 
    * The modes are:<br/>
    * <ul>
    *    <li>"r"		- Open for reading only. Invoking any of the write methods of the resulting object will cause an IOException to be thrown.</li>
    *    <li>"rw"	- Open for reading and writing. If the file does not already exist then an attempt will be made to create it.</li>
    *    <li>"rws"	- Open for reading and writing, as with "rw", and also require that every update to the file's content or metadata be written synchronously to the underlying storage device.</li>
    *    <li>"rwd"	- Open for reading and writing, as with "rw", and also require that every update to the file's content be written synchronously to the underlying storage device.</li>
    * </ul>
    * 
    * @param filename - the file name to persist lock.
    * @param mode - how to lock the file see above.
    * @throws IOException - If the file cannot be locked against other threads
    */
   public LockedFile (String filename, String mode)
   throws IOException
   {
      // Canonicalised before super() so this File's path and the set key are the same string.
      super(new File(filename).getCanonicalPath());
      // Both values are captured before the RandomAccessFile below can create the file. exists()
      // therefore reports whether the file was already there before this lock.
      lastModified = super.lastModified();
      exists = super.exists();
      this.filename = getCanonicalPath();
      // The first check is a quick test outside the lock. It is repeated inside the synchronized
      // block because another instance can add the name in between. Check and add must happen
      // together under LockedFile.class.
      try {
         // If in my own JVM (other file-instances
         if (locked.contains(this.filename)) {
            throw new IOException("File "+filename+" already locked by current JVM thread.");
         }
         synchronized (LockedFile.class) {
            if (locked.contains(this.filename)) {
               throw new IOException("File "+filename+" already locked by current JVM thread.");
            }
            // Create the file and lock it as well
            file = new java.io.RandomAccessFile(new File(this.filename), mode);
            // Add to the locked club
            locked.add(this.filename);
            // active is set only after this instance adds the name. A constructor that fails the
            // "already locked" check therefore never removes another holder's entry in release().
            active = true;
         }
         // Get the file-lock if not already locked; a read-only channel can only take a shared one
         lock = "r".equals(mode) ? file.getChannel().tryLock(0L, Long.MAX_VALUE, true) : file.getChannel().tryLock();
         if (lock == null) {
            throw new IOException("Unable to obtain exclusive lock on file "+filename);
         }
      }
      catch (IOException e) {
         // Undoes whatever part of the setup succeeded before the error is passed on.
         release();
         throw e;
      }
      catch (Throwable e) {
         release();
         throw new IOException("Unknown error while obtaining lock in file: "+e.getMessage());
      }
   }

   /**
    * Releases the lock can closes the file.
    */
   public void 
      release()
   {
      // release() can be called repeatedly. Fields are nulled and active is cleared, and each step
      // swallows its own error so the later steps still run.
      try {
         if (lock != null) {
            lock.release();
            lock = null;
         }
      }
      catch (Throwable e) {
         // Ignore
      }
      try {
         if (file != null) {
            file.close();
            file = null;
         }
      }
      catch (Throwable e) {
         // Ignore
      }
      // If currently on the lock, removed it from the club
      if (active) {
         locked.remove (filename);
         active = false;
      }
   }

   /**
    * Trusts to GC to release the lock if the object process is incorrectly coded.
    * 
    * @throws Throwable the underlying error if it should fail
    */
   @Override
   public void 
      finalize()
   throws Throwable
   {
      // This runs only if the caller never called release(). It is not guaranteed to run promptly.
      release();
      super.finalize();
   }

   /**
    * Returns the last-modified time captured when the lock was taken.
    */
   @Override
   public long 
      lastModified()
   {
      // Returns the snapshot taken in the constructor, not the current value on disk.
      return lastModified;
   }

   /**
    * Returns whether the file existed when the lock was taken.
    */
   @Override
   public boolean 
      exists()
   {
      // Returns the snapshot taken in the constructor; it stays the same after the file has been
      // created.
      return exists;
   }

   /**
    * Opens up an output stream a for writing to a file<br/>
    * This will overwrite a non-empty file if one already exists
    * 
    * @return an FileOutputStream
    * @throws IOException if the stream cannot be openned for any reason
    */
   public FileOutputStream 
      getOutputStream()
   throws IOException
   {
      try {
         // The stream truncates the file. Closing it releases the lock and drops the name from the
         // set.
         return new LockedOutputStream(this);
      }
      catch (IOException e) {
         release();
         throw e;
      }
      catch (Throwable e) {
         release();
         throw new IOException(e.getMessage());
      }
   }

   /**
    * This is an inner class for managing <code>FileOutputStream</code>, which must hold/release the file <code>lock</code><br/>
    * 
    * A <code>FileOutputStream</code> is needed since the base File class doesn't have easy ways to open a <code>WrinterWriter</code>
    * 
    * @see java.io.FileOutputStream
    */
   private class LockedOutputStream
   extends FileOutputStream
   {
      private LockedFile file;

      /**
       * Opens the output stream on the locked file
       * 
       * @param lockedFile the locked file to open
       * @throws IOException - If the file cannot be opened for writing
       */
      public LockedOutputStream (LockedFile lockedFile)
      throws IOException
      {
         super(lockedFile);
         file = lockedFile;
      }

      @Override
      public void 
         close()
      throws IOException
      {
         // The lock is released before the stream closes, so it is freed even if close() throws.
         file.release();
         super.close();
      }

      /**
       * Trusts to GC to release the lock if the object process is incorrectly coded.
       * 
       * @throws IOException the underlying error if it should fail
       */
      @Override
      public void 
         finalize()
      throws Throwable
      {
         file.release();
         super.finalize();
      }
   }
}
