/*
 * Holds three named integer identifier constants for views.
 */
package util.security;

public final class ViewIds {
	public static final int VIEW_ID_2 = 0x7f0800b7;
	public static final int VIEW_ID_1 = 0x7f080097;
	public static final int VIEW_ID_3 = 0x7f0800b8;
}
