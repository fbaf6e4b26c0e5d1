/*
 * Checks plugin start and stop. onEnable writes config.yml and data.yml, registers /hp and its
 * heropet alias, and makes adopting work through the listener; disabling the plugin saves each
 * owner's pet to data.yml.
 */
package com.dradevel.heroPets

import java.io.File
import org.bukkit.configuration.file.YamlConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTest : PluginHarness() {
    @Test
    fun `onEnable writes config_yml and data_yml, registers the command and the listener, and disabling saves`() {
        // The config.yml that start writes sets the pet limit to 1.
        assertEquals(1, YamlConfiguration.loadConfiguration(File(dataFolder, "config.yml")).getInt("default-pet-limit"))
        assertTrue(File(dataFolder, "data.yml").exists())

        val alex = join()
        for (label in listOf("hp", "heropet")) {
            assertTrue(command(alex, label))
            assertEquals("§cUsage: /hp <menu|pc|follow|stay|tpto|tpme|rename|stats|reload>", alex.messages.last())
        }

        val pig = adopt(alex)
        assertEquals(alex.uniqueId.toString(), pig.str("heropet_owner"))

        // The 200 ticks let the location task record the pet, so the save at disable has an entry
        // to write.
        server.tick(200)
        server.pluginManager.disablePlugin(plugin)
        val saved = YamlConfiguration.loadConfiguration(File(dataFolder, "data.yml"))
        assertEquals(pig.uniqueId.toString(), saved.getString("pets.${alex.uniqueId}.petUUID"))
    }
}
