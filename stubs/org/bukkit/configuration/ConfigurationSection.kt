// Stand-in for the Paper API: a section of a YAML document, addressed by dotted paths. A getter
// without a default falls back to the defaults section.
package org.bukkit.configuration

open class ConfigurationSection internal constructor(internal val values: MutableMap<String, Any?> = LinkedHashMap()) {
    var defaults: ConfigurationSection? = null

    private fun find(path: String): Any? {
        var section: Map<String, Any?> = values
        val names = path.split('.')
        for (name in names.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            section = section[name] as? Map<String, Any?> ?: return null
        }
        return section[names.last()]
    }

    private fun findOrDefault(path: String): Any? = find(path) ?: defaults?.findOrDefault(path)

    /** Setting null removes the value. */
    fun set(path: String, value: Any?) {
        var section = values
        val names = path.split('.')
        for (name in names.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            section = section[name] as? MutableMap<String, Any?> ?: LinkedHashMap<String, Any?>().also { section[name] = it }
        }
        if (value == null) section.remove(names.last()) else section[names.last()] = value
    }

    fun contains(path: String) = findOrDefault(path) != null

    /**
     * The deep flag is ignored, so only top-level keys come back, whereas Bukkit with deep set to
     * true also lists nested paths such as a.b.
     */
    fun getKeys(deep: Boolean): Set<String> = values.keys.toSet()

    fun getString(path: String) = findOrDefault(path)?.toString()
    fun getString(path: String, def: String?) = find(path)?.toString() ?: def
    fun getInt(path: String) = (findOrDefault(path) as? Number)?.toInt() ?: 0
    fun getInt(path: String, def: Int) = (find(path) as? Number)?.toInt() ?: def
    fun getDouble(path: String) = (findOrDefault(path) as? Number)?.toDouble() ?: 0.0
    fun getBoolean(path: String) = findOrDefault(path) as? Boolean ?: false
    fun getBoolean(path: String, def: Boolean) = find(path) as? Boolean ?: def
    fun getList(path: String) = findOrDefault(path) as? List<*>

    @Suppress("UNCHECKED_CAST")
    fun getConfigurationSection(path: String) = (findOrDefault(path) as? MutableMap<String, Any?>)?.let { ConfigurationSection(it) }
}
