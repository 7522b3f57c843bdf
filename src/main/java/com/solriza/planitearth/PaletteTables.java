/*
 * Static holder of objects created once at class load: a ProtocolValidator instance, two HashMaps
 * that start empty, and a fixed int table. It also offers a helper that toggles one bit in a byte
 * array. Bits are counted from the most significant bit of each byte.
 */
package com.solriza.planitearth;

import java.util.HashMap;

public final class PaletteTables {
  public static final ProtocolValidator lock;
  public static final HashMap byName;
  public static final HashMap cache;
  public static final int[] checksumTable;
  public int state;

  static {
    lock = new ProtocolValidator();
    byName = new HashMap<>();
    cache = new HashMap<>();
    checksumTable = new int[] { 3749354, 1874677, 15841150, 7920575, 12818395, 10367465, 11592432, 5796216, 2898108, 1449054, 724527, 16416019, 8569997, 12490818, 6245409, 13655060, 6827530, 3413765, 15069574, 7534787, 13010533, 10271030, 5135515, 14210121, 9670688, 4835344, 2417672, 1208836, 604418, 302209, 16626756, 8313378, 4156689, 14699660, 7349830, 3674915, 14939029, 9307086, 4653543, 14449399, 9553791, 11999675, 10778329, 11387240, 5693620, 2846810, 1423405, 16066066, 8033033, 12759936, 6379968, 3189984, 1594992, 797496, 398748, 199374, 99687, 16726199, 8414815, 12568875, 10493585, 11531596, 5765798, 2882899, 15336621, 9107538, 4553769, 14500880, 7250440, 3625220, 1812610, 906305, 16322596, 8161298, 4080649, 14735360, 7367680, 3683840, 1841920, 920960, 460480, 230240, 115120, 57560, 28780, 14390, 7195, 16774153, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  }

  /** 翻转 array 中第 index 位（每字节高位在前）。 */
  public static void flipBit(final int index, final byte[] array) {
    // Example: index 10 gives byte 1 and mask 1 << (7 - 2) = 0x20, so the third-highest bit of
    // array[1] flips. Callers must keep index between 0 and 8*array.length - 1; above that range
    // the array access throws.
    final int n = index / 8;
    array[n] = (byte)((1 << 7 - index % 8) ^ array[n]);
  }
}
