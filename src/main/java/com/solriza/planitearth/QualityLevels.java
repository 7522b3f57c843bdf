/*
 * Holds a fixed list of seven quality levels, from 40 to 100 in steps of 10.
 */
package com.solriza.planitearth;

import java.util.List;

/** The selectable quality levels. */
public abstract class QualityLevels {
    public static final List qualityLevels = kotlin.collections.CollectionsKt.listOf(new Integer[] {40, 50, 60, 70, 80, 90, 100});
}
