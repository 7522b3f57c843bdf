package app.device2

/** A row holding a label and its value. */
class LabelledValue(val label: String, override val value: Float) : RowItem()
