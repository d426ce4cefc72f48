/*
 * Reads every setting once, in the constructor, into final fields, so later changes to the store
 * are not seen here.
 */
package app.device.info;

import java.util.List;

import util.security.CookieStore;

/**
 * The SDK settings read from the caller's {@link CookieStore}: the four name lists, the expected signing
 * fingerprint and the switches.
 */
public class SecurityConfig {

    public final String expectedSignature;
    public final List<String> allowList;
    public final List<String> denyList;
    public final List<String> tokens;
    public final List<String> names;
    public final boolean debugMode;
    public final boolean primary;
    public final boolean secondary;

    public SecurityConfig(CookieStore store) {
        allowList = store.getNamesForDomain(CookieStore.Builder.FIRST_NAMES_DOMAIN);
        denyList = store.getNamesForDomain(CookieStore.Builder.SECOND_NAMES_DOMAIN);
        tokens = store.getNamesForDomain(CookieStore.Builder.THIRD_NAMES_DOMAIN);
        names = store.getNamesForDomain(CookieStore.Builder.FOURTH_NAMES_DOMAIN);
        expectedSignature = store.findValue(null, CookieStore.Builder.FIRST_VALUE_NAME);
        // Boolean.parseBoolean yields false for null or any text other than "true" in any case, so
        // a missing value turns debug mode off.
        debugMode = Boolean.parseBoolean(store.findValue(null, CookieStore.Builder.SECOND_VALUE_NAME));
        String third = store.findValue(null, CookieStore.Builder.THIRD_VALUE_NAME);
        // primary records only whether the third value is present and non-empty; the text itself
        // is not kept.
        primary = third != null && !third.isEmpty();
        // secondary likewise keeps only whether that domain holds any values.
        secondary = !store.getValuesForDomain(CookieStore.Builder.DOMAIN_ITEM_VALUES).isEmpty();
    }
}
