package com.dradevel.heroPets

import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.java.JavaPlugin
import java.io.File
import java.util.UUID

class PetDataManager(private val plugin: JavaPlugin) {

    private val file = File(plugin.dataFolder, "data.yml")
    private lateinit var config: YamlConfiguration

    init {
        if (!file.exists()) {
            file.parentFile.mkdirs()
            file.createNewFile()
        }
        // A freshly created empty file loads as an empty configuration, so every read returns its
        // default.
        config = YamlConfiguration.loadConfiguration(file)
    }

    /**
     * Updates the location data for a player's pet in memory.
     * Does NOT perform a disk write.
     */
    @Synchronized
    fun updatePetLocation(
        ownerUUID: String,
        petUUID: String,
        worldName: String,
        x: Double,
        y: Double,
        z: Double
    ) {
        // One entry per owner, so storing a new pet's location overwrites the previous pet's
        // values under the same path.
        val path = "pets.$ownerUUID"
        config.set("$path.petUUID", petUUID)
        config.set("$path.world", worldName)
        config.set("$path.x", x)
        config.set("$path.y", y)
        config.set("$path.z", z)
    }

    /**
     * Retrieves the last known location of a player's pet.
     */
    fun getPetLocation(ownerUUID: String): PetLocation? {
        val path = "pets.$ownerUUID"
        // Returns null when the owner has no entry or lacks petUUID or world; missing coordinates
        // read as 0.0.
        if (!config.contains(path)) return null

        return PetLocation(
            petUUID = config.getString("$path.petUUID") ?: return null,
            world = config.getString("$path.world") ?: return null,
            x = config.getDouble("$path.x"),
            y = config.getDouble("$path.y"),
            z = config.getDouble("$path.z")
        )
    }

    /**
     * Stores the pet's backpack contents and schedules a disk write.
     */
    @Synchronized
    fun saveBackpack(ownerUUID: String, items: Array<ItemStack?>) {
        // Null slots stay in the list, so each item keeps its slot position when read back.
        config.set("pets.$ownerUUID.backpack", items.toList())
        saveToDiskAsync() // Triggers an async disk write
    }

    /**
     * Retrieves the saved backpack contents, or an empty 27-slot array if none are stored.
     */
    @Suppress("UNCHECKED_CAST")
    fun getBackpack(ownerUUID: String): Array<ItemStack?> {
        // Missing or non-list data yields 27 empty slots, but a stored list comes back at its
        // saved length and is not padded to 27.
        val list = config.getList("pets.$ownerUUID.backpack") as? List<ItemStack?> ?: return arrayOfNulls(27)
        return list.toTypedArray()
    }

    // --- PC STORAGE METHODS ---

    /**
     * Saves a pet to the player's PC storage.
     */
    @Synchronized
    fun saveToPC(
        ownerUUID: String,
        type: String,
        name: String,
        level: Int,
        xp: Int,
        happy: Int,
        hunger: Int,
        thirst: Int
    ) {
        // Generate a unique ID for the PC entry
        val pcId = UUID.randomUUID().toString()
        // A fresh random key is made on each call, so saving the same pet twice creates two
        // separate entries.
        val path = "pc.$ownerUUID.$pcId"

        config.set("$path.type", type)
        config.set("$path.name", name)
        config.set("$path.level", level)
        config.set("$path.xp", xp)
        config.set("$path.happy", happy)
        config.set("$path.hunger", hunger)
        config.set("$path.thirst", thirst)

        saveToDiskAsync()
    }

    /**
     * Retrieves a list of stored pets for a player.
     */
    fun getStoredPets(ownerUUID: String): List<StoredPet> {
        val section = config.getConfigurationSection("pc.$ownerUUID") ?: return emptyList()
        val storedList = mutableListOf<StoredPet>()

        // Only direct children are read, giving one key per stored pet id.
        for (key in section.getKeys(false)) {
            val path = "pc.$ownerUUID.$key"
            storedList.add(
                StoredPet(
                    id = key,
                    entityType = config.getString("$path.type") ?: "PIG",
                    customName = config.getString("$path.name") ?: "Stored Pet",
                    level = config.getInt("$path.level"),
                    xp = config.getInt("$path.xp"),
                    happy = config.getInt("$path.happy"),
                    hunger = config.getInt("$path.hunger"),
                    thirst = config.getInt("$path.thirst")
                )
            )
        }
        return storedList
    }

    /**
     * Deletes a specific stored pet from a player's PC.
     */
    @Synchronized
    fun deleteFromPC(ownerUUID: String, id: String) {
        // Setting the path to null removes the whole entry with all its fields.
        config.set("pc.$ownerUUID.$id", null)
        saveToDiskAsync()
    }

    /**
     * Writes the data file to disk on an asynchronous task. The write and every change above hold
     * this manager's lock, so the main thread never changes the data while it is being written.
     */
    fun saveToDiskAsync() {
        plugin.server.scheduler.runTaskAsynchronously(plugin, Runnable {
            saveToDiskSync()
        })
    }

    /**
     * Writes the data file to disk on the calling thread.
     */
    @Synchronized
    fun saveToDiskSync() {
        config.save(file)
    }
}
