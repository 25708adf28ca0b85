/*
 * Checks that md5String gives the full 32-character lower-case hex digest for an empty input and a
 * two-character input.
 */
package me.b0ne.android.orcommon;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {
    @Test
    public void md5StringIsZeroPaddedLowerCaseHex() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.md5String(""));
        assertEquals("a1d0c6e83f027327d8461063f4ac58a6", Utils.md5String("42"));
    }
}
