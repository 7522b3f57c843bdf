/*
 * Collects child expressions under an operator name and builds them into an Expression whose Value
 * is [name, children...]. For "match", the children are first copied into a fresh builder, and
 * some literal-wrapped children are replaced by their plain lists.
 */
package map.expression

import com.mapbox.bindgen.Value

open class ExpressionBuilder constructor(val name: String) {
    val children: MutableList<Expression> = ArrayList()

    fun addExpression(expression: Expression) {
        children.add(expression)
    }

    fun build(): Expression = if (name == "match") {
        val builder = ExpressionBuilder(name)
        // Children follow [input, label, output, ..., fallback], so lastIndex is the fallback,
        // which is never unwrapped.
        val lastIndex = children.size - 1
        // For example, with children [input, ["literal", [a, b]], output, fallback], index 1
        // becomes an Expression over [a, b], while index 0 and the even indices pass through
        // unchanged.
        children.forEachIndexed { i, expression ->
            // Output values of a match wrapped in ["literal", [...]] are unwrapped to the plain list.
            val updatedExpression =
                if (i % 2 == 1 && i != lastIndex && expression.contents is List<*> &&
                    ((expression.contents as List<*>).first() as Value).contents
                        .let { it is String && it == "literal" }
                ) {
                    ((expression.contents as List<*>).last() as Value).contents
                        .let { if (it is List<*>) Expression(value = it) else expression }
                } else expression
            builder.addExpression(updatedExpression)
        }
        Expression(expression = builder)
    } else Expression(expression = this)
}
