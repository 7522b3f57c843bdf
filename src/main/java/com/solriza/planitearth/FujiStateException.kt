/*
 * An IllegalStateException that also carries an optional code string.
 */
package com.solriza.planitearth

class FujiStateException(
  val code: String?,
  message: String,
) : IllegalStateException(message)
