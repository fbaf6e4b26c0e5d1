// Stand-in for the Paper API: a configuration loaded from and saved to YAML through SnakeYAML.
// Item stacks are written as maps tagged with "==", as Bukkit writes serialized objects.
package org.bukkit.configuration.file

import java.io.File
import java.io.Reader
import org.bukkit.Material
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.inventory.ItemStack
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

typealias FileConfiguration = YamlConfiguration

class YamlConfiguration : ConfigurationSection() {
    fun save(file: File) {
        val options = DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK }
        file.writeText(Yaml(options).dump(toYaml(values)))
    }

    companion object {
        private const val ITEM_TAG = "org.bukkit.inventory.ItemStack"

        fun loadConfiguration(file: File): YamlConfiguration =
            if (file.exists()) file.reader().use { loadConfiguration(it) } else YamlConfiguration()

        fun loadConfiguration(reader: Reader) = YamlConfiguration().apply {
            @Suppress("UNCHECKED_CAST")
            (fromYaml(Yaml().load<Any?>(reader)) as? Map<String, Any?>)?.let { values.putAll(it) }
        }

        /**
         * Only the type and the amount are written, so an item's meta is lost on save and reload,
         * while Bukkit also serializes the meta.
         */
        private fun toYaml(value: Any?): Any? = when (value) {
            is ItemStack -> mapOf("==" to ITEM_TAG, "type" to value.type.name, "amount" to value.amount)
            is Map<*, *> -> value.mapValues { toYaml(it.value) }
            is List<*> -> value.map { toYaml(it) }
            else -> value
        }

        private fun fromYaml(value: Any?): Any? = when {
            value is Map<*, *> && value["=="] == ITEM_TAG ->
                ItemStack(Material.valueOf(value["type"].toString()), (value["amount"] as Number).toInt())
            value is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key.toString() to fromYaml(it.value) }
            value is List<*> -> value.map { fromYaml(it) }
            else -> value
        }
    }
}
