/*
 * A name and value pair whose value can grow by words.
 */
package app.crypto;

import app.text.TextBuilder;

public class TextPair extends BaseValue {
	public String name = "";
	public String value = "";
	
	public TextPair() { this("", ""); }
	public TextPair(String name, String value) {
		this.name = name;
		this.value = value;
	}
	public void appendWord(String value) {
		// A space is added only when a value already exists. Example: "a" then "b" gives "a b",
		// while an empty value becomes just "b".
		if (this.value.length() > 0) {
			this.value = TextBuilder.concat(new StringBuilder(), this.value, " ");
		}
		this.value = TextBuilder.concat(new StringBuilder(), this.value, value);
	}
}
