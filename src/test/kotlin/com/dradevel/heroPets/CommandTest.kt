package com.dradevel.heroPets

import java.io.File
import org.bukkit.Material
import org.bukkit.command.CommandSender
import org.bukkit.entity.EntityType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CommandTest : PluginHarness() {
    @Test
    fun `usage, unknown action, follow, stay, rename and the stats toggle`() {
        val alex = join()
        command(alex, "hp")
        assertEquals("§cUsage: /hp <menu|pc|follow|stay|tpto|tpme|rename|stats|reload>", alex.messages.last())
        command(alex, "hp dance")
        assertEquals("§cInvalid argument. Use 'follow', 'stay', 'tpto', 'tpme', 'rename', 'stats', 'menu', 'pc', or 'reload'.", alex.messages.last())

        // The config written at start allows one pet (see StartTest), so the limit is raised in
        // memory before three pets are adopted.
        plugin.config.set("default-pet-limit", 3)
        val pig = adopt(alex)
        val cow = adopt(alex, EntityType.COW, x = 4.0)
        // The cow is marked as following so the test can show that "follow" takes that mark away
        // from it.
        cow.setStr("heropet_state", "FOLLOW")
        val fainted = adopt(alex, EntityType.SHEEP, x = 100.0).apply { setStr("heropet_state", "FAINTED") }
        command(alex, "hp follow")
        // "follow" moves the pig at x=2 to FOLLOW and puts the cow at x=4, which was following,
        // back on STAY. The fainted sheep keeps FAINTED, so the command leaves fainted pets alone.
        assertEquals(listOf("FOLLOW", "STAY", "FAINTED"), listOf(pig, cow, fainted).map { it.str("heropet_state") })
        // "stay" acts on the pig, which is the pet that follows after the step above.
        command(alex, "hp stay")
        assertEquals("STAY", pig.str("heropet_state"))

        // The name is made from every word after the action, so "Sir Fluff" keeps its space.
        command(alex, "hp rename Sir Fluff")
        assertEquals("Sir Fluff", pig.str("heropet_custom_name"))
        // A name of 21 characters is one over the limit, so it is refused and the earlier name
        // stays.
        command(alex, "hp rename ${"x".repeat(21)}")
        assertEquals("§cThat name is too long! Max 20 characters.", alex.messages.last())
        assertEquals("Sir Fluff", pig.str("heropet_custom_name"))

        // Each "stats" flips heropet_stats_hidden, from unset to HIDDEN and then back to VISIBLE.
        command(alex, "hp stats")
        assertEquals("HIDDEN", pig.str("heropet_stats_hidden"))
        command(alex, "hp stats")
        assertEquals("VISIBLE", pig.str("heropet_stats_hidden"))
    }

    @Test
    fun `tpto and tpme find a pet by name, refuse near monsters or in liquid, and report an unknown name`() {
        val alex = join()
        // The pig is put 100 blocks away so that a teleport shows up as a change in x.
        val pig = adopt(alex, x = 100.0)
        pig.setStr("heropet_custom_name", "Sir Fluff")

        command(alex, "hp tpto rex")
        assertEquals("§cCould not find an active HeroPet named 'rex'!", alex.messages.last())
        // "sir FLUFF" finds "Sir Fluff", so names are compared without regard to case.
        command(alex, "hp tpto sir FLUFF")
        assertEquals(100.0, alex.location.x)

        alex.teleport(at(0.0))
        alex.location.block.type = Material.WATER
        command(alex, "hp tpme Sir Fluff")
        assertEquals("§cIt is not safe to summon your HeroPet here! You are standing in liquid.", alex.messages.last())
        alex.location.block.type = Material.AIR

        // The zombie is 10 blocks from the player at x=0, and both teleport directions are refused
        // while it is there.
        val zombie = world.spawnEntity(at(10.0), EntityType.ZOMBIE)
        for (action in listOf("tpme", "tpto")) {
            // With no name given, the action still finds the player's only pet.
            command(alex, "hp $action")
            assertEquals("§cYou cannot teleport safely! There are monsters nearby.", alex.messages.last())
        }
        zombie.remove()
        command(alex, "hp tpme")
        assertEquals(0.0, pig.location.x)
    }

    @Test
    fun `the console may only reload, reload needs heropets_admin and applies a changed config_yml`() {
        val console = object : CommandSender {
            val messages = mutableListOf<String>()
            override val name = "CONSOLE"
            override fun sendMessage(message: String) { messages += message }
            override fun hasPermission(name: String) = true
        }
        server.dispatchCommand(console, "hp follow")
        assertEquals("Only players can manage pets.", console.messages.last())

        val alex = join()
        command(alex, "hp reload")
        assertEquals("§cYou do not have permission to use this command.", alex.messages.last())

        val config = File(dataFolder, "config.yml")
        // This edits the file on disk and depends on the written config holding the exact text
        // "default-pet-limit: 1".
        config.writeText(config.readText().replace("default-pet-limit: 1", "default-pet-limit: 2"))
        server.dispatchCommand(console, "hp reload")
        assertEquals("§aHeroPets config reloaded successfully!", console.messages.last())
        adopt(alex)
        adopt(alex, x = 4.0)
        // The second adoption reports 2/2, which shows that reload put the new limit in use.
        assertEquals("§aYou adopted a HeroPet! (Owned: 2/2)", alex.messages.last())
    }

    @Test
    fun `tab completion offers reload to admins only`() {
        val alex = join()
        // Tab completion filters by prefix, and without heropets.admin, "reload" is left out.
        assertEquals(listOf("rename"), server.tabComplete(alex, "hp re"))
        alex.permissions += "heropets.admin"
        // "RE" still matches both actions, so the prefix comparison ignores case.
        assertEquals(listOf("rename", "reload"), server.tabComplete(alex, "hp RE"))
    }
}
