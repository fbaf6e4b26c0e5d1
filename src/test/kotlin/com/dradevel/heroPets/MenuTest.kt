/*
 * Tests the inventory menus: the list of active pets, one pet's control panel, the PC storage and
 * the backpack. Menus are opened with /hp or with openPetControlPanel, and clickSlot fires an
 * InventoryClickEvent on the player's open view. Other tests use the chat event for renaming and
 * use restart to check what data.yml keeps. A panel is reopened before each button because some
 * buttons close the view.
 */
package com.dradevel.heroPets

import java.util.concurrent.CompletableFuture
import org.bukkit.Material
import org.bukkit.entity.EntityType
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MenuTest : PluginHarness() {
    @Test
    fun `menu opens the list or the following pet's panel, whose buttons do their work`() {
        val alex = join()
        plugin.config.set("default-pet-limit", 2)
        val pig = adopt(alex)
        // The fainted cow is far away at x=100. It is there to show that the follow button changes
        // only the chosen pet.
        val fainted = adopt(alex, EntityType.COW, x = 100.0).apply { setStr("heropet_state", "FAINTED") }
        command(alex, "hp menu")
        // When no pet is following, "menu" opens the list, and slot 0 holds the first pet adopted.
        assertEquals("§dYour Active Pets", alex.openView!!.title)
        clickSlot(alex, 0)
        assertEquals("§dPet Control Panel", alex.openView!!.title)
        // Slot 10 is the follow button. It also closes the inventory.
        clickSlot(alex, 10)
        assertEquals(listOf("FOLLOW", "FAINTED"), listOf(pig, fainted).map { it.str("heropet_state") })
        assertNull(alex.openView)

        // Now that a pet follows, "menu" goes straight to that pet's panel.
        command(alex, "hp menu")
        assertEquals("§dPet Control Panel", alex.openView!!.title)
        clickSlot(alex, 11)
        assertEquals("STAY", pig.str("heropet_state"))

        pig.teleport(at(30.0))
        alex.openPetControlPanel(pig, plugin)
        // Slot 12 brings the pig from x=30 to the player at x=0.
        clickSlot(alex, 12)
        assertEquals(0.0, pig.location.x)
        alex.openPetControlPanel(pig, plugin)
        clickSlot(alex, 15)
        assertEquals("HIDDEN", pig.str("heropet_stats_hidden"))
        alex.openPetControlPanel(pig, plugin)
        // Slot 22 goes back from the panel to the list.
        clickSlot(alex, 22)
        assertEquals("§dYour Active Pets", alex.openView!!.title)
    }

    @Test
    fun `after the rename button the next chat message names the pet, cut to 20 characters`() {
        val alex = join()
        val pig = adopt(alex)
        alex.openPetControlPanel(pig, plugin)
        // Slot 14 makes the plugin wait for the player's next chat message.
        clickSlot(alex, 14)

        val name = AsyncPlayerChatEvent(alex, "Captain Bacon the Magnificent")
        server.pluginManager.callEvent(name)
        // The message is cancelled so that it does not appear as chat.
        assertTrue(name.isCancelled)
        // The name is only applied after a scheduler tick. The 29-character message is then cut to
        // its first 20 characters.
        server.tick()
        assertEquals("Captain Bacon the Ma", pig.str("heropet_custom_name"))

        val chat = AsyncPlayerChatEvent(alex, "hello")
        server.pluginManager.callEvent(chat)
        // After one message is used as a name, later chat passes through as normal.
        assertFalse(chat.isCancelled)
    }

    @Test
    fun `the PC stores the active pet, swaps a stored one in, takes every pet on quit and keeps them in data_yml`() {
        val alex = join()
        plugin.config.set("default-pet-limit", 5)
        val pig = adopt(alex)
        val hologram = pig.passengers.single()
        command(alex, "hp pc")
        assertEquals("§bHeroPet PC Storage", alex.openView!!.title)
        clickSlot(alex, 4)
        // Storing the active pet from slot 4 removes both the pet and the hologram riding it.
        assertTrue(pig.isDead && hologram.isDead)

        adopt(alex, EntityType.COW)
        command(alex, "hp pc")
        // The stored pig is shown as a spawn egg in slot 9.
        assertEquals(Material.PIG_SPAWN_EGG, alex.openView!!.topInventory.getItem(9)!!.type)
        clickSlot(alex, 9)
        // Clicking it swaps the pets: the pig comes back into the world and the active cow goes
        // into storage.
        assertEquals(listOf(EntityType.PIG), ownedPets(alex).map { it.type })
        val owner = alex.uniqueId.toString()
        assertEquals(listOf("COW"), plugin.petDataManager.getStoredPets(owner).map { it.entityType })

        server.quit(alex)
        // Quitting stores every pet the player owns, so none is left in the world.
        assertTrue(ownedPets(alex).isEmpty())
        restart()
        assertEquals(setOf("COW", "PIG"), plugin.petDataManager.getStoredPets(owner).map { it.entityType }.toSet())

        // An asynchronous save may still be writing data.yml while the main thread stores more pets.
        val save = CompletableFuture.runAsync { repeat(200) { plugin.petDataManager.saveToDiskSync() } }
        while (!save.isDone) {
            plugin.petDataManager.saveToPC(owner, "PIG", "Piggy", 1, 0, 100, 100, 100)
            // Each pass adds one entry and deletes the last one, so the stored list stays the same
            // size while the saves run. If any save fails, the failure comes out of join.
            plugin.petDataManager.deleteFromPC(owner, plugin.petDataManager.getStoredPets(owner).last().id)
        }
        save.join()
    }

    @Test
    fun `the active pets list stops at 27 pets and the PC shows at most 45`() {
        val alex = join()
        plugin.config.set("default-pet-limit", 100)
        repeat(28) { adopt(alex, x = 2.0 + it) }
        command(alex, "hp menu")
        // 28 pets are adopted at x=2 to 29, but the list shows 27 books.
        assertEquals(27, alex.openView!!.topInventory.contents.count { it?.type == Material.BOOK })

        repeat(46) { plugin.petDataManager.saveToPC(alex.uniqueId.toString(), "PIG", "Pig $it", 1, 0, 100, 100, 100) }
        command(alex, "hp pc")
        // 46 pets are stored, but the PC shows 45 eggs.
        assertEquals(45, alex.openView!!.topInventory.contents.count { it?.type == Material.PIG_SPAWN_EGG })
    }
}
