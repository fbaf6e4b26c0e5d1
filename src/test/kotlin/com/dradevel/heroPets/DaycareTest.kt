/*
 * Tests the daycare. Two clicks with a blaze rod tagged heropet_daycare_wand set its corners, and
 * that makes a villager which stores the owner and the area's bounds in its persistent data. The
 * later tests run the scheduler with server.tick. Those ticks let the plugin's repeating tasks
 * raise the vitals of pets inside the area and act on tagged pets that have left it.
 */
package com.dradevel.heroPets

import org.bukkit.Material
import org.bukkit.entity.Ageable
import org.bukkit.entity.Player
import org.bukkit.entity.Villager
import org.bukkit.event.block.Action
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.inventory.ItemStack
import org.bukkit.persistence.PersistentDataType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class DaycareTest : PluginHarness() {
    /**
     * The left click gives the first corner and the right click gives the second. Both are on
     * blocks at y=63.
     */
    private fun select(player: Player, x1: Int, z1: Int, x2: Int, z2: Int) {
        val wand = ItemStack(Material.BLAZE_ROD)
        wand.itemMeta = wand.itemMeta.also { it.persistentDataContainer.set(key("heropet_daycare_wand"), PersistentDataType.BYTE, 1) }
        server.pluginManager.callEvent(PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, wand, world.getBlockAt(x1, 63, z1)))
        server.pluginManager.callEvent(PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, wand, world.getBlockAt(x2, 63, z2)))
    }

    /**
     * The list is in the order happiness, hunger, thirst, as the assertions expect.
     */
    private fun Ageable.vitals() = listOf(int("heropet_happiness"), int("heropet_hunger"), int("heropet_thirst"))

    @Test
    fun `the wand's corners make the owner's daycare villager, and a pet on STAY inside gets the large daycare boost`() {
        val alex = join()
        val pig = adopt(alex, x = 3.0)
        select(alex, 9, 0, 0, 9)

        val villager = world.livingEntities.filterIsInstance<Villager>().single()
        assertEquals(alex.uniqueId.toString(), villager.str("daycare_owner"))
        // Corners (9,0) and (0,9) are stored as min 0 and max 9 on each axis, so the bounds do not
        // depend on which corner is clicked first.
        assertEquals(listOf(0, 9, 0, 9), listOf("minX", "maxX", "minZ", "maxZ").map { villager.int("daycare_$it") })
        // For bounds 0 to 9 on both axes, the villager is expected at x=5, z=5, and at y=64, one
        // block above the clicked blocks.
        assertEquals(listOf(5.0, 64.0, 5.0), villager.location.let { listOf(it.x, it.y, it.z) })
        assertFalse(villager.hasAI())
        assertEquals("§aDaycare area set!", alex.messages.last())

        // A new selection moves the same villager's area.
        select(alex, 0, 0, 19, 4)
        assertEquals(villager, world.livingEntities.filterIsInstance<Villager>().single())
        assertEquals(listOf(0, 19, 0, 4), listOf("minX", "maxX", "minZ", "maxZ").map { villager.int("daycare_$it") })

        listOf("heropet_happiness", "heropet_hunger", "heropet_thirst").forEach { pig.setInt(it, 50) }
        // The pig at (3,0) lies inside the new 0..19 by 0..4 area and is on STAY, the adoption
        // default. After 1200 ticks, each vital goes from 50 to 65.
        server.tick(1200)
        assertEquals(listOf(65, 65, 65), pig.vitals())
    }

    @Test
    fun `a tagged pet that leaves the area is sent back within 20 blocks and released beyond`() {
        val alex = join()
        val pig = adopt(alex, x = 3.0)
        select(alex, 0, 0, 9, 9)
        // These first ticks give the task time to tag the pig as in daycare before it is moved.
        server.tick(20)

        pig.teleport(at(10.0, 5.0))
        server.tick(20)
        // At x=10 the pig is one block past the maximum x of 9, so it is sent back to (5,5).
        assertEquals(listOf(5.0, 5.0), listOf(pig.location.x, pig.location.z))

        pig.teleport(at(40.0, 5.0))
        server.tick(20)
        assertEquals(40.0, pig.location.x)
        // At x=40 the pig is more than 20 blocks away, so it stays where it is and its
        // heropet_in_daycare tag is removed.
        assertNull(pig.persistentDataContainer.get(key("heropet_in_daycare"), PersistentDataType.BYTE))
    }
}
