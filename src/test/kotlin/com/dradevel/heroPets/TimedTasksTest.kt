package com.dradevel.heroPets

import java.io.File
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.EntityType
import org.bukkit.potion.PotionEffectType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TimedTasksTest : PluginHarness() {
    @Test
    fun `each tick cycle brings a far following pet back, renews the aura and makes a level-20 pet glow`() {
        val alex = join()
        val wolf = adopt(alex, EntityType.WOLF, x = 20.0)
        // The wolf at x=20 follows and is level 20, so one tick can show the return, the aura and
        // the glow at once.
        wolf.setStr("heropet_state", "FOLLOW")
        wolf.setInt("heropet_level", 20)

        server.tick()
        // After one tick, the wolf is at the player's position, x=0.
        assertEquals(0.0, wolf.location.x)
        assertEquals(setOf(PotionEffectType.STRENGTH), alex.potionEffects.keys)
        assertTrue(wolf.isGlowing)

        alex.potionEffects.clear()
        wolf.setInt("heropet_happiness", 79)
        // With happiness at 79, the Strength aura is not renewed during the next 40 ticks.
        server.tick(40)
        assertTrue(alex.potionEffects.isEmpty())
    }

    @Test
    fun `the location is recorded every 200 ticks and written to data_yml every 6000`() {
        val alex = join()
        val pig = adopt(alex)
        val dataFile = File(dataFolder, "data.yml")
        server.tick(5999)
        // At tick 5999, no save has run yet.
        assertNull(YamlConfiguration.loadConfiguration(dataFile).getString("pets.${alex.uniqueId}.petUUID"))
        // The save task hands the write to an asynchronous task, which the stand-in runs next tick.
        server.tick(2)
        val saved = YamlConfiguration.loadConfiguration(dataFile)
        assertEquals(pig.uniqueId.toString(), saved.getString("pets.${alex.uniqueId}.petUUID"))
        // Both the pet's UUID and its x of 2 reach the file.
        assertEquals(2.0, saved.getDouble("pets.${alex.uniqueId}.x"))
    }

    @Test
    fun `the XP task levels up with the leftover XP carried and 2 more max health`() {
        val alex = join()
        val pig = adopt(alex)
        pig.setInt("heropet_xp", 9)
        // After 1199 ticks, the XP task has not run.
        server.tick(1199)
        assertEquals(1, pig.int("heropet_level"))
        server.tick()
        // Starting from 9 XP, the 1200th tick brings level 2 with 1 XP left over.
        assertEquals(listOf(2, 1), listOf(pig.int("heropet_level"), pig.int("heropet_xp")))
        // Maximum health rises from 10 to 12.
        assertEquals(12.0, pig.health)
        assertEquals("§d§lLEVEL UP! §aYour Pet has reached §lLevel 2§a!", alex.messages.last())
        assertFalse(pig.isDead)
    }
}
