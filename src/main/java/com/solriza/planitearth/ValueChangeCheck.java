package com.solriza.planitearth;

/**
 * Any generation difference counts, including a decrease, not only an increase.
 */
public final class ValueChangeCheck implements kotlin.jvm.functions.Function0<Object> {
  public final AstroCameraBridge owner;
  public final long expected;

  public ValueChangeCheck(AstroCameraBridge owner, long expected) {
    this.owner = owner;
    this.expected = expected;
  }

  @Override
  public final Object invoke() {
    // True once the bridge's generation no longer matches the one captured here.
    return Boolean.valueOf(owner.getPreviewGeneration().get() != expected);
  }
}
