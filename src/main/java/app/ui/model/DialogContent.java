/*
 * Value holder for a dialog's title, message and summary, with fields set once and a JSON-like
 * string form.
 */
package app.ui.model;

public class DialogContent {
    public final String title;
    public final String message;
    public final String summary;

    public DialogContent(String title, String message, String summary) {
        this.title = title;
        this.message = message;
        this.summary = summary;
    }

    @Override
    public String toString() {
        // Strings are inserted unescaped; a null field prints as null inside quotes.
        return "{\n"
                + "\"title\": \"" + title + "\" ,\n"
                + " \"message\": \"" + message + "\" ,\n"
                + " \"summary\": \"" + summary + "\" ,\n"
                + "}";
    }
}
