package sample

/** Bit depth of the samples, with the largest value and the right shift that brings one to 8 bits. */
class SampleDepth(var bits: Int) {
    var maxValue = 0
    var shift = 0
}
