/*
 * A StringValue that is always case-insensitive, so its values are lower-cased.
 */
package util.values;

public class CaseInsensitiveValue extends StringValue {

    public CaseInsensitiveValue(Object value){
        super(value, false);
    }
}
