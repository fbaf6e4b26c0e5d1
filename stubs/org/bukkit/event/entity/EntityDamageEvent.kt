// Stand-in for the Paper API: damage about to be dealt to an entity.
package org.bukkit.event.entity

import org.bukkit.entity.Entity
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

class EntityDamageEvent(val entity: Entity, val finalDamage: Double) : Event(), Cancellable {
    override var isCancelled = false
}
