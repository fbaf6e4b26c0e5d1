// Stand-in for the Paper API: persistent data kept by key, read back only as the type it holds.
package org.bukkit.persistence

import org.bukkit.NamespacedKey

class PersistentDataType<T : Any> private constructor(internal val type: Class<T>) {
    companion object {
        val STRING = PersistentDataType(String::class.java)
        val INTEGER = PersistentDataType(Int::class.javaObjectType)
        val BYTE = PersistentDataType(Byte::class.javaObjectType)
    }
}

class PersistentDataContainer {
    private val values = mutableMapOf<NamespacedKey, Any>()

    fun <T : Any> set(key: NamespacedKey, type: PersistentDataType<T>, value: T) {
        values[key] = value
    }

    /**
     * A stored value of another type gives null here, whereas Bukkit's get throws
     * IllegalArgumentException.
     */
    fun <T : Any> get(key: NamespacedKey, type: PersistentDataType<T>): T? =
        values[key]?.takeIf { type.type.isInstance(it) }?.let { type.type.cast(it) }

    fun <T : Any> has(key: NamespacedKey, type: PersistentDataType<T>) = get(key, type) != null

    fun remove(key: NamespacedKey) {
        values.remove(key)
    }

    internal fun copy() = PersistentDataContainer().also { it.values += values }
}
