/*
 * Checks the password level rules: validatePasswordByRule reports one flag per required character
 * set, validatePassword gives a single answer for the same four switches, and generatePassword
 * must produce passwords that pass that check.
 */
package com.fennoria.lib.ucatalog.common.utils.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The character rules of a password level: small letters, capitals, digits, special symbols. */
public class PasswordGeneratorTest {

    @Test
    public void eachRequiredSetIsCheckedInLevelOrder() {
        // "abc123" has small letters and digits but no capitals or special symbols, so only the
        // first and third flags are set.
        assertArrayEquals(new boolean[] { true, false, true, false },
                PasswordGenerator.validatePasswordByRule("abc123", true, true, true, true));
        assertArrayEquals(new boolean[] { true, true, true, true },
                PasswordGenerator.validatePasswordByRule("Ab1#", true, true, true, true));
        // a set not required always passes
        assertTrue(PasswordGenerator.validatePassword("abc", true, false, false, false));
        // Capitals do not count as small letters, so "ABC" fails when only small letters are
        // required.
        assertFalse(PasswordGenerator.validatePassword("ABC", true, false, false, false));
    }

    @Test
    public void generatedPasswordMeetsTheLevel() {
        // Generation is random, so twenty passwords are drawn, and a failing password is the
        // assertion message.
        for (int i = 0; i < 20; i++) {
            String password = PasswordGenerator.generatePassword(true, true, true, true);
            assertEquals(8, password.length());
            assertTrue(PasswordGenerator.validatePassword(password, true, true, true, true), password);
        }
    }
}
