/*
 * Checks how NumericValue, StringValue and CaseInsensitiveValue parse and compare their values,
 * including the null and unparsable cases.
 */
package util.values;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ValuesTest {

    @Test
    public void numericValuesCompareAsNumbers() {
        // Compares as numbers, 3.5 < 10; compared as text, "3.5" would sort after "10".
        assertEquals(-1, new NumericValue("3.5").compareTo(new NumericValue(10)));
        assertEquals(0, new NumericValue("10").compareTo(new NumericValue(10.0)));
        // An unparsable string gives a null value rather than throwing.
        assertNull(new NumericValue("x").getValue());
        assertNull(new NumericValue(null).getValue());
    }

    @Test(expected = NullPointerException.class)
    public void nonNumericComparisonThrows() {
        // Comparing a value that did not parse throws NullPointerException.
        new NumericValue("x").compareTo(new NumericValue(1));
    }

    @Test
    public void stringValuesCompareWithOrWithoutCase() {
        // The case-sensitive comparison gives the character difference 'B' (66) minus 'a' (97) =
        // -31.
        assertEquals(-31, new StringValue("B", true).compareTo(new StringValue("a", true)));
        // Without case, "b" against "a" gives 1.
        assertEquals(1, new StringValue("B", false).compareTo(new StringValue("a", false)));
        assertEquals(0, new CaseInsensitiveValue("ABC").compareTo(new StringValue("abc", true)));
        // CaseInsensitiveValue keeps its value lowercased.
        assertEquals("abc", new CaseInsensitiveValue("ABC").getValue());
        assertNull(new StringValue(null, true).getValue());
    }
}
