// Stand-in for the Paper API: enables plugins and delivers events to their @EventHandler methods.
package org.bukkit.plugin

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.plugin.java.JavaPlugin

class PluginManager {
    private class Handler(val listener: Listener, val method: Method, val plugin: JavaPlugin)

    private val handlers = mutableListOf<Handler>()

    fun registerEvents(listener: Listener, plugin: JavaPlugin) {
        for (method in listener.javaClass.methods) {
            if (method.isAnnotationPresent(EventHandler::class.java) && method.parameterCount == 1) {
                handlers += Handler(listener, method, plugin)
            }
        }
    }

    /** Every handler whose parameter type the event is, in the order registered, cancelled or not. */
    fun callEvent(event: Event) {
        for (handler in handlers.filter { it.method.parameterTypes[0].isInstance(event) }) {
            try {
                handler.method.invoke(handler.listener, event)
            } catch (e: InvocationTargetException) {
                throw e.cause!!
            }
        }
    }

    fun enablePlugin(plugin: JavaPlugin) = plugin.onEnable()

    /** Calls onDisable, then drops the plugin's tasks and listeners. */
    fun disablePlugin(plugin: JavaPlugin) {
        plugin.onDisable()
        plugin.server.scheduler.cancelTasks(plugin)
        handlers.removeAll { it.plugin == plugin }
    }
}
