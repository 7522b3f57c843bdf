package errors

/** Recorded when a repackaged build is blocked; [kind] tells which check blocked it. */
class RepackagedBuildException(message: String, val kind: Int) : RuntimeException(message)
