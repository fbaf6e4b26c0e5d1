package com.dradevel.heroPets

import java.util.UUID
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.Particle
import org.bukkit.Sound
import org.bukkit.attribute.Attribute
import org.bukkit.entity.Ageable
import org.bukkit.entity.EntityType
import org.bukkit.entity.Player
import org.bukkit.entity.Villager
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.event.player.PlayerInteractEntityEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.event.player.PlayerToggleSneakEvent
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.persistence.PersistentDataType
import org.bukkit.plugin.java.JavaPlugin

/**
 * Handles adopting pets, caring for them, fainting, menus, renaming, the backpack and the daycare
 * wand. All pet state lives in persistent data on the pet and its owner.
 */
class HeroPetsListener(private val plugin: JavaPlugin) : Listener {

    @EventHandler
    fun onHeroPetInteract(event: PlayerInteractEntityEvent) {
        val player = event.player
        val entity = event.rightClicked

        // Only Ageable entities can become pets, and every handler here ignores anything else.
        if (entity !is Ageable) return

        val itemInHand = player.inventory.itemInMainHand

        // These key names must match wherever the same data is read, because every pet field lives
        // in the entity's persistent data container.
        val ownerKey = NamespacedKey(plugin, "heropet_owner")
        val stateKey = NamespacedKey(plugin, "heropet_state")

        // ------------------ ADOPTION PHASE ------------------
        if (!entity.persistentDataContainer.has(ownerKey, PersistentDataType.STRING)) {
            if (itemInHand.type == Material.LEAD) {
                // This is cancelled before the adult check, so a lead used on an adult does not
                // leash it even though adoption is refused.
                event.isCancelled = true
                // One right click fires this event for each hand; only the main hand's adopts.
                if (event.hand != EquipmentSlot.HAND) return

                if (entity.isAdult) {
                    player.sendMessage("§cYou can only adopt baby animals! Try breeding them first.")
                    return
                }

                // --- LUCKPERMS LIMIT CHECKER ---

                // 1. Get the default limit from config
                var maxPets = plugin.config.getInt("default-pet-limit", 1)

                // 2. Check if LuckPerms support is enabled
                if (plugin.config.getBoolean("use-luckperms", false)) {
                    // The limit becomes the highest value among the default and every group the
                    // player matches. A group can raise the limit but never lower it below the
                    // default.
                    val groupsSection = plugin.config.getConfigurationSection("groups")

                    if (groupsSection != null) {
                        // Loop through every group you configured
                        for (groupName in groupsSection.getKeys(false)) {
                            // Check if the player actually has that group's permission
                            if (player.hasPermission("group.${groupName.lowercase()}")) {
                                // A group whose value is not an integer reads as 0, so it never
                                // raises the limit.
                                val groupLimit = groupsSection.getInt(groupName)

                                // If this group gives a higher limit than what we have, use it!
                                if (groupLimit > maxPets) {
                                    maxPets = groupLimit
                                }
                            }
                        }
                    }
                }

                // 3. Count how many pets they currently own IN THE WORLD
                val worldPets = player.world.livingEntities.count {
                    // Only loaded entities in the player's current world are counted, so pets in
                    // other worlds or in unloaded chunks do not count toward the limit.
                    it.persistentDataContainer.get(ownerKey, PersistentDataType.STRING) == player.uniqueId.toString()
                }

                // 4. Count how many pets are in their PC
                val petDataManager = (plugin as HeroPets).petDataManager
                val pcPets = petDataManager.getStoredPets(player.uniqueId.toString()).size

                // 5. The Ultimate Inventory Check
                val totalPetsOwned = worldPets + pcPets

                // The limit counts pets in this world plus pets stored in the PC. For example,
                // with a default of 1 and a matching group worth 3, two pets in the world and none
                // stored gives 2 < 3, so adoption goes ahead and reports "Owned: 3/3".
                if (totalPetsOwned >= maxPets) {
                    player.sendMessage("§cYou have reached your pet limit ($maxPets)! Upgrade your rank to own more.")
                    return
                }

                // ---------------------------------------------------------

                itemInHand.amount -= 1
                // The lead is used up before the adoption runs.
                entity.adoptAsHeroPet(player, plugin)

                player.world.spawnParticle(Particle.HEART, entity.location.add(0.0, 1.0, 0.0), 10, 0.5, 0.5, 0.5, 0.0)
                player.playSound(entity.location, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f)
                player.sendMessage("§aYou adopted a HeroPet! (Owned: ${totalPetsOwned + 1}/$maxPets)")
            }
            // Returning here without cancelling lets any other item use vanilla behaviour on
            // animals that have not been adopted.
            return
        }

        // ------------------ INTERACTION PHASE (For Adopted Pets) ------------------

        // 1. Check ownership FIRST
        val ownerUUID = entity.persistentDataContainer.get(ownerKey, PersistentDataType.STRING)
        // Clicks from anyone other than the owner fall through to vanilla behaviour, because the
        // cancel only happens below.
        if (ownerUUID != player.uniqueId.toString()) return

        event.isCancelled = true // Prevent opening normal Minecraft menus for your pets
        // The off hand's event of the same click is cancelled too, but only the main hand's event
        // uses the item, so nothing is fed, played with or used up twice.
        if (event.hand != EquipmentSlot.HAND) return

        // 2. Handle Fainted Pets (GOLDEN CARROT REVIVAL)
        if (entity.persistentDataContainer.get(stateKey, PersistentDataType.STRING) == "FAINTED") {
            if (itemInHand.type == Material.GOLDEN_CARROT) {
                itemInHand.amount -= 1
                // A revived pet always comes back on STAY, whatever state it had before fainting.
                entity.persistentDataContainer.set(stateKey, PersistentDataType.STRING, "STAY")

                val maxHealthAttribute = entity.getAttribute(Attribute.MAX_HEALTH)
                // When the entity has no max-health attribute, 10.0 is used, the same fallback the
                // faint handler uses.
                val maxHealth = maxHealthAttribute?.value ?: 10.0
                entity.health = maxHealth
                // This turns back on the AI that was switched off when the pet fainted.
                entity.setAI(true)

                entity.updatePetNametag(plugin)
                player.world.spawnParticle(Particle.TOTEM_OF_UNDYING, entity.location.add(0.0, 1.0, 0.0), 30, 0.5, 0.5, 0.5, 0.1)
                player.playSound(entity.location, Sound.ITEM_TOTEM_USE, 0.5f, 1.5f)
                player.sendMessage("§aYou revived your HeroPet!")
            } else {
                player.sendMessage("§cYour HeroPet is fainted! Right-click it with a Golden Carrot to revive it.")
            }
            return
        }

        // 3. GET NEEDS
        val happyKey = NamespacedKey(plugin, "heropet_happiness")
        val hungerKey = NamespacedKey(plugin, "heropet_hunger")
        val thirstKey = NamespacedKey(plugin, "heropet_thirst")

        // Needs that were never set are read as 100, which means full.
        val currentHappy = entity.persistentDataContainer.get(happyKey, PersistentDataType.INTEGER) ?: 100
        val currentHunger = entity.persistentDataContainer.get(hungerKey, PersistentDataType.INTEGER) ?: 100
        val currentThirst = entity.persistentDataContainer.get(thirstKey, PersistentDataType.INTEGER) ?: 100

        // 4. PLAY (Sticks Affect Happiness)
        if (itemInHand.type == Material.STICK) {
            // Capped at 100. For example, 90 becomes 100, not 110.
            val newHappy = minOf(currentHappy + 20, 100)
            entity.persistentDataContainer.set(happyKey, PersistentDataType.INTEGER, newHappy)

            entity.world.spawnParticle(Particle.HEART, entity.location.add(0.0, 1.0, 0.0), 5, 0.3, 0.3, 0.3, 0.0)

            // DYNAMIC SOUND SWITCH CASE
            val petSound = when (entity.type) {
                EntityType.COW, EntityType.MOOSHROOM -> Sound.ENTITY_COW_AMBIENT
                EntityType.PIG -> Sound.ENTITY_PIG_AMBIENT
                EntityType.SHEEP -> Sound.ENTITY_SHEEP_AMBIENT
                EntityType.CHICKEN -> Sound.ENTITY_CHICKEN_AMBIENT
                EntityType.CAT, EntityType.OCELOT -> Sound.ENTITY_CAT_PURREOW
                EntityType.HORSE -> Sound.ENTITY_HORSE_AMBIENT
                EntityType.DONKEY -> Sound.ENTITY_DONKEY_AMBIENT
                EntityType.WOLF -> Sound.ENTITY_WOLF_PANT
                else -> Sound.ENTITY_EXPERIENCE_ORB_PICKUP // Default fallback sound
            }

            player.playSound(entity.location, petSound, 1.0f, 1.5f)
            player.sendMessage("§aYou played with your pet! (+20% Happiness)")
            entity.updatePetNametag(plugin)
            return
        }

        // 5. FEED (Foods Affect Hunger)
        val validFoods = listOf(Material.APPLE, Material.CARROT, Material.SWEET_BERRIES)
        if (validFoods.contains(itemInHand.type)) {
            itemInHand.amount -= 1
            val newHunger = minOf(currentHunger + 20, 100)
            entity.persistentDataContainer.set(hungerKey, PersistentDataType.INTEGER, newHunger)

            entity.world.spawnParticle(Particle.HAPPY_VILLAGER, entity.location.add(0.0, 1.0, 0.0), 10, 0.3, 0.3, 0.3, 0.0)
            player.playSound(entity.location, Sound.ENTITY_GENERIC_EAT, 1.0f, 1.0f)
            player.sendMessage("§aYou fed your pet! (+20% Hunger)")
            entity.updatePetNametag(plugin)
            return
        }

        // 6. WATER (Buckets Affect Thirst)
        if (itemInHand.type == Material.WATER_BUCKET) {
            // Replace the water bucket with an empty bucket so it feels realistic
            player.inventory.setItemInMainHand(org.bukkit.inventory.ItemStack(Material.BUCKET))

            // Also capped at 100. For example, 85 becomes 100.
            val newThirst = minOf(currentThirst + 30, 100) // Water quenches thirst a bit faster (+30%)
            entity.persistentDataContainer.set(thirstKey, PersistentDataType.INTEGER, newThirst)

            entity.world.spawnParticle(Particle.SPLASH, entity.location.add(0.0, 1.0, 0.0), 20, 0.3, 0.3, 0.3, 0.0)
            player.playSound(entity.location, Sound.ENTITY_GENERIC_DRINK, 1.0f, 1.0f)
            player.sendMessage("§bYour pet drank some water! (+30% Thirst)")
            entity.updatePetNametag(plugin)
            return
        }

        // 7. UNLOCK UNIVERSAL PET BACKPACK (Sneak + Right Click with Chest)
        if (itemInHand.type == Material.CHEST && player.isSneaking) {
            // The backpack flag is stored on the player, not on the pet, so unlocking it through
            // any pet unlocks it for all of them.
            val backpackKey = NamespacedKey(plugin, "heropet_has_backpack")

            // Check if the player already has it
            if (player.persistentDataContainer.has(backpackKey, PersistentDataType.BYTE)) {
                player.sendMessage("§eYou have already unlocked the universal Pet Backpack!")
                return
            }

            // The chest is only used up when the backpack was not already unlocked.
            itemInHand.amount -= 1
            player.persistentDataContainer.set(backpackKey, PersistentDataType.BYTE, 1.toByte())

            entity.world.spawnParticle(Particle.ENCHANTED_HIT, entity.location.add(0.0, 1.0, 0.0), 30, 0.5, 0.5, 0.5, 0.1)
            player.playSound(entity.location, Sound.ENTITY_DONKEY_CHEST, 1.0f, 1.0f)
            player.sendMessage("§aYou unlocked the Universal Pet Backpack! All your pets now share this storage.")
            return
        }

        // 8. MOUNT (Empty Hand - Any Pet)
        if (itemInHand.type == Material.AIR && player.isSneaking) {
            // Sneaking with an empty hand puts the pet on the player. The non-sneaking branch
            // below does the reverse and puts the player on the pet.
            if (!player.passengers.contains(entity)) {
                player.addPassenger(entity)
                player.sendMessage("§eYour HeroPet hopped onto your shoulders!")
            }
            return
        }

        // 9. RIDE (Empty Hand - Level 30)
        if (itemInHand.type == Material.AIR && !player.isSneaking) {
            val levelKey = NamespacedKey(plugin, "heropet_level")
            val level = entity.persistentDataContainer.get(levelKey, PersistentDataType.INTEGER) ?: 1

            // A pet with no stored level counts as level 1.
            if (level >= 30) {
                // Don't ride a pet that is sitting on the player's shoulders
                if (player.passengers.contains(entity)) return

                // Only mount if the player isn't already riding it
                if (!entity.passengers.contains(player)) {
                    entity.addPassenger(player)

                    player.world.spawnParticle(Particle.HEART, entity.location.add(0.0, 1.0, 0.0), 5, 0.3, 0.3, 0.3, 0.0)
                    player.playSound(entity.location, Sound.ENTITY_HORSE_SADDLE, 1.0f, 1.0f)
                    player.sendMessage("§aYou mounted your Level 30 HeroPet!")
                }
            } else {
                player.sendMessage("§cYour pet must be Level 30 to ride! (Currently Level $level)")
            }
            return
        }
    }

    @EventHandler
    fun onHeroPetDamage(event: EntityDamageEvent) {
        val entity = event.entity as? Ageable ?: return
        val ownerKey = NamespacedKey(plugin, "heropet_owner")
        val stateKey = NamespacedKey(plugin, "heropet_state")

        if (!entity.persistentDataContainer.has(ownerKey, PersistentDataType.STRING)) return

        // Ignore damage if pet is already fainted
        if (entity.persistentDataContainer.get(stateKey, PersistentDataType.STRING) == "FAINTED") {
            // Fainted pets take no damage at all. Fire ticks are cleared so the pet stops burning
            // even though the damage events are cancelled.
            event.isCancelled = true
            entity.fireTicks = 0
            return
        }

        // Check if the incoming damage will kill the pet
        if (event.finalDamage >= entity.health) {

            // --- CHECK FOR HARDCORE MODE ---
            if (plugin.config.getBoolean("hardcore-death-mode", false)) {

                // 1. Remove the hologram so it doesn't float in the sky
                val hologramUUIDStr = entity.persistentDataContainer.get(NamespacedKey(plugin, "heropet_hologram_uuid"), PersistentDataType.STRING)
                // If the stored hologram id is malformed or the hologram is not loaded, the
                // hologram is left in place and the death still goes ahead.
                if (hologramUUIDStr != null) {
                    val hologramUUID = try { UUID.fromString(hologramUUIDStr) } catch (e: Exception) { null }
                    val hologram = hologramUUID?.let { plugin.server.getEntity(it) }
                    hologram?.remove()
                }

                // 2. Notify the owner of the permanent loss!
                val ownerUUIDStr = entity.persistentDataContainer.get(ownerKey, PersistentDataType.STRING) ?: return
                // If the stored owner id is malformed, the method returns without cancelling, so
                // the hardcore death still happens.
                val ownerUUID = try { UUID.fromString(ownerUUIDStr) } catch (e: Exception) { return }
                val owner = Bukkit.getPlayer(ownerUUID)
                // An offline owner gets no notice.
                owner?.sendMessage("§4§lTRAGEDY! §cYour HeroPet has died permanently!")

                // 3. Let Bukkit complete the natural death (don't cancel the event)
                return
            }
            // --- END HARDCORE CHECK ---

            // If Hardcore mode is OFF, continue with the normal fainting logic:

            // Cancel the actual death so the mob stays in the world
            event.isCancelled = true

            // Set state to FAINTED so they can't move or attack
            entity.persistentDataContainer.set(stateKey, PersistentDataType.STRING, "FAINTED")

            // Heal them back to full health behind the scenes
            val maxHealthAttribute = entity.getAttribute(Attribute.MAX_HEALTH)
            val maxHealth = maxHealthAttribute?.value ?: 10.0
            // The pet is healed to full so that the cancelled hit cannot kill it. Until it is
            // revived, the fainted state is what keeps it out of action.
            entity.health = maxHealth
            entity.fireTicks = 0
            entity.setAI(false)

            entity.updatePetNametag(plugin)
            entity.world.spawnParticle(Particle.LARGE_SMOKE, entity.location.add(0.0, 0.8, 0.0), 10, 0.3, 0.3, 0.3, 0.0)

            // Notify the owner
            val ownerUUIDStr = entity.persistentDataContainer.get(ownerKey, PersistentDataType.STRING) ?: return
            // The pet is already fainted and healed at this point. A malformed owner id only skips
            // the teleport and the notice.
            val ownerUUID = try { UUID.fromString(ownerUUIDStr) } catch (e: Exception) { return }
            val owner = Bukkit.getPlayer(ownerUUID)
            if (owner != null && owner.isOnline) {
                // A fainted pet has its AI turned off, so it is moved to the owner if the owner is
                // online and left where it fell otherwise.
                entity.teleport(owner.location)
                owner.sendMessage("§cYour HeroPet fainted! Use a Golden Carrot to revive it.")
                owner.playSound(owner.location, Sound.ENTITY_WOLF_WHINE, 1.0f, 0.5f)
            }
        } else {
            // It didn't die, just took some hits. Update the hearts above their head!
            plugin.server.scheduler.runTaskLater(plugin, Runnable {
                // Health drops only after the damage event finishes, so the nametag is redrawn one
                // tick later; redrawn now, it would still show the health from before the hit.
                entity.updatePetNametag(plugin)
            }, 1L)
        }
    }

    // --- DISMOUNT HEROPET ON SNEAK ---
    @EventHandler
    fun onPlayerSneak(event: PlayerToggleSneakEvent) {
        // We only care when they START sneaking
        if (!event.isSneaking) return

        val player = event.player
        // If nothing is riding them, ignore
        if (player.passengers.isEmpty()) return

        val ownerKey = NamespacedKey(plugin, "heropet_owner")

        // Check if what is riding them is actually their pet!
        val petPassenger = player.passengers.firstOrNull {
            // Only the player's own Ageable pet is taken down. Any other passengers stay where
            // they are.
            it is Ageable && it.persistentDataContainer.get(ownerKey, PersistentDataType.STRING) == player.uniqueId.toString()
        }

        if (petPassenger != null) {
            // Force them to dismount
            player.removePassenger(petPassenger)

            // Teleport the pet to their current location so it doesn't vanish
            petPassenger.teleport(player.location)

            player.playSound(player.location, Sound.ENTITY_ITEM_PICKUP, 1.0f, 0.5f)
            player.sendMessage("§eYou put your HeroPet down.")
        }
    }

    // --- CHAT RENAMER ---
    @EventHandler
    fun onPlayerChat(event: AsyncPlayerChatEvent) {
        val player = event.player

        // Check if this player has a HeroPet waiting to be renamed
        val renameKey = NamespacedKey(plugin, "heropet_rename_target")
        // Chat is only taken over while a rename target is pending. All other messages pass
        // through unchanged.
        if (!player.persistentDataContainer.has(renameKey, PersistentDataType.STRING)) return

        // If they do, cancel the chat message so it doesn't go to the server!
        event.isCancelled = true

        // The pending flag is removed before the lookup, so the next message is normal chat even
        // if the pet cannot be found.
        val petUUIDStr = player.persistentDataContainer.get(renameKey, PersistentDataType.STRING) ?: return

        // Clear the waiting state immediately
        player.persistentDataContainer.remove(renameKey)

        // Take what they typed
        val newName = event.message
            .take(20) // Max 20 characters

        // We must run this on the main thread because they are typing asynchronously
        plugin.server.scheduler.runTask(plugin, Runnable {
            // This runs on the main thread. A malformed id, an unloaded pet or a non-Ageable
            // entity all end in the "could not find" message.
            val petUUID = try { UUID.fromString(petUUIDStr) } catch (e: Exception) { null }
            val pet = petUUID?.let { plugin.server.getEntity(it) as? Ageable }
            if (pet != null) {
                // Save the new custom name to their PDC
                pet.persistentDataContainer.set(NamespacedKey(plugin, "heropet_custom_name"), PersistentDataType.STRING, newName)
                pet.updatePetNametag(plugin)

                player.sendMessage("§aPet successfully renamed to §d$newName§a!")
                player.playSound(player.location, Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 2.0f)
            } else {
                player.sendMessage("§cCould not find the pet to rename!")
            }
        })
    }

    // --- CONTROL PANEL GUI CLICK LISTENER ---
    @EventHandler
    fun onMenuClick(event: InventoryClickEvent) {
        val player = event.whoClicked as? Player ?: return
        val clickedItem = event.currentItem ?: return

        // --- 1. THE PET SELECTION MENU ---
        if (event.view.title == "§dYour Active Pets") {
            // Menus are told apart only by their exact title, so these strings must match the
            // titles used when the menus are opened.
            event.isCancelled = true // Stop them from taking items out of the menu!

            // Try to read the pet's UUID from the clicked item
            val petUUIDStr = clickedItem.itemMeta?.persistentDataContainer?.get(NamespacedKey(plugin, "menu_pet_uuid"), PersistentDataType.STRING)

            // Items without a pet id tag do nothing, but the click is still cancelled.
            if (petUUIDStr != null) {
                val petUUID = try { UUID.fromString(petUUIDStr) } catch (e: Exception) { null }

                // Look up the specific pet
                val targetPet = petUUID?.let { plugin.server.getEntity(it) as? Ageable }

                if (targetPet != null) {
                    // Open the Control Panel for THIS specific pet!
                    player.openPetControlPanel(targetPet, plugin)
                } else {
                    player.sendMessage("§cCould not locate that pet! It might be in an unloaded chunk.")
                }
            }
            return // We are done handling the menu click
        }

        // --- 2. THE ACTUAL PET CONTROL PANEL MENU ---
        if (event.view.title == "§dPet Control Panel") {
            event.isCancelled = true

            // --- BACK BUTTON LOGIC ---
            if (clickedItem.type == Material.BOOK) {
                player.openActivePetsMenu(plugin)
                player.playSound(player.location, Sound.UI_BUTTON_CLICK, 1.0f, 1.0f)
                return
            }

            // Try to read the pet's UUID directly from the clicked button!
            val petUUIDStr = clickedItem.itemMeta?.persistentDataContainer?.get(NamespacedKey(plugin, "target_pet_uuid"), PersistentDataType.STRING)
            // A missing tag gives a null string. UUID.fromString then throws, and the exception is
            // caught here as a null id.
            val petUUID = try { UUID.fromString(petUUIDStr) } catch (e: Exception) { null }

            // Buttons whose pet is not loaded do nothing at all.
            val targetPet = petUUID?.let { plugin.server.getEntity(it) as? Ageable } ?: return

            when (clickedItem.type) {
                Material.LEAD -> {
                    player.closeInventory()

                    // First, put EVERYONE on STAY
                    val ownerKey = NamespacedKey(plugin, "heropet_owner")
                    val stateKey = NamespacedKey(plugin, "heropet_state")

                    // Every loaded pet the player owns is set to STAY first, so only the selected
                    // one is left on FOLLOW. Fainted pets stay fainted until a Golden Carrot.
                    for (world in plugin.server.worlds) {
                        for (entity in world.livingEntities) {
                            if (entity is Ageable && entity.persistentDataContainer.get(ownerKey, PersistentDataType.STRING) == player.uniqueId.toString() &&
                                entity.persistentDataContainer.get(stateKey, PersistentDataType.STRING) != "FAINTED") {
                                entity.persistentDataContainer.set(stateKey, PersistentDataType.STRING, "STAY")
                            }
                        }
                    }

                    // Then, ONLY set the selected pet to FOLLOW
                    targetPet.persistentDataContainer.set(stateKey, PersistentDataType.STRING, "FOLLOW")

                    // Announce it
                    val petName = targetPet.customName ?: "Pet"
                    player.sendMessage("§a$petName is now following you!")
                }

                Material.BARRIER -> {
                    player.closeInventory()
                    targetPet.persistentDataContainer.set(NamespacedKey(plugin, "heropet_state"), PersistentDataType.STRING, "STAY")
                    targetPet.pathfinder.stopPathfinding()

                    val petName = targetPet.customName ?: "Pet"
                    player.sendMessage("§e$petName will now stay here.")
                }

                Material.ENDER_PEARL -> {
                    player.closeInventory()
                    targetPet.teleport(player.location)
                    targetPet.world.spawnParticle(Particle.PORTAL, targetPet.location, 50, 0.5, 0.5, 0.5, 0.1)
                    player.playSound(player.location, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f)

                    val petName = targetPet.customName ?: "Pet"
                    player.sendMessage("§aSummoned $petName to you!")
                }

                Material.WRITABLE_BOOK -> {
                    player.closeInventory()
                    // Set the "Waiting for Chat" flag on the player's PDC
                    player.persistentDataContainer.set(NamespacedKey(plugin, "heropet_rename_target"), PersistentDataType.STRING, targetPet.uniqueId.toString())
                    player.sendMessage("§ePlease type the new name for your pet in chat (Max 20 chars):")
                }

                // THE BACKPACK OPENER
                Material.CHEST -> {
                    val hasBackpack = player.persistentDataContainer.has(NamespacedKey(plugin, "heropet_has_backpack"), PersistentDataType.BYTE)

                    if (!hasBackpack) {
                        player.playSound(player.location, Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f)
                    } else {
                        player.closeInventory()
                        // The backpack is opened with 27 slots and saved from its close event
                        // under the same title, so the stored contents follow that size.
                        val plugin = plugin as HeroPets

                        // Create a 27-slot inventory for the player
                        val backpackInv = Bukkit.createInventory(player, 27, "§6HeroPet Backpack")

                        // Load their saved items
                        backpackInv.contents = plugin.petDataManager.getBackpack(player.uniqueId.toString())

                        // Open the chest for the player!
                        player.openInventory(backpackInv)
                        player.playSound(player.location, Sound.BLOCK_CHEST_OPEN, 1.0f, 1.0f)
                    }
                }

                // --- HIDE/SHOW STATS TOGGLE ---
                Material.NAME_TAG -> {
                    player.closeInventory()

                    val statsKey = NamespacedKey(plugin, "heropet_stats_hidden")
                    // A missing value counts as visible, so the first toggle hides the stats.
                    val currentStatsState = targetPet.persistentDataContainer.get(statsKey, PersistentDataType.STRING)

                    if (currentStatsState == "HIDDEN") {
                        // If currently hidden, reveal them!
                        targetPet.persistentDataContainer.set(statsKey, PersistentDataType.STRING, "VISIBLE")
                        player.sendMessage("§aYour HeroPet's hologram stats are now §lVISIBLE§a!")
                    } else {
                        // If currently visible/null, hide them!
                        targetPet.persistentDataContainer.set(statsKey, PersistentDataType.STRING, "HIDDEN")
                        player.sendMessage("§eYour HeroPet's hologram stats are now §lHIDDEN§e!")
                    }

                    // Instantly refresh the hologram
                    targetPet.updatePetNametag(plugin)
                }

                // The profile paper does nothing.
                else -> {}
            }
            return
        }

        // --- 3. THE PC STORAGE MENU CLICK ---
        if (event.view.title == "§bHeroPet PC Storage") {
            event.isCancelled = true // Stop the player from stealing the GUI items!

            // Did they click the 'Store Active Pet' button?
            if (clickedItem.type == Material.ENDER_CHEST) {
                // The menu is closed before storing, and a false result means there was no active
                // pet to store.
                player.closeInventory()
                val stored = player.storeActivePet(plugin)
                if (!stored) {
                    player.sendMessage("§cYou don't have an active HeroPet to store right now!")
                }
                return
            }

            // Did they click on a pet to retrieve it?
            val petId = clickedItem.itemMeta?.persistentDataContainer?.get(NamespacedKey(plugin, "pc_pet_id"), PersistentDataType.STRING)

            if (petId != null) {
                player.closeInventory()

                // Find the matching pet's data in the DataManager
                val plugin = plugin as HeroPets
                val storedPets = plugin.petDataManager.getStoredPets(player.uniqueId.toString())
                // Pets are matched by the id written on the menu item. If no stored pet has that
                // id, the error message is sent.
                val petToRetrieve = storedPets.find { it.id == petId }

                if (petToRetrieve != null) {
                    player.retrieveFromPC(petToRetrieve, plugin)
                } else {
                    player.sendMessage("§cError reading pet data from the PC!")
                }
            }
        }
    }

    // --- SAVE THE BACKPACK WHEN CLOSED ---
    @EventHandler
    fun onBackpackClose(event: InventoryCloseEvent) {
        // Any inventory closed with this exact title is saved as the player's backpack.
        if (event.view.title == "§6HeroPet Backpack") {
            val player = event.player as Player
            val plugin = plugin as HeroPets

            // Save the exact items inside the player's UUID
            plugin.petDataManager.saveBackpack(player.uniqueId.toString(), event.inventory.contents)
            player.playSound(player.location, Sound.BLOCK_CHEST_CLOSE, 1.0f, 1.0f)
        }
    }

    // --- LOGOUT PROTECTION ---
    @EventHandler
    fun onPlayerQuit(event: PlayerQuitEvent) {
        // Every active pet is packed into the PC when the player quits.
        val player = event.player

        // As soon as they log out, instantly pack up their pets into their PC!
        player.storeAllActivePets(plugin)
    }

    // --- DAYCARE WAND SELECTION ---
    @EventHandler
    fun onWandInteract(event: org.bukkit.event.player.PlayerInteractEvent) {
        val player = event.player
        val item = event.item ?: return
        // Only clicks on a block are handled, so clicks in the air are ignored.
        val block = event.clickedBlock ?: return

        // 1. Check if the player is holding the specific Daycare Wand
        if (item.hasItemMeta()) {
            // hasItemMeta was checked just above.
            val meta = item.itemMeta!!
            // Only items carrying the daycare wand marker are handled, and block breaking or
            // placing with them is cancelled.
            if (meta.persistentDataContainer.has(NamespacedKey(plugin, "heropet_daycare_wand"), PersistentDataType.BYTE)) {

                // Stop them from breaking/placing blocks with it
                event.isCancelled = true

                val pdc = player.persistentDataContainer
                val loc = block.location

                // 2. Handle Left-Click (Position 1)
                if (event.action == org.bukkit.event.block.Action.LEFT_CLICK_BLOCK) {
                    // Only position 1 records a Y value, so the height comes from the first
                    // corner. For example, left-clicking (10, 64, 20) and then right-clicking (30,
                    // 70, 40) keeps y = 64.
                    pdc.set(NamespacedKey(plugin, "daycare_x1"), PersistentDataType.INTEGER, loc.blockX)
                    pdc.set(NamespacedKey(plugin, "daycare_z1"), PersistentDataType.INTEGER, loc.blockZ)
                    pdc.set(NamespacedKey(plugin, "daycare_y"), PersistentDataType.INTEGER, loc.blockY)

                    player.playSound(loc, Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.0f)
                    player.sendMessage("§aPosition 1 set to (${loc.blockX}, ${loc.blockZ})")
                }
                // 3. Handle Right-Click (Position 2)
                else if (event.action == org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) {
                    pdc.set(NamespacedKey(plugin, "daycare_x2"), PersistentDataType.INTEGER, loc.blockX)
                    pdc.set(NamespacedKey(plugin, "daycare_z2"), PersistentDataType.INTEGER, loc.blockZ)

                    player.playSound(loc, Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 2.0f)
                    player.sendMessage("§dPosition 2 set to (${loc.blockX}, ${loc.blockZ})")
                }

                // 4. Once both corners are stored, hand the area on to the player's daycare
                // villager, which is where the daycare tasks read it from.
                val x1 = pdc.get(NamespacedKey(plugin, "daycare_x1"), PersistentDataType.INTEGER) ?: return
                val z1 = pdc.get(NamespacedKey(plugin, "daycare_z1"), PersistentDataType.INTEGER) ?: return
                val y = pdc.get(NamespacedKey(plugin, "daycare_y"), PersistentDataType.INTEGER) ?: return
                val x2 = pdc.get(NamespacedKey(plugin, "daycare_x2"), PersistentDataType.INTEGER) ?: return
                val z2 = pdc.get(NamespacedKey(plugin, "daycare_z2"), PersistentDataType.INTEGER) ?: return
                val daycareOwnerKey = NamespacedKey(plugin, "daycare_owner")

                // A player without a villager in this world gets one at the centre of the area,
                // with its AI off so that it stays where pets are sent back to.
                val villager = block.world.livingEntities.firstOrNull {
                    it is Villager && it.persistentDataContainer.get(daycareOwnerKey, PersistentDataType.STRING) == player.uniqueId.toString()
                } as? Villager ?: block.world.spawn(Location(block.world, (x1 + x2) / 2.0 + 0.5, y + 1.0, (z1 + z2) / 2.0 + 0.5), Villager::class.java) {
                    it.setAI(false)
                }

                val villagerPdc = villager.persistentDataContainer
                villagerPdc.set(daycareOwnerKey, PersistentDataType.STRING, player.uniqueId.toString())
                villagerPdc.set(NamespacedKey(plugin, "daycare_minX"), PersistentDataType.INTEGER, minOf(x1, x2))
                villagerPdc.set(NamespacedKey(plugin, "daycare_maxX"), PersistentDataType.INTEGER, maxOf(x1, x2))
                villagerPdc.set(NamespacedKey(plugin, "daycare_minZ"), PersistentDataType.INTEGER, minOf(z1, z2))
                villagerPdc.set(NamespacedKey(plugin, "daycare_maxZ"), PersistentDataType.INTEGER, maxOf(z1, z2))
                player.sendMessage("§aDaycare area set!")
            }
        }
    }
}
