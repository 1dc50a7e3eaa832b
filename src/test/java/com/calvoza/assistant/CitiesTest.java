/*
 * Checks that Cities.find matches English names, Urdu names and prefixes, and gives null for a
 * two-letter query or for input with no letters.
 */
package com.calvoza.assistant;

import static org.junit.Assert.*;

import org.junit.Test;

public class CitiesTest {
    @Test public void findsByEnglishUrduPrefixAndPart() {
        assertEquals("Lahore", Cities.find("lahore")[0]);
        assertEquals("Karachi", Cities.find("کراچی")[0]);
        assertEquals("Lahore", Cities.find("Lah")[0]);
        assertEquals(31.5204, Cities.lat(Cities.find("Lahore")), 1e-9);
        assertNull(Cities.find("la"));
        assertNull(Cities.find("  !! "));
    }
}
