/*
 * Wraps any object and reads it as a Double by parsing its string form, giving null when the
 * object is absent or unparsable.
 */
package util.values;

public class NumericValue implements Comparable<NumericValue>, ValueHolder{

    Object value;

    public NumericValue(Object value){
        this.value = value;
    }

    @Override
    public Double parseValue() {
        if(value == null){
            return null;
        }
        try {
        return Double.parseDouble(value.toString());
        }catch (NumberFormatException e){
            // Bad text gives null instead of throwing: "12.5" gives 12.5, but "abc" gives null.
            return  null;
        }
    }

    @Override
    public int compareTo(NumericValue o) {
        // Both sides are parsed again on every comparison, and a null on either side throws
        // NullPointerException.
        return parseValue().compareTo(o.getValue());
    }

    @Override
    public Double getValue() {
        return parseValue();
    }
}
