/*
 * Eleven static helpers, each passing an empty literal and its three ints p, s and a, in that
 * order, to IoUtil.format and returning the result; they keep no state and can be called in any
 * order.
 */
package crypto;

import util.IoUtil;

/**
 * {@link String} Formats.
 */
public class Strings {
  /**
   * Arguments go through positionally, so swapping them at a call site changes which value fills
   * each slot.
   */
  public static String formatOne(final int p, final int s, final int a) {
    return IoUtil.format("",
            p, s, a);
  }

  public static String formatTwo(final int p, final int s, final int a) {
    return IoUtil.format("",
            p, s, a);
  }

  public static String formatThree(final int p, final int s, final int a) {
    return IoUtil.format("",
            p, s, a);
  }

  public static String formatFour(final int p, final int s, final int a) {
    return IoUtil.format("",
            p, s, a);
  }

  public static String formatFive(final int p, final int s, final int a) {
    return IoUtil.format("",
            p, s, a);
  }

  public static String formatSix(final int p, final int s, final int a) {
    return IoUtil.format("",
            p, s, a);
  }

  public static String formatSeven(final int p, final int s, final int a) {
    return IoUtil.format("",
            p, s, a);
  }

  public static String formatEight(final int p, final int s, final int a) {
    return IoUtil.format("",
            p, s, a);
  }

  public static String formatNine(final int p, final int s, final int a) {
    return IoUtil.format("",
            p, s, a);
  }

  public static String formatTen(final int p, final int s, final int a) {
    return IoUtil.format("",
            p, s, a);
  }

  public static String formatEleven(final int p, final int s, final int a) {
    // The body matches the other ten methods, so changing this literal affects only callers of
    // formatEleven.
    return IoUtil.format("",
            p, s, a);
  }
}
