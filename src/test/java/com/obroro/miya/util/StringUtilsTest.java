/*
 * Checks StringUtils.checkIdCard on 18-character numbers by their final check character, lower-
 * and upper-case x included.
 */
package com.obroro.miya.util;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StringUtilsTest {

    @Test
    public void checkIdCardTakesTheCheckCharacterOfTheNumber() {
        // The weighted sum of the first 17 digits is 196, and 196 mod 11 = 9 maps to check
        // character 3.
        assertTrue(StringUtils.checkIdCard("440304199001011233"));
        assertFalse(StringUtils.checkIdCard("440304199001011234"));
        // IdentityVerifyActivity upper-cases a final x before it asks.
        assertFalse(StringUtils.checkIdCard("11010519491231002x"));
        assertTrue(StringUtils.checkIdCard("11010519491231002x".replace('x', 'X')));
    }
}
