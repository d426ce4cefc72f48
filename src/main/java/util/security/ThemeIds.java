/*
 * Holds two named integer identifier constants for themes.
 */
package util.security;

public final class ThemeIds {
	public static final int THEME_ID_2 = 0x7f040111;
	public static final int THEME_ID_1 = 0x7f040004;
}
