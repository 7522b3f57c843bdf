/*
 * Renders a property value as a single "name = value" text line.
 */
package app.format

import properties.PropertyValue

object PropertyValueFormatter : (PropertyValue) -> String {
    override fun invoke(propertyValue: PropertyValue): String {
        return propertyValue.name + " = " + propertyValue.value
    }
}
