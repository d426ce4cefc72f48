/*
 * A name with an optional prefix. It can be compared with a plain String and is rendered through
 * pooled text.
 */
package app.crypto;

import app.text.TextBuilder;
import app.text.TextPool;

public class PrefixedName extends BaseValue {
	public PrefixedName() {
		this("", "");
	}
	public PrefixedName(String name, String prefix) {
		this.name = name;
		this.prefix = prefix;
	}
	public String name;
	public String prefix;
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	@Override
	public boolean equals(Object b) {
		// indexOf("") returns 0, so the first branch is not taken and the string is compared with
		// name alone, without the prefix.
		if (b instanceof String) {
			
			String str = (String) b;
			String prefixedName;
			if (str.indexOf("") > 0) {
				str = prefix + "" + str;
				prefixedName = prefix + "" + name;
			} else {
				prefixedName = name;
			}
			return str.equals(prefixedName);
		}
		return super.equals(b);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(TextPool.text("", 0, 5, 73));
		// The prefix is appended only when it differs from a pooled marker string; the name is
		// always appended.
		if (!prefix.equals(TextPool.text("", 5, 5, 75))) { sb.append(TextBuilder.newBuilder("").append(prefix).toString()); }
		sb.append(TextBuilder.newBuilder("").append(name).append("").toString());
		return sb.toString();
	}
}
