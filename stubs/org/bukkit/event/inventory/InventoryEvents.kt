// Stand-in for the Paper API: clicks in an open inventory view and its closing.
package org.bukkit.event.inventory

import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.inventory.InventoryView

class InventoryClickEvent(val view: InventoryView, slot: Int) : Event(), Cancellable {
    override var isCancelled = false
    val whoClicked get() = view.player

    /** The item in the clicked slot. */
    val currentItem = view.topInventory.getItem(slot)
}

class InventoryCloseEvent(val view: InventoryView) : Event() {
    val player get() = view.player
    val inventory get() = view.topInventory
}
