// Stand-in for the Paper API: the base of a plug-in's main class, with its server, data folder,
// logger and config.yml.
package org.bukkit.plugin.java

import java.io.File
import java.util.logging.Logger
import org.bukkit.Server
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.configuration.file.YamlConfiguration

abstract class JavaPlugin {
    lateinit var server: Server
        private set
    lateinit var dataFolder: File
        private set
    lateinit var description: YamlConfiguration
        private set
    val name get() = description.getString("name")!!
    val logger: Logger by lazy { Logger.getLogger(name) }
    private var loadedConfig: FileConfiguration? = null

    /** config.yml in the data folder, with the embedded config.yml as its defaults. */
    val config: FileConfiguration
        get() = loadedConfig ?: reloadConfig().let { loadedConfig!! }

    internal fun init(server: Server, dataFolder: File, description: YamlConfiguration) {
        this.server = server
        this.dataFolder = dataFolder
        this.description = description
    }

    open fun onEnable() {}

    open fun onDisable() {}

    fun getCommand(name: String) = server.commands.firstOrNull { it.plugin == this && it.name == name }

    /** Copies the embedded config.yml only when the file is missing. */
    fun saveDefaultConfig() {
        val file = File(dataFolder, "config.yml")
        if (file.exists()) return
        dataFolder.mkdirs()
        javaClass.getResourceAsStream("/config.yml")!!.use { file.writeBytes(it.readBytes()) }
    }

    fun reloadConfig() {
        loadedConfig = YamlConfiguration.loadConfiguration(File(dataFolder, "config.yml")).also {
            it.defaults = YamlConfiguration.loadConfiguration(javaClass.getResourceAsStream("/config.yml")!!.reader())
        }
    }
}
