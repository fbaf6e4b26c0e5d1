// Stand-in for the Paper API: an item's display name, lore and persistent data.
package org.bukkit.inventory.meta

import net.kyori.adventure.text.Component
import org.bukkit.persistence.PersistentDataContainer

class ItemMeta internal constructor(
    private var name: Component? = null,
    private var lines: List<Component>? = null,
    val persistentDataContainer: PersistentDataContainer = PersistentDataContainer()
) {
    fun displayName(name: Component?) {
        this.name = name
    }

    fun lore(lines: List<Component>?) {
        this.lines = lines
    }

    internal fun copy() = ItemMeta(name, lines, persistentDataContainer.copy())
}
