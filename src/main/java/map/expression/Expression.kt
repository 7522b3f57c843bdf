/*
 * Wraps a Mapbox bindgen Value and keeps the plain Kotlin value it came from in rawValue. A
 * builder-made expression becomes the Value list [name, children...].
 */
package map.expression

import com.mapbox.bindgen.Value
import converter.ValueConverter

class Expression : Value {
    internal var rawValue: Any? = null

    constructor(d: Double) : super(d) {
        rawValue = d
    }

    constructor(l: Long) : super(l) {
        rawValue = l
    }

    constructor(a: String?) : super(a) {
        rawValue = a
    }

    constructor(value: List<*>) : super(value.map { ValueConverter.toValue(it) }) {
        rawValue = value
    }

    /**
     * The Boolean constructor leaves rawValue null.
     */
    constructor(a: Boolean) : super(a)
    constructor(value: java.util.HashMap<String, Value>) : super(value) {
        rawValue = value
    }
    constructor(expression: ExpressionBuilder) : super(
        ArrayList<Value>().apply {
            add(Value(expression.name))
            addAll(expression.children)
        },
    ) {
        // Only a literal expression gets a rawValue, taken from its last child.
        if ("literal" == expression.name) {
            rawValue = expression.children.last().rawValue
        }
    }
}
