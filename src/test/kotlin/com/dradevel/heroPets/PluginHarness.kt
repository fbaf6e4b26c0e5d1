package com.dradevel.heroPets

import java.io.File
import java.util.UUID
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.Server
import org.bukkit.World
import org.bukkit.entity.Ageable
import org.bukkit.entity.Entity
import org.bukkit.entity.EntityType
import org.bukkit.entity.Player
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.player.PlayerInteractEntityEvent
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack
import org.bukkit.persistence.PersistentDataType
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir

/** Starts the plugin through the stand-in server from plugin.yml, as the start does, and acts as players do. */
abstract class PluginHarness {
    @TempDir
    lateinit var dataFolder: File
    lateinit var server: Server
    lateinit var world: World
    lateinit var plugin: HeroPets

    @BeforeEach
    fun start() {
        server = Server()
        world = server.createWorld("world")
        plugin = server.loadPlugin(dataFolder) as HeroPets
    }

    /** Disables the plugin and loads it again on a new server with the same data folder. */
    fun restart() {
        server.pluginManager.disablePlugin(plugin)
        start()
    }

    fun at(x: Double, z: Double = 0.0) = Location(world, x, 64.0, z)

    fun join(name: String = "Alex", id: UUID = UUID.randomUUID()) = server.join(name, at(0.0), id)

    fun baby(type: EntityType = EntityType.PIG, x: Double = 2.0) = (world.spawnEntity(at(x), type) as Ageable).apply { setBaby() }

    /**
     * Right-clicks the entity holding the item (the hand as it is when null). As on a server, the
     * event fires for the main hand, then for the off hand; the main hand's is returned.
     */
    fun click(player: Player, entity: Entity, item: Material? = null, amount: Int = 1): PlayerInteractEntityEvent {
        if (item != null) player.inventory.setItemInMainHand(ItemStack(item, amount))
        return listOf(EquipmentSlot.HAND, EquipmentSlot.OFF_HAND).map { PlayerInteractEntityEvent(player, entity, it) }
            .onEach { server.pluginManager.callEvent(it) }.first()
    }

    fun adopt(player: Player, type: EntityType = EntityType.PIG, x: Double = 2.0) = baby(type, x).also { click(player, it, Material.LEAD) }

    fun command(player: Player, line: String) = server.dispatchCommand(player, line)

    fun clickSlot(player: Player, slot: Int) = server.pluginManager.callEvent(InventoryClickEvent(player.openView!!, slot))

    fun key(name: String) = NamespacedKey(plugin, name)

    fun Entity.int(name: String) = persistentDataContainer.get(key(name), PersistentDataType.INTEGER)

    fun Entity.str(name: String) = persistentDataContainer.get(key(name), PersistentDataType.STRING)

    fun Entity.setInt(name: String, value: Int) = persistentDataContainer.set(key(name), PersistentDataType.INTEGER, value)

    fun Entity.setStr(name: String, value: String) = persistentDataContainer.set(key(name), PersistentDataType.STRING, value)

    fun ownedPets(player: Player) = world.livingEntities.filter { it.str("heropet_owner") == player.uniqueId.toString() }
}
