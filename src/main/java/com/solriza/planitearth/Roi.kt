package com.solriza.planitearth

/** The top-left corner of a sensor region of interest. */
data class Roi(val left: Int, val top: Int)
