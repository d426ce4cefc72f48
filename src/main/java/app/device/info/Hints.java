/*
 * Holds three string constants, each decoded once when the class loads. notice is the
 * concatenation, in order, of 27 decoded pieces. In every call, the first argument equals the
 * previous call's first argument plus its second, starting from prefix and running through tag, so
 * the pieces follow on from one another.
 */
package app.device.info;

import util.IoUtil;

public final class Hints {

    public static final String prefix = IoUtil.decodeA(10880, 10, 127);
    /**
     * The pieces must stay in this order. Moving or changing one would break the chain of
     * arguments that the following calls depend on.
     */
    public static final String notice = IoUtil.decodeA(10890, 28, 81) + IoUtil.decodeA(10918, 65, 68) + IoUtil.decodeA(10983, 65, 50) + IoUtil.decodeA(11048, 65, 4) + IoUtil.decodeA(11113, 65, 68) + IoUtil.decodeA(11178, 65, 55) + IoUtil.decodeA(11243, 65, 75) + IoUtil.decodeA(11308, 65, 78) + IoUtil.decodeA(11373, 65, 11) + IoUtil.decodeA(11438, 65, 36) + IoUtil.decodeA(11503, 65, 70) + IoUtil.decodeA(11568, 65, 27) + IoUtil.decodeA(11633, 65, 74) + IoUtil.decodeA(11698, 65, 17) + IoUtil.decodeA(11763, 65, 53) + IoUtil.decodeA(11828, 65, 119) + IoUtil.decodeA(11893, 65, 117) + IoUtil.decodeA(11958, 65, 63) + IoUtil.decodeA(12023, 65, 43) + IoUtil.decodeA(12088, 65, 100) + IoUtil.decodeA(12153, 65, 51) + IoUtil.decodeA(12218, 65, 65) + IoUtil.decodeA(12283, 65, 79) + IoUtil.decodeA(12348, 65, 12) + IoUtil.decodeA(12413, 65, 11) + IoUtil.decodeA(12478, 49, 31) + IoUtil.decodeA(12527, 26, 25);
    public static final String tag = IoUtil.decodeA(12553, 1306, 93);
}
