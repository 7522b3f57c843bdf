package capture

/** The sensor rows a ToupTek camera reads: the first row, the row count, and the frame's first row inside them. */
class RowWindow(val row: Int, val offset: Int, val startY: Int)
