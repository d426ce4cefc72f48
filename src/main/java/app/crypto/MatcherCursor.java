/*
 * Steps through the matches of a Matcher. The constructor resets it, runs the first find and
 * stores the outcome in found; each find then advances to the next match and records its end
 * offset in end. A null matcher yields no matches.
 */
package app.crypto;

import java.util.regex.Matcher;

public class MatcherCursor {
    public Matcher matcher = null;
    public int end = 0;
    public boolean found = false;

    public MatcherCursor(String source, Matcher matcher) {
        this.matcher = matcher;
        if (matcher != null) {
            matcher.reset();
        }
        this.end = 0;
        this.found = find();
    }

    public String group(int group) {
        return this.matcher.group(group);
    }

    public boolean find() {
        boolean next = false;
        if (this.matcher != null) {
            next = this.matcher.find();
            if (next) {
                this.matcher.start();
                this.end = this.matcher.end();
            }
        }
        return next;
    }
}
