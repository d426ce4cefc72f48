/*
 * Builds and holds parameter sets for the packet encoding routines: a modulus or polynomial in
 * fileAid, byte arrays keyA to keyF, four counters and two mode codes. createProfile fills one set
 * per supported index from hex constants, using setMode, setCipherMode, the counter setters,
 * loadState or ParamLoader.loadHex to set fileAid before it pads the keys to fileAid's length. The
 * static block registers nine of these sets in the shared profiles table, and the array
 * constructor calls findProfile to take over a registered set whose parameters match. decodePoint
 * and encodePoint turn a pair of byte strings into a prefixed packet and back, taking the block
 * length, and for compressed packets the CurveMath branch, from cipherMode. Static constants, the
 * table and the static block are initialised in source order at class load, so the block sees
 * every constant already assigned.
 */
package app.crypto;

import app.loader.ParamLoader;
import app.util.IoUtil;
import java.util.Hashtable;

public class CardProfile {
   /**
    * Registry of built profiles keyed by Integer index, filled by the static block at the end of
    * the class and searched by findProfile; it is public and mutable, so entries added by other
    * code also take part in matching.
    */
   public static Hashtable profiles = new Hashtable();
   /**
    * One shared instance, handed out by decodePoint for prefix 0.
    */
   public static byte[] EMPTY_BYTES = new byte[0];
   /**
    * Each constant is produced once at class load by StringDecoder.decode from a start, a length
    * and a third int. The AID_ strings are hex sources for fileAid, passed to ParamLoader.loadHex
    * or loadState, and each AID_MODE_ string is loaded by setMode for the mode code in its name.
    */
   public static final String AID_78_79 = StringDecoder.decode(129, 28, 93);
   public static final String AID_5_6 = StringDecoder.decode(157, 32, 65);
   public static final String AID_7_9 = StringDecoder.decode(189, 40, 127);
   public static final String AID_8 = StringDecoder.decode(229, 40, 77);
   public static final String AID_10 = StringDecoder.decode(269, 48, 40);
   public static final String AID_MODE_24833 = StringDecoder.decode(317, 48, 51);
   public static final String AID_12 = StringDecoder.decode(365, 56, 20);
   public static final String AID_MODE_24834 = StringDecoder.decode(421, 56, 38);
   public static final String AID_14 = StringDecoder.decode(477, 64, 100);
   public static final String AID_MODE_24835 = StringDecoder.decode(541, 64, 16);
   public static final String AID_MODE_24836 = StringDecoder.decode(605, 96, 104);
   public static final String AID_MODE_24837 = StringDecoder.decode(701, 132, 0);
   public static final String AID_MODE_24838 = StringDecoder.decode(833, 42, 119);
   public static final String AID_MODE_24839 = StringDecoder.decode(875, 60, 117);
   public static final String AID_MODE_24840 = StringDecoder.decode(935, 72, 49);
   public static final String AID_MODE_24841 = StringDecoder.decode(1007, 104, 43);
   public static final String AID_MODE_24842 = StringDecoder.decode(1111, 144, 59);
   /**
    * The Pn_KEY_x strings are hex read by hexToBytes in createProfile case n; keys A to D are
    * left-padded to the fileAid length, while E and F keep their own length. Pn_AID, where
    * present, is the fileAid source for that case.
    */
   public static final String P78_KEY_A = StringDecoder.decode(1255, 28, 61);
   public static final String P78_KEY_B = StringDecoder.decode(1283, 28, 5);
   public static final String P78_KEY_E = StringDecoder.decode(1311, 28, 120);
   public static final String P78_KEY_C = StringDecoder.decode(1339, 28, 47);
   public static final String P78_KEY_D = StringDecoder.decode(1367, 28, 12);
   public static final String P78_KEY_F = StringDecoder.decode(1395, 40, 89);
   public static final String P79_KEY_A = StringDecoder.decode(1435, 28, 11);
   public static final String P79_KEY_B = StringDecoder.decode(1463, 28, 30);
   public static final String P79_KEY_E = StringDecoder.decode(1491, 28, 33);
   public static final String P79_KEY_C = StringDecoder.decode(1519, 28, 17);
   public static final String P79_KEY_D = StringDecoder.decode(1547, 28, 115);
   public static final String P79_KEY_F = StringDecoder.decode(1575, 40, 20);
   public static final String P5_KEY_A = StringDecoder.decode(1615, 32, 101);
   public static final String P5_KEY_B = StringDecoder.decode(1647, 32, 42);
   public static final String P5_KEY_E = StringDecoder.decode(1679, 32, 28);
   public static final String P5_KEY_C = StringDecoder.decode(1711, 32, 111);
   public static final String P5_KEY_D = StringDecoder.decode(1743, 32, 94);
   public static final String P5_KEY_F = StringDecoder.decode(1775, 40, 43);
   public static final String P6_KEY_A = StringDecoder.decode(1815, 32, 66);
   public static final String P6_KEY_B = StringDecoder.decode(1847, 32, 68);
   public static final String P6_KEY_E = StringDecoder.decode(1879, 32, 44);
   public static final String P6_KEY_C = StringDecoder.decode(1911, 32, 76);
   public static final String P6_KEY_D = StringDecoder.decode(1943, 32, 46);
   public static final String P6_KEY_F = StringDecoder.decode(1975, 40, 5);
   public static final String P7_KEY_E = StringDecoder.decode(2015, 42, 17);
   public static final String P7_KEY_C = StringDecoder.decode(2057, 40, 55);
   public static final String P7_KEY_D = StringDecoder.decode(2097, 40, 93);
   public static final String P8_KEY_A = StringDecoder.decode(2137, 40, 108);
   public static final String P8_KEY_B = StringDecoder.decode(2177, 40, 56);
   public static final String P8_KEY_E = StringDecoder.decode(2217, 42, 9);
   public static final String P8_KEY_C = StringDecoder.decode(2259, 40, 124);
   public static final String P8_KEY_D = StringDecoder.decode(2299, 40, 126);
   public static final String P8_KEY_F = StringDecoder.decode(2339, 40, 13);
   public static final String P9_KEY_A = StringDecoder.decode(2379, 40, 72);
   public static final String P9_KEY_B = StringDecoder.decode(2419, 40, 90);
   public static final String P9_KEY_E = StringDecoder.decode(2459, 42, 16);
   public static final String P9_KEY_C = StringDecoder.decode(2501, 40, 22);
   public static final String P9_KEY_D = StringDecoder.decode(2541, 40, 12);
   public static final String P9_KEY_F = StringDecoder.decode(2581, 40, 111);
   public static final String P10_KEY_E = StringDecoder.decode(2621, 48, 53);
   public static final String P10_KEY_C = StringDecoder.decode(2669, 48, 31);
   public static final String P10_KEY_D = StringDecoder.decode(2717, 48, 24);
   public static final String P11_KEY_A = StringDecoder.decode(2765, 48, 76);
   public static final String P11_KEY_B = StringDecoder.decode(2813, 48, 126);
   public static final String P11_KEY_E = StringDecoder.decode(2861, 48, 38);
   public static final String P11_KEY_C = StringDecoder.decode(2909, 48, 77);
   public static final String P11_KEY_D = StringDecoder.decode(2957, 48, 66);
   public static final String P11_KEY_F = StringDecoder.decode(3005, 40, 47);
   public static final String P12_KEY_E = StringDecoder.decode(3045, 58, 36);
   public static final String P12_KEY_C = StringDecoder.decode(3103, 56, 26);
   public static final String P12_KEY_D = StringDecoder.decode(3159, 56, 62);
   public static final String P13_KEY_A = StringDecoder.decode(3215, 56, 123);
   public static final String P13_KEY_B = StringDecoder.decode(3271, 56, 27);
   public static final String P13_KEY_E = StringDecoder.decode(3327, 56, 117);
   public static final String P13_KEY_C = StringDecoder.decode(3383, 56, 68);
   public static final String P13_KEY_D = StringDecoder.decode(3439, 56, 24);
   public static final String P13_KEY_F = StringDecoder.decode(3495, 40, 86);
   public static final String P14_KEY_E = StringDecoder.decode(3535, 64, 89);
   public static final String P14_KEY_C = StringDecoder.decode(3599, 64, 55);
   public static final String P14_KEY_D = StringDecoder.decode(3663, 64, 56);
   public static final String P0_KEY_A = StringDecoder.decode(3727, 64, 8);
   public static final String P0_KEY_B = StringDecoder.decode(3791, 64, 36);
   public static final String P0_KEY_E = StringDecoder.decode(3855, 64, 46);
   public static final String P0_KEY_C = StringDecoder.decode(3919, 64, 124);
   public static final String P0_KEY_D = StringDecoder.decode(3983, 64, 112);
   public static final String P0_KEY_F = StringDecoder.decode(4047, 40, 80);
   public static final String P1_KEY_A = StringDecoder.decode(4087, 96, 105);
   public static final String P1_KEY_B = StringDecoder.decode(4183, 96, 99);
   public static final String P1_KEY_E = StringDecoder.decode(4279, 96, 88);
   public static final String P1_KEY_C = StringDecoder.decode(4375, 96, 57);
   public static final String P1_KEY_D = StringDecoder.decode(4471, 96, 88);
   public static final String P1_KEY_F = StringDecoder.decode(4567, 40, 97);
   public static final String P2_KEY_A = StringDecoder.decode(4607, 132, 112);
   public static final String P2_KEY_B = StringDecoder.decode(4739, 132, 55);
   public static final String P2_KEY_E = StringDecoder.decode(4871, 132, 61);
   public static final String P2_KEY_C = StringDecoder.decode(5003, 132, 15);
   public static final String P2_KEY_D = StringDecoder.decode(5135, 132, 117);
   public static final String P2_KEY_F = StringDecoder.decode(5267, 40, 108);
   public static final String P15_KEY_A = StringDecoder.decode(5307, 30, 91);
   public static final String P15_KEY_B = StringDecoder.decode(5337, 30, 17);
   public static final String P15_KEY_E = StringDecoder.decode(5367, 30, 64);
   public static final String P15_KEY_C = StringDecoder.decode(5397, 30, 24);
   public static final String P15_KEY_D = StringDecoder.decode(5427, 30, 33);
   public static final String P15_KEY_F = StringDecoder.decode(5457, 40, 2);
   public static final String P16_KEY_A = StringDecoder.decode(5497, 30, 60);
   public static final String P16_KEY_B = StringDecoder.decode(5527, 30, 114);
   public static final String P16_KEY_E = StringDecoder.decode(5557, 30, 46);
   public static final String P16_KEY_C = StringDecoder.decode(5587, 30, 14);
   public static final String P16_KEY_D = StringDecoder.decode(5617, 30, 112);
   public static final String P16_KEY_F = StringDecoder.decode(5647, 40, 82);
   public static final String P17_KEY_A = StringDecoder.decode(5687, 34, 58);
   public static final String P17_KEY_B = StringDecoder.decode(5721, 34, 24);
   public static final String P17_KEY_E = StringDecoder.decode(5755, 34, 93);
   public static final String P17_KEY_C = StringDecoder.decode(5789, 34, 32);
   public static final String P17_KEY_D = StringDecoder.decode(5823, 34, 60);
   public static final String P17_KEY_F = StringDecoder.decode(5857, 40, 72);
   public static final String P18_KEY_A = StringDecoder.decode(5897, 34, 112);
   public static final String P18_KEY_B = StringDecoder.decode(5931, 34, 83);
   public static final String P18_KEY_E = StringDecoder.decode(5965, 34, 53);
   public static final String P18_KEY_C = StringDecoder.decode(5999, 34, 19);
   public static final String P18_KEY_D = StringDecoder.decode(6033, 34, 94);
   public static final String P18_KEY_F = StringDecoder.decode(6067, 40, 14);
   public static final String P19_KEY_E = StringDecoder.decode(6107, 42, 56);
   public static final String P19_KEY_C = StringDecoder.decode(6149, 42, 79);
   public static final String P19_KEY_D = StringDecoder.decode(6191, 42, 23);
   public static final String P20_KEY_A = StringDecoder.decode(6233, 42, 53);
   public static final String P20_KEY_B = StringDecoder.decode(6275, 42, 118);
   public static final String P20_KEY_E = StringDecoder.decode(6317, 42, 25);
   public static final String P20_KEY_C = StringDecoder.decode(6359, 42, 50);
   public static final String P20_KEY_D = StringDecoder.decode(6401, 42, 33);
   public static final String P20_KEY_F = StringDecoder.decode(6443, 40, 29);
   public static final String P21_KEY_B = StringDecoder.decode(6483, 42, 64);
   public static final String P21_KEY_E = StringDecoder.decode(6525, 42, 100);
   public static final String P21_KEY_C = StringDecoder.decode(6567, 42, 66);
   public static final String P21_KEY_D = StringDecoder.decode(6609, 40, 15);
   public static final String P21_KEY_F = StringDecoder.decode(6649, 40, 19);
   public static final String P22_KEY_A = StringDecoder.decode(6689, 50, 65);
   public static final String P22_KEY_B = StringDecoder.decode(6739, 50, 59);
   public static final String P22_KEY_E = StringDecoder.decode(6789, 50, 122);
   public static final String P22_KEY_C = StringDecoder.decode(6839, 50, 22);
   public static final String P22_KEY_D = StringDecoder.decode(6889, 50, 98);
   public static final String P22_KEY_F = StringDecoder.decode(6939, 40, 108);
   public static final String P23_KEY_A = StringDecoder.decode(6979, 50, 98);
   public static final String P23_KEY_B = StringDecoder.decode(7029, 50, 0);
   public static final String P23_KEY_E = StringDecoder.decode(7079, 50, 36);
   public static final String P23_KEY_C = StringDecoder.decode(7129, 50, 11);
   public static final String P23_KEY_D = StringDecoder.decode(7179, 50, 2);
   public static final String P23_KEY_F = StringDecoder.decode(7229, 40, 96);
   public static final String P24_KEY_E = StringDecoder.decode(7269, 58, 96);
   public static final String P24_KEY_C = StringDecoder.decode(7327, 60, 12);
   public static final String P24_KEY_D = StringDecoder.decode(7387, 60, 35);
   public static final String P25_KEY_B = StringDecoder.decode(7447, 58, 25);
   public static final String P25_KEY_E = StringDecoder.decode(7505, 60, 67);
   public static final String P25_KEY_C = StringDecoder.decode(7565, 58, 28);
   public static final String P25_KEY_D = StringDecoder.decode(7623, 60, 107);
   public static final String P25_KEY_F = StringDecoder.decode(7683, 40, 28);
   public static final String P26_KEY_E = StringDecoder.decode(7723, 60, 60);
   public static final String P26_KEY_C = StringDecoder.decode(7783, 60, 120);
   public static final String P26_KEY_D = StringDecoder.decode(7843, 60, 90);
   public static final String P27_KEY_E = StringDecoder.decode(7903, 72, 13);
   public static final String P27_KEY_C = StringDecoder.decode(7975, 72, 12);
   public static final String P27_KEY_D = StringDecoder.decode(8047, 72, 55);
   public static final String P28_KEY_B = StringDecoder.decode(8119, 72, 23);
   public static final String P28_KEY_E = StringDecoder.decode(8191, 72, 35);
   public static final String P28_KEY_C = StringDecoder.decode(8263, 72, 102);
   public static final String P28_KEY_D = StringDecoder.decode(8335, 72, 13);
   public static final String P28_KEY_F = StringDecoder.decode(8407, 40, 6);
   public static final String P29_KEY_E = StringDecoder.decode(8447, 104, 84);
   public static final String P29_KEY_C = StringDecoder.decode(8551, 104, 51);
   public static final String P29_KEY_D = StringDecoder.decode(8655, 104, 54);
   public static final String P30_KEY_B = StringDecoder.decode(8759, 104, 87);
   public static final String P30_KEY_E = StringDecoder.decode(8863, 104, 68);
   public static final String P30_KEY_C = StringDecoder.decode(8967, 104, 123);
   public static final String P30_KEY_D = StringDecoder.decode(9071, 104, 97);
   public static final String P30_KEY_F = StringDecoder.decode(9175, 40, 20);
   public static final String P31_KEY_E = StringDecoder.decode(9215, 144, 7);
   public static final String P31_KEY_C = StringDecoder.decode(9359, 144, 107);
   public static final String P31_KEY_D = StringDecoder.decode(9503, 144, 125);
   public static final String P32_KEY_B = StringDecoder.decode(9647, 144, 63);
   public static final String P32_KEY_E = StringDecoder.decode(9791, 144, 111);
   public static final String P32_KEY_C = StringDecoder.decode(9935, 144, 53);
   public static final String P32_KEY_D = StringDecoder.decode(10079, 144, 70);
   public static final String P32_KEY_F = StringDecoder.decode(10223, 40, 95);
   public static final String P58_KEY_B = StringDecoder.decode(10263, 64, 29);
   public static final String P58_AID = StringDecoder.decode(10327, 64, 49);
   public static final String P58_KEY_E = StringDecoder.decode(10391, 64, 51);
   public static final String P58_KEY_C = StringDecoder.decode(10455, 64, 123);
   public static final String P58_KEY_D = StringDecoder.decode(10519, 64, 80);
   public static final String P59_KEY_A = StringDecoder.decode(10583, 64, 18);
   public static final String P59_AID = StringDecoder.decode(10647, 64, 46);
   public static final String P59_KEY_E = StringDecoder.decode(10711, 64, 6);
   public static final String P59_KEY_C = StringDecoder.decode(10775, 64, 113);
   public static final String P59_KEY_D = StringDecoder.decode(10839, 64, 70);
   public static final String P60_KEY_A = StringDecoder.decode(10903, 64, 77);
   public static final String P60_KEY_B = StringDecoder.decode(10967, 64, 32);
   public static final String P60_AID = StringDecoder.decode(11031, 64, 112);
   public static final String P60_KEY_E = StringDecoder.decode(11095, 64, 81);
   public static final String P60_KEY_C = StringDecoder.decode(11159, 64, 20);
   public static final String P60_KEY_D = StringDecoder.decode(11223, 64, 56);
   public static final String P61_KEY_A = StringDecoder.decode(11287, 64, 98);
   public static final String P61_KEY_B = StringDecoder.decode(11351, 4, 8);
   public static final String P61_AID = StringDecoder.decode(11355, 64, 53);
   public static final String P61_KEY_E = StringDecoder.decode(11419, 64, 11);
   public static final String P61_KEY_C = StringDecoder.decode(11483, 64, 28);
   public static final String P61_KEY_D = StringDecoder.decode(11547, 64, 61);
   public static final String P62_KEY_A = StringDecoder.decode(11611, 64, 74);
   public static final String P62_AID = StringDecoder.decode(11675, 64, 112);
   public static final String P62_KEY_E = StringDecoder.decode(11739, 64, 113);
   public static final String P62_KEY_C = StringDecoder.decode(11803, 64, 127);
   public static final String P62_KEY_D = StringDecoder.decode(11867, 64, 114);
   public static final String P63_KEY_A = StringDecoder.decode(11931, 64, 26);
   public static final String P63_KEY_B = StringDecoder.decode(11995, 4, 21);
   public static final String P63_AID = StringDecoder.decode(11999, 64, 77);
   public static final String P63_KEY_E = StringDecoder.decode(12063, 64, 5);
   public static final String P63_KEY_C = StringDecoder.decode(12127, 64, 31);
   public static final String P63_KEY_D = StringDecoder.decode(12191, 64, 56);
   public static final String P64_KEY_A = StringDecoder.decode(12255, 40, 125);
   public static final String P64_KEY_B = StringDecoder.decode(12295, 40, 75);
   public static final String P64_AID = StringDecoder.decode(12335, 40, 9);
   public static final String P64_KEY_E = StringDecoder.decode(12375, 40, 97);
   public static final String P64_KEY_C = StringDecoder.decode(12415, 40, 43);
   public static final String P64_KEY_D = StringDecoder.decode(12455, 40, 76);
   public static final String P65_KEY_A = StringDecoder.decode(12495, 40, 62);
   public static final String P65_KEY_B = StringDecoder.decode(12535, 40, 25);
   public static final String P65_AID = StringDecoder.decode(12575, 40, 18);
   public static final String P65_KEY_E = StringDecoder.decode(12615, 40, 31);
   public static final String P65_KEY_C = StringDecoder.decode(12655, 40, 58);
   public static final String P65_KEY_D = StringDecoder.decode(12695, 40, 33);
   public static final String P66_KEY_A = StringDecoder.decode(12735, 48, 67);
   public static final String P66_KEY_B = StringDecoder.decode(12783, 48, 86);
   public static final String P66_AID = StringDecoder.decode(12831, 48, 29);
   public static final String P66_KEY_E = StringDecoder.decode(12879, 48, 5);
   public static final String P66_KEY_C = StringDecoder.decode(12927, 48, 9);
   public static final String P66_KEY_D = StringDecoder.decode(12975, 48, 30);
   public static final String P67_KEY_A = StringDecoder.decode(13023, 48, 105);
   public static final String P67_KEY_B = StringDecoder.decode(13071, 48, 91);
   public static final String P67_AID = StringDecoder.decode(13119, 48, 38);
   public static final String P67_KEY_E = StringDecoder.decode(13167, 48, 62);
   public static final String P67_KEY_C = StringDecoder.decode(13215, 48, 50);
   public static final String P67_KEY_D = StringDecoder.decode(13263, 48, 29);
   public static final String P68_KEY_A = StringDecoder.decode(13311, 56, 113);
   public static final String P68_KEY_B = StringDecoder.decode(13367, 56, 106);
   public static final String P68_AID = StringDecoder.decode(13423, 56, 9);
   public static final String P68_KEY_E = StringDecoder.decode(13479, 56, 81);
   public static final String P68_KEY_C = StringDecoder.decode(13535, 56, 72);
   public static final String P68_KEY_D = StringDecoder.decode(13591, 56, 123);
   public static final String P69_KEY_A = StringDecoder.decode(13647, 56, 32);
   public static final String P69_KEY_B = StringDecoder.decode(13703, 56, 126);
   public static final String P69_AID = StringDecoder.decode(13759, 56, 86);
   public static final String P69_KEY_E = StringDecoder.decode(13815, 56, 100);
   public static final String P69_KEY_C = StringDecoder.decode(13871, 56, 3);
   public static final String P69_KEY_D = StringDecoder.decode(13927, 56, 18);
   public static final String P70_KEY_A = StringDecoder.decode(13983, 64, 13);
   public static final String P70_KEY_B = StringDecoder.decode(14047, 64, 87);
   public static final String P70_AID = StringDecoder.decode(14111, 64, 29);
   public static final String P70_KEY_E = StringDecoder.decode(14175, 64, 96);
   public static final String P70_KEY_C = StringDecoder.decode(14239, 64, 46);
   public static final String P70_KEY_D = StringDecoder.decode(14303, 64, 85);
   public static final String P71_KEY_A = StringDecoder.decode(14367, 64, 74);
   public static final String P71_KEY_B = StringDecoder.decode(14431, 64, 112);
   public static final String P71_AID = StringDecoder.decode(14495, 64, 94);
   public static final String P71_KEY_E = StringDecoder.decode(14559, 64, 118);
   public static final String P71_KEY_C = StringDecoder.decode(14623, 64, 20);
   public static final String P71_KEY_D = StringDecoder.decode(14687, 64, 83);
   public static final String P72_KEY_A = StringDecoder.decode(14751, 80, 53);
   public static final String P72_KEY_B = StringDecoder.decode(14831, 80, 118);
   public static final String P72_AID = StringDecoder.decode(14911, 80, 46);
   public static final String P72_KEY_E = StringDecoder.decode(14991, 80, 78);
   public static final String P72_KEY_C = StringDecoder.decode(15071, 80, 44);
   public static final String P72_KEY_D = StringDecoder.decode(15151, 80, 2);
   public static final String P73_KEY_A = StringDecoder.decode(15231, 80, 89);
   public static final String P73_KEY_B = StringDecoder.decode(15311, 80, 42);
   public static final String P73_AID = StringDecoder.decode(15391, 80, 123);
   public static final String P73_KEY_E = StringDecoder.decode(15471, 80, 95);
   public static final String P73_KEY_C = StringDecoder.decode(15551, 80, 37);
   public static final String P73_KEY_D = StringDecoder.decode(15631, 80, 3);
   public static final String P74_KEY_A = StringDecoder.decode(15711, 96, 104);
   public static final String P74_KEY_B = StringDecoder.decode(15807, 96, 92);
   public static final String P74_AID = StringDecoder.decode(15903, 96, 79);
   public static final String P74_KEY_E = StringDecoder.decode(15999, 96, 72);
   public static final String P74_KEY_C = StringDecoder.decode(16095, 96, 28);
   public static final String P74_KEY_D = StringDecoder.decode(16191, 96, 120);
   public static final String P75_KEY_A = StringDecoder.decode(16287, 96, 86);
   public static final String P75_KEY_B = StringDecoder.decode(16383, 96, 105);
   public static final String P75_AID = StringDecoder.decode(16479, 96, 118);
   public static final String P75_KEY_E = StringDecoder.decode(16575, 96, 108);
   public static final String P75_KEY_C = StringDecoder.decode(16671, 96, 25);
   public static final String P75_KEY_D = StringDecoder.decode(16767, 96, 19);
   public static final String P76_KEY_A = StringDecoder.decode(16863, 128, 70);
   public static final String P76_KEY_B = StringDecoder.decode(16991, 128, 1);
   public static final String P76_AID = StringDecoder.decode(17119, 128, 32);
   public static final String P76_KEY_E = StringDecoder.decode(17247, 128, 55);
   public static final String P76_KEY_C = StringDecoder.decode(17375, 128, 82);
   public static final String P76_KEY_D = StringDecoder.decode(17503, 128, 13);
   public static final String P77_KEY_A = StringDecoder.decode(17631, 128, 121);
   public static final String P77_KEY_B = StringDecoder.decode(17759, 128, 54);
   public static final String P77_AID = StringDecoder.decode(17887, 128, 127);
   public static final String P77_KEY_E = StringDecoder.decode(18015, 128, 115);
   public static final String P77_KEY_C = StringDecoder.decode(18143, 128, 64);
   public static final String P77_KEY_D = StringDecoder.decode(18271, 128, 19);
   public static final String P3_KEY_A = StringDecoder.decode(18399, 64, 121);
   public static final String P3_KEY_B = StringDecoder.decode(18463, 64, 58);
   public static final String P3_AID = StringDecoder.decode(18527, 64, 125);
   public static final String P3_KEY_E = StringDecoder.decode(18591, 64, 65);
   public static final String P3_KEY_C = StringDecoder.decode(18655, 64, 11);
   public static final String P3_KEY_D = StringDecoder.decode(18719, 64, 5);
   public static final String P4_KEY_A = StringDecoder.decode(18783, 6, 58);
   public static final String P4_AID = StringDecoder.decode(18789, 112, 73);
   public static final String P4_KEY_E = StringDecoder.decode(18901, 112, 36);
   public static final String P4_KEY_D = StringDecoder.decode(19013, 112, 34);
   /**
    * Big-endian bytes that the other methods treat as the modulus. With cipherMode 24577 its
    * length is the block length; with 24578 updateState rebuilds it from the counters and
    * loadState splits it back into them.
    */
   public byte[] fileAid = null;
   /**
    * keyA and keyB are parsed by decodePoint as the two extra operands of the CurveMath
    * decompression calls, each widened to the modulus word count.
    */
   public byte[] keyA = null;
   public byte[] keyB = null;
   /**
    * keyC, keyD and keyE are compared by findProfile and copied; keyF is copied on a match but is
    * not part of the comparison. Nothing else in this class reads them.
    */
   public byte[] keyC = null;
   public byte[] keyD = null;
   public byte[] keyE = null;
   public byte[] keyF = null;
   /**
    * Set per profile in createProfile and copied by findProfile; nothing else in this class reads
    * it.
    */
   public int keyVersion = 1;
   /**
    * Four counters that updateState passes to CurveMath.buildReductionPoly when cipherMode is
    * 24578; counterI also fixes the block length in that mode, as (counterI + 7) >>> 3 bytes.
    */
   public int counterI = 0;
   public int counterJ = 0;
   public int counterK = 0;
   public int counterL = 0;
   /**
    * Mode code passed to CurveMath.decompressPrimeY, decompressBinaryY and compressionBit. setMode
    * accepts only 24832 to 24842, so the initial 24576 remains only on profiles that never call it
    * and never match in findProfile.
    */
   public int mode = 24576;
   /**
    * Selects the arithmetic branch. 24577 takes the block length from fileAid and uses
    * CurveMath.decompressPrimeY. 24578 takes the block length from counterI, uses
    * CurveMath.decompressBinaryY and makes the counter setters rebuild fileAid. Any other value,
    * including the initial 24576, makes decodePoint reject compressed input and makes encodePoint
    * throw when asked to compress.
    */
   public int cipherMode = 24576;
   /**
    * -1 means not yet resolved, which makes findProfile search. createProfile stores the case
    * index here; findProfile stores the registry key on a match and 80 otherwise.
    */
   public int profileIndex = -1;

   /**
    * Leaves every array null and the codes at their initial values; createProfile relies on the
    * setters and loaders to fill fileAid before any key is padded to its length.
    */
   public CardProfile() {
   }

   /**
    * Builds a profile from raw parameter arrays and then looks it up among the registered ones. On
    * a match, these arrays are replaced with clones of the registered ones, and mode, cipherMode,
    * the counters and keyVersion are taken over as well.
    */
   public CardProfile(byte[] fileAid, byte[] keyA, byte[] keyB, byte[] keyC, byte[] keyD, byte[] keyE, byte[] keyF) {
      this.fileAid = CodecUtil.copyBytes(fileAid);
      this.keyA = CodecUtil.copyBytes(keyA);
      this.keyB = CodecUtil.copyBytes(keyB);
      this.keyC = CodecUtil.copyBytes(keyC);
      this.keyD = CodecUtil.copyBytes(keyD);
      this.keyE = CodecUtil.copyBytes(keyE);
      this.keyF = CodecUtil.copyBytes(keyF);
      // profileIndex is still -1 here, so findProfile always searches the registry; its return
      // value is assigned again, though findProfile has already set the field itself.
      this.profileIndex = this.findProfile();
   }

   /**
    * Returns a newly built profile for a supported index and throws CryptoException for any index
    * outside 0 to 32 and 58 to 79. Each case first fixes the codes and fileAid, then pads keys A
    * to D to fileAid's byte length. The order within a case therefore matters: reading
    * fileAid.length while fileAid is still null would throw NullPointerException.
    */
   public static CardProfile createProfile(int index) throws CryptoException {
      CardProfile profile = new CardProfile();
      switch(index) {
      case 0:
         // setMode(24835) switches cipherMode to 24577 and loads fileAid from AID_MODE_24835,
         // which the next line needs for its length.
         profile.setMode(24835);
         // Left-pads to the modulus width: with a 48-byte fileAid, hexToBytes("01", 48) gives 47
         // zero bytes followed by 0x01.
         profile.keyA = hexToBytes(P0_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P0_KEY_B, profile.fileAid.length);
         // keyE and keyF use minLength 0, so they keep exactly the byte count of their hex, with
         // one leading zero nibble added when the digit count is odd.
         profile.keyE = hexToBytes(P0_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P0_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P0_KEY_D, profile.fileAid.length);
         profile.keyF = hexToBytes(P0_KEY_F, 0);
         break;
      case 1:
         profile.setMode(24836);
         profile.keyA = hexToBytes(P1_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P1_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P1_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P1_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P1_KEY_D, profile.fileAid.length);
         profile.keyF = hexToBytes(P1_KEY_F, 0);
         break;
      case 2:
         profile.setMode(24837);
         profile.keyA = hexToBytes(P2_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P2_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P2_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P2_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P2_KEY_D, profile.fileAid.length);
         profile.keyF = hexToBytes(P2_KEY_F, 0);
         break;
      case 3:
         // cipherMode is set directly here, and setMode(24832) only records the mode without
         // touching fileAid, so ParamLoader.loadHex on the next line has to leave fileAid set
         // before the key lines read its length.
         profile.setCipherMode(24577);
         profile.setMode(24832);
         ParamLoader.loadHex(false, P3_AID, 0, profile);
         profile.keyA = hexToBytes(P3_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P3_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P3_KEY_E, 0);
         // keyVersion differs between profiles with the same layout: 8 here, and 1, 2 or 4 in the
         // other cases.
         profile.keyVersion = 8;
         profile.keyC = hexToBytes(P3_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P3_KEY_D, profile.fileAid.length);
         break;
      case 4:
         profile.setCipherMode(24577);
         profile.setMode(24832);
         ParamLoader.loadHex(false, P4_AID, 0, profile);
         profile.keyA = hexToBytes(P4_KEY_A, profile.fileAid.length);
         // A short literal such as "01" is widened by hexToBytes to the full fileAid length, like
         // any other key.
         profile.keyB = hexToBytes("01", profile.fileAid.length);
         profile.keyE = hexToBytes(P4_KEY_E, 0);
         profile.keyVersion = 4;
         profile.keyC = hexToBytes("05", profile.fileAid.length);
         profile.keyD = hexToBytes(P4_KEY_D, profile.fileAid.length);
         break;
      case 5:
         // Cases 5 and 6 call setMode before setCipherMode; because 24832 leaves cipherMode alone,
         // either order gives the same result.
         profile.setMode(24832);
         profile.setCipherMode(24577);
         // Cases 5 and 6 load fileAid from the same hex and differ only in their keys and
         // keyVersion.
         ParamLoader.loadHex(false, AID_5_6, 0, profile);
         profile.keyA = hexToBytes(P5_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P5_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P5_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P5_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P5_KEY_D, profile.fileAid.length);
         profile.keyF = hexToBytes(P5_KEY_F, 0);
         break;
      case 6:
         profile.setMode(24832);
         profile.setCipherMode(24577);
         ParamLoader.loadHex(false, AID_5_6, 0, profile);
         profile.keyA = hexToBytes(P6_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P6_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P6_KEY_E, 0);
         profile.keyVersion = 4;
         profile.keyC = hexToBytes(P6_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P6_KEY_D, profile.fileAid.length);
         profile.keyF = hexToBytes(P6_KEY_F, 0);
         break;
      case 7:
         profile.setMode(24832);
         profile.setCipherMode(24577);
         // loadState sets fileAid directly from the decoded hex; with cipherMode already 24577, it
         // leaves the counters as they are.
         profile.loadState(hexToBytes(AID_7_9, 0));
         profile.keyA = hexToBytes("00", profile.fileAid.length);
         profile.keyB = hexToBytes("07", profile.fileAid.length);
         profile.keyE = hexToBytes(P7_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P7_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P7_KEY_D, profile.fileAid.length);
         break;
      case 8:
         profile.setMode(24832);
         profile.setCipherMode(24577);
         ParamLoader.loadHex(false, AID_8, 0, profile);
         profile.keyA = hexToBytes(P8_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P8_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P8_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P8_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P8_KEY_D, profile.fileAid.length);
         profile.keyF = hexToBytes(P8_KEY_F, 0);
         break;
      case 9:
         profile.setMode(24832);
         profile.setCipherMode(24577);
         // Uses the same hex as case 7, but through ParamLoader.loadHex rather than loadState.
         ParamLoader.loadHex(false, AID_7_9, 0, profile);
         profile.keyA = hexToBytes(P9_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P9_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P9_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P9_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P9_KEY_D, profile.fileAid.length);
         profile.keyF = hexToBytes(P9_KEY_F, 0);
         break;
      case 10:
         profile.setMode(24832);
         profile.setCipherMode(24577);
         profile.loadState(hexToBytes(AID_10, 0));
         profile.keyA = hexToBytes("00", profile.fileAid.length);
         profile.keyB = hexToBytes("03", profile.fileAid.length);
         profile.keyE = hexToBytes(P10_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P10_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P10_KEY_D, profile.fileAid.length);
         break;
      case 11:
         // setMode(24833) sets cipherMode to 24577 itself, so this case needs no setCipherMode
         // call.
         profile.setMode(24833);
         profile.keyA = hexToBytes(P11_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P11_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P11_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P11_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P11_KEY_D, profile.fileAid.length);
         profile.keyF = hexToBytes(P11_KEY_F, 0);
         break;
      case 12:
         profile.setMode(24832);
         profile.setCipherMode(24577);
         profile.loadState(hexToBytes(AID_12, 0));
         profile.keyA = hexToBytes("00", profile.fileAid.length);
         profile.keyB = hexToBytes("05", profile.fileAid.length);
         profile.keyE = hexToBytes(P12_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P12_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P12_KEY_D, profile.fileAid.length);
         break;
      case 13:
         profile.setMode(24834);
         profile.keyA = hexToBytes(P13_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P13_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P13_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P13_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P13_KEY_D, profile.fileAid.length);
         profile.keyF = hexToBytes(P13_KEY_F, 0);
         break;
      case 14:
         profile.setMode(24832);
         profile.setCipherMode(24577);
         profile.loadState(hexToBytes(AID_14, 0));
         profile.keyA = hexToBytes("00", profile.fileAid.length);
         profile.keyB = hexToBytes("07", profile.fileAid.length);
         profile.keyE = hexToBytes(P14_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P14_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P14_KEY_D, profile.fileAid.length);
         break;
      case 15:
         // cipherMode must be 24578 before the counter setters run; otherwise they would skip
         // updateState, and fileAid would still be null when the keys below are padded.
         profile.setCipherMode(24578);
         profile.setMode(24832);
         // Each setter rebuilds fileAid through updateState, so after the last call, setCounterL,
         // fileAid is built from 113, 9, 0 and 0, and the block length is (113 + 7) >>> 3 = 15
         // bytes.
         profile.setCounterI(113);
         profile.setCounterJ(9);
         profile.setCounterK(0);
         profile.setCounterL(0);
         profile.keyA = hexToBytes(P15_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P15_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P15_KEY_E, 0);
         profile.keyVersion = 2;
         profile.keyC = hexToBytes(P15_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P15_KEY_D, profile.fileAid.length);
         profile.keyF = hexToBytes(P15_KEY_F, 0);
         break;
      case 16:
         profile.setCipherMode(24578);
         profile.setMode(24832);
         profile.setCounterI(113);
         profile.setCounterJ(9);
         profile.setCounterK(0);
         profile.setCounterL(0);
         profile.keyA = hexToBytes(P16_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P16_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P16_KEY_E, 0);
         profile.keyVersion = 2;
         profile.keyC = hexToBytes(P16_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P16_KEY_D, profile.fileAid.length);
         profile.keyF = hexToBytes(P16_KEY_F, 0);
         break;
      case 17:
         profile.setCipherMode(24578);
         profile.setMode(24832);
         // With counterI 131, the block length is (131 + 7) >>> 3 = 17 bytes.
         profile.setCounterI(131);
         profile.setCounterJ(2);
         profile.setCounterK(3);
         profile.setCounterL(8);
         profile.keyA = hexToBytes(P17_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P17_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P17_KEY_E, 0);
         profile.keyVersion = 2;
         profile.keyC = hexToBytes(P17_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P17_KEY_D, profile.fileAid.length);
         profile.keyF = hexToBytes(P17_KEY_F, 0);
         break;
      case 18:
         profile.setCipherMode(24578);
         profile.setMode(24832);
         profile.setCounterI(131);
         profile.setCounterJ(2);
         profile.setCounterK(3);
         profile.setCounterL(8);
         profile.keyA = hexToBytes(P18_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P18_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P18_KEY_E, 0);
         profile.keyVersion = 2;
         profile.keyC = hexToBytes(P18_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P18_KEY_D, profile.fileAid.length);
         profile.keyF = hexToBytes(P18_KEY_F, 0);
         break;
      case 19:
         // setMode(24838) switches cipherMode to 24578 and loads fileAid from AID_MODE_24838; the
         // counter setters are not called in this case.
         profile.setMode(24838);
         profile.keyA = hexToBytes("01", profile.fileAid.length);
         profile.keyB = hexToBytes("01", profile.fileAid.length);
         profile.keyE = hexToBytes(P19_KEY_E, 0);
         profile.keyVersion = 2;
         profile.keyC = hexToBytes(P19_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P19_KEY_D, profile.fileAid.length);
         break;
      case 20:
         profile.setMode(24838);
         profile.keyA = hexToBytes(P20_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P20_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P20_KEY_E, 0);
         profile.keyVersion = 2;
         profile.keyC = hexToBytes(P20_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P20_KEY_D, profile.fileAid.length);
         profile.keyF = hexToBytes(P20_KEY_F, 0);
         break;
      case 21:
         profile.setMode(24838);
         profile.keyA = hexToBytes("01", profile.fileAid.length);
         profile.keyB = hexToBytes(P21_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P21_KEY_E, 0);
         profile.keyVersion = 2;
         profile.keyC = hexToBytes(P21_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P21_KEY_D, profile.fileAid.length);
         profile.keyF = hexToBytes(P21_KEY_F, 0);
         break;
      case 22:
         profile.setCipherMode(24578);
         profile.setMode(24832);
         // counterI 193 gives a block length of (193 + 7) >>> 3 = 25 bytes.
         profile.setCounterI(193);
         profile.setCounterJ(15);
         profile.setCounterK(0);
         profile.setCounterL(0);
         profile.keyA = hexToBytes(P22_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P22_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P22_KEY_E, 0);
         profile.keyVersion = 2;
         profile.keyC = hexToBytes(P22_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P22_KEY_D, profile.fileAid.length);
         profile.keyF = hexToBytes(P22_KEY_F, 0);
         break;
      case 23:
         profile.setCipherMode(24578);
         profile.setMode(24832);
         profile.setCounterI(193);
         profile.setCounterJ(15);
         profile.setCounterK(0);
         profile.setCounterL(0);
         profile.keyA = hexToBytes(P23_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P23_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P23_KEY_E, 0);
         profile.keyVersion = 2;
         profile.keyC = hexToBytes(P23_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P23_KEY_D, profile.fileAid.length);
         profile.keyF = hexToBytes(P23_KEY_F, 0);
         break;
      case 24:
         profile.setMode(24839);
         profile.keyA = hexToBytes("00", profile.fileAid.length);
         profile.keyB = hexToBytes("01", profile.fileAid.length);
         profile.keyE = hexToBytes(P24_KEY_E, 0);
         profile.keyVersion = 4;
         profile.keyC = hexToBytes(P24_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P24_KEY_D, profile.fileAid.length);
         break;
      case 25:
         profile.setMode(24839);
         profile.keyA = hexToBytes("01", profile.fileAid.length);
         profile.keyB = hexToBytes(P25_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P25_KEY_E, 0);
         profile.keyVersion = 2;
         profile.keyC = hexToBytes(P25_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P25_KEY_D, profile.fileAid.length);
         profile.keyF = hexToBytes(P25_KEY_F, 0);
         break;
      case 26:
         profile.setCipherMode(24578);
         profile.setMode(24832);
         // counterI 239 gives a block length of (239 + 7) >>> 3 = 30 bytes.
         profile.setCounterI(239);
         profile.setCounterJ(158);
         profile.setCounterK(0);
         profile.setCounterL(0);
         profile.keyA = hexToBytes("00", profile.fileAid.length);
         profile.keyB = hexToBytes("01", profile.fileAid.length);
         profile.keyE = hexToBytes(P26_KEY_E, 0);
         profile.keyVersion = 4;
         profile.keyC = hexToBytes(P26_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P26_KEY_D, profile.fileAid.length);
         break;
      case 27:
         profile.setMode(24840);
         profile.keyA = hexToBytes("00", profile.fileAid.length);
         profile.keyB = hexToBytes("01", profile.fileAid.length);
         profile.keyE = hexToBytes(P27_KEY_E, 0);
         profile.keyVersion = 4;
         profile.keyC = hexToBytes(P27_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P27_KEY_D, profile.fileAid.length);
         break;
      case 28:
         profile.setMode(24840);
         profile.keyA = hexToBytes("01", profile.fileAid.length);
         profile.keyB = hexToBytes(P28_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P28_KEY_E, 0);
         profile.keyVersion = 2;
         profile.keyC = hexToBytes(P28_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P28_KEY_D, profile.fileAid.length);
         profile.keyF = hexToBytes(P28_KEY_F, 0);
         break;
      case 29:
         profile.setMode(24841);
         profile.keyA = hexToBytes("00", profile.fileAid.length);
         profile.keyB = hexToBytes("01", profile.fileAid.length);
         profile.keyE = hexToBytes(P29_KEY_E, 0);
         profile.keyVersion = 4;
         profile.keyC = hexToBytes(P29_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P29_KEY_D, profile.fileAid.length);
         break;
      case 30:
         profile.setMode(24841);
         profile.keyA = hexToBytes("01", profile.fileAid.length);
         profile.keyB = hexToBytes(P30_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P30_KEY_E, 0);
         profile.keyVersion = 2;
         profile.keyC = hexToBytes(P30_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P30_KEY_D, profile.fileAid.length);
         profile.keyF = hexToBytes(P30_KEY_F, 0);
         break;
      case 31:
         profile.setMode(24842);
         profile.keyA = hexToBytes("00", profile.fileAid.length);
         profile.keyB = hexToBytes("01", profile.fileAid.length);
         profile.keyE = hexToBytes(P31_KEY_E, 0);
         profile.keyVersion = 4;
         profile.keyC = hexToBytes(P31_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P31_KEY_D, profile.fileAid.length);
         break;
      case 32:
         profile.setMode(24842);
         profile.keyA = hexToBytes("01", profile.fileAid.length);
         profile.keyB = hexToBytes(P32_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P32_KEY_E, 0);
         profile.keyVersion = 2;
         profile.keyC = hexToBytes(P32_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P32_KEY_D, profile.fileAid.length);
         profile.keyF = hexToBytes(P32_KEY_F, 0);
         break;
      case 58:
         profile.setCipherMode(24577);
         profile.setMode(24832);
         // Case 58 fills fileAid with loadState, like cases 7, 10, 12 and 14, while cases 59 to 79
         // go through ParamLoader.loadHex.
         profile.loadState(hexToBytes(P58_AID, 0));
         profile.keyA = hexToBytes("07", profile.fileAid.length);
         profile.keyB = hexToBytes(P58_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P58_KEY_E, 0);
         profile.keyVersion = 2;
         profile.keyC = hexToBytes(P58_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P58_KEY_D, profile.fileAid.length);
         break;
      case 59:
         profile.setCipherMode(24577);
         profile.setMode(24832);
         ParamLoader.loadHex(false, P59_AID, 0, profile);
         profile.keyA = hexToBytes(P59_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes("A6", profile.fileAid.length);
         profile.keyE = hexToBytes(P59_KEY_E, 0);
         profile.keyVersion = 2;
         profile.keyC = hexToBytes(P59_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P59_KEY_D, profile.fileAid.length);
         break;
      case 60:
         profile.setCipherMode(24577);
         profile.setMode(24832);
         ParamLoader.loadHex(false, P60_AID, 0, profile);
         profile.keyA = hexToBytes(P60_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P60_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P60_KEY_E, 0);
         profile.keyVersion = 2;
         profile.keyC = hexToBytes(P60_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P60_KEY_D, profile.fileAid.length);
         break;
      case 61:
         profile.setCipherMode(24577);
         profile.setMode(24832);
         ParamLoader.loadHex(false, P61_AID, 0, profile);
         profile.keyA = hexToBytes(P61_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P61_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P61_KEY_E, 0);
         profile.keyVersion = 2;
         profile.keyC = hexToBytes(P61_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P61_KEY_D, profile.fileAid.length);
         break;
      case 62:
         profile.setCipherMode(24577);
         profile.setMode(24832);
         ParamLoader.loadHex(false, P62_AID, 0, profile);
         profile.keyA = hexToBytes(P62_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes("A6", profile.fileAid.length);
         profile.keyE = hexToBytes(P62_KEY_E, 0);
         profile.keyVersion = 2;
         profile.keyC = hexToBytes(P62_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P62_KEY_D, profile.fileAid.length);
         break;
      case 63:
         profile.setCipherMode(24577);
         profile.setMode(24832);
         ParamLoader.loadHex(false, P63_AID, 0, profile);
         profile.keyA = hexToBytes(P63_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P63_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P63_KEY_E, 0);
         profile.keyVersion = 2;
         profile.keyC = hexToBytes(P63_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P63_KEY_D, profile.fileAid.length);
         break;
      case 64:
         profile.setCipherMode(24577);
         profile.setMode(24832);
         ParamLoader.loadHex(false, P64_AID, 0, profile);
         profile.keyA = hexToBytes(P64_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P64_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P64_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P64_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P64_KEY_D, profile.fileAid.length);
         break;
      case 65:
         profile.setCipherMode(24577);
         profile.setMode(24832);
         ParamLoader.loadHex(false, P65_AID, 0, profile);
         profile.keyA = hexToBytes(P65_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P65_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P65_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P65_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P65_KEY_D, profile.fileAid.length);
         break;
      case 66:
         profile.setCipherMode(24577);
         profile.setMode(24832);
         ParamLoader.loadHex(false, P66_AID, 0, profile);
         profile.keyA = hexToBytes(P66_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P66_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P66_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P66_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P66_KEY_D, profile.fileAid.length);
         break;
      case 67:
         profile.setCipherMode(24577);
         profile.setMode(24832);
         ParamLoader.loadHex(false, P67_AID, 0, profile);
         profile.keyA = hexToBytes(P67_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P67_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P67_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P67_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P67_KEY_D, profile.fileAid.length);
         break;
      case 68:
         profile.setCipherMode(24577);
         profile.setMode(24832);
         ParamLoader.loadHex(false, P68_AID, 0, profile);
         profile.keyA = hexToBytes(P68_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P68_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P68_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P68_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P68_KEY_D, profile.fileAid.length);
         break;
      case 69:
         profile.setCipherMode(24577);
         profile.setMode(24832);
         ParamLoader.loadHex(false, P69_AID, 0, profile);
         profile.keyA = hexToBytes(P69_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P69_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P69_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P69_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P69_KEY_D, profile.fileAid.length);
         break;
      case 70:
         profile.setCipherMode(24577);
         profile.setMode(24832);
         ParamLoader.loadHex(false, P70_AID, 0, profile);
         profile.keyA = hexToBytes(P70_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P70_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P70_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P70_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P70_KEY_D, profile.fileAid.length);
         break;
      case 71:
         profile.setCipherMode(24577);
         profile.setMode(24832);
         ParamLoader.loadHex(false, P71_AID, 0, profile);
         profile.keyA = hexToBytes(P71_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P71_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P71_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P71_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P71_KEY_D, profile.fileAid.length);
         break;
      case 72:
         profile.setCipherMode(24577);
         profile.setMode(24832);
         ParamLoader.loadHex(false, P72_AID, 0, profile);
         profile.keyA = hexToBytes(P72_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P72_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P72_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P72_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P72_KEY_D, profile.fileAid.length);
         break;
      case 73:
         profile.setCipherMode(24577);
         profile.setMode(24832);
         ParamLoader.loadHex(false, P73_AID, 0, profile);
         profile.keyA = hexToBytes(P73_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P73_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P73_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P73_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P73_KEY_D, profile.fileAid.length);
         break;
      case 74:
         profile.setCipherMode(24577);
         profile.setMode(24832);
         ParamLoader.loadHex(false, P74_AID, 0, profile);
         profile.keyA = hexToBytes(P74_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P74_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P74_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P74_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P74_KEY_D, profile.fileAid.length);
         break;
      case 75:
         profile.setCipherMode(24577);
         profile.setMode(24832);
         ParamLoader.loadHex(false, P75_AID, 0, profile);
         profile.keyA = hexToBytes(P75_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P75_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P75_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P75_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P75_KEY_D, profile.fileAid.length);
         break;
      case 76:
         profile.setCipherMode(24577);
         profile.setMode(24832);
         ParamLoader.loadHex(false, P76_AID, 0, profile);
         profile.keyA = hexToBytes(P76_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P76_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P76_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P76_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P76_KEY_D, profile.fileAid.length);
         break;
      case 77:
         profile.setCipherMode(24577);
         profile.setMode(24832);
         ParamLoader.loadHex(false, P77_AID, 0, profile);
         profile.keyA = hexToBytes(P77_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P77_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P77_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P77_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P77_KEY_D, profile.fileAid.length);
         break;
      case 78:
         profile.setMode(24832);
         profile.setCipherMode(24577);
         ParamLoader.loadHex(false, AID_78_79, 0, profile);
         profile.keyA = hexToBytes(P78_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P78_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P78_KEY_E, 0);
         profile.keyVersion = 1;
         profile.keyC = hexToBytes(P78_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P78_KEY_D, profile.fileAid.length);
         profile.keyF = hexToBytes(P78_KEY_F, 0);
         break;
      case 79:
         profile.setMode(24832);
         profile.setCipherMode(24577);
         ParamLoader.loadHex(false, AID_78_79, 0, profile);
         profile.keyA = hexToBytes(P79_KEY_A, profile.fileAid.length);
         profile.keyB = hexToBytes(P79_KEY_B, profile.fileAid.length);
         profile.keyE = hexToBytes(P79_KEY_E, 0);
         profile.keyVersion = 4;
         profile.keyC = hexToBytes(P79_KEY_C, profile.fileAid.length);
         profile.keyD = hexToBytes(P79_KEY_D, profile.fileAid.length);
         profile.keyF = hexToBytes(P79_KEY_F, 0);
         break;
      default:
         // Unlisted indices, such as 33 to 57 or 80 and above, end here with no profile returned.
         throw new CryptoException(StringDecoder.decode(116, 13, 56));
      }

      // The index is stored only after the case completes; for registered profiles it equals the
      // table key they are stored under.
      profile.profileIndex = index;
      return profile;
   }

   /**
    * Returns the input itself when its first byte is non-zero or it is empty, and otherwise a new,
    * shorter array: {0, 0, 5} becomes {5}, and an all-zero array becomes a zero-length one. A null
    * argument throws NullPointerException.
    */
   public static byte[] stripLeadingZeros(byte[] data) {
      int start = 0;

      // Stops at the first non-zero byte or at the end, so start equals data.length when every
      // byte is zero.
      while(start < data.length && data[start] == 0) {
         ++start;
      }

      if (start == 0) {
         return data;
      } else {
         byte[] stripped = new byte[data.length - start];
         System.arraycopy(data, start, stripped, 0, stripped.length);
         return stripped;
      }
   }

   /**
    * Parses big-endian bytes into target through BigInt.fromBytesRange. Given a reference, it also
    * makes target report the same word count, so operands built against the modulus share its
    * size.
    */
   public static void decryptBlock(byte[] data, BigInt reference, BigInt target) throws CryptoException {
      BigInt.fromBytesRange(data, 0, data.length, target);
      // A null reference leaves target at the size fromBytesRange gave it; decodePoint uses this
      // form for the modulus itself.
      if (reference != null) {
         // pad the target with zero words up to the reference size
         for(int index = target.size; index < reference.size; ++index) {
            target.words[index] = 0;
         }

         // target.size becomes reference.size whatever the parsed length was, so callers pass
         // operands that fit within the reference.
         target.size = reference.size;
      }

   }

   /**
    * Reads one prefixed packet from data[offset, offset + length) and writes the two halves to
    * firstOut[0] and secondOut[0], returning false on any length, prefix or decompression
    * mismatch. For prefix 2 or 3 it rebuilds the second half with CurveMath from fileAid, keyA and
    * keyB; for 4, 6 or 7 it copies both halves unchanged.
    */
   public static boolean decodePoint(byte[] data, int offset, int length, CardProfile profile, byte[][] firstOut, byte[][] secondOut) throws CryptoException {
      // blockLength is read before the length check, so with cipherMode 24577 fileAid must be
      // non-null even for a one-byte packet.
      int blockLength = profile.getBlockLength();
      // An empty range is rejected without reading data.
      if (length < 1) {
         return false;
      } else {
         // the leading byte selects the encoding: 0 empty, 2/3 first half only, 4/6/7 both halves
         byte prefix = data[offset];
         // Both outputs receive the shared EMPTY_BYTES instance, so callers must not write into
         // them; any bytes after the zero prefix are ignored.
         if (prefix == 0) {
            secondOut[0] = EMPTY_BYTES;
            firstOut[0] = EMPTY_BYTES;
            return true;
         } else if (prefix != 4 && prefix != 6 && prefix != 7) {
            // Any prefix other than 0, 2, 3, 4, 6 or 7, such as 1 or 5, fails here.
            if (prefix != 2 && prefix != 3) {
               return false;
            } else {
               // A compressed packet carries only the first half, so for a 32-byte block the
               // length must be exactly 33.
               int bodyLength = length - 1;
               if (bodyLength != blockLength) {
                  return false;
               } else if (profile.cipherMode == 24577) {
                  BigInt modulus = new BigInt();
                  BigInt input = new BigInt();
                  BigInt result = new BigInt();
                  BigInt paramA = new BigInt();
                  BigInt paramB = new BigInt();
                  // The modulus is parsed at its natural size first; keyA, keyB and the packet
                  // body are then sized to its word count.
                  decryptBlock(profile.fileAid, null, modulus);
                  decryptBlock(profile.keyA, modulus, paramA);
                  decryptBlock(profile.keyB, modulus, paramB);
                  // The body is copied out of data, and firstOut[0] later receives its own copy of
                  // it, so neither output shares storage with data.
                  byte[] body = new byte[bodyLength];
                  System.arraycopy(data, offset + 1, body, 0, blockLength);
                  decryptBlock(body, modulus, input);
                  // prefix - 2 maps 2 to 0 and 3 to 1 before the call; a false return from
                  // CurveMath.decompressPrimeY makes the whole decode fail.
                  if (CurveMath.decompressPrimeY(prefix - 2, input, paramA, paramB, modulus, profile.mode, result)) {
                     // The result is written as exactly blockLength bytes by
                     // CurveMath.toBytesFixed, so both halves come out the same width.
                     secondOut[0] = CurveMath.toBytesFixed(result, blockLength);
                     // firstOut[0] is a new array here, unlike the 4/6/7 branch, which copies into
                     // arrays the caller provided.
                     firstOut[0] = new byte[blockLength];
                     System.arraycopy(body, 0, firstOut[0], 0, blockLength);
                     return true;
                  } else {
                     return false;
                  }
               } else {
                  // Same steps as the 24577 branch, with CurveMath.decompressBinaryY; here the
                  // block length came from counterI rather than fileAid.
                  if (profile.cipherMode == 24578) {
                     BigInt modulus = new BigInt();
                     BigInt input = new BigInt();
                     BigInt result = new BigInt();
                     BigInt paramA = new BigInt();
                     BigInt paramB = new BigInt();
                     decryptBlock(profile.fileAid, null, modulus);
                     decryptBlock(profile.keyA, modulus, paramA);
                     decryptBlock(profile.keyB, modulus, paramB);
                     byte[] body = new byte[blockLength];
                     System.arraycopy(data, offset + 1, body, 0, blockLength);
                     decryptBlock(body, modulus, input);
                     if (CurveMath.decompressBinaryY(prefix - 2, input, paramA, paramB, modulus, profile.mode, result)) {
                        secondOut[0] = CurveMath.toBytesFixed(result, blockLength);
                        firstOut[0] = new byte[blockLength];
                        System.arraycopy(body, 0, firstOut[0], 0, blockLength);
                        return true;
                     }
                  }

                  // Reached when decompressBinaryY fails or when cipherMode is neither 24577 nor
                  // 24578.
                  return false;
               }
            }
         } else {
            // Uncompressed and hybrid packets hold the prefix plus two equal halves, so the total
            // must be odd: 65 passes, 64 fails.
            if ((length & 1) != 1) {
               return false;
            }

            // Subtraction binds tighter than >>>, so this is (length - 1) / 2: a 65-byte packet
            // gives 32, which must equal blockLength.
            length = length - 1 >>> 1;
            if (length != blockLength) {
               return false;
            }

            // The caller must have placed arrays of at least blockLength bytes in firstOut[0] and
            // secondOut[0]; System.arraycopy throws NullPointerException on a null slot and
            // IndexOutOfBoundsException on a shorter array.
            System.arraycopy(data, offset + 1, firstOut[0], 0, length);
            // The second half starts right after the first: for blockLength 32, at offset + 33.
            System.arraycopy(data, offset + length + 1, secondOut[0], 0, length);
            return true;
         }
      }
   }

   /**
    * Compares two arrays as unsigned big-endian numbers rather than as byte sequences: {0, 5}
    * equals {5}, and two all-zero arrays of any lengths are equal because both strip to empty. The
    * same reference, including two nulls, counts as equal; exactly one null does not.
    */
   public static boolean bytesEqual(byte[] first, byte[] second) {
      if (first == second) {
         return true;
      } else if (first != null && second != null) {
         first = stripLeadingZeros(first);
         second = stripLeadingZeros(second);
         return ByteArrayBuffer.contentEquals(first, second);
      } else {
         return false;
      }
   }

   /**
    * Converts a hex string to bytes, left-padded with zeros up to minLength when the hex is
    * shorter; longer hex is never truncated. For example, "1A2" with minLength 4 becomes "01A2",
    * byteCount 2, and the result is {0, 0, 0x01, 0xA2}. A null hex throws NullPointerException.
    */
   public static byte[] hexToBytes(String hex, int minLength) throws CryptoException {
      // An odd digit count gets a leading 0 so that the string splits into whole two-digit pairs:
      // "A" becomes "0A".
      if ((hex.length() & 1) != 0) {
         hex = "0" + hex;
      }

      // byteCount is half the now-even digit count: "01A2" gives 2.
      int byteCount = hex.length() >>> 1;
      int position = 0;
      byte[] out;
      int index;
      // index ends on the first byte after the padding, which is where the parse loop starts
      // writing.
      if (minLength > byteCount) {
         out = new byte[minLength];

         for(index = 0; index < minLength - byteCount; ++index) {
            out[index] = 0;
         }
      } else {
         // When minLength is at or below the byte count, the array has exactly the parsed length;
         // minLength 0 always takes this path.
         out = new byte[byteCount];
         index = 0;
      }

      // The hidden constants arrive as tokens, which are not hex: that fails as CryptoException.
      try {
      // Walks the string two characters at a time, writing from index onward; out always has room
      // because its length is at least byteCount plus the padding.
      while(position < hex.length()) {
         // The parsed pair is cast to int and then to byte, so values 0x80 to 0xFF are stored as
         // negative byte values.
         int value = (int)CodecUtil.parseHexInt(CodecUtil.substringOf(hex, position, position + 2));
         out[index] = (byte)value;
         ++index;
         position += 2;
      }
      } catch (NumberFormatException e) {
         // Only the message is passed on; the NumberFormatException itself is not attached as a
         // cause.
         throw new CryptoException(e.getMessage());
      }

      return out;
   }

   /**
    * Encodes two values behind one prefix byte, which decodePoint reads back. Both values must be
    * 1 to blockLength bytes long, or CryptoException is thrown. For blockLength 32, the
    * uncompressed and hybrid forms are 65 bytes, with first right-aligned in bytes 1 to 32 and
    * second in bytes 33 to 64. The compressed form is 33 bytes and holds first only. The prefix is
    * 4 when uncompressed, 2 or 3 when compressed and 6 or 7 when hybrid.
    */
   public static byte[] encodePoint(byte[] first, byte[] second, CardProfile profile, boolean compress, boolean hybrid) throws CryptoException {
      if (profile == null) {
         // A null profile throws before first and second are inspected.
         throw new CryptoException(StringDecoder.decode(49, 25, 29));
      } else {
         // blockLength comes from fileAid or counterI, according to cipherMode, and bounds both
         // inputs.
         int blockLength = profile.getBlockLength();
         // A null first or second throws NullPointerException here, before the length check.
         int firstLength = first.length;
         int secondLength = second.length;
         // Empty inputs and inputs longer than blockLength are rejected; shorter ones are
         // right-aligned behind zero bytes.
         if (firstLength > 0 && secondLength > 0 && firstLength <= blockLength && secondLength <= blockLength) {
            int packetLength;
            // Only compress without hybrid gives the short form; hybrid without compress still
            // produces the long form with prefix 4, since the prefix choice below tests compress
            // first.
            if (compress && !hybrid) {
               packetLength = blockLength + 1;
            } else {
               // (blockLength << 1) + 1 gives 65 bytes for a 32-byte block.
               packetLength = (blockLength << 1) + 1;
            }

            byte prefixBase;
            int lowBit;
            if (compress) {
               if (profile.cipherMode == 24577) {
                  // In the 24577 branch the bit is the lowest bit of second's last byte, that is,
                  // whether second read as a big-endian number is odd; a last byte of 0x1B gives
                  // 1, and a compressed packet then gets prefix 3.
                  lowBit = second[secondLength - 1] & 1;
               } else {
                  // Compression needs one of the two known cipher modes; any other value, such as
                  // the initial 24576, throws.
                  if (profile.cipherMode != 24578) {
                     throw new CryptoException(StringDecoder.decode(87, 29, 18));
                  }

                  BigInt firstValue = new BigInt();
                  BigInt secondValue = new BigInt();
                  BigInt modulus = new BigInt();
                  BigInt.fromBytesRange(first, 0, first.length, firstValue);
                  BigInt.fromBytesRange(second, 0, second.length, secondValue);
                  // Unlike decodePoint, this parses fileAid with BigInt.fromBytes and does no size
                  // alignment before computing the bit.
                  BigInt.fromBytes(profile.fileAid, modulus);
                  // The bit comes from CurveMath.compressionBit, which takes both values, the
                  // modulus and the mode, rather than from a byte of second.
                  lowBit = CurveMath.compressionBit(firstValue, secondValue, modulus, profile.mode);
               }
            } else {
               // Without compression the bit is 0, so the prefix is exactly 4.
               lowBit = 0;
            }

            if (!compress) {
               prefixBase = 4;
            } else if (!hybrid) {
               prefixBase = 2;
            } else {
               prefixBase = 6;
            }

            byte[] packet = new byte[packetLength];
            // Adding lowBit to the base folds the bit into the prefix; decodePoint recovers it as
            // prefix - 2.
            packet[0] = (byte)(lowBit + prefixBase);

            for(int index = 1; index < blockLength - firstLength; ++index) {
               packet[index] = 0;
            }

            // first ends at index blockLength, so a 30-byte first in a 32-byte block starts at 32
            // + 1 - 30 = 3, leaving bytes 1 and 2 zero.
            System.arraycopy(first, 0, packet, blockLength + 1 - firstLength, firstLength);
            // The compressed form stops after first; second contributed only the bit.
            if (compress && !hybrid) {
               return packet;
            } else {
               for(int index = 1; index <= blockLength - secondLength; ++index) {
                  packet[blockLength + index] = 0;
               }

               // second ends at the last byte: a 31-byte second in a 65-byte packet starts at 65 -
               // 31 = 34, leaving byte 33 zero.
               System.arraycopy(second, 0, packet, packetLength - secondLength, secondLength);
               return packet;
            }
         } else {
            throw new CryptoException(StringDecoder.decode(74, 13, 82));
         }
      }
   }

   /**
    * Returns the number of significant bits in the array read as an unsigned big-endian number,
    * and 0 for null, empty or all-zero input. For {0x00, 0x01, 0x80} it skips one zero byte,
    * counts (3 - 1 - 1) << 3 = 8 bits for the trailing byte and 1 for 0x01, giving 9.
    */
   public static int bitLength(byte[] data) {
      if (data != null && data.length != 0) {
         int length = data.length;
         int start = 0;

         // Stops one byte short of the end, so an all-zero array leaves start on its last byte and
         // the count comes out 0.
         while(start < length - 1 && data[start] == 0) {
            ++start;
         }

         // Masking with 255 reads the byte as unsigned; without it, a byte such as 0x80 would be
         // negative and add no bits in the loop below.
         int topByte = data[start] & 255;
         // Subtraction binds before <<, so every byte after the top one adds 8 bits.
         int bits = length - start - 1 << 3;

         while(topByte > 0) {
            ++bits;
            topByte >>= 1;
         }

         return bits;
      } else {
         return 0;
      }
   }

   /**
    * Stores the counter, accepting any int, and in the 24578 mode rebuilds fileAid at once; in
    * that mode the new value also changes getBlockLength.
    */
   public void setCounterI(int value) throws CryptoException {
      this.counterI = value;
      if (this.cipherMode == 24578) {
         this.updateState();
      }

   }

   /**
    * Rebuilds fileAid from the four counters through CurveMath.buildReductionPoly and stores the
    * shortest big-endian byte form. Since every counter setter calls it in the 24578 mode, fileAid
    * follows the latest counters after any such call.
    */
   public final void updateState() throws CryptoException {
      BigInt poly = new BigInt();
      CurveMath.buildReductionPoly(poly, this.counterI, this.counterJ, this.counterK, this.counterL);
      // (bits + 7) / 8 rounds up to whole bytes: a 114-bit value takes 15 bytes.
      this.fileAid = CurveMath.toBytesFixed(poly, (BigInt.bitLength(poly) + 7) / 8);
   }

   /**
    * Negative values are ignored without notice, leaving counterJ and fileAid unchanged.
    */
   public void setCounterJ(int value) throws CryptoException {
      if (value >= 0) {
         this.counterJ = value;
         if (this.cipherMode == 24578) {
            this.updateState();
         }
      }

   }

   // looks for a registered profile with equal parameters and takes over its settings
   public int findProfile() {
      // The search runs only while the index is unresolved; a profile that already has an index,
      // including 80 from a failed search, returns it at once.
      if (this.profileIndex == -1) {
         // Hashtable gives no fixed enumeration order, so when several registered profiles match,
         // which key is chosen is not fixed.
         KeyCursor cursor = IoUtil.keys(profiles);

         while(cursor.advance()) {
            int key = (Integer)cursor.current;
            CardProfile candidate = (CardProfile)profiles.get(key);
            // bytesEqual ignores leading zero bytes, so parameters that differ only in padding
            // still match; keyF and the int fields take no part.
            boolean matches = bytesEqual(candidate.fileAid, this.fileAid);
            matches &= bytesEqual(candidate.keyA, this.keyA);
            matches &= bytesEqual(candidate.keyB, this.keyB);
            matches &= bytesEqual(candidate.keyC, this.keyC);
            matches &= bytesEqual(candidate.keyD, this.keyD);
            matches &= bytesEqual(candidate.keyE, this.keyE);
            if (matches) {
               // On a match, each non-null array of the candidate replaces this profile's array
               // with a clone, so later changes to those arrays in one profile do not reach the
               // other; a null in the candidate leaves this profile's own array in place.
               if (candidate.fileAid != null) {
                  this.fileAid = candidate.fileAid.clone();
               }

               if (candidate.keyA != null) {
                  this.keyA = candidate.keyA.clone();
               }

               if (candidate.keyB != null) {
                  this.keyB = candidate.keyB.clone();
               }

               if (candidate.keyC != null) {
                  this.keyC = candidate.keyC.clone();
               }

               if (candidate.keyD != null) {
                  this.keyD = candidate.keyD.clone();
               }

               if (candidate.keyE != null) {
                  this.keyE = candidate.keyE.clone();
               }

               if (candidate.keyF != null) {
                  this.keyF = candidate.keyF.clone();
               }

               // Every int field, including mode and cipherMode, is taken from the candidate, so
               // getBlockLength, decodePoint and encodePoint then behave as they do for the
               // registered profile.
               this.keyVersion = candidate.keyVersion;
               this.counterI = candidate.counterI;
               this.counterJ = candidate.counterJ;
               this.counterK = candidate.counterK;
               this.counterL = candidate.counterL;
               this.mode = candidate.mode;
               this.cipherMode = candidate.cipherMode;
               this.profileIndex = candidate.profileIndex;
               // The key replaces the candidate's own profileIndex, which was copied on the line
               // above.
               this.profileIndex = key;
               return key;
            }
         }

         // 80 marks a profile that was searched without a match; its mode and cipherMode stay as
         // they were, which is 24576 for a profile built by the array constructor.
         this.profileIndex = 80;
      }

      return this.profileIndex;
   }

   /**
    * Switches the mode code and, for 24833 to 24842, the cipherMode and fileAid along with it.
    * Unknown codes throw CryptoException before mode is assigned, leaving the profile as it was.
    */
   public void setMode(int newMode) throws CryptoException {
      switch(newMode) {
      // 24832 only records the mode; cipherMode and fileAid then have to come from separate calls,
      // as createProfile does with setCipherMode and a loader.
      case 24832:
         break;
      case 24833:
         // cipherMode is assigned before ParamLoader.loadHex receives this profile, so the loader
         // already sees the new value.
         this.cipherMode = 24577;
         ParamLoader.loadHex(false, AID_MODE_24833, 0, this);
         break;
      case 24834:
         this.cipherMode = 24577;
         ParamLoader.loadHex(false, AID_MODE_24834, 0, this);
         break;
      case 24835:
         this.cipherMode = 24577;
         ParamLoader.loadHex(false, AID_MODE_24835, 0, this);
         break;
      case 24836:
         this.cipherMode = 24577;
         ParamLoader.loadHex(false, AID_MODE_24836, 0, this);
         break;
      case 24837:
         this.cipherMode = 24577;
         ParamLoader.loadHex(false, AID_MODE_24837, 0, this);
         break;
      case 24838:
         // From 24838 upward the cipherMode is 24578, which makes later counter setter calls
         // rebuild fileAid.
         this.cipherMode = 24578;
         ParamLoader.loadHex(false, AID_MODE_24838, 0, this);
         break;
      case 24839:
         this.cipherMode = 24578;
         ParamLoader.loadHex(false, AID_MODE_24839, 0, this);
         break;
      case 24840:
         this.cipherMode = 24578;
         ParamLoader.loadHex(false, AID_MODE_24840, 0, this);
         break;
      case 24841:
         this.cipherMode = 24578;
         ParamLoader.loadHex(false, AID_MODE_24841, 0, this);
         break;
      case 24842:
         this.cipherMode = 24578;
         ParamLoader.loadHex(false, AID_MODE_24842, 0, this);
         break;
      default:
         throw new CryptoException(StringDecoder.decode(36, 13, 54));
      }

      // Reached only for a listed code.
      this.mode = newMode;
   }

   /**
    * Installs fileAid from the given bytes and, in the 24578 mode, derives the four counters back
    * from it with CurveMath.splitReductionPoly, the reverse of updateState.
    */
   public void loadState(byte[] data) throws CryptoException {
      this.fileAid = CodecUtil.copyBytes(data);
      // An empty array resets all counters to 0 in either mode; with a non-empty array and
      // cipherMode 24577, the counters stay untouched.
      if (this.fileAid.length == 0) {
         this.counterI = 0;
         this.counterJ = 0;
         this.counterK = 0;
         this.counterL = 0;
      } else {
         if (this.cipherMode == 24578) {
            BigInt poly = new BigInt();
            BigInt.fromBytes(this.fileAid, poly);
            // One-element arrays serve as output parameters for splitReductionPoly, each seeded
            // with the current counter value.
            int[] valueI = new int[]{this.counterI};
            int[] valueJ = new int[]{this.counterJ};
            int[] valueK = new int[]{this.counterK};
            int[] valueL = new int[]{this.counterL};
            CurveMath.splitReductionPoly(poly, valueI, valueJ, valueK, valueL);
            this.counterI = valueI[0];
            this.counterJ = valueJ[0];
            this.counterK = valueK[0];
            this.counterL = valueL[0];
         }

      }
   }

   /**
    * Negative values are ignored; otherwise the counter is stored and, in the 24578 mode, fileAid
    * is rebuilt.
    */
   public void setCounterL(int value) throws CryptoException {
      if (value >= 0) {
         this.counterL = value;
         if (this.cipherMode == 24578) {
            this.updateState();
         }
      }

   }

   /**
    * Byte width of one half of a packet: with cipherMode 24577 it is the fileAid length, 32 for a
    * 32-byte fileAid; otherwise it is (counterI + 7) >>> 3, 15 for counterI 113. The 24577 branch
    * throws NullPointerException while fileAid is null.
    */
   public int getBlockLength() {
      return this.cipherMode == 24577?this.fileAid.length:this.counterI + 7 >>> 3;
   }

   /**
    * Stores the code without validating it or rebuilding fileAid, so when switching to 24578 it
    * has to come before the counter setters.
    */
   public void setCipherMode(int value) {
      this.cipherMode = value;
   }

   /**
    * Same rule as setCounterJ and setCounterL: negative values are ignored, and in the 24578 mode
    * fileAid is rebuilt.
    */
   public void setCounterK(int value) throws CryptoException {
      if (value >= 0) {
         this.counterK = value;
         if (this.cipherMode == 24578) {
            this.updateState();
         }
      }

   }

   static {
      // Runs after every static constant above has been assigned, because static initialisers
      // execute in source order, so createProfile can read them. A single try covers all the
      // calls, so a CryptoException in any createProfile stops registration at that point and is
      // dropped; a failure at index 3, for example, leaves only 0, 1 and 2 in the table.
      try {
         // Only indices 0 to 4, 7, 10, 12 and 14 are registered, so findProfile can match only
         // these; the other indices remain available through createProfile but are never put in
         // the table.
         IoUtil.put(profiles, 0, createProfile(0));
         IoUtil.put(profiles, 1, createProfile(1));
         IoUtil.put(profiles, 2, createProfile(2));
         IoUtil.put(profiles, 3, createProfile(3));
         IoUtil.put(profiles, 4, createProfile(4));
         IoUtil.put(profiles, 7, createProfile(7));
         IoUtil.put(profiles, 10, createProfile(10));
         IoUtil.put(profiles, 12, createProfile(12));
         IoUtil.put(profiles, 14, createProfile(14));
      } catch (CryptoException ignored) {
      }

   }
}
