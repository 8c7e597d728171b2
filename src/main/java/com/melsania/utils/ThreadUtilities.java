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
        // Fractions count to the millisecond: 2.5 sleeps 2500 ms. An interrupt is logged, ends the
        // sleep early and sets the thread's interrupted status again.
        long millis = (long) (seconds * 1000);

        try {
         Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            cat.debug("Wait interrupted.");
            Thread.currentThread().interrupt();
        }
    }

    /**
     *  Sleep for a specified number of seconds
     *
     *  @param seconds  The number of seconds to sleep for.
     */
    public static void sleep(double seconds) {
        long millis = (long) (seconds * 1000);

        try {
         Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            cat.debug("Wait interrupted.");
            Thread.currentThread().interrupt();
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

        // The result lies in [_min, _max], so min 2 and max 5 give 2, 3, 4 or 5, and bounds that
        // truncate to the same value give that value.
        int secs = _min + Math.floorMod(random, diff + 1);

        try {
            Thread.sleep(secs * 1000);
        }
        catch (InterruptedException e) {
            cat.debug("Wait interrupted.");
            Thread.currentThread().interrupt();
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

        // Same range rule as the float version: both bounds are included.
        int secs = _min + Math.floorMod(random, diff + 1);

        try {
            Thread.sleep(secs * 1000);
        }
        catch (InterruptedException e) {
            cat.debug("Wait interrupted.");
            Thread.currentThread().interrupt();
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
