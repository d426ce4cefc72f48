/*
 * Holds five string constants, each decoded once when the class loads. message is the
 * concatenation, in order, of 35 decoded pieces.
 */
package app.device.info;

import util.IoUtil;

public final class Labels {

    /**
     * From this call through key, each call's first argument equals the previous call's first
     * argument plus its second, so the arguments form one unbroken chain.
     */
    public static final String prefix = IoUtil.decodeA(92, 10, 99);
    /**
     * The pieces are joined in the order shown. Reordering them, or changing any argument, changes
     * the chain that the later calls follow.
     */
    public static final String message = IoUtil.decodeA(102, 28, 37) + IoUtil.decodeA(130, 65, 0) + IoUtil.decodeA(195, 65, 28) + IoUtil.decodeA(260, 65, 66) + IoUtil.decodeA(325, 65, 9) + IoUtil.decodeA(390, 65, 71) + IoUtil.decodeA(455, 65, 19) + IoUtil.decodeA(520, 65, 99) + IoUtil.decodeA(585, 65, 33) + IoUtil.decodeA(650, 65, 13) + IoUtil.decodeA(715, 65, 71) + IoUtil.decodeA(780, 65, 98) + IoUtil.decodeA(845, 65, 64) + IoUtil.decodeA(910, 65, 70) + IoUtil.decodeA(975, 65, 35) + IoUtil.decodeA(1040, 65, 82) + IoUtil.decodeA(1105, 65, 32) + IoUtil.decodeA(1170, 65, 113) + IoUtil.decodeA(1235, 65, 55) + IoUtil.decodeA(1300, 65, 49) + IoUtil.decodeA(1365, 65, 47) + IoUtil.decodeA(1430, 65, 109) + IoUtil.decodeA(1495, 65, 38) + IoUtil.decodeA(1560, 65, 62) + IoUtil.decodeA(1625, 65, 5) + IoUtil.decodeA(1690, 65, 47) + IoUtil.decodeA(1755, 65, 15) + IoUtil.decodeA(1820, 65, 34) + IoUtil.decodeA(1885, 65, 21) + IoUtil.decodeA(1950, 65, 64) + IoUtil.decodeA(2015, 65, 95) + IoUtil.decodeA(2080, 65, 114) + IoUtil.decodeA(2145, 65, 40) + IoUtil.decodeA(2210, 13, 5) + IoUtil.decodeA(2223, 26, 72);
    public static final String tag = IoUtil.decodeA(2249, 1994, 20);
    /**
     * path and key continue the same chain. path starts where tag ends, and key starts where path
     * ends.
     */
    public static final String path = IoUtil.decodeA(4243, 1302, 110);
    public static final String key = IoUtil.decodeA(5545, 1498, 65);
}
