/*
 * Runs a Bukkit plugin that turns owned mobs into pets. Pet state lives in each entity's
 * persistent data container under heropet_* keys, and daycares are villagers tagged with
 * daycare_owner and min/max X/Z bounds. onEnable creates PetDataManager, registers the listener
 * and the heropet command, and starts repeating timers that mostly rescan every living entity in
 * every world. Several timers read and write the same happiness, hunger, thirst, level and xp keys
 * at different intervals, so one pet's stats are shaped by all of them together. Positions are
 * pushed to PetDataManager, which is saved periodically and again on disable.
 */
package com.dradevel.heroPets

import java.util.UUID
import org.bukkit.Bukkit
import org.bukkit.NamespacedKey
import org.bukkit.Particle
import org.bukkit.Sound
import org.bukkit.attribute.Attribute
import org.bukkit.entity.Ageable
import org.bukkit.entity.Mob
import org.bukkit.entity.Villager
import org.bukkit.persistence.PersistentDataType
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.potion.PotionEffect
import org.bukkit.potion.PotionEffectType

/**
 * Plugin entry point. Every timer is registered with this instance, so the scheduler cancels them
 * all when the plugin is disabled.
 */
class HeroPets : JavaPlugin() {
    /**
     * Assigned first in onEnable. onDisable and the data-save timers dereference it, so reading it
     * before onEnable runs throws UninitializedPropertyAccessException.
     */
    lateinit var petDataManager: PetDataManager

    override fun onEnable() {
        logger.info("HeroPets is starting up!")
        petDataManager = PetDataManager(this)
        // Copies the bundled config.yml to the data folder only if none exists yet. startAuraTask
        // reads default-effect and pet-effects.<TYPE> from this config on every run.
        saveDefaultConfig()

        // One listener instance is registered for the plugin's lifetime. It receives the plugin,
        // which gives it access to petDataManager and config.
        server.pluginManager.registerEvents(HeroPetsListener(this), this)

        // getCommand returns null when heropet is not declared in plugin.yml. In that case the let
        // block is skipped and the command stays unregistered without an error.
        getCommand("heropet")?.let {
            // A single HeroPetsCommand object serves as both executor and tab completer.
            val commandHandler = HeroPetsCommand(this)
            it.setExecutor(commandHandler)
            it.tabCompleter = commandHandler
        }
        // These calls only schedule repeating timers. When each timer first fires is set by its
        // own delay argument, ranging from 0 ticks (follow, aura, cosmetics) up to 6000 ticks
        // (happiness decay, asynchronous save).
        startFollowTask()
        startHappinessDecayTask()
        startVitalsTask()
        startAuraTask()
        startDataSaveTask()
        startCosmeticsTask()
        startXPTask()
        startDaycareEnforcerTask()
    }

    override fun onDisable() {
        logger.info("HeroPets is shutting down safely.")
        // Performs a final save through saveToDiskSync at shutdown, once the periodic asynchronous
        // save from startDataSaveTask no longer runs.
        petDataManager.saveToDiskSync()
    }

    /**
     * Every 10 ticks, pulls each FOLLOW-state mob toward its online owner when both are in the
     * same world. Beyond 15 blocks the pet teleports onto the owner, between 3 and 15 blocks it
     * pathfinds at speed 1.5, and within 3 blocks it is left alone. For example, a pet 20 blocks
     * away teleports, while one 8 blocks away walks.
     */
    private fun startFollowTask() {
        // Keys are created once, outside the Runnable, and reused on every tick.
        val ownerKey = NamespacedKey(this, "heropet_owner")
        val stateKey = NamespacedKey(this, "heropet_state")

        server.scheduler.runTaskTimer(this, Runnable {
            for (world in server.worlds) {
                for (entity in world.livingEntities) {
                    // pathfinder.moveTo exists only on Mob, so non-Mob living entities are skipped
                    // even if they carry pet tags.
                    if (entity !is Mob) continue

                    val state = entity.persistentDataContainer.get(stateKey, PersistentDataType.STRING)
                    if (state != "FOLLOW") continue // Only pets in FOLLOW state move after their owner

                    val ownerString = entity.persistentDataContainer.get(ownerKey, PersistentDataType.STRING) ?: continue
                    // A malformed owner string skips just this entity rather than ending the whole
                    // tick.
                    val ownerUUID = try { UUID.fromString(ownerString) } catch (e: Exception) { continue }
                    // getPlayer returns null for an offline owner, so pets of offline owners stay
                    // where they are.
                    val owner = Bukkit.getPlayer(ownerUUID)

                    // Location.distance throws when the two locations are in different worlds, so
                    // the same-world check has to come before the measurement.
                    if (owner != null && owner.isOnline && owner.world == entity.world) {
                        (entity as? Ageable)?.updatePetNametag(this)
                        val distance = entity.location.distance(owner.location)

                        if (distance > 15.0) {
                            entity.teleport(owner.location)
                        } else if (distance > 3.0) {
                            entity.pathfinder.moveTo(owner.location, 1.5)
                        }
                    }
                }
            }
        }, 0L, 10L)
    }

    /**
     * Every 6000 ticks (5 minutes), after an initial 5-minute delay, lowers heropet_happiness by 5
     * on any living entity with an owner tag, with no type or state filter. A missing value counts
     * as 100, so an untouched pet goes from 100 to 95 on the first run.
     */
    private fun startHappinessDecayTask() {
        val happinessKey = NamespacedKey(this, "heropet_happiness")
        val ownerKey = NamespacedKey(this, "heropet_owner")

        server.scheduler.runTaskTimer(this, Runnable {
            for (world in server.worlds) {
                for (entity in world.livingEntities) {
                    if (entity.persistentDataContainer.has(ownerKey, PersistentDataType.STRING)) {
                        val currentHappy = entity.persistentDataContainer.get(happinessKey, PersistentDataType.INTEGER) ?: 100
                        var newHappy = currentHappy - 5
                        // Floors at 0, so a happiness of 3 becomes 0 rather than -2.
                        if (newHappy < 0) newHappy = 0
                        entity.persistentDataContainer.set(happinessKey, PersistentDataType.INTEGER, newHappy)
                    }
                }
            }
        }, 6000L, 6000L)
    }

    /**
     * Every 40 ticks, gives each online player one potion effect per Ageable pet of theirs in
     * their current world whose happiness is at least 80. The effect lasts 60 ticks, longer than
     * the 40-tick period, so it stays active without gaps while the pet remains happy. It lapses
     * roughly a second after happiness drops below 80.
     */
    private fun startAuraTask() {
        server.scheduler.runTaskTimer(this, Runnable {
            val ownerKey = NamespacedKey(this, "heropet_owner")
            val happyKey = NamespacedKey(this, "heropet_happiness")

            for (player in server.onlinePlayers) {
                // Only entities in the player's own world are considered. Ownership is matched by
                // comparing the stored owner string exactly with the player's UUID string.
                val activePets = player.world.livingEntities.filter {
                    it is Ageable && it.persistentDataContainer.get(ownerKey, PersistentDataType.STRING) == player.uniqueId.toString()
                }

                for (pet in activePets) {
                    val happy = pet.persistentDataContainer.get(happyKey, PersistentDataType.INTEGER) ?: 100

                    if (happy >= 80) {
                        val entityTypeName = pet.type.name
                        // Config is read for each pet on each run, so changes to the loaded config
                        // take effect on the next run. LUCK is used when default-effect is absent.
                        val defaultEffectString = config.getString("default-effect", "LUCK") ?: "LUCK"
                        // Per-type override keyed by the entity type name, e.g. pet-effects.WOLF
                        // for a wolf. It falls back to the default effect when no override exists.
                        val effectString = config.getString("pet-effects.$entityTypeName", defaultEffectString) ?: defaultEffectString

                        // Matches the configured string against effect type names
                        // case-insensitively. An unknown name yields null, and that pet grants
                        // nothing.
                        val effectType = PotionEffectType.values().firstOrNull { it.name.equals(effectString, ignoreCase = true) }

                        if (effectType != null) {
                            // Amplifier 0 means level I. The three flags make the effect ambient,
                            // hide its particles and keep its icon.
                            player.addPotionEffect(PotionEffect(effectType, 60, 0, true, false, true))
                        }
                    }
                }
            }
        }, 0L, 40L)
    }

    /**
     * Sets up two timers. Every 200 ticks on the main thread, it reports each owned entity's world
     * and coordinates to petDataManager. Every 6000 ticks asynchronously, it asks petDataManager
     * to save.
     */
    private fun startDataSaveTask() {
        val ownerKey = NamespacedKey(this, "heropet_owner")
        server.scheduler.runTaskTimer(this, Runnable {
            for (world in server.worlds) {
                for (entity in world.livingEntities) {
                    // Any living entity with an owner tag is reported, keyed by the owner UUID
                    // string and the entity's own UUID.
                    val ownerUUID = entity.persistentDataContainer.get(ownerKey, PersistentDataType.STRING) ?: continue
                    petDataManager.updatePetLocation(
                        ownerUUID, entity.uniqueId.toString(), world.name, entity.location.x, entity.location.y, entity.location.z
                    )
                }
            }
        }, 200L, 200L)

        // Runs off the main thread. Entity positions are therefore gathered by the synchronous
        // timer above, and only the save call happens here.
        server.scheduler.runTaskTimerAsynchronously(this, Runnable { petDataManager.saveToDiskAsync() }, 6000L, 6000L)
    }

    /**
     * Every 2400 ticks, processes each owned Ageable pet that is not FAINTED. It takes 5 from
     * happiness, hunger and thirst. If all three are still at least 80, it either heals 2 health
     * or, at full health, adds one xp. It warns the owner when any stat reaches 0, then writes
     * everything back. Missing stats default to 100, level to 1 and xp to 0.
     */
    private fun startVitalsTask() {
        server.scheduler.runTaskTimer(this, Runnable {
            for (world in server.worlds) {
                for (entity in world.livingEntities) {
                    // The owner key is rebuilt for each entity. Only Ageable entities with an
                    // owner tag count as pets here.
                    if (entity !is Ageable || !entity.persistentDataContainer.has(NamespacedKey(this, "heropet_owner"), PersistentDataType.STRING)) continue

                    // If the pet is already fainted, do not count down vitals
                    if (entity.persistentDataContainer.get(NamespacedKey(this, "heropet_state"), PersistentDataType.STRING) == "FAINTED") continue

                    val happyKey = NamespacedKey(this, "heropet_happiness")
                    val hungKey = NamespacedKey(this, "heropet_hunger")
                    val thirstKey = NamespacedKey(this, "heropet_thirst")
                    val lvlKey = NamespacedKey(this, "heropet_level")
                    val xpKey = NamespacedKey(this, "heropet_xp")

                    var happy = entity.persistentDataContainer.get(happyKey, PersistentDataType.INTEGER) ?: 100
                    var hunger = entity.persistentDataContainer.get(hungKey, PersistentDataType.INTEGER) ?: 100
                    var thirst = entity.persistentDataContainer.get(thirstKey, PersistentDataType.INTEGER) ?: 100
                    var level = entity.persistentDataContainer.get(lvlKey, PersistentDataType.INTEGER) ?: 1
                    var xp = entity.persistentDataContainer.get(xpKey, PersistentDataType.INTEGER) ?: 0

                    // Passive decay per cycle
                    happy = (happy - 5).coerceAtLeast(0)
                    hunger = (hunger - 5).coerceAtLeast(0)
                    thirst = (thirst - 5).coerceAtLeast(0)

                    // Trigger Level Up logic
                    if (happy >= 80 && hunger >= 80 && thirst >= 80) {
                        // Decay ran first, so a pet needs 85 or more in each stat beforehand to
                        // qualify: 85 becomes 80 and passes, 84 becomes 79 and fails. Without a
                        // MAX_HEALTH attribute, the cap is taken as 10.0.
                        val maxHealth = entity.getAttribute(Attribute.MAX_HEALTH)?.value ?: 10.0
                        if (entity.health < maxHealth) {
                            // Heals 2 per cycle, capped at the maximum, so 7 of 8 becomes 8, not
                            // 9. XP only accrues once the pet is at full health.
                            entity.health = (entity.health + 2.0).coerceAtMost(maxHealth) // Heal if hurt
                        } else {
                            // Each qualifying full-health cycle adds one xp, and the tenth resets
                            // xp to 0 and raises level by one, about 20 minutes of sustained good
                            // vitals. startXPTask also writes heropet_xp and heropet_level, so
                            // both tasks advance the same counters.
                            xp++
                            if (xp >= 10) { // Needs 10 cycles to level up
                                xp = 0
                                level++
                                entity.getAttribute(Attribute.MAX_HEALTH)?.baseValue = maxHealth + 2.0
                                // getLocation returns a copy, so add(0, 1, 0) raises only the
                                // particle spawn point, not the pet.
                                entity.world.spawnParticle(Particle.HAPPY_VILLAGER, entity.location.add(0.0, 1.0, 0.0), 15, 0.5, 0.5, 0.5, 0.0)
                            }
                        }
                    }

                    // Notify warning if vitals drop critically low
                    if (happy <= 0 || hunger <= 0 || thirst <= 0) {
                        val ownerStr = entity.persistentDataContainer.get(NamespacedKey(this, "heropet_owner"), PersistentDataType.STRING) ?: ""
                        val uuid = try { UUID.fromString(ownerStr) } catch(e: Exception) { return@Runnable }
                        // Checked after decay, so a stat that reached 0 this cycle triggers the
                        // warning. It repeats every cycle while the stat stays at 0. Offline
                        // owners get nothing because getPlayer returns null.
                        Bukkit.getPlayer(uuid)?.sendMessage("§c⚠ Your HeroPet is suffering! Check its vitals!")
                    }

                    // Values are written back only at the end, so the level-up and warning checks
                    // above use this cycle's decayed numbers.
                    entity.persistentDataContainer.set(happyKey, PersistentDataType.INTEGER, happy)
                    entity.persistentDataContainer.set(hungKey, PersistentDataType.INTEGER, hunger)
                    entity.persistentDataContainer.set(thirstKey, PersistentDataType.INTEGER, thirst)
                    entity.persistentDataContainer.set(lvlKey, PersistentDataType.INTEGER, level)
                    entity.persistentDataContainer.set(xpKey, PersistentDataType.INTEGER, xp)

                    // Called after the writes, so anything it reads from the container sees this
                    // cycle's values.
                    entity.updatePetNametag(this)
                }
            }
        }, 2400L, 2400L) // Runs every 2 minutes (2400 ticks)
    }

    // Runs every 0.5 seconds (10 ticks) for smooth particle trails
    private fun startCosmeticsTask() {
        // Every 10 ticks, skips FAINTED pets, draws one END_ROD particle above pets at level 10 or
        // higher, and keeps isGlowing in step with level 20 or higher. Any owned living entity
        // qualifies here, not only Ageable ones.
        val ownerKey = NamespacedKey(this, "heropet_owner")
        val levelKey = NamespacedKey(this, "heropet_level")

        server.scheduler.runTaskTimer(this, Runnable {
            for (world in server.worlds) {
                for (entity in world.livingEntities) {
                    if (!entity.persistentDataContainer.has(ownerKey, PersistentDataType.STRING)) continue

                    val state = entity.persistentDataContainer.get(NamespacedKey(this, "heropet_state"), PersistentDataType.STRING)
                    if (state == "FAINTED") continue

                    // Level defaults to 1, so a pet with no stored level gets neither effect.
                    val level = entity.persistentDataContainer.get(levelKey, PersistentDataType.INTEGER) ?: 1

                    // Level 10+: Add a soft End Rod particle trail
                    if (level >= 10) {
                        entity.world.spawnParticle(
                            Particle.END_ROD,
                            entity.location.add(0.0, 0.5, 0.0),
                            1, 0.3, 0.3, 0.3, 0.0
                        )
                    }

                    // Level 20+: the pet glows
                    if (level >= 20 && !entity.isGlowing) {
                        // Glowing is only written when it differs from the wanted state, so
                        // dropping below level 20 also turns it off. FAINTED pets are skipped
                        // before this point, so their glow stays as it was.
                        entity.isGlowing = true
                    } else if (level < 20 && entity.isGlowing) {
                        entity.isGlowing = false
                    }
                }
            }
        }, 0L, 10L) // 10 ticks = 0.5 seconds
    }

    // Updates vitals, daycare bonuses and XP of all pets
    private fun startXPTask() {
        // Every 1200 ticks, first maps each daycare owner UUID to a villager. Then, for each
        // owned, non-FAINTED Ageable pet, it raises or lowers vitals depending on whether the pet
        // stands inside its owner's daycare box. It also awards xp and levels the pet up against a
        // threshold of level × 10.
        server.scheduler.runTaskTimer(this, Runnable {
            val ownerKey = NamespacedKey(this, "heropet_owner")
            val happyKey = NamespacedKey(this, "heropet_happiness")
            val hungerKey = NamespacedKey(this, "heropet_hunger")
            val thirstKey = NamespacedKey(this, "heropet_thirst")

            val levelKey = NamespacedKey(this, "heropet_level")
            val xpKey = NamespacedKey(this, "heropet_xp")

            // 1. Index all active Daycare Services (Owner UUID -> Villager)
            val activeDaycares = mutableMapOf<String, Villager>()
            // Rebuilt on every run. If one owner has several daycare villagers, the last one
            // iterated wins and the others are ignored.
            for (world in server.worlds) {
                for (entity in world.livingEntities) {
                    if (entity is Villager && entity.persistentDataContainer.has(NamespacedKey(this, "daycare_owner"), PersistentDataType.STRING)) {
                        // has() was checked on the line above, which is what the !! relies on.
                        val daycareOwner = entity.persistentDataContainer.get(NamespacedKey(this, "daycare_owner"), PersistentDataType.STRING)!!
                        activeDaycares[daycareOwner] = entity
                    }
                }
            }

            // 2. Process All Active Pets
            for (world in server.worlds) {
                for (entity in world.livingEntities) {
                    // Ensure it's a valid pet that isn't currently fainted
                    if (entity !is Ageable || !entity.persistentDataContainer.has(ownerKey, PersistentDataType.STRING)) continue
                    if (entity.persistentDataContainer.get(NamespacedKey(this, "heropet_state"), PersistentDataType.STRING) == "FAINTED") continue

                    // Relies on the has() check a few lines above for the !!.
                    val ownerUUIDStr = entity.persistentDataContainer.get(ownerKey, PersistentDataType.STRING)!!
                    val owner = server.getPlayer(UUID.fromString(ownerUUIDStr))
                    // Used in chat messages. Pets without a custom name are called "Your Pet".
                    val customName = entity.persistentDataContainer.get(NamespacedKey(this, "heropet_custom_name"), PersistentDataType.STRING) ?: "Your Pet"

                    var happy = entity.persistentDataContainer.get(happyKey, PersistentDataType.INTEGER) ?: 100
                    var hunger = entity.persistentDataContainer.get(hungerKey, PersistentDataType.INTEGER) ?: 100
                    var thirst = entity.persistentDataContainer.get(thirstKey, PersistentDataType.INTEGER) ?: 100

                    // 3. Check Daycare Boundaries using the daycare's stored coordinates
                    var inDaycare = false
                    var isLargeDaycare = false

                    val daycare = activeDaycares[ownerUUIDStr]
                    // A pet in a different world from its owner's daycare villager is treated as
                    // outside the daycare.
                    if (daycare != null && daycare.world == entity.world) {
                        val daycarePdc = daycare.persistentDataContainer
                        // A missing bound reads as 0.
                        val minX = daycarePdc.get(NamespacedKey(this, "daycare_minX"), PersistentDataType.INTEGER) ?: 0
                        val maxX = daycarePdc.get(NamespacedKey(this, "daycare_maxX"), PersistentDataType.INTEGER) ?: 0
                        val minZ = daycarePdc.get(NamespacedKey(this, "daycare_minZ"), PersistentDataType.INTEGER) ?: 0
                        val maxZ = daycarePdc.get(NamespacedKey(this, "daycare_maxZ"), PersistentDataType.INTEGER) ?: 0

                        val loc = entity.location
                        // Bounds are inclusive block coordinates on X and Z only. Y is ignored, so
                        // a pet above or below the box still counts as inside.
                        if (loc.blockX in minX..maxX && loc.blockZ in minZ..maxZ) {
                            inDaycare = true
                            // Counts blocks inclusively. With minX 0, maxX 9, minZ 0 and maxZ 9,
                            // the area is 10 × 10 = 100, which counts as large; a 9 × 11 box is 99
                            // and counts as small.
                            val area = (maxX - minX + 1) * (maxZ - minZ + 1)
                            isLargeDaycare = area >= 100
                        }
                    }

                    var xpGained = 0

                    // 4. Calculate Happiness / Hunger / Thirst and XP
                    if (inDaycare) {
                        // A large daycare adds 15 to each stat and always gives 1 xp. A small one
                        // adds 5 and gives 1 xp with roughly even odds. Stats are capped at 100.
                        val statBoost = if (isLargeDaycare) 15 else 5
                        happy = (happy + statBoost).coerceAtMost(100)
                        hunger = (hunger + statBoost).coerceAtMost(100)
                        thirst = (thirst + statBoost).coerceAtMost(100)

                        // Daycare Bonus XP
                        if (isLargeDaycare) xpGained = 1
                        else if (Math.random() > 0.5) xpGained = 1

                        entity.world.spawnParticle(Particle.HEART, entity.location.add(0.0, 1.0, 0.0), 2, 0.3, 0.3, 0.3, 0.0)
                    } else {
                        // Penalties for being in the wild
                        happy = (happy - 5).coerceAtLeast(0)
                        hunger = (hunger - 5).coerceAtLeast(0)
                        thirst = (thirst - 5).coerceAtLeast(0)

                        // Low stat warnings
                        if (happy < 30 || hunger < 30 || thirst < 30) {
                            // Fires on each run while any stat is under 30 after this run's decay,
                            // so 34 dropping to 29 triggers it. Player.playSound plays the whine
                            // at the owner's position for that owner only.
                            owner?.sendMessage("§c§lWARNING: §c$customName needs your attention! Check their vitals.")
                            owner?.playSound(owner.location, Sound.ENTITY_WOLF_WHINE, 1.0f, 0.8f)
                        }

                        // Outside Bonus XP (only if stats are decent)
                        if (happy > 50 && hunger > 50 && thirst > 50) xpGained = 2
                    }

                    // Save updated stats back to the Pet
                    entity.persistentDataContainer.set(happyKey, PersistentDataType.INTEGER, happy)
                    entity.persistentDataContainer.set(hungerKey, PersistentDataType.INTEGER, hunger)
                    entity.persistentDataContainer.set(thirstKey, PersistentDataType.INTEGER, thirst)

                    // 5. Process Level Up Logic
                    if (xpGained > 0) {
                        // Level and xp are read only when xp was earned, so pets that earned
                        // nothing keep their stored values untouched.
                        var level = entity.persistentDataContainer.get(levelKey, PersistentDataType.INTEGER) ?: 1
                        var xp = entity.persistentDataContainer.get(xpKey, PersistentDataType.INTEGER) ?: 0

                        // The threshold grows with level, and at most one level is gained per run.
                        // At level 3 the pet needs 30: with 29 xp plus 2 it has 31, becomes level
                        // 4 and carries 1 xp over.
                        val xpNeeded = level * 10
                        xp += xpGained

                        if (xp >= xpNeeded) {
                            level++
                            xp -= xpNeeded
                            entity.persistentDataContainer.set(levelKey, PersistentDataType.INTEGER, level)

                            // Increase physical max health permanently as they grow stronger
                            val maxHp = entity.getAttribute(Attribute.MAX_HEALTH)
                            // Adds 2 to the base max health, assuming 10.0 if the attribute is
                            // missing. It then sets health to the resulting total, which fully
                            // heals the pet.
                            val currentMax = maxHp?.baseValue ?: 10.0
                            maxHp?.baseValue = currentMax + 2.0
                            entity.health = maxHp?.value ?: 10.0 // Fully heal on level up

                            // Cosmetic Level Up Effects
                            entity.world.spawnParticle(Particle.HAPPY_VILLAGER, entity.location.add(0.0, 1.0, 0.0), 30, 0.5, 0.5, 0.5, 0.0)
                            entity.world.playSound(entity.location, Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f)
                            owner?.sendMessage("§d§lLEVEL UP! §a$customName has reached §lLevel $level§a!")
                        }
                        // xp is saved whether or not a level was gained, so partial progress
                        // persists between runs.
                        entity.persistentDataContainer.set(xpKey, PersistentDataType.INTEGER, xp)
                    }

                    // Update their nametag so players can see the new level above their head
                    entity.updatePetNametag(this)
                }
            }
            // Runs every 60 seconds (1200 ticks)
        }, 1200L, 1200L)
    }
    // Runs every second (20 ticks) to enforce daycare boundaries
    private fun startDaycareEnforcerTask() {
        // Every 20 ticks, keeps non-following pets tied to their owner's daycare using a
        // heropet_in_daycare byte tag. Entering the box sets the tag. Leaving it while tagged
        // teleports the pet back to the villager if it is within 20 blocks, or clears the tag if
        // it is farther. FOLLOW pets lose the tag and are skipped.
        server.scheduler.runTaskTimer(this, Runnable {
            val ownerKey = NamespacedKey(this, "heropet_owner")
            val stateKey = NamespacedKey(this, "heropet_state")
            val daycareTagKey = NamespacedKey(this, "heropet_in_daycare")

            // Build an index of all active Daycare Services
            val activeDaycares = mutableMapOf<String, Villager>()
            // Builds the same owner-to-villager index as startXPTask, rebuilt every second, with
            // the last villager found winning per owner.
            for (world in server.worlds) {
                for (entity in world.livingEntities) {
                    if (entity is Villager && entity.persistentDataContainer.has(NamespacedKey(this, "daycare_owner"), PersistentDataType.STRING)) {
                        val daycareOwner = entity.persistentDataContainer.get(NamespacedKey(this, "daycare_owner"), PersistentDataType.STRING)!!
                        activeDaycares[daycareOwner] = entity
                    }
                }
            }

            // Scan for pets and enforce boundaries
            for (world in server.worlds) {
                for (entity in world.livingEntities) {
                    if (entity !is Ageable || !entity.persistentDataContainer.has(ownerKey, PersistentDataType.STRING)) continue

                    val ownerUUIDStr = entity.persistentDataContainer.get(ownerKey, PersistentDataType.STRING)!!
                    val state = entity.persistentDataContainer.get(stateKey, PersistentDataType.STRING)
                    val daycare = activeDaycares[ownerUUIDStr]

                    // 1. Manage FOLLOW state tracking
                    if (state == "FOLLOW") {
                        // Once the tag is cleared, a pet switched from FOLLOW back to another
                        // state is not pulled back until it walks into the box again.
                        if (entity.persistentDataContainer.has(daycareTagKey, PersistentDataType.BYTE)) {
                            entity.persistentDataContainer.remove(daycareTagKey) // Following pets are no longer tied to the daycare
                        }
                        continue
                    }

                    // 2. Enforce Daycare Boundaries for pets not following their owner
                    if (daycare != null && daycare.world == entity.world) {
                        val daycarePdc = daycare.persistentDataContainer
                        val minX = daycarePdc.get(NamespacedKey(this, "daycare_minX"), PersistentDataType.INTEGER) ?: 0
                        val maxX = daycarePdc.get(NamespacedKey(this, "daycare_maxX"), PersistentDataType.INTEGER) ?: 0
                        val minZ = daycarePdc.get(NamespacedKey(this, "daycare_minZ"), PersistentDataType.INTEGER) ?: 0
                        val maxZ = daycarePdc.get(NamespacedKey(this, "daycare_maxZ"), PersistentDataType.INTEGER) ?: 0

                        val loc = entity.location
                        // Uses the same inclusive X/Z box check as startXPTask, with Y ignored.
                        val isInsideNow = loc.blockX in minX..maxX && loc.blockZ in minZ..maxZ
                        val wasInDaycare = entity.persistentDataContainer.has(daycareTagKey, PersistentDataType.BYTE)

                        // The tag records entry, so a pet that was never inside is not pulled in.
                        // The 20-block limit is measured from the villager, not the box edge, so a
                        // pet can be well outside a large box and still be returned.
                        if (isInsideNow && !wasInDaycare) {
                            // Pet just stepped inside: tag it as being in the daycare
                            entity.persistentDataContainer.set(daycareTagKey, PersistentDataType.BYTE, 1.toByte())
                        }
                        else if (!isInsideNow && wasInDaycare) {
                            // Pet left the daycare area
                            if (loc.distance(daycare.location) > 20.0) {
                                // More than 20 blocks away: clear the tag, the pet is no longer held in the daycare
                                entity.persistentDataContainer.remove(daycareTagKey)
                            } else {
                                // Still close by: teleport it back to the daycare
                                entity.teleport(daycare.location)
                                // entity.location is read after the teleport, so the particles
                                // appear at the daycare villager's position.
                                entity.world.spawnParticle(Particle.PORTAL, entity.location, 20, 0.5, 0.5, 0.5, 0.0)
                            }
                        }
                    }
                }
            }
        }, 20L, 20L) // 20 ticks = 1 second
    }
}
