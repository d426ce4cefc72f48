/*
 * Wraps any object as text, lower-cased unless case-sensitive, and orders values by that text.
 */
package util.values;

public class StringValue implements Comparable<StringValue>, ValueHolder {


    private Object value;
    private boolean caseSensitive;


    public StringValue(Object value, boolean caseSensitive){
        this.value = value;
        this.caseSensitive = caseSensitive;
    }


    @Override
    public String parseValue(){
        if(value == null){
            return null;
        }
        String s = value.toString();
        // toLowerCase uses the default locale, so "ABC" and "abc" become equal when case is
        // ignored.
        return caseSensitive ? s : s.toLowerCase();
    }

    @Override
    public int compareTo(StringValue o) {
        // Ordering is lexicographic on each side's parsed text, and a null value throws
        // NullPointerException.
        return parseValue().compareTo(o.getValue());
    }


    @Override
    public String getValue() {
        return parseValue();
    }
}
