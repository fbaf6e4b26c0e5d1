// Stand-in for the Paper API: the events that the plugin handles.
package org.bukkit.event.player

import org.bukkit.block.Block
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.block.Action
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack

/** One right click fires this once for each hand, the main hand first. */
class PlayerInteractEntityEvent(val player: Player, val rightClicked: Entity, val hand: EquipmentSlot) : Event(), Cancellable {
    override var isCancelled = false
}

class PlayerInteractEvent(val player: Player, val action: Action, val item: ItemStack?, val clickedBlock: Block?) : Event(), Cancellable {
    override var isCancelled = false
}

class PlayerToggleSneakEvent(val player: Player, val isSneaking: Boolean) : Event(), Cancellable {
    override var isCancelled = false
}

class AsyncPlayerChatEvent(val player: Player, val message: String) : Event(), Cancellable {
    override var isCancelled = false
}

class PlayerQuitEvent(val player: Player) : Event()
