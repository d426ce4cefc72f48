/*
 * Compiles a regex once; matcher and match each wrap a new Matcher over the given string in a
 * MatcherCursor.
 */
package app.crypto;

import java.util.regex.Pattern;

public class RegexCompiler {
	public Pattern pattern;

	public RegexCompiler(String regex, int flags) {
		this.pattern = Pattern.compile(regex, flags);
	}

	public MatcherCursor matcher(String s) {
		return new MatcherCursor(s, pattern.matcher(s));
	}

	public MatcherCursor match(String s) {
		return matcher(s);
	}
}
