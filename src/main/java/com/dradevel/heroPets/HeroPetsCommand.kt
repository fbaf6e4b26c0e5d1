/*
 * Handles the /hp command: an admin config reload first, then pet actions that only a player may
 * use. A pet is any Ageable living entity whose persistent data stores the sender's UUID under the
 * owner key, and its state (FOLLOW, STAY or FAINTED) and chosen name sit under other persistent
 * keys. The menu and teleport actions scan every world the server lists for owned pets. Follow,
 * rename, stay and stats act on the first owned pet found within a 50-block box, and refuse if
 * that pet is fainted. Tab completion offers the same action words and adds reload only for
 * senders with the admin permission.
 */
package com.dradevel.heroPets

import org.bukkit.NamespacedKey
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter
import org.bukkit.entity.Player
import org.bukkit.persistence.PersistentDataType
import org.bukkit.plugin.java.JavaPlugin

/**
 * Keeps the plugin to build namespaced keys, reach the server's worlds and config, and hand to the
 * menu and nametag helpers.
 */
class HeroPetsCommand(private val plugin: JavaPlugin) : CommandExecutor, TabCompleter {

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        if (args.isEmpty()) {
            sender.sendMessage("§cUsage: /hp <menu|pc|follow|stay|tpto|tpme|rename|stats|reload>")
            return true
        }

        // Lowercasing makes the action word case-insensitive, so "/hp Follow" works. Later
        // arguments keep their case until each branch decides otherwise.
        val action = args[0].lowercase()

        // Handle Admin Reload Command Independent of Player
        if (action == "reload") {
            // This check comes before the Player check below, so the console can reload too.
            if (!sender.hasPermission("heropets.admin")) {
                sender.sendMessage("§cYou do not have permission to use this command.")
                return true
            }
            // The command only reloads the config, and the confirmation is sent whatever the
            // config contains.
            plugin.reloadConfig()
            sender.sendMessage("§aHeroPets config reloaded successfully!")
            return true
        }

        if (sender !is Player) {
            sender.sendMessage("Only players can manage pets.")
            return true
        }

        // Only accept actual pet commands
        val validActions = listOf("follow", "stay", "tpto", "tpme", "rename", "stats", "menu", "pc")
        if (action !in validActions) {
            sender.sendMessage("§cInvalid argument. Use 'follow', 'stay', 'tpto', 'tpme', 'rename', 'stats', 'menu', 'pc', or 'reload'.")
            return true
        }

        // Keys are built again on each call. They compare by namespace and key, so they match keys
        // built the same way elsewhere.
        val ownerKey = NamespacedKey(plugin, "heropet_owner")
        val stateKey = NamespacedKey(plugin, "heropet_state")
        val ownerUUID = sender.uniqueId.toString()

        // The pet PC needs no pet lookup, so it returns before any entity scan.
        if (action == "pc") {
            sender.openPetPC(plugin)
            return true
        }

        if (action == "menu") {
            var followingPet: org.bukkit.entity.Ageable? = null
            for (world in plugin.server.worlds) {
                for (entity in world.livingEntities) {
                    if (entity is org.bukkit.entity.Ageable) {
                        if (entity.persistentDataContainer.get(ownerKey, PersistentDataType.STRING) == ownerUUID) {
                            if (entity.persistentDataContainer.get(stateKey, PersistentDataType.STRING) == "FOLLOW") {
                                followingPet = entity
                                break
                            }
                        }
                    }
                }
                if (followingPet != null) break
            }
            
            // A following pet opens its control panel directly. With none, the list of active pets
            // opens instead.
            if (followingPet != null) {
                sender.openPetControlPanel(followingPet, plugin)
            } else {
                sender.openActivePetsMenu(plugin)
            }
            return true
        }

        // Teleport commands search all worlds instead of requiring a pet nearby
        if (action == "tpto" || action == "tpme") {
            // Any Monster within 15 blocks on each axis blocks both teleport directions.
            var nearbyMob: org.bukkit.entity.Monster? = null
            for (entity in sender.getNearbyEntities(15.0, 15.0, 15.0)) {
                if (entity is org.bukkit.entity.Monster) {
                    nearbyMob = entity
                    break
                }
            }
            
            if (nearbyMob != null) {
                sender.sendMessage("§cYou cannot teleport safely! There are monsters nearby.")
                return true
            }

            // Only tpme checks for liquid, because there the pet lands at the player's own feet.
            if (action == "tpme" && sender.location.block.isLiquid) {
                sender.sendMessage("§cIt is not safe to summon your HeroPet here! You are standing in liquid.")
                return true
            }

            var targetName: String? = null
            if (args.size > 1) {
                // The name is joined and lowercased, so "/hp tpto Sir Fluffy" becomes "sir fluffy"
                // and matches a stored "Sir Fluffy". Without a name, the first owned pet found is
                // used, whatever its state.
                targetName = args.drop(1).joinToString(" ").lowercase()
            }

            var foundPet: org.bukkit.entity.Ageable? = null
            for (world in plugin.server.worlds) {
                for (entity in world.livingEntities) {
                    if (entity is org.bukkit.entity.Ageable) {
                        if (entity.persistentDataContainer.get(ownerKey, PersistentDataType.STRING) == ownerUUID) {
                            // The match uses the stored custom name, not the visible customName,
                            // so nametag formatting does not affect the lookup.
                            val petNameRaw = entity.persistentDataContainer.get(NamespacedKey(plugin, "heropet_custom_name"), PersistentDataType.STRING)
                            val petName = petNameRaw?.lowercase()
                            
                            if (targetName == null || petName == targetName) {
                                foundPet = entity
                                break
                            }
                        }
                    }
                }
                if (foundPet != null) break
            }

            if (foundPet != null) {
                if (action == "tpto") {
                    sender.teleport(foundPet.location)
                    sender.sendMessage("§aTeleported to your HeroPet!")
                } else {
                    foundPet.teleport(sender.location)
                    // Particles spawn at the pet's new position, which is next to the player.
                    foundPet.world.spawnParticle(org.bukkit.Particle.PORTAL, foundPet.location, 50, 0.5, 0.5, 0.5, 0.1)
                    sender.sendMessage("§aYour HeroPet has been teleported to you!")
                }
                // The sound plays at the player's location in both cases. After tpto that location
                // is the pet's spot.
                sender.playSound(sender.location, org.bukkit.Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1f)
                return true
            }
            
            var errStr = "§cCould not find an active HeroPet"
            // The lowercased name is echoed back, for example "Could not find an active HeroPet
            // named 'rex'!".
            if (targetName != null) errStr += " named '$targetName'"
            sender.sendMessage("$errStr!")
            return true
        }

        // Unlike teleport, this lookup ignores names and picks whichever owned pet comes first in
        // the nearby list.
        val nearbyPet = sender.getNearbyEntities(50.0, 50.0, 50.0).firstOrNull {
            it is org.bukkit.entity.Ageable && it.persistentDataContainer.get(ownerKey, PersistentDataType.STRING) == ownerUUID
        } as? org.bukkit.entity.Ageable

        if (nearbyPet == null) {
            sender.sendMessage("§cNo HeroPet found nearby! Make sure they are close to you, or use /hp tpme.")
            return true
        }

        // Prevent fainted pets from responding to commands
        if (nearbyPet.persistentDataContainer.get(stateKey, PersistentDataType.STRING) == "FAINTED") {
            sender.sendMessage("§cYour HeroPet is fainted! Revive it first with a Golden Carrot.")
            return true
        }

        when (action) {
            "follow" -> {
                // Gather ALL of the player's pets and set them to STAY first, except fainted ones,
                // which only a Golden Carrot brings back
                for (world in plugin.server.worlds) {
                    for (entity in world.livingEntities) {
                        if (entity is org.bukkit.entity.Ageable && entity.persistentDataContainer.get(ownerKey, PersistentDataType.STRING) == ownerUUID &&
                            entity.persistentDataContainer.get(stateKey, PersistentDataType.STRING) != "FAINTED") {
                            entity.persistentDataContainer.set(stateKey, PersistentDataType.STRING, "STAY")
                        }
                    }
                }
                // The sweep above also set this pet to STAY, so it is set to FOLLOW afterwards and
                // ends up the only following pet among those scanned.
                nearbyPet.persistentDataContainer.set(stateKey, PersistentDataType.STRING, "FOLLOW")
                // This reads the visible name, which may differ from the stored custom name. If
                // the visible name is null, it falls back to generic wording.
                val customName = nearbyPet.customName ?: "Your HeroPet"
                sender.sendMessage("§a$customName is now following you! (All other pets told to stay).")
            }

            "rename" -> {
                // A rename with no words after it stops here and leaves the stored name unchanged.
                if (args.size < 2) {
                    sender.sendMessage("§cUsage: /hp rename <name>")
                    return true
                }
                
                val newName = args.drop(1).joinToString(" ")
                // The length is counted after joining with spaces, so "Sir Fluffy" counts as 10
                // characters. Colour codes typed into the name count too.
                if (newName.length > 20) {
                    sender.sendMessage("§cThat name is too long! Max 20 characters.")
                    return true
                }

                nearbyPet.persistentDataContainer.set(NamespacedKey(plugin, "heropet_custom_name"), PersistentDataType.STRING, newName)
                // The name is stored first so that the nametag refresh reads the new value.
                nearbyPet.updatePetNametag(plugin)
                
                sender.sendMessage("§aYour HeroPet's name has been changed to §d$newName§a!")
            }

            "stay" -> {
                nearbyPet.persistentDataContainer.set(stateKey, PersistentDataType.STRING, "STAY")
                // Stopping pathfinding drops any path the pet is already walking, so it halts at
                // once instead of finishing its route.
                nearbyPet.pathfinder.stopPathfinding()
                sender.sendMessage("§eYour HeroPet will now stay and wander in this area.")
            }

            "stats" -> {
                val statsKey = NamespacedKey(plugin, "heropet_stats_hidden")
                // A missing value counts as visible, so the first /hp stats on a pet hides its
                // stats.
                val currentStatsState = nearbyPet.persistentDataContainer.get(statsKey, PersistentDataType.STRING)
                
                if (currentStatsState == "HIDDEN") {
                    nearbyPet.persistentDataContainer.set(statsKey, PersistentDataType.STRING, "VISIBLE")
                    sender.sendMessage("§aYour HeroPet's hologram stats are now §lVISIBLE§a!")
                } else {
                    nearbyPet.persistentDataContainer.set(statsKey, PersistentDataType.STRING, "HIDDEN")
                    sender.sendMessage("§eYour HeroPet's hologram stats are now §lHIDDEN§e! (You can still see them if you aim at the pet).")
                }
                
                // Refresh nametag instantly
                nearbyPet.updatePetNametag(plugin)
            }
        }
        return true
    }

    /**
     * Only the first argument gets suggestions. Later positions return an empty list, which in
     * Bukkit shows nothing rather than player names.
     */
    override fun onTabComplete(sender: CommandSender, command: Command, label: String, args: Array<out String>): List<String>? {
        if (args.size == 1) {
            val options = mutableListOf("follow", "stay", "tpto", "tpme", "rename", "stats", "menu", "pc")
            if (sender.hasPermission("heropets.admin")) {
                options.add("reload")
            }
            // The prefix match ignores case, so typing "T" suggests tpto and tpme.
            return options.filter { it.startsWith(args[0], ignoreCase = true) }
        }
        return emptyList()
    }
}
