package com.melsania.utils;

import java.security.SecureRandom;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Utility class for performing thread base functions like random delays.
 *
 */
public class ThreadUtilities {

    /**
     * Log4j Category
     */
    private static final Logger cat = Logger.getLogger(ThreadUtilities.class);

    /** Are we in debug mode? */
    private static final boolean debug = cat.isDebugEnabled();

    /** Random Number generator */
    private static SecureRandom rnd;

    static {
        try
        {
            // A failure to create the generator is swallowed, which leaves rnd null for the random
            // sleep methods.
            rnd = new SecureRandom();
            // setSeed adds the time to the generator's existing seed rather than replacing it.
            rnd.setSeed((new Date()).getTime());
        } catch (Throwable unused)
        {
        }
    }

    /**
     *  Sleep for a specified number of seconds
     *
     *  @param seconds  The number of seconds to sleep for.
     */
    public static void sleep(float seconds) {
        // Fractions are dropped: 2.9 sleeps 2 seconds, and anything under 1 returns at once. An
        // interrupt is logged, ends the sleep early and clears the thread's interrupted status.
        int secs = (int) seconds;

        try {
         Thread.sleep(secs * 1000);
        }
        catch (InterruptedException e) {
            cat.debug("Wait interrupted.");
        }
    }

    /**
     *  Sleep for a specified number of seconds
     *
     *  @param seconds  The number of seconds to sleep for.
     */
    public static void sleep(double seconds) {
        int secs = (int) seconds;

        try {
         Thread.sleep(secs * 1000);
        }
        catch (InterruptedException e) {
            cat.debug("Wait interrupted.");
        }
    }

    /**
     * Sleep for a random whole number of seconds between min and max.
     * Uses a Secure Random number generator to achieve random
     * numbers.  The Secure Random number generator is seeded by time.
     *
     *  @param min Minimum number of seconds to wait.
     *  @param max Maximum number of seconds to wait.
     */
    public static void sleep(float min, float max)
    {
        int _min = (int) min;
        int _max = (int) max;

        int diff = _max - _min;
        int random = rnd.nextInt();

        // The result lies in [_min, _max - 1], so min 2 and max 5 give 2, 3 or 4 and max is never
        // reached. Bounds that truncate to the same value make floorMod throw ArithmeticException.
        int secs = _min + Math.floorMod(random, diff);

        try {
            Thread.sleep(secs * 1000);
        }
        catch (InterruptedException e) {
            cat.debug("Wait interrupted.");
        }
    }

    /**
     * Sleep for a random whole number of seconds between min and max.
     *
     *  @param min Minimum number of seconds to wait.
     *  @param max Maximum number of seconds to wait.
     */
    public static void sleep(double min, double max)
    {
        int _min = (int) min;
        int _max = (int) max;

        int diff = _max - _min;
        int random = rnd.nextInt();

        // Same range rule as the float version: the upper bound is excluded and equal truncated
        // bounds throw.
        int secs = _min + Math.floorMod(random, diff);

        try {
            Thread.sleep(secs * 1000);
        }
        catch (InterruptedException e) {
            cat.debug("Wait interrupted.");
        }
    }

    /**
     * Obtain the thread ID of the current thread
     *
     * @return String containing the thread ID of the current thread
     */
    public static String getThreadID() {
        return Thread.currentThread().getName();
    }
}
