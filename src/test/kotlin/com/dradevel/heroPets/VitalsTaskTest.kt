/*
 * Tests the vitals task that runs every 2400 ticks. It heals a pet whose vitals are fine and warns
 * the owner when any vital is at 0.
 */
package com.dradevel.heroPets

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class VitalsTaskTest : PluginHarness() {
    private val suffering = "§c⚠ Your HeroPet is suffering! Check its vitals!"

    @Test
    fun `every 2400 ticks a well kept pet heals by 2 and a pet with a vital at 0 warns its owner`() {
        val alex = join()
        val pig = adopt(alex)
        pig.health = 6.0

        server.tick(2399)
        assertEquals(6.0, pig.health)
        server.tick()
        // On the 2400th tick, health goes from 6 to 8.
        assertEquals(8.0, pig.health)
        assertFalse(suffering in alex.messages)

        pig.setInt("heropet_hunger", 0)
        server.tick(2399)
        assertFalse(suffering in alex.messages)
        server.tick()
        // With hunger at 0, the warning comes only at the next 2400-tick run.
        assertTrue(suffering in alex.messages)
    }
}
