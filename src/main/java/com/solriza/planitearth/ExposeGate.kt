package com.solriza.planitearth

class ExposeGate(@JvmField val expose: (Boolean) -> Unit) {
  @JvmField val lock = Any()
  /**
   * Volatile lets closed be read outside lock. pending has no such guarantee.
   */
  @JvmField @Volatile var closed = false
  var pending = false
  /** Set under lock by the first failed timed read; later reads return null at once. */
  @JvmField var failed = false
}
