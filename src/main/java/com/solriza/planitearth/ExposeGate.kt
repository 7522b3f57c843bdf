package com.solriza.planitearth

class ExposeGate(val expose: (Boolean) -> Unit) {
  val lock = Any()
  /**
   * Volatile lets closed be read outside lock. pending has no such guarantee.
   */
  @Volatile var closed = false
  var pending = false
}
