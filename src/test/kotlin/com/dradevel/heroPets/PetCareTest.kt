/*
 * Tests adopting a pet and caring for it, by simulating right-clicks with items through the
 * harness's click. For each test, the click sets the main hand and fires the interact event for
 * both hands. The tests check the pet's persistent data, the player's hand and replies,
 * passengers, health and the text of the TextDisplay hologram. They cover the pet limit, feeding,
 * the backpack, carrying and riding, fainting, and the hologram.
 */
package com.dradevel.heroPets

import org.bukkit.Material
import org.bukkit.entity.EntityType
import org.bukkit.entity.TextDisplay
import org.bukkit.entity.plainText
import org.bukkit.event.player.PlayerToggleSneakEvent
import org.bukkit.inventory.ItemStack
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PetCareTest : PluginHarness() {
    @Test
    fun `a lead adopts a baby, not an adult, up to the limit that counts the PC and the LuckPerms groups`() {
        val alex = join()
        // A new pet belongs to the clicker, is on STAY, starts at level 1 with all three vitals at
        // 100, uses up the lead and gets a TextDisplay hologram as its passenger.
        val pig = adopt(alex)
        assertEquals(alex.uniqueId.toString(), pig.str("heropet_owner"))
        assertEquals("STAY", pig.str("heropet_state"))
        assertEquals(listOf(1, 100, 100, 100), listOf("level", "happiness", "hunger", "thirst").map { pig.int("heropet_$it") })
        assertEquals(Material.AIR, alex.inventory.itemInMainHand.type)
        assertTrue(pig.passengers.single() is TextDisplay)
        assertEquals("§aYou adopted a HeroPet! (Owned: 1/1)", alex.messages.last())

        // An adult is refused. The two newest messages show that the adoption reply came before
        // the refusal.
        val adult = baby(x = 4.0).apply { setAdult() }
        click(alex, adult, Material.LEAD)
        assertNull(adult.str("heropet_owner"))
        val refused = "§cYou can only adopt baby animals! Try breeding them first."
        assertEquals(listOf("§aYou adopted a HeroPet! (Owned: 1/1)", refused), alex.messages.takeLast(2))

        alex.storeActivePet(plugin)
        // The pig is now in the PC, yet the cow is still refused under limit 1, so stored pets
        // count toward the limit.
        val cow = adopt(alex, EntityType.COW)
        assertNull(cow.str("heropet_owner"))
        assertEquals("§cYou have reached your pet limit (1)! Upgrade your rank to own more.", alex.messages.last())

        plugin.config.set("use-luckperms", true)
        alex.permissions += "group.vip"
        click(alex, cow, Material.LEAD)
        // Once use-luckperms is on, the group.vip permission raises the limit to 3. "Owned: 2"
        // counts the stored pig and the new cow.
        assertEquals("§aYou adopted a HeroPet! (Owned: 2/3)", alex.messages.last())
    }

    @Test
    fun `a stick, food and water raise the vitals up to 100, for the owner only`() {
        val alex = join()
        val pig = adopt(alex)
        listOf("heropet_happiness", "heropet_hunger", "heropet_thirst").forEach { pig.setInt(it, 50) }
        // Happiness and thirst start at 50 and hunger at 90, so that hunger hits the cap of 100.
        pig.setInt("heropet_hunger", 90)

        click(alex, pig, Material.STICK)
        click(alex, pig, Material.APPLE, amount = 2)
        // One of the two apples is used up, and hunger goes from 90 to 100 instead of past it.
        assertEquals(1, alex.inventory.itemInMainHand.amount)
        click(alex, pig, Material.WATER_BUCKET)
        assertEquals(Material.BUCKET, alex.inventory.itemInMainHand.type)
        // The stick adds 20 happiness (50 to 70), and the water bucket adds 30 thirst (50 to 80)
        // and turns into an empty bucket.
        assertEquals(listOf(70, 100, 80), listOf("happiness", "hunger", "thirst").map { pig.int("heropet_$it") })

        val sam = join("Sam")
        // For a player who is not the owner, the event is not cancelled and the pet's vitals do
        // not change.
        assertFalse(click(sam, pig, Material.STICK).isCancelled)
        assertEquals(70, pig.int("heropet_happiness"))
    }

    @Test
    fun `sneak and a chest unlock the shared backpack once, and its items outlive a restart`() {
        val alex = join()
        val pig = adopt(alex)
        alex.isSneaking = true
        click(alex, pig, Material.CHEST, amount = 2)
        // The hand still holds the second chest. The second click is refused and the chest stays,
        // so the backpack is unlocked once per player.
        click(alex, pig)
        assertEquals(1, alex.inventory.itemInMainHand.amount)
        assertEquals("§eYou have already unlocked the universal Pet Backpack!", alex.messages.last())

        alex.openPetControlPanel(pig, plugin)
        clickSlot(alex, 16)
        assertEquals("§6HeroPet Backpack", alex.openView!!.title)
        alex.openView!!.topInventory.setItem(3, ItemStack(Material.APPLE, 5))
        // Closing the backpack is what stores its contents. The restart then shows that they reach
        // disk.
        alex.closeInventory()

        restart()
        val item = plugin.petDataManager.getBackpack(alex.uniqueId.toString())[3]!!
        assertEquals(Material.APPLE to 5, item.type to item.amount)
    }

    @Test
    fun `an empty hand carries the pet while sneaking, and rides it from level 30`() {
        val alex = join()
        val pig = adopt(alex)
        alex.isSneaking = true
        // A sneaking click with an empty hand puts the pet on the player as a passenger.
        click(alex, pig)
        assertEquals(listOf(pig), alex.passengers)
        // A sneak-toggle event drops the pet that is being carried.
        server.pluginManager.callEvent(PlayerToggleSneakEvent(alex, true))
        assertTrue(alex.passengers.isEmpty())

        alex.isSneaking = false
        // Without sneaking, the click is a ride attempt, and it needs level 30.
        click(alex, pig)
        assertEquals("§cYour pet must be Level 30 to ride! (Currently Level 1)", alex.messages.last())
        pig.setInt("heropet_level", 30)
        click(alex, pig)
        assertTrue(alex in pig.passengers)
    }

    @Test
    fun `lethal damage faints the pet, a golden carrot revives it, and hardcore mode lets it die`() {
        val alex = join()
        val pig = adopt(alex)
        pig.health = 4.0
        // The 5 damage is more than the 4 health left. The pet faints instead of dying, its health
        // goes to 10 and its AI is turned off.
        pig.damage(5.0)
        assertEquals("FAINTED", pig.str("heropet_state"))
        assertEquals(10.0, pig.health)
        assertFalse(pig.hasAI())
        // While fainted, the pet takes no damage.
        pig.damage(3.0)
        assertEquals(10.0, pig.health)

        // The golden carrot brings the pet back to STAY and turns its AI back on.
        click(alex, pig, Material.GOLDEN_CARROT)
        assertEquals("STAY", pig.str("heropet_state"))
        assertTrue(pig.hasAI())

        plugin.config.set("hardcore-death-mode", true)
        val hologram = pig.passengers.single()
        // With hardcore-death-mode on, lethal damage kills the pet and removes its hologram too.
        pig.damage(20.0)
        assertTrue(pig.isDead)
        assertTrue(hologram.isDead)
    }

    @Test
    fun `the hologram shows the stats in three lines, FAINTED when fainted, and nothing when hidden`() {
        val alex = join()
        val pig = adopt(alex)
        val hologram = pig.passengers.single() as TextDisplay
        pig.setInt("heropet_happiness", 40)
        pig.setInt("heropet_thirst", 70)
        pig.health = 7.25
        pig.updatePetNametag(plugin)
        // Health 7.25 is shown with one decimal as 7.3, against a maximum of 10.0.
        assertEquals("[Lv.1] Alex's Pet\n❤ 7.3/10.0   😐 40%\n🥩 100%   💧 70%", hologram.text().plainText())

        pig.setStr("heropet_stats_hidden", "HIDDEN")
        pig.updatePetNametag(plugin)
        // When the stats are hidden, the hologram text is empty.
        assertEquals("", hologram.text().plainText())

        pig.persistentDataContainer.remove(key("heropet_stats_hidden"))
        pig.damage(50.0)
        // With the hidden flag removed and the pet fainted, the hologram shows two lines: FAINTED
        // and the name.
        assertEquals("[FAINTED]\nAlex's Pet", hologram.text().plainText())
    }
}
