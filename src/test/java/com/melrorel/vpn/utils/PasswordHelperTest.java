/*
 * Checks PasswordHelper's static helpers with JUnit 4. Each test calls them directly and no state
 * is shared between tests. Derived passwords must be repeatable for a name, generated ones must
 * meet a length floor and mix character classes, and comparison and hashing must match fixed
 * expected values.
 */
package com.melrorel.vpn.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordHelperTest {
    /**
     * Letters and digits, but the capitals skip I, O and Q (the ranges are A-H, J-N, P and R-Z),
     * while all lowercase letters and digits are allowed.
     */
    private static final String ALLOWED = "[a-zA-HJ-NPR-Z0-9]+";

    @Test
    public void createPasswordIsStableForANameAndUsesTheAllowedCharacters() {
        // Two characters in give two characters out, and the 12-character name below gives 12, so
        // the output length follows the name's length in these cases.
        assertEquals("ue", PasswordHelper.createPassword("ab"));
        String password = PasswordHelper.createPassword("user1a2b3c4d");
        assertEquals(password, PasswordHelper.createPassword("user1a2b3c4d"));
        assertNotEquals(password, PasswordHelper.createPassword("user1a2b3c4e"));
        assertEquals(12, password.length());
        assertTrue(password.matches(ALLOWED));
    }

    @Test
    public void generatePasswordHasTheLengthWithOneOfEachClass() {
        // Covers a normal length, the boundary 4, which is kept as is, and 3 and 0, which fall
        // below it.
        for (int maxLength : new int[] {12, 4, 3, 0}) {
            String password = PasswordHelper.generatePassword(maxLength);
            // Short lengths count as 6.
            assertEquals(maxLength < 4 ? 6 : maxLength, password.length());
            assertTrue(password, password.matches(ALLOWED) && password.matches(".*[a-z].*")
                    && password.matches(".*[A-Z].*") && password.matches(".*[0-9].*"));
        }
    }

    @Test
    public void stringEquIgnoresCaseAndMatchesNullOnlyWithNull() {
        assertTrue(PasswordHelper.stringEqu(null, null));
        assertFalse(PasswordHelper.stringEqu(null, "a"));
        assertFalse(PasswordHelper.stringEqu("a", null));
        assertTrue(PasswordHelper.stringEqu("Token", "tOKEN"));
        assertFalse(PasswordHelper.stringEqu("token1", "token2"));
    }

    @Test
    public void encodeSHA256GivesTheHexDigest() {
        // The well-known SHA-256 digest of "abc", so the helper must give 64 lowercase hex
        // characters with no separators.
        assertEquals("ba7636373b41d9e2f21ad155e806639ad2ece9a3b7841b1c721466f4d865d212", PasswordHelper.encodeSHA256("abc"));
    }
}
