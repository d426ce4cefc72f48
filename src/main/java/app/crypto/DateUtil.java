package app.crypto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Times as 14-digit UTC text (the form TimeValue.normalizedTime gives). */
public class DateUtil {
	public static String FORMAT = "yyyyMMddHHmmss";

	/** The current time in the given pattern (UTC). */
	public String format(String pattern) {
		return formatter(pattern).format(new Date());
	}

	public static Date parse(String text) {
		try {
			return formatter(FORMAT).parse(text);
		} catch (ParseException e) {
			throw new ProtocolException(e);
		}
	}

	static SimpleDateFormat formatter(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}
}
