package com.solriza.planitearth;

import Y4.A5_2;

import java.util.List;

public enum GainProfile {
  STANDARD(A9.t_2.a),
  QHY585_662(A9.m_2.i(new GainSegment[]{
      new GainSegment(0, 0, 6),
      new GainSegment(10, 9, 12),
      new GainSegment(75, 59, 8)
  }));

  private static final H9.a_2 $ENTRIES = A5_2.a(values());
  /**
   * Built once per constant. getSegments returns this same list instance.
   */
  private final List<GainSegment> segments;

  GainProfile(List segments) {
    this.segments = segments;
  }

  public final List getSegments() {
    return segments;
  }
}
