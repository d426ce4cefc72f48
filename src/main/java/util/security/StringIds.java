/*
 * Holds two fixed integer identifiers as named constants.
 */
package util.security;

public final class StringIds {
	public static final int STRING_ID_1 = 0x7f100022;
	public static final int STRING_ID_2 = 0x7f1001c1;
}
