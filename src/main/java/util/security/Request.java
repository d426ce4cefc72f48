/*
 * Immutable holder of the text and four fields given to its constructor; each getter returns its
 * value unchanged, null included.
 */
package util.security;

/**
 * What a dialog session asks for: a text, or four fields.
 */
public class Request {

    private final String text;
    private final String fieldA;
    private final String fieldB;
    private final String fieldC;
    private final String fieldD;

    /**
     * Arguments are stored as given with no checks, so any of them may be null.
     */
    public Request(String text, String fieldA, String fieldB, String fieldC, String fieldD) {
        this.text = text;
        this.fieldA = fieldA;
        this.fieldB = fieldB;
        this.fieldC = fieldC;
        this.fieldD = fieldD;
    }

    public String getText() {
        return text;
    }

    public String getFieldA() {
        return fieldA;
    }

    public String getFieldB() {
        return fieldB;
    }

    public String getFieldC() {
        return fieldC;
    }

    public String getFieldD() {
        return fieldD;
    }
}
