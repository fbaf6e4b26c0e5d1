// Stand-in for the Paper API: commands that plugin.yml declares, their senders and handlers.
package org.bukkit.command

import org.bukkit.plugin.java.JavaPlugin

interface CommandSender {
    val name: String
    fun sendMessage(message: String)
    fun hasPermission(name: String): Boolean
}

interface CommandExecutor {
    fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean
}

interface TabCompleter {
    fun onTabComplete(sender: CommandSender, command: Command, label: String, args: Array<out String>): List<String>?
}

open class Command(val name: String)

class PluginCommand(name: String, val plugin: JavaPlugin, val aliases: List<String>, val usage: String) : Command(name) {
    private var executor: CommandExecutor? = null
    var tabCompleter: TabCompleter? = null

    fun setExecutor(executor: CommandExecutor?) {
        this.executor = executor
    }

    /** True when there is no executor, as nothing ran to fail. */
    fun execute(sender: CommandSender, label: String, args: Array<String>) = executor?.onCommand(sender, this, label, args) ?: true
}
