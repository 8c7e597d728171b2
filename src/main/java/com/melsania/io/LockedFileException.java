package com.melsania.io;

/**
 * Checked exception thrown by LockedFileUpdate.save. Its message is the text reported for a failed
 * lock, timestamp check or write.
 */
public class LockedFileException extends Exception {


    /**
     * Constructs an exception with the specified detail message.
     */
    public LockedFileException(String message) {
        super(message);
    }


    /**
     * Constructs an exception with the specified detail message and cause.
     */
    public LockedFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
