// Stand-in for the Paper server's start: one world, the plugin loaded from plugin.yml with its data
// folder at plugins/HeroPets, 20 ticks a second, and each console line run as a console command
// until "stop" or the end of the input, when the plugin is disabled.
package org.bukkit

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

private const val END_OF_INPUT = "stop"

fun main() {
    val server = Server()
    server.createWorld("world")
    val plugin = server.loadPlugin(File("plugins/HeroPets"))
    val lines = LinkedBlockingQueue<String>()
    // Console lines are read on their own thread and run between ticks on this one.
    thread(isDaemon = true) {
        generateSequence(::readLine).forEach { lines.put(it) }
        lines.put(END_OF_INPUT)
    }
    while (true) {
        val line = lines.poll(50, TimeUnit.MILLISECONDS)?.trim()
        if (line == END_OF_INPUT) break
        if (!line.isNullOrEmpty() && !server.dispatchCommand(server.console, line)) println("Unknown command: $line")
        server.tick()
    }
    server.pluginManager.disablePlugin(plugin)
}
