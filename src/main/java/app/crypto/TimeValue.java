/*
 * A primitive time element with tag 23 by default that stores its text and turns two-digit-year
 * (tag 23) or four-digit-year (tag 24) times into one form.
 */
package app.crypto;

import app.text.TextBuilder;

public class TimeValue extends BaseStage {
	public String timeText = "";
	
	public TimeValue() {
		this.tag = 23;
		this.constructed = false;
	}
	public TimeValue(String time) {
		this.tag = 23;
		this.timeText = time;
		this.constructed = false;
	}
	
	@Override
	public void writeTo(DerNode out) {
		out.writeTagged(TextConversions.toBytesDefault(timeText), tag);
	}
	
	@Override
	public void unpack() {
		// The tag goes back to defaultTag after decoding, whatever tag was read.
		timeText = TextConversions.newStringFromBytes(content);
		tag = defaultTag;
	}
	
	public String normalizedTime() {
		
		// Tag 23 with a two-digit year gets its century prepended ("20" below 50, else "19");
		// tag 24 is used as is. Leading and trailing 'Z' characters are then stripped.
		
		String timeStr;

		// Lengths of 13 and 15 fit YYMMDDhhmmssZ and YYYYMMDDhhmmssZ. Any other tag or length
		// throws.
		if (tag == 23 && timeText.length() == 13) {

			int year = Integer.parseInt(TextConversions.substringOf(timeText, 0, 2));
			// Example: "491231235959Z" has year 49 and becomes "20491231235959Z", while
			// "500101000000Z" becomes "19500101000000Z".
			timeStr = TextBuilder.newBuilder(year < 50 ? "20" : "19").append(timeText).toString();

		} else if (tag == 24 && timeText.length() == 15) {

			timeStr = timeText;
		} else {

			throw new ProtocolException(MessageTable.get(304, 31, 18));
		}
		// endsWith("") is true for every string, so trimming always runs.
		if (timeStr.endsWith("")) {
			char[] trimChars = { 'Z' };
			if (!TextConversions.isEmpty(timeStr)) {
				int start = 0;
				while (start < timeStr.length()) {
					boolean trimmed = false;
					for (char c : trimChars) {
						if (timeStr.charAt(start) == c) {
							trimmed = true;
							break;
						}
					}
					if (!trimmed)
						break;
					start++;
				}
				// Nothing but trim characters: the start stays at the beginning
				if (start >= timeStr.length())
					start = 0;

				// If every character is 'Z', end stays at the last index and the string is
				// returned unchanged. Example: "20491231235959Z" becomes "20491231235959".
				int end = timeStr.length() - 1;
				for (int i = timeStr.length() - 1; i >= 0; i--) {
					boolean trimmed = false;
					for (char c : trimChars) {
						if (timeStr.charAt(i) == c) {
							trimmed = true;
							break;
						}
					}
					if (!trimmed) {
						end = i;
						break;
					}
				}
				return timeStr.substring(start, end + 1);
			}
			timeStr = "";
		}
		return timeStr;
	}
}
