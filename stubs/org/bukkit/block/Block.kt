// Stand-in for the Paper API: a block is a position whose type its world keeps (AIR unless set).
package org.bukkit.block

import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.World

class Block(val world: World, val x: Int, val y: Int, val z: Int) {
    val location get() = Location(world, x.toDouble(), y.toDouble(), z.toDouble())

    var type: Material
        get() = world.blockType(x, y, z)
        set(value) = world.setBlockType(x, y, z, value)

    val isLiquid get() = type == Material.WATER || type == Material.LAVA
}
