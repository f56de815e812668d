/*
 * Launchers.clean keeps lowercase ids with digits and underscores up to 24 characters, as the 24-
 * and 25-character cases bound. It returns "unknown" for uppercase letters, spaces, path
 * characters, empty input or null.
 */
package ru.fenritec.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LaunchersTest {

    @Test
    void cleanKeepsOnlyShortLowercaseIds() {
        assertEquals("prism", Launchers.clean("prism"));
        assertEquals("tl_legacy2", Launchers.clean("tl_legacy2"));
        assertEquals("x".repeat(24), Launchers.clean("x".repeat(24)));
        assertEquals("unknown", Launchers.clean("x".repeat(25)));
        assertEquals("unknown", Launchers.clean("Prism"));
        assertEquals("unknown", Launchers.clean("prism launcher"));
        assertEquals("unknown", Launchers.clean("../official"));
        assertEquals("unknown", Launchers.clean(""));
        assertEquals("unknown", Launchers.clean(null));
    }
}
