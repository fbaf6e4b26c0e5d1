// Stand-in for the Paper API: a mob's pathfinder. There is no terrain to find a path through, so
// moveTo puts the mob at its target.
package com.destroystokyo.paper.entity

import org.bukkit.Location
import org.bukkit.entity.Mob

class Pathfinder(private val mob: Mob) {
    fun moveTo(location: Location, speed: Double) = mob.teleport(location)

    fun stopPathfinding() {}
}
