package com.solriza.planitearth;

/**
 * SampleLayout 各取值到 switch 分支序号的映射。
 */
public abstract class SwitchMapHolder {
    public static final int[] $SwitchMap$com$solriza$planitearth$SampleLayout;

    static {
        int[] map = new int[SampleLayout.values().length];
        // Each slot is guarded, so a missing constant leaves its entry at 0, which matches no
        // case. Mapped values run 1 to 4.
        try {
            map[SampleLayout.AS_IS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[SampleLayout.SHIFT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[SampleLayout.SWAP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[SampleLayout.SWAP_SHIFT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$solriza$planitearth$SampleLayout = map;
    }
}
