/*
 * Checks CookieStore's lookup rules and its Builder. Names match case-insensitively, and an entry
 * without a domain serves as a fallback for any domain. A missing name gives an empty string, and
 * a null name or an empty builder list throws ConfigException.
 */
package util.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import exceptions.ConfigException;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CookieStoreTest {

    @Test
    public void addReplacesIgnoringCaseAndFindValueFallsBackToNoDomain() {
        CookieStore store = new CookieStore();
        store.add("d", "Name", "v1");
        // Matching ignores case, and the newer entry replaces the older one, keeping the new
        // spelling NAME.
        store.add("d", "NAME", "v2");
        assertEquals("v2", store.findValue("d", "name"));
        assertEquals(List.of("NAME"), store.getNamesForDomain("d"));

        store.add(null, "x", "v0");
        store.add("b", "y", "vy");
        // Domain z has no entry x, so the entry stored without a domain answers.
        assertEquals("v0", store.findValue("z", "x"));
        // a later, unrelated entry no longer hides the entry without a domain
        assertEquals("v0", store.findValue("a", "x"));
        // A name found nowhere gives an empty string, not null.
        assertEquals("", store.findValue("a", "missing"));
        try {
            store.add("d", null, "v");
            fail();
        } catch (ConfigException expected) {
        }
    }

    @Test
    public void builderStoresEntriesNamesAndValues() {
        // The Builder spreads each Entry across the ITEMS and ITEM_VALUES domains and stores the
        // string argument under THIRD_VALUE_NAME.
        CookieStore store = new CookieStore.Builder(List.of(new CookieStore.Entry("a", "b", "c")), "t")
                .setFirstNames(List.of("n1")).build();
        assertEquals(Map.of("a", "b"), store.getValuesForDomain(CookieStore.Builder.DOMAIN_ITEMS));
        assertEquals(Map.of("a", "c"), store.getValuesForDomain(CookieStore.Builder.DOMAIN_ITEM_VALUES));
        assertEquals(List.of("n1"), store.getNamesForDomain(CookieStore.Builder.FIRST_NAMES_DOMAIN));
        assertEquals("t", store.findValue(null, CookieStore.Builder.THIRD_VALUE_NAME));
        // A name the builder never set gives null here, unlike the empty string for "missing"
        // above.
        assertNull(store.findValue(null, CookieStore.Builder.FIRST_VALUE_NAME));
        try {
            // An empty entry list is rejected at build().
            new CookieStore.Builder(List.of(), "t").build();
            fail();
        } catch (ConfigException expected) {
        }
    }
}
