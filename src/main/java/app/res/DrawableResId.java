/*
 * Holds one drawable resource id as an int constant.
 */
package app.res;

public final class DrawableResId {

    public static final int id = 2131230861;
}
