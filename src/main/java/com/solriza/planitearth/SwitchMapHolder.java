/*
 * Builds, at class load, an int table indexed by ChannelSwapMode ordinal that maps AS_IS, SHIFT,
 * SWAP and SWAP_SHIFT to 1 through 4 for switch statements.
 */
package com.solriza.planitearth;

/**
 * SampleLayout 各取值到 switch 分支序号的映射。
 */
public abstract class SwitchMapHolder {
    public static final int[] $SwitchMap$com$solriza$planitearth$SampleLayout;

    static {
        // Sized from values(), so every ordinal is in range. Any slot left unset reads 0.
        int[] map = new int[ChannelSwapMode.values().length];
        try {
            map[ChannelSwapMode.AS_IS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[ChannelSwapMode.SHIFT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[ChannelSwapMode.SWAP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[ChannelSwapMode.SWAP_SHIFT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$solriza$planitearth$SampleLayout = map;
    }
}
