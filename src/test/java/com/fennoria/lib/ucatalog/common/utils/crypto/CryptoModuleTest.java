/*
 * Checks the password hashing of the shared CryptoModule: a salted hash from mutateSHA256 is
 * checked with matchesSHA256 and must match only its own password, malformed input matches
 * nothing, and the plain digest is SHA-256 written as hex.
 */
package com.fennoria.lib.ucatalog.common.utils.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class CryptoModuleTest {

    private final CryptoModule crypto = CryptoModule.getInstance();

    @Test
    public void saltedHashMatchesOnlyItsPassword() {
        String stored = crypto.mutateSHA256("Пароль1!", 20);
        // Two hex characters per byte: the 20 bytes asked for by the second argument plus the 32
        // bytes of a SHA-256 digest, 104 characters in all.
        assertEquals((20 + 32) * 2, stored.length());
        assertTrue(crypto.matchesSHA256("Пароль1!", stored));
        // Only the case of the first letter differs, so the match is case-sensitive.
        assertFalse(crypto.matchesSHA256("пароль1!", stored));
        // a new salt each time, both still match
        String again = crypto.mutateSHA256("Пароль1!", 20);
        assertNotEquals(stored, again);
        assertTrue(crypto.matchesSHA256("Пароль1!", again));
    }

    @Test
    public void seededHashOfTheAdministratorMatchesAndMalformedHashesMatchNothing() {
        String admin = "89907d75b0076238151d40026314677e804f5c55d17a338277eb9c491b37c83c169870920fecad857af2a6ec9404a6f865593cee";
        assertTrue(crypto.matchesSHA256("admin", admin));
        assertFalse(crypto.matchesSHA256("admin", null));
        assertFalse(crypto.matchesSHA256("admin", "abc"));
        // Swapping each 8 for a letter outside hex keeps the length but makes the value unreadable
        // as hex.
        assertFalse(crypto.matchesSHA256("admin", admin.replace('8', 'z')));
        assertFalse(crypto.matchesSHA256(null, admin));
    }

    @Test
    public void digestIsSha256InHex() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                new String(crypto.toHex(crypto.getDigest("abc".getBytes()))));
    }
}
