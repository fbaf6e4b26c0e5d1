// Stand-in for the Paper API: item stacks, inventories and the views that players open.
package org.bukkit.inventory

import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.meta.ItemMeta

class ItemStack(type: Material, var amount: Int = 1) {
    private var storedType = type
    private var meta: ItemMeta? = null

    /** A stack whose amount has fallen to 0 reads as AIR. */
    var type: Material
        get() = if (amount <= 0) Material.AIR else storedType
        set(value) {
            storedType = value
        }

    /** A copy; setting it stores one. */
    var itemMeta: ItemMeta
        get() = meta?.copy() ?: ItemMeta()
        set(value) {
            meta = value.copy()
        }

    fun hasItemMeta() = meta != null
}

interface InventoryHolder

enum class EquipmentSlot { HAND, OFF_HAND }

class Inventory(val holder: InventoryHolder?, val size: Int, internal val title: String) {
    private val slots = arrayOfNulls<ItemStack>(size)

    fun getItem(slot: Int) = slots[slot]

    fun setItem(slot: Int, item: ItemStack?) {
        slots[slot] = item
    }

    var contents: Array<ItemStack?>
        get() = slots.copyOf()
        set(value) {
            require(value.size <= size) { "Invalid inventory size ${value.size}; expected $size or less" }
            for (i in slots.indices) slots[i] = value.getOrNull(i)
        }
}

class InventoryView(val player: Player, val topInventory: Inventory) {
    val title get() = topInventory.title
}

/** The main hand is never null: AIR when empty. */
class PlayerInventory {
    private var mainHand = ItemStack(Material.AIR)

    val itemInMainHand get() = mainHand

    fun setItemInMainHand(item: ItemStack?) {
        mainHand = item ?: ItemStack(Material.AIR)
    }
}
