/*
 * Writes strings and serialised DOM nodes to named log4j loggers at a per-thread level that
 * defaults to INFO. It can also build a message in per-thread buffers: call startMessage, then
 * addToMessage and addToKey, then logMessage. Throttled logging keeps expiry times in one shared
 * table, keyed either by a message ID or by the built key. As a TriggeringEventEvaluator it
 * triggers on every event.
 */
package com.melsania.utils;

import com.melsania.utils.serialisers.Serialiser;

import java.util.Calendar;
import java.util.Hashtable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.TriggeringEventEvaluator;
import org.w3c.dom.Node;

public class Log4JLogger implements TriggeringEventEvaluator
{
	private final static Logger cat = Logger.getLogger(Log4JLogger.class);
	/**
	 * Captured once at class load, so later changes to this logger's level do not affect it.
	 */
	private final static boolean debug = cat.isDebugEnabled();

	/**
	 * Shared by all threads; while null, nodes are serialised with DOMUtilities.serialise instead.
	 */
	private static Serialiser serialiser = null;
	/**
	 * Maps a message ID or key string to the absolute time in milliseconds before which it is
	 * suppressed; the same string used by both throttled methods shares one timer.
	 */
	private final static Hashtable expiryTimes = new Hashtable();

	/**
	 * Per-thread state; message and msgkey hold StringBuffers created lazily by getMessage and
	 * getKey, level holds the Level set by setLevel.
	 */
	private static final ThreadLocal message = new ThreadLocal();
	private static final ThreadLocal msgkey = new ThreadLocal();
	private static final ThreadLocal level = new ThreadLocal();

	public Log4JLogger()
	{
		super();
	}

	public static void setSerialiser(Serialiser ser)
	{
		serialiser = ser;
	}

	public static void clear()
	{
		message.set(null);
		msgkey.set(null);
		level.set (null);
	}


	public static void writeToLog( String theLogName,String theString, Node theNode )
	{
		try {
			// This local shadows the static logger; the catch block can only see the static one,
			// so failures are reported under this class's logger.
			Logger cat = Logger.getLogger (theLogName);

			StringBuffer buf = new StringBuffer();
			buf.append (theString);
			buf.append (System.getProperty("line.separator"));

			if ( serialiser != null )
				buf.append(serialiser.serialise(theNode));
			else
				buf.append(DOMUtilities.serialise(theNode));

			cat.log (getLevel(),buf.toString());
		}
		catch (Exception e)
		{
			cat.error("Error logging message: " + e.getMessage());
		}
	}

	public static void writeToLog( String theLogName,String theString)
	{
		try {
			Logger cat = Logger.getLogger (theLogName);
			cat.log (getLevel(),theString);
		}
		catch (Exception e)
		{
			cat.error("Error logging message: " + e.getMessage());
		}
	}


	public static void writeToLog( String theLogName,Node theNode )
	{
		try
		{

			if (serialiser != null)
				Logger.getLogger(theLogName).log (getLevel(),serialiser.serialise(theNode));
			else
				Logger.getLogger(theLogName).log (getLevel(),DOMUtilities.serialise(theNode));
		}
		catch ( Exception e )
		{
			cat.error("Error logging message: " + e.getMessage());
		}
	}


	public static void writeNewLine( String theLogName)
	{
		try {
			Logger cat = Logger.getLogger (theLogName);
			cat.log (getLevel(),System.getProperty("line.separator"));
		}
		catch (Exception e)
		{
			cat.error("Error logging message: " + e.getMessage());
		}
	}

     /**
      * Always true, so an appender using this evaluator fires on each event.
      */
     public boolean isTriggeringEvent(org.apache.log4j.spi.LoggingEvent event) {
        return true;
    }


    public static void writeToLogOnceEveryNSeconds( String logName,String messageID,int seconds,String theString )
    {
	// Zero seconds is rejected, but a negative value is accepted and yields an expiry already
	// past, so every call logs.
	if (logName == null || logName.length() == 0 || messageID == null || messageID.length() == 0 || seconds == 0 || theString == null || theString.length() == 0) {
		cat.error("Invalid Log parameter passed to writeToLogOnceEveryNSeconds");
		return;
	}

	Long expiryTime = (Long)expiryTimes.get(messageID);
	long currentTime = Calendar.getInstance().getTimeInMillis();

	// Unlocked fast path; the check is repeated inside the lock because another thread may have
	// stored a newer expiry in between.
	if (expiryTime != null) {
		if (currentTime < expiryTime.longValue()) {
			return;
		}
	}
	
	synchronized(expiryTimes) {
		expiryTime = (Long)expiryTimes.get(messageID);
		if (expiryTime != null) {
			if (currentTime < expiryTime.longValue()) {
				return;
			}
		}
		// Example: currentTime 10000 and seconds 5 give expiry 15000, so calls with this ID before
		// 15000 return without logging.
		expiryTime = new Long(currentTime + seconds * 1000);
		expiryTimes.put(messageID,expiryTime);

		Logger cat = Logger.getLogger(logName);
		cat.log(getLevel(),theString);
	}
    }


	private static StringBuffer getKey()
	{
		StringBuffer buf = (StringBuffer)msgkey.get();
		if ( buf == null )
		{
			msgkey.set ( buf = new StringBuffer() );
		}

		return buf;
	}

	private static StringBuffer getMessage()
	{
		StringBuffer buf = (StringBuffer)message.get();
		if ( buf == null )
		{
			message.set ( buf = new StringBuffer() );
		}

		return buf;
	}



	/**
	 * Resets the current thread's message, key and level.
	 */
	public static void startMessage()
	{
		message.set ( null );
		msgkey.set ( null );
		level.set( null );
	}

	/**
	 * Add the given string to the current message.
 	 */
	public static void addToMessage ( String token )
	{
		if ( token == null )
			return;
		getMessage().append(token);
	}

	public static void addToMessage ( float token )
	{
		getMessage().append(token);
	}

	public static void addToMessage ( double token )
	{
		getMessage().append(token);
	}

	public static void addToMessage ( Node token )
	{
		if ( token == null )
			return;

		try {
			if (serialiser != null)
				getMessage().append(serialiser.serialise(token));
			else
				getMessage().append(DOMUtilities.serialise(token));
		} catch (Throwable t) {
			cat.error("Unable to log message to log4j: " + t.getMessage());
			if ( debug ) {
				cat.debug(t.getMessage(), t);
			}
		}
	}


	/**
	 * Add the given string to the current msgkey. This key will be used to uniquely
	 * identify a message for time before the message is logged again.
 	 */
	public static void addToKey ( String token )
	{
		StringBuffer buf = getKey();
		buf.append (token);
		// Each token is followed by '|', so tokens "a" and "b" build the key "a|b|".
		buf.append ('|');
	}


	/**
	 * Log the current message.
 	 */
	public static void logMessage( String key )
	{
		// The buffer is not cleared after logging, so without startMessage or clear the next
		// message repeats this text.
		Logger.getLogger(key).log(getLevel(),getMessage().toString());
	}


	/**
	 * Log the current message, at most once every interval seconds for the current msgkey.
 	 */
	public static void logMessage( String key, int interval )
	{
		// If addToKey was never called on this thread the key is empty, and all such messages
		// share a single timer.
		String token = getKey().toString();
		long now = System.currentTimeMillis();

		Long expiry = (Long) expiryTimes.get(token);

		if (expiry != null) {
			if (now < expiry.longValue()) {
				return;
			}
		}

		synchronized (expiryTimes) {
			expiry = (Long) expiryTimes.get(token);
			if (expiry != null) {
				if (now < expiry.longValue()) {
					return;
				}
			}

			expiry = new Long(now + interval * 1000);
			expiryTimes.put(token, expiry);
		}

		// Logged outside the lock, after the new expiry has been recorded.
		Logger.getLogger(key).log(getLevel(),getMessage().toString());
	}


    public static void setLevel ( String key )
    {
        // An unrecognised level name falls back to INFO.
        level.set(Level.toLevel(key,Level.INFO));
    }

    public static Level getLevel ( )
    {
        // The level field is final and always set, so only the thread's value decides; unset means
        // INFO.
        if (level != null && level.get() != null) 
        {
           return (Level)level.get();
        }

        return Level.INFO;
    }
}
