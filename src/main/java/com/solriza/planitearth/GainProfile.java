/*
 * Lists gain profiles, each with an ordered list of GainSegment entries. STANDARD has none;
 * QHY585_662 has three, built with masks.
 */
package com.solriza.planitearth;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum GainProfile {
  STANDARD(CollectionsKt.emptyList()),
  /**
   * The masks resolve to (from, subtract, high, auxiliary) = (0,0,0,9), (10,9,0,0), (75,59,1,0).
   */
  QHY585_662(CollectionsKt.listOf(new GainSegment[]{
      new GainSegment(0, 0, 6),
      new GainSegment(10, 9, 12),
      new GainSegment(75, 59, 8)
  }));

  private static final EnumEntries<GainProfile> $ENTRIES = EnumEntriesKt.enumEntries(values());
  private final List<GainSegment> segments;

  GainProfile(List segments) {
    this.segments = segments;
  }

  public final List<GainSegment> getSegments() {
    return segments;
  }
}
