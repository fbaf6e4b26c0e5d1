// Stand-in for the Paper API: the scheduler, driven by the server's ticks. Delays and periods are
// in ticks; a delay of 0 runs at the next tick. Asynchronous tasks run on the tick as well.
package org.bukkit.scheduler

import org.bukkit.plugin.java.JavaPlugin

class BukkitTask internal constructor(val owner: JavaPlugin, internal val task: Runnable, internal var due: Long, internal val period: Long) {
    var isCancelled = false
        private set

    fun cancel() {
        isCancelled = true
    }
}

class BukkitScheduler {
    private val tasks = mutableListOf<BukkitTask>()
    private var currentTick = 0L

    fun runTask(plugin: JavaPlugin, task: Runnable) = schedule(plugin, task, 0, 0)
    fun runTaskAsynchronously(plugin: JavaPlugin, task: Runnable) = schedule(plugin, task, 0, 0)
    fun runTaskLater(plugin: JavaPlugin, task: Runnable, delay: Long) = schedule(plugin, task, delay, 0)
    fun runTaskTimer(plugin: JavaPlugin, task: Runnable, delay: Long, period: Long) = schedule(plugin, task, delay, period)
    fun runTaskTimerAsynchronously(plugin: JavaPlugin, task: Runnable, delay: Long, period: Long) = schedule(plugin, task, delay, period)

    fun cancelTasks(plugin: JavaPlugin) = tasks.filter { it.owner == plugin }.forEach { it.cancel() }

    private fun schedule(plugin: JavaPlugin, task: Runnable, delay: Long, period: Long) =
        BukkitTask(plugin, task, currentTick + maxOf(delay, 1), period).also { tasks += it }

    /** Runs the tasks due on the next tick, in the order they were scheduled. */
    internal fun tick() {
        currentTick++
        for (task in tasks.filter { it.due <= currentTick }) {
            if (task.isCancelled) continue
            task.task.run()
            if (task.period > 0) task.due += task.period else task.cancel()
        }
        tasks.removeAll { it.isCancelled }
    }
}
