// Stand-in for the Paper API: attributes, with no modifiers, so an attribute's value is its base.
package org.bukkit.attribute

enum class Attribute { MAX_HEALTH }

class AttributeInstance(var baseValue: Double) {
    val value get() = baseValue
}
