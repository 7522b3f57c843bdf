package com.solriza.planitearth

/** A Player One camera's FPGA firmware as its version read reports it. */
class FpgaVersion(val revision: Int, val version: Int, val build: Int)
