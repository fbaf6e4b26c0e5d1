// Stand-in for the Paper API: the server, its worlds and the static Bukkit entry point. No game
// runs here; it keeps the state that the plugin reads and writes and plays the host's part.
package org.bukkit

import java.io.File
import java.util.UUID
import org.bukkit.command.CommandSender
import org.bukkit.command.PluginCommand
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler

object Bukkit {
    lateinit var server: Server
        internal set

    fun getPlayer(id: UUID): Player? = server.getPlayer(id)

    /**
     * This stub makes the inventory without checking the size, unlike Bukkit, which throws
     * IllegalArgumentException when a chest size is not a multiple of 9 from 9 to 54.
     */
    fun createInventory(holder: InventoryHolder?, size: Int, title: String) = Inventory(holder, size, title)
}

class Server {
    val worlds = mutableListOf<World>()
    private val players = mutableListOf<Player>()
    val onlinePlayers: List<Player> get() = players.filter { it.isOnline }
    val scheduler = BukkitScheduler()
    val pluginManager = PluginManager()
    internal val commands = mutableListOf<PluginCommand>()

    /** Has every permission and prints what it is sent. */
    val console = object : CommandSender {
        override val name = "CONSOLE"
        override fun sendMessage(message: String) = println(message)
        override fun hasPermission(name: String) = true
    }

    init {
        Bukkit.server = this
    }

    fun createWorld(name: String) = World(name, this).also { worlds += it }

    fun getWorld(name: String) = worlds.firstOrNull { it.name == name }

    fun getEntity(id: UUID): Entity? = worlds.firstNotNullOfOrNull { w -> w.entities.firstOrNull { it.uniqueId == id } }

    fun getPlayer(id: UUID) = onlinePlayers.firstOrNull { it.uniqueId == id }

    fun join(name: String, location: Location, id: UUID = UUID.randomUUID()): Player {
        val player = Player(name, location, id)
        players += player
        location.world.entities += player
        return player
    }

    fun quit(player: Player) {
        pluginManager.callEvent(PlayerQuitEvent(player))
        player.isOnline = false
        players -= player
        player.world.entities -= player
    }

    fun tick(times: Int = 1) = repeat(times) { scheduler.tick() }

    /** Loads the plugin that plugin.yml on the class path names, as Paper does, and enables it. */
    fun loadPlugin(dataFolder: File): JavaPlugin {
        val description = YamlConfiguration.loadConfiguration(
            javaClass.getResourceAsStream("/plugin.yml")!!.reader()
        )
        val plugin = Class.forName(description.getString("main")).getDeclaredConstructor().newInstance() as JavaPlugin
        plugin.init(this, dataFolder, description)
        val declared = description.getConfigurationSection("commands")
        for (name in declared?.getKeys(false) ?: emptySet()) {
            val aliases = declared!!.getList("$name.aliases")?.map { it.toString() } ?: emptyList()
            commands += PluginCommand(name, plugin, aliases, declared.getString("$name.usage") ?: "/$name")
        }
        pluginManager.enablePlugin(plugin)
        return plugin
    }

    /** Runs "label args..." as the sender; false when no command has that name or alias. */
    fun dispatchCommand(sender: CommandSender, line: String): Boolean {
        val words = line.trim().split(" ")
        val command = findCommand(words[0]) ?: return false
        if (!command.execute(sender, words[0], words.drop(1).toTypedArray())) sender.sendMessage(command.usage)
        return true
    }

    fun tabComplete(sender: CommandSender, line: String): List<String> {
        val words = line.split(" ")
        val command = findCommand(words[0]) ?: return emptyList()
        return command.tabCompleter?.onTabComplete(sender, command, words[0], words.drop(1).toTypedArray()) ?: emptyList()
    }

    private fun findCommand(label: String) =
        commands.firstOrNull { it.name.equals(label, true) || it.aliases.any { a -> a.equals(label, true) } }
}

class World(val name: String, val server: Server) {
    internal val entities = mutableListOf<Entity>()
    private val blockTypes = mutableMapOf<Triple<Int, Int, Int>, Material>()

    /** A new list each call, holding the living entities only. */
    val livingEntities: List<org.bukkit.entity.LivingEntity>
        get() = entities.filterIsInstance<org.bukkit.entity.LivingEntity>()

    fun getBlockAt(x: Int, y: Int, z: Int) = org.bukkit.block.Block(this, x, y, z)

    internal fun blockType(x: Int, y: Int, z: Int) = blockTypes[Triple(x, y, z)] ?: Material.AIR

    internal fun setBlockType(x: Int, y: Int, z: Int, type: Material) {
        blockTypes[Triple(x, y, z)] = type
    }

    fun spawnEntity(location: Location, type: org.bukkit.entity.EntityType): Entity =
        type.create(Location(this, location.x, location.y, location.z)).also { entities += it }

    fun <T : Entity> spawn(location: Location, clazz: Class<T>, function: java.util.function.Consumer<in T>): T {
        val type = org.bukkit.entity.EntityType.values().first { it.entityClass == clazz }
        // In this stub the entity is already in the world when function runs, unlike Bukkit, which
        // runs the consumer before the entity is added to the world.
        val entity = clazz.cast(spawnEntity(location, type))
        function.accept(entity)
        return entity
    }

    // There is no renderer: particles and sounds go nowhere.
    fun spawnParticle(particle: Particle, location: Location, count: Int, offsetX: Double, offsetY: Double, offsetZ: Double, extra: Double) {}

    fun playSound(location: Location, sound: Sound, volume: Float, pitch: Float) {}
}

class Location(var world: World, var x: Double, var y: Double, var z: Double) {
    val blockX get() = Math.floor(x).toInt()
    val blockY get() = Math.floor(y).toInt()
    val blockZ get() = Math.floor(z).toInt()
    val block get() = world.getBlockAt(blockX, blockY, blockZ)
    val chunk get() = Chunk()

    fun add(x: Double, y: Double, z: Double): Location {
        this.x += x
        this.y += y
        this.z += z
        return this
    }

    fun distance(other: Location): Double {
        require(other.world == world) { "Cannot measure distance between ${world.name} and ${other.world.name}" }
        return Math.sqrt((x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z))
    }

    fun clone() = Location(world, x, y, z)
}

/** Chunks are always loaded here. */
class Chunk {
    val isLoaded = true
    fun load() = true
}

data class NamespacedKey(val namespace: String, val key: String) {
    /**
     * This stub does not check the key, unlike Bukkit's NamespacedKey, which throws
     * IllegalArgumentException for characters outside lowercase letters, digits, dot, underscore,
     * hyphen and slash.
     */
    constructor(plugin: JavaPlugin, key: String) : this(plugin.name.lowercase(), key)
}

class Color private constructor(val argb: Int) {
    companion object {
        /**
         * This stub has no range check, so a component above 255 spills into the next one, unlike
         * Bukkit, which throws IllegalArgumentException for any component outside 0 to 255.
         */
        fun fromARGB(alpha: Int, red: Int, green: Int, blue: Int) = Color((alpha shl 24) or (red shl 16) or (green shl 8) or blue)
    }
}
