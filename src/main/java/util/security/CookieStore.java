/*
 * Keeps name/value pairs under an optional domain in a sorted set, and builds such a store from
 * entries and name lists. Cookie ordering defines identity: equal domains plus case-insensitively
 * equal names make the same element, so add replaces by removing first. Domain lookups scan the
 * whole set. findValue uses the ordering to jump to a match and falls back to the entry with no
 * domain. Builder collects lists and values, then build writes them into a new store under fixed
 * domain strings.
 */
package util.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import exceptions.ConfigException;

import util.IoUtil;

public class CookieStore {
    /**
     * The set is ordered by Cookie.compareTo, so cookies that compare as 0 count as duplicates
     * whatever their values.
     */
    public final TreeSet<Cookie> cookies;

    public CookieStore() {
        cookies = new TreeSet<>();
    }


    public static class Cookie implements Comparable<Cookie>{
        public final String domain;
        public final String name;
        public final String value;

        public Cookie(String domain, String name, String value) {
            this.domain = domain;
            this.name = name;
            this.value = value;
        }

        // null domains sort first; names are compared ignoring case
        @Override
        public int compareTo(Cookie o) {
            int domainComparison;
            if (domain != null) {
                if (o.domain == null) {
                    domainComparison = 1;
                } else {
                    // Domains compare case-sensitively and names do not. ("a","X") and ("a","x")
                    // collide, but ("A","x") and ("a","x") stay distinct.
                    domainComparison = domain.compareTo(o.domain);
                }
            } else {
                if (o.domain != null) {
                    domainComparison = -1;
                } else {
                    domainComparison = 0;
                }
            }
            if (domainComparison == 0) {
                // Names must be non-null here, so add and findValue reject a null name before it
                // reaches the set.
                return name.compareToIgnoreCase(o.name);
            }
            return domainComparison;
        }

        /**
         * Requires exact domain equality, with null matching only null; the name plays no part.
         */
        public boolean matchesDomain(String otherDomain) {
            return (this.domain == null && otherDomain == null) || (otherDomain != null && otherDomain.equals(domain));
        }
    }


    public void add(String domain, String name, String value) {
        Cookie c = new Cookie(domain, name, value);
        // The check runs before touching the set because comparing a null name would throw inside
        // the TreeSet.
        if (c.name == null) {
            throw new ConfigException(IoUtil.getString(0, 20, 11));
        }
        // TreeSet.add keeps an existing equal element, so removing first lets the new value win.
        // add("d","Id","1") then add("d","id","2") leaves one cookie "id" with value 2.
        cookies.remove(c);
        cookies.add(c);
    }

    /**
     * Builds a new map of every pair for exactly this domain. Names are unique per domain under
     * the ordering, so no key is overwritten.
     */
    public Map<String, String> getValuesForDomain(String domain) {
        Map<String, String> ret = new HashMap<>();
        for (Cookie c : cookies) {
            if (c.matchesDomain(domain)) {
                ret.put(c.name, c.value);
            }
        }
        return ret;
    }

    /**
     * Same scan as getValuesForDomain, keeping only the names, which come out in case-insensitive
     * order.
     */
    public List<String> getNamesForDomain(String domain) {
        List<String> ret = new ArrayList<>();
        for (Cookie c : cookies) {
            if (c.matchesDomain(domain)) {
                ret.add(c.name);
            }
        }
        return ret;
    }

    public synchronized String findValue(String domain, String name) {
        Cookie c = new Cookie(domain, name, "");
        if (c.name == null) {
            throw new ConfigException(IoUtil.getString(20, 20, 53));
        }
        // ceiling returns the least element at or above the probe, which is the match only when it
        // compares as 0.
        Cookie valueHolder = cookies.ceiling(c);

        // fall back to the entry without a domain whenever there is no exact match
        if ((valueHolder == null || valueHolder.compareTo(c) != 0) && domain != null) {
            // This recurses at most once, because the second call has a null domain. With only
            // (null,"k","v") stored, findValue("d","k") returns "v".
            return findValue(null, name);
        }

        if (valueHolder != null && valueHolder.compareTo(c) == 0) {
            return valueHolder.value;
        }
        // Returns an empty string only when no entry is found. A stored null value is returned as
        // null.
        return "";
    }



    /**
     * The constants are the domain and name keys that build writes under. entries is fixed at
     * construction, and the lists and values come from the setters or the public fields.
     */
    public static final class Builder {
        public static final String DOMAIN_ITEMS = IoUtil.getString(60, 6, 76);
        public static final String DOMAIN_ITEM_VALUES = IoUtil.getString(66, 5, 121);
        public static final String SECOND_NAMES_DOMAIN = IoUtil.getString(71, 16, 11);
        public static final String FIRST_NAMES_DOMAIN = IoUtil.getString(87, 24, 64);
        public static final String THIRD_NAMES_DOMAIN = IoUtil.getString(111, 13, 3);
        public static final String FOURTH_NAMES_DOMAIN = IoUtil.getString(124, 12, 85);
        public static final String FIRST_VALUE_NAME = IoUtil.getString(136, 12, 42);
        public static final String SECOND_VALUE_NAME = IoUtil.getString(148, 18, 20);
        public static final String THIRD_VALUE_NAME = IoUtil.getString(166, 14, 108);



        public final List<Entry> entries;
        public List<String> firstNames;
        public List<String> secondNames;
        public List<String> fourthNames;
        public List<String> thirdNames;
        public String firstValue;
        public String secondValue;
        public String thirdValue;


        public Builder(List<Entry> entries, String thirdValue) {
            this.entries = entries;
            this.thirdValue = thirdValue;
        }

        /**
         * A null name is skipped instead of reaching add, which would throw; a null value is still
         * stored.
         */
        public static void addIfNotNull(CookieStore c, String domain, String name, String value) {
            if (name != null) {
                c.add(domain, name, value);
            }
        }

        /**
         * Each name is stored with a null value, so these domains hold plain name sets that
         * getNamesForDomain can read.
         */
        public static void addAll(CookieStore c, String domain, List<String> names) {
            if (names != null) {
                for (String name : names) {
                    addIfNotNull(c, domain, name, null);
                }
            }
        }

        public Builder setFirstValue(String firstValue) {
            this.firstValue = firstValue;
            return this;
        }

        public CookieStore build() {
            // At least one entry is required, and a null or empty list throws before any store is
            // made.
            if (entries == null || entries.size() == 0) {
                throw new ConfigException(IoUtil.getString(180, 41, 88));
            }
            CookieStore c = new CookieStore();
            // Each entry's first field is stored as a name under two domains, with its second and
            // third fields as the values. When two entries share a first field, ignoring case, the
            // later entry's values win.
            for (Entry e : entries) {
                addIfNotNull(c, DOMAIN_ITEMS, e.getFirst(), e.getSecond());
                addIfNotNull(c, DOMAIN_ITEM_VALUES, e.getFirst(), e.getThird());
            }
            addAll(c, FIRST_NAMES_DOMAIN, firstNames);
            addAll(c, SECOND_NAMES_DOMAIN, secondNames);
            addAll(c, THIRD_NAMES_DOMAIN, thirdNames);
            // These values go under the null domain, so findValue with any domain can fall back to
            // them.
            addIfNotNull(c, null, FIRST_VALUE_NAME, firstValue);
            addIfNotNull(c, null, SECOND_VALUE_NAME, secondValue);
            addAll(c, FOURTH_NAMES_DOMAIN, fourthNames);
            addIfNotNull(c, null, THIRD_VALUE_NAME, thirdValue);
            return c;
        }


        public Builder setFourthNames(List<String> fourthNames) {
            this.fourthNames = fourthNames;
            return this;
        }

        public Builder setFirstNames(List<String> firstNames) {
            this.firstNames = firstNames;
            return this;
        }

        public Builder setThirdNames(List<String> thirdNames) {
            this.thirdNames = thirdNames;
            return this;
        }

        public Builder setSecondNames(List<String> secondNames) {
            this.secondNames = secondNames;
            return this;
        }
    }


    /**
     * Immutable triple passed to Builder. Any field may be null, and a null first field makes
     * build skip the entry.
     */
    public static final class Entry {
        public final String first;
        public final String second;
        public final String third;

        public Entry(String first, String second, String third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }

        public String getThird() {
            return third;
        }

        public String getSecond() {
            return second;
        }

        public String getFirst() {
            return first;
        }
    }


}
