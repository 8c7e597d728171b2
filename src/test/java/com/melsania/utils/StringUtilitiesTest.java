/*
 * Checks the string helpers, the CyclicBitArray sliding window, card masking and the sleep and
 * thread-name helpers, each with a handful of literal inputs. Each test is independent and uses
 * only static calls or a fresh object.
 */
package com.melsania.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilitiesTest {

    @Test
    public void changesCase() {
        assertEquals("Hello World Foo", StringUtilities.toTitleCase("hello wORLD foo"));
        // An all-upper-case input is rewritten as sentences, while mixed-case input on the next
        // line comes back unchanged.
        assertEquals("Hello. World", StringUtilities.toSentence("HELLO. WORLD"));
        assertEquals("hello WORLD", StringUtilities.toSentence("hello WORLD"));
        assertTrue(StringUtilities.isUpper("ABC"));
        assertFalse(StringUtilities.isLower("abC"));
    }

    @Test
    public void searches() {
        // locate takes the text to find first and the text to search second, the reverse of
        // contains below.
        assertTrue(StringUtilities.locate("lo", "Hello"));
        // contains is case-sensitive, so "LL" is not found in "Hello".
        assertFalse(StringUtilities.contains("Hello", "LL"));
        assertEquals(2, StringUtilities.indexOf("Hello", "ll"));
        assertEquals(3, StringUtilities.countOccurrences("banana", 'a'));
    }

    /**
     * The timeout turns a replace that never ends, as could happen with the empty search string
     * below, into a failure instead of a hung build.
     */
    @Test(timeout = 10000)
    public void edits() {
        // replace matches regardless of case: all three spellings of hello are replaced.
        assertEquals("bye bye bye", StringUtilities.replace("Hello hello HELLO", "hello", "bye"));
        assertEquals("abc", StringUtilities.replace("abc", "", "x"));
        assertEquals("abc", StringUtilities.removeChar("a-b-c", '-'));
        // Pads on the left with the given character up to a total width of 5.
        assertEquals("00042", StringUtilities.paddingBefore("42", "0", 5));
        assertEquals("a", StringUtilities.substringBefore("a/b/c", "/"));
        assertEquals("b/c", StringUtilities.substringAfter("a/b/c", "/"));
        assertEquals("ef", StringUtilities.rightSubstring("abcdef", 2));
        assertEquals("abc", StringUtilities.lettersOnly("a1b2 c!"));
    }

    @Test
    public void readsNumbers() {
        assertEquals(12, StringUtilities.toInt("12"));
        // Text that is not a number reads as 0 rather than throwing.
        assertEquals(0, StringUtilities.toInt("x"));
        assertEquals(7L, StringUtilities.diffNumeric("10", "3"));
    }

    @Test
    public void keepsASlidingWindowOfBits() {
        CyclicBitArray bits = new CyclicBitArray(3);
        bits.shiftAndUpdate(true);
        bits.shiftAndUpdate(false);
        // The returns match the bit pushed out of a 3-slot window: the third push drops an initial
        // false, and the fourth drops the first true.
        assertFalse(bits.shiftAndUpdate(true));
        assertTrue(bits.shiftAndUpdate(true));
        // After four pushes the window holds false, true, true in push order, so two bits are set,
        // one step before the newest is true and two steps before is false.
        assertEquals(2, bits.getTotalNumberOfBitsSet());
        assertTrue(bits.getNthElementBefore(1));
        assertFalse(bits.getNthElementBefore(2));
        assertEquals(3, bits.length());
    }

    @Test
    public void masksCardsAndSleeps() {
        assertEquals("************3456", CreditCardUtilities.maskCreditCard("5544301298723456"));
        // Input too short to have digits to hide comes back unchanged, while longer numbers keep
        // only their last four digits.
        assertEquals("123", CreditCardUtilities.maskCreditCard("123"));

        long start = System.currentTimeMillis();
        ThreadUtilities.sleep(0.5f);
        ThreadUtilities.sleep(0.25);
        ThreadUtilities.sleep(0.0, 0.9);
        ThreadUtilities.sleep(0.5f, 0.9f);
        long slept = System.currentTimeMillis() - start;
        // Elapsed wall-clock time is bounded from below and above, so a sleep that returns at once
        // or sleeps far too long fails the check.
        assertTrue(String.valueOf(slept), slept >= 750 && slept < 1500);
        assertEquals(Thread.currentThread().getName(), ThreadUtilities.getThreadID());
    }
}
