/*
 * Extension functions keep each pet's state in persistent data containers. adoptAsHeroPet stamps
 * an Ageable with owner, state and stat keys, and updatePetNametag renders those keys into a
 * TextDisplay riding the mob, whose UUID is itself stored on the pet. The menu builders scan
 * loaded worlds for Ageables whose heropet_owner matches the player and turn them into inventory
 * items. Each item is tagged with a pet UUID (menu_pet_uuid, target_pet_uuid) or a stored id
 * (pc_pet_id) for later lookup. storeActivePet and storeAllActivePets copy stats into
 * HeroPets.petDataManager and then remove the hologram and the mob, while retrieveFromPC reverses
 * this by spawning and re-adopting. Every function that reaches petDataManager casts plugin to
 * HeroPets, so callers must pass that instance.
 */
package com.dradevel.heroPets

import java.util.UUID
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.TextDecoration
import org.bukkit.Bukkit
import org.bukkit.Color
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.attribute.Attribute
import org.bukkit.entity.Ageable
import org.bukkit.entity.Display
import org.bukkit.entity.EntityType
import org.bukkit.entity.Player
import org.bukkit.entity.TextDisplay
import org.bukkit.inventory.ItemStack
import org.bukkit.persistence.PersistentDataType
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.util.Transformation
import org.joml.Vector3f

// Extension function to instantly adopt or update a pet
fun Ageable.adoptAsHeroPet(owner: Player, plugin: JavaPlugin) {
    // Baby form plus the age lock keeps the pet small for good; without the lock the baby would
    // grow into an adult over time.
    this.setBaby()
    this.setAgeLock(true)

    // 1. Stamp the Pet with Data
    this.persistentDataContainer.set(NamespacedKey(plugin, "heropet_owner"), PersistentDataType.STRING, owner.uniqueId.toString())
    // The owner's name is stored beside the UUID so later renders can show it without looking up
    // the player, who may be offline.
    this.persistentDataContainer.set(NamespacedKey(plugin, "heropet_owner_name"), PersistentDataType.STRING, owner.name)
    // Every adoption, including re-adoption from the PC, resets state to STAY, all three needs to
    // 100, level to 1 and XP to 0; retrieveFromPC overwrites the stats right afterward.
    this.persistentDataContainer.set(NamespacedKey(plugin, "heropet_state"), PersistentDataType.STRING, "STAY")
    this.persistentDataContainer.set(NamespacedKey(plugin, "heropet_happiness"), PersistentDataType.INTEGER, 100)
    this.persistentDataContainer.set(NamespacedKey(plugin, "heropet_hunger"), PersistentDataType.INTEGER, 100)
    this.persistentDataContainer.set(NamespacedKey(plugin, "heropet_thirst"), PersistentDataType.INTEGER, 100)
    this.persistentDataContainer.set(NamespacedKey(plugin, "heropet_level"), PersistentDataType.INTEGER, 1)
    this.persistentDataContainer.set(NamespacedKey(plugin, "heropet_xp"), PersistentDataType.INTEGER, 0)

    // Disable vanilla floating nametags and custom names
    this.isCustomNameVisible = false
    this.customName(null)

    // Initialize custom display nametag
    this.updatePetNametag(plugin)
}

// Helper extension to refresh/render the pet's multi-line nametag
fun Ageable.updatePetNametag(plugin: JavaPlugin) {
    // Only the exact string HIDDEN hides stats; a missing key or any other value shows them.
    // Missing state, owner name and stats fall back to STAY, Player and the adoption defaults.
    val statsHidden = this.persistentDataContainer.get(NamespacedKey(plugin, "heropet_stats_hidden"), PersistentDataType.STRING) == "HIDDEN"
    val state = this.persistentDataContainer.get(NamespacedKey(plugin, "heropet_state"), PersistentDataType.STRING) ?: "STAY"
    val ownerName = this.persistentDataContainer.get(NamespacedKey(plugin, "heropet_owner_name"), PersistentDataType.STRING) ?: "Player"
    val savedName = this.persistentDataContainer.get(NamespacedKey(plugin, "heropet_custom_name"), PersistentDataType.STRING)
    // A saved custom name wins; otherwise an owner named Alex gives the label Alex's Pet.
    val displayName = savedName ?: "$ownerName's Pet"

    // --- Find or Spawn the Clean Floating Hologram ---
    var hologram: TextDisplay? = null
    val hologramUUIDStr = this.persistentDataContainer.get(NamespacedKey(plugin, "heropet_hologram_uuid"), PersistentDataType.STRING)

    if (hologramUUIDStr != null) {
        // A malformed stored UUID is treated like a missing one, and getEntity also yields null
        // when the display is not loaded, so both cases fall through to spawning a new hologram.
        val uuid = try { UUID.fromString(hologramUUIDStr) } catch (e: Exception) { null }
        hologram = uuid?.let { plugin.server.getEntity(it) as? TextDisplay }
    }

    // isDead covers a display that is still referenced but already removed. When a new one is
    // spawned, its UUID replaces the stored one, so any earlier display is no longer tracked by
    // this pet.
    if (hologram == null || hologram.isDead) {
        hologram = this.world.spawn(this.location, TextDisplay::class.java) {
            // Persistent so the display is saved with its chunk instead of vanishing on unload,
            // letting the stored UUID find it again later.
            it.isPersistent = true
            it.billboard = Display.Billboard.CENTER
            it.backgroundColor = Color.fromARGB(0, 0, 0, 0)
            it.alignment = TextDisplay.TextAlignment.CENTER
            // Push up by 0.7 blocks so the mob's head doesn't hide it
            val baseTrans = it.transformation
            // Only the translation is replaced; rotation and scale keep the values the display
            // spawned with.
            it.transformation = Transformation(
                Vector3f(0f, 0.7f, 0f),
                baseTrans.leftRotation,
                baseTrans.scale,
                baseTrans.rightRotation
            )
        }
        this.persistentDataContainer.set(NamespacedKey(plugin, "heropet_hologram_uuid"), PersistentDataType.STRING, hologram.uniqueId.toString())
    }

    // Ensure the hologram remains mounted on the mob
    if (!this.passengers.contains(hologram)) {
        // Riding the mob makes the display move with it; re-adding covers a display that was
        // dismounted or newly spawned.
        this.addPassenger(hologram)
    }

    // Hidden mode empties the hologram and stores the name as the mob's custom name, but keeps
    // that name invisible, so nothing floats over the pet.
    if (statsHidden) {
        hologram.text(net.kyori.adventure.text.Component.empty())
        this.customName(net.kyori.adventure.text.Component.text(displayName, NamedTextColor.LIGHT_PURPLE))
        this.isCustomNameVisible = false
        return
    }

    // Clearing the custom name undoes what the hidden branch set once stats are shown again.
    this.customName(null)
    this.isCustomNameVisible = false

    // Check FAINTED state
    if (state == "FAINTED") {
        // A fainted pet shows only a red bold marker line and its gray name; the stats are not
        // read at all.
        hologram.text(net.kyori.adventure.text.Component.text("[FAINTED]\n", NamedTextColor.RED, TextDecoration.BOLD)
            .append(net.kyori.adventure.text.Component.text(displayName, NamedTextColor.GRAY)))
        return
    }

    // --- 3-LINE HOLOGRAM COMPONENT BUILDER ---
    val happy = this.persistentDataContainer.get(NamespacedKey(plugin, "heropet_happiness"), PersistentDataType.INTEGER) ?: 100
    val hunger = this.persistentDataContainer.get(NamespacedKey(plugin, "heropet_hunger"), PersistentDataType.INTEGER) ?: 100
    val thirst = this.persistentDataContainer.get(NamespacedKey(plugin, "heropet_thirst"), PersistentDataType.INTEGER) ?: 100
    val level = this.persistentDataContainer.get(NamespacedKey(plugin, "heropet_level"), PersistentDataType.INTEGER) ?: 1

    // The thresholds are strict: happiness 76 gives the happy face, 75 down to 31 the neutral one,
    // and 30 or below the sad one.
    val face = when {
        happy > 75 -> "😊"
        happy > 30 -> "😐"
        else -> "😢"
    }

    // Health is shown to one decimal, so 12 health reads 12.0; a missing max-health attribute
    // falls back to 10.0.
    val currentHp = String.format("%.1f", this.health)
    val maxHp = String.format("%.1f", this.getAttribute(Attribute.MAX_HEALTH)?.value ?: 10.0)

    val line1 = net.kyori.adventure.text.Component.text("[Lv.$level] $displayName\n", NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD)
    val line2 = net.kyori.adventure.text.Component.text("❤ $currentHp/$maxHp   $face $happy%\n", NamedTextColor.RED)
    val line3 = net.kyori.adventure.text.Component.text("🥩 $hunger%   💧 $thirst%", NamedTextColor.GOLD)

    // Each segment ends with a newline, so the appended result is three lines; lines two and three
    // are children of line1 and inherit its bold decoration, while keeping their own colors.
    hologram.text(line1.append(line2).append(line3))
}

// Opens the list of active pets out in the world
fun Player.openActivePetsMenu(plugin: JavaPlugin) {
    // Three rows of 9 slots; the title is a plain String with legacy section-sign color codes.
    val inv = Bukkit.createInventory(null, 27, "§dYour Active Pets")
    val ownerUUID = this.uniqueId.toString()
    val ownerKey = NamespacedKey(plugin, "heropet_owner")

    var slotIndex = 0
    // Only entities in loaded chunks are scanned, so pets in unloaded chunks are not listed.
    for (world in plugin.server.worlds) {
        for (entity in world.livingEntities) {
            if (entity is Ageable && entity.persistentDataContainer.get(ownerKey, PersistentDataType.STRING) == ownerUUID) {
                // The break leaves only the inner loop, but any later world hits the same check at
                // its first match, so at most 27 cards land in slots 0 to 26.
                if (slotIndex > 26) break // Limit listing to the 27 inventory slots

                val idCard = ItemStack(Material.BOOK)
                val meta = idCard.itemMeta
                val petName = entity.persistentDataContainer.get(NamespacedKey(plugin, "heropet_custom_name"), PersistentDataType.STRING) ?: "${this.name}'s Pet"
                val level = entity.persistentDataContainer.get(NamespacedKey(plugin, "heropet_level"), PersistentDataType.INTEGER) ?: 1
                val xp = entity.persistentDataContainer.get(NamespacedKey(plugin, "heropet_xp"), PersistentDataType.INTEGER) ?: 0
                val happy = entity.persistentDataContainer.get(NamespacedKey(plugin, "heropet_happiness"), PersistentDataType.INTEGER) ?: 100

                meta.displayName(net.kyori.adventure.text.Component.text("§d§l$petName"))
                // The XP target shown is level times 10, so a level 3 pet with 12 XP reads 12/30.
                meta.lore(listOf(
                    net.kyori.adventure.text.Component.text("§7Level: §d$level"),
                    net.kyori.adventure.text.Component.text("§7XP: §d$xp/${level * 10}"),
                    net.kyori.adventure.text.Component.text("§7Happiness: §a$happy%"),
                    net.kyori.adventure.text.Component.text(""),
                    net.kyori.adventure.text.Component.text("§aClick to manage this pet!")
                ))
                // Stamp entity UUID on the List Menu buttons!
                meta.persistentDataContainer.set(NamespacedKey(plugin, "menu_pet_uuid"), PersistentDataType.STRING, entity.uniqueId.toString())
                idCard.itemMeta = meta
                // slotIndex doubles as the count of placed cards, which the empty check below
                // relies on.
                inv.setItem(slotIndex++, idCard)
            }
        }
    }

    // With no matches the built inventory is dropped and only a chat message is sent.
    if (slotIndex == 0) {
        this.sendMessage("§cYou don't have any active pets out right now!")
        return
    }

    this.openInventory(inv)
}

// Opens the dedicated Management GUI for a single Pet!
fun Player.openPetControlPanel(pet: Ageable, plugin: JavaPlugin) {
    // Layout: profile in slot 4, actions in slots 10 to 12 and 14 to 16, slot 13 left empty, and a
    // back button in slot 22.
    val inv = Bukkit.createInventory(null, 27, "§dPet Control Panel")
    val petUUID = pet.uniqueId.toString()
    // Every item except the back button carries the pet's UUID under target_pet_uuid, so a click
    // on it can be traced to this pet.
    val uuidKey = NamespacedKey(plugin, "target_pet_uuid")

    // 1. Pet Profile Center Piece (Slot 4)
    val profileItem = ItemStack(Material.PAPER)
    val profMeta = profileItem.itemMeta
    val petName = pet.persistentDataContainer.get(NamespacedKey(plugin, "heropet_custom_name"), PersistentDataType.STRING) ?: "${this.name}'s Pet"
    val level = pet.persistentDataContainer.get(NamespacedKey(plugin, "heropet_level"), PersistentDataType.INTEGER) ?: 1
    val xp = pet.persistentDataContainer.get(NamespacedKey(plugin, "heropet_xp"), PersistentDataType.INTEGER) ?: 0
    val happy = pet.persistentDataContainer.get(NamespacedKey(plugin, "heropet_happiness"), PersistentDataType.INTEGER) ?: 100
    val hunger = pet.persistentDataContainer.get(NamespacedKey(plugin, "heropet_hunger"), PersistentDataType.INTEGER) ?: 100
    val thirst = pet.persistentDataContainer.get(NamespacedKey(plugin, "heropet_thirst"), PersistentDataType.INTEGER) ?: 100

    profMeta.displayName(net.kyori.adventure.text.Component.text("§d§l$petName's Info"))
    profMeta.lore(listOf(
        net.kyori.adventure.text.Component.text("§7Level: §d$level"),
        net.kyori.adventure.text.Component.text("§7XP: §d$xp/${level * 10}"),
        net.kyori.adventure.text.Component.text(""),
        net.kyori.adventure.text.Component.text("§7Happiness: §a$happy%"),
        net.kyori.adventure.text.Component.text("§7Hunger: §6$hunger%"),
        net.kyori.adventure.text.Component.text("§7Thirst: §b$thirst%")
    ))
    profileItem.itemMeta = profMeta
    inv.setItem(4, profileItem.tagButton(uuidKey, petUUID))

    // 2. Row 2 (Slots 10-16) - Movement, Stats & Backpack
    val followBtn = ItemStack(Material.LEAD)
    val fMeta = followBtn.itemMeta
    fMeta.displayName(net.kyori.adventure.text.Component.text("§a§lFollow Me"))
    followBtn.itemMeta = fMeta
    inv.setItem(10, followBtn.tagButton(uuidKey, petUUID))

    val stayBtn = ItemStack(Material.BARRIER)
    val sMeta = stayBtn.itemMeta
    sMeta.displayName(net.kyori.adventure.text.Component.text("§c§lStay Here"))
    stayBtn.itemMeta = sMeta
    inv.setItem(11, stayBtn.tagButton(uuidKey, petUUID))

    val tpBtn = ItemStack(Material.ENDER_PEARL)
    val tpMeta = tpBtn.itemMeta
    tpMeta.displayName(net.kyori.adventure.text.Component.text("§b§lSummon to Me"))
    tpBtn.itemMeta = tpMeta
    inv.setItem(12, tpBtn.tagButton(uuidKey, petUUID))

    val renameBtn = ItemStack(Material.WRITABLE_BOOK)
    val rnMeta = renameBtn.itemMeta
    rnMeta.displayName(net.kyori.adventure.text.Component.text("§e§lRename Pet"))
    renameBtn.itemMeta = rnMeta
    inv.setItem(14, renameBtn.tagButton(uuidKey, petUUID))

    val toggleStatsBtn = ItemStack(Material.NAME_TAG)
    val tsMeta = toggleStatsBtn.itemMeta
    tsMeta.displayName(net.kyori.adventure.text.Component.text("§3§lToggle Hologram Stats"))
    toggleStatsBtn.itemMeta = tsMeta
    inv.setItem(15, toggleStatsBtn.tagButton(uuidKey, petUUID))

    // Backpack unlock is stored on the player
    val hasPack = this.persistentDataContainer.has(NamespacedKey(plugin, "heropet_has_backpack"), PersistentDataType.BYTE)
    val packBtn = ItemStack(Material.CHEST)
    val pMeta = packBtn.itemMeta
    // The chest button is always placed and tagged; only its name differs between the unlocked and
    // locked cases.
    if (hasPack) {
        pMeta.displayName(net.kyori.adventure.text.Component.text("§6§lShared Backpack"))
    } else {
        pMeta.displayName(net.kyori.adventure.text.Component.text("§c§lLocked Backpack"))
    }
    packBtn.itemMeta = pMeta
    inv.setItem(16, packBtn.tagButton(uuidKey, petUUID))

    // 3. Row 3 (Slot 22) - Back to the active pets list
    val backToList = ItemStack(Material.BOOK)
    val blMeta = backToList.itemMeta
    blMeta.displayName(net.kyori.adventure.text.Component.text("§d§lView All Active Pets"))
    blMeta.lore(listOf(net.kyori.adventure.text.Component.text("§7Click to select a different pet.")))
    backToList.itemMeta = blMeta
    // Not tagged, so this item carries no pet UUID.
    inv.setItem(22, backToList)

    this.openInventory(inv)
}

// Extension function to safely store an active pet into the Pet PC storage
fun Player.storeActivePet(plugin: JavaPlugin): Boolean {
    val ownerKey = NamespacedKey(plugin, "heropet_owner")
    val ownerUUID = this.uniqueId.toString()
    // Only the first matching pet found is stored, so with several active pets the choice depends
    // on world and entity order.
    var entPet: Ageable? = null

    // 1. Search for the pet out in currently loaded chunks globally
    for (world in plugin.server.worlds) {
        for (entity in world.livingEntities) {
            if (entity is Ageable && entity.persistentDataContainer.get(ownerKey, PersistentDataType.STRING) == ownerUUID) {
                entPet = entity
                break
            }
        }
        // The break above exits only the entity loop; this check stops the world loop as well.
        if (entPet != null) break
    }

    // 2. Fallback: If not found loaded, check the saved location record and load its chunk
    if (entPet == null) {
        // The fallback reads a saved world, coordinates and pet UUID from petDataManager; the cast
        // throws if plugin is not a HeroPets.
        val petDataManager = (plugin as HeroPets).petDataManager
        val savedData = petDataManager.getPetLocation(ownerUUID)
        if (savedData != null) {
            val world = plugin.server.getWorld(savedData.world)
            if (world != null) {
                val targetLoc = Location(world, savedData.x, savedData.y, savedData.z)
                // Force load chunk so the mob can be looked up
                if (!targetLoc.chunk.isLoaded) {
                    // The chunk is loaded before the UUID lookup because getEntity only finds
                    // entities that are loaded.
                    targetLoc.chunk.load()
                }

                val targetUUID = try { UUID.fromString(savedData.petUUID) } catch (e: Exception) { null }
                // A malformed UUID, an entity that is not found, or one that is not Ageable all
                // leave entPet null.
                entPet = targetUUID?.let { plugin.server.getEntity(it) } as? Ageable
            }
        }
    }

    // false tells the caller nothing was stored; no message is sent to the player in that case.
    if (entPet == null) return false

    // Pack its current stats
    val level = entPet.persistentDataContainer.get(NamespacedKey(plugin, "heropet_level"), PersistentDataType.INTEGER) ?: 1
    val xp = entPet.persistentDataContainer.get(NamespacedKey(plugin, "heropet_xp"), PersistentDataType.INTEGER) ?: 0
    val happy = entPet.persistentDataContainer.get(NamespacedKey(plugin, "heropet_happiness"), PersistentDataType.INTEGER) ?: 100
    val hunger = entPet.persistentDataContainer.get(NamespacedKey(plugin, "heropet_hunger"), PersistentDataType.INTEGER) ?: 100
    val thirst = entPet.persistentDataContainer.get(NamespacedKey(plugin, "heropet_thirst"), PersistentDataType.INTEGER) ?: 100
    // Missing keys fall back to the adoption defaults. An unnamed pet is saved under the default
    // label, so after retrieval it carries that label as a fixed custom name.
    val customName = entPet.persistentDataContainer.get(NamespacedKey(plugin, "heropet_custom_name"), PersistentDataType.STRING) ?: "${this.name}'s Pet"
    // The EntityType enum name is saved so retrieveFromPC can rebuild the type with
    // EntityType.valueOf.
    val type = entPet.type.name

    // Save to the PC storage
    val petDataManager = (plugin as HeroPets).petDataManager
    // Stats are saved before anything is removed, so if saveToPC throws, the mob is still in the
    // world.
    petDataManager.saveToPC(ownerUUID, type, customName, level, xp, happy, hunger, thirst)

    // --- Clean up the floating TextDisplay Hologram ---
    val holoIdStr = entPet.persistentDataContainer.get(NamespacedKey(plugin, "heropet_hologram_uuid"), PersistentDataType.STRING)
    if (holoIdStr != null) {
        try {
            // A malformed hologram UUID is swallowed so the pet itself is still removed; a display
            // that is not found is skipped by the safe call.
            plugin.server.getEntity(UUID.fromString(holoIdStr))?.remove()
        } catch (e: Exception) {
        }
    }

    // Delete the live entity from the world safely
    entPet.remove()

    this.sendMessage("§aYour pet §d$customName §ahas been safely stored in the Pet PC!")
    return true
}

// Extension function to safely store EVERY active pet belonging to a player
fun Player.storeAllActivePets(plugin: JavaPlugin) {
    // Unlike storeActivePet, this covers every matching pet but only loaded ones, has no
    // saved-location fallback, and sends no message.
    val ownerKey = NamespacedKey(plugin, "heropet_owner")
    val ownerUUID = this.uniqueId.toString()
    val petDataManager = (plugin as HeroPets).petDataManager

    for (world in plugin.server.worlds) {
        for (entity in world.livingEntities) {
            if (entity is Ageable && entity.persistentDataContainer.get(ownerKey, PersistentDataType.STRING) == ownerUUID) {
                val level = entity.persistentDataContainer.get(NamespacedKey(plugin, "heropet_level"), PersistentDataType.INTEGER) ?: 1
                val xp = entity.persistentDataContainer.get(NamespacedKey(plugin, "heropet_xp"), PersistentDataType.INTEGER) ?: 0
                val happy = entity.persistentDataContainer.get(NamespacedKey(plugin, "heropet_happiness"), PersistentDataType.INTEGER) ?: 100
                val hunger = entity.persistentDataContainer.get(NamespacedKey(plugin, "heropet_hunger"), PersistentDataType.INTEGER) ?: 100
                val thirst = entity.persistentDataContainer.get(NamespacedKey(plugin, "heropet_thirst"), PersistentDataType.INTEGER) ?: 100
                val customName = entity.persistentDataContainer.get(NamespacedKey(plugin, "heropet_custom_name"), PersistentDataType.STRING) ?: "${this.name}'s Pet"
                val type = entity.type.name

                // Save to the PC storage immediately
                petDataManager.saveToPC(ownerUUID, type, customName, level, xp, happy, hunger, thirst)

                // Clean up hologram
                val holoIdStr = entity.persistentDataContainer.get(NamespacedKey(plugin, "heropet_hologram_uuid"), PersistentDataType.STRING)
                // Each pet is saved first, then its hologram and the mob are removed, the same
                // order storeActivePet uses.
                if (holoIdStr != null) {
                    try {
                        plugin.server.getEntity(UUID.fromString(holoIdStr))?.remove()
                    } catch (e: Exception) {
                    }
                }

                // Delete the active world entity
                entity.remove()
            }
        }
    }
}

// Extension function to spawn a pet out of storage & swap it with the active pet if needed
fun Player.retrieveFromPC(petData: StoredPet, plugin: JavaPlugin) {
    // The active pet, if any, is stored before spawning, which turns retrieval into a swap; its
    // Boolean result is ignored, so with no active pet the spawn simply goes ahead.
    val petDataManager = (plugin as HeroPets).petDataManager

    // 1. If we currently have an active pet out, store it before spawning the new one
    storeActivePet(plugin)

    // 2. Spawn the requested Entity Type
    val entType = try { EntityType.valueOf(petData.entityType) } catch (e: Exception) { EntityType.PIG }
    // An unknown type name falls back to PIG. If the spawned entity is not Ageable, the function
    // returns before deleteFromPC, so the stored record stays.
    val newPet = this.world.spawnEntity(this.location, entType) as? Ageable ?: return

    // Adopt & apply all its saved statistics perfectly
    newPet.adoptAsHeroPet(this, plugin)
    // adoptAsHeroPet has just reset the stats and rendered once; these writes put back the stored
    // values, which is why the nametag is rendered again below.
    newPet.persistentDataContainer.set(NamespacedKey(plugin, "heropet_custom_name"), PersistentDataType.STRING, petData.customName)
    newPet.persistentDataContainer.set(NamespacedKey(plugin, "heropet_level"), PersistentDataType.INTEGER, petData.level)
    newPet.persistentDataContainer.set(NamespacedKey(plugin, "heropet_xp"), PersistentDataType.INTEGER, petData.xp)
    newPet.persistentDataContainer.set(NamespacedKey(plugin, "heropet_happiness"), PersistentDataType.INTEGER, petData.happy)
    newPet.persistentDataContainer.set(NamespacedKey(plugin, "heropet_hunger"), PersistentDataType.INTEGER, petData.hunger)
    newPet.persistentDataContainer.set(NamespacedKey(plugin, "heropet_thirst"), PersistentDataType.INTEGER, petData.thirst)

    newPet.updatePetNametag(plugin)

    // 3. Delete it from the PC storage!
    val ownerUUID = this.uniqueId.toString()
    // The PC entry is deleted only after the new pet has been spawned and stamped.
    petDataManager.deleteFromPC(ownerUUID, petData.id)

    this.sendMessage("§aYou retrieved §d${petData.customName} §afrom the PC!")
    this.playSound(this.location, org.bukkit.Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f)
}

// Extension function to open and list the Player's stored pets in an interactive inventory!
fun Player.openPetPC(plugin: JavaPlugin) {
    val petDataManager = (plugin as HeroPets).petDataManager
    val ownerUUID = this.uniqueId.toString()
    val pets = petDataManager.getStoredPets(ownerUUID)

    // Six rows: the top row holds the store button in slot 4, and stored pets fill slots 9 to 53.
    val inv = Bukkit.createInventory(null, 54, "§bHeroPet PC Storage")

    // 1. Safe Central Storage Button for the Active Pet (Slot 4)
    val activeBtn = ItemStack(Material.ENDER_CHEST)
    val meta = activeBtn.itemMeta
    meta.displayName(net.kyori.adventure.text.Component.text("§a§lStore Active Pet"))
    meta.lore(listOf(
        net.kyori.adventure.text.Component.text("§7Click to safely store your"),
        net.kyori.adventure.text.Component.text("§7current active HeroPet here!")
    ))
    activeBtn.itemMeta = meta
    inv.setItem(4, activeBtn)

    // 2. Add all stored pets safely to inventory slots (up to 45 items)
    for ((index, sp) in pets.withIndex()) {
        // Indexes 0 to 44 map to slots 9 to 53, so stored pets past the 45th are not shown.
        if (index > 44) break

        // Convert Entity Type into a matching Spawn Egg icon dynamically
        val eggMaterial = Material.matchMaterial("${sp.entityType}_SPAWN_EGG") ?: Material.NAME_TAG
        val icon = ItemStack(eggMaterial)
        val petMeta = icon.itemMeta
        petMeta.displayName(net.kyori.adventure.text.Component.text("§d§l${sp.customName}"))
        petMeta.lore(listOf(
            net.kyori.adventure.text.Component.text("§7Type: §e${sp.entityType}"),
            net.kyori.adventure.text.Component.text("§7Level: §d${sp.level}"),
            net.kyori.adventure.text.Component.text("§7Happiness: §a${sp.happy}%"),
            net.kyori.adventure.text.Component.text(""),
            net.kyori.adventure.text.Component.text("§aClick to swap to this pet!")
        ))
        // Tag the stored pet id so we know which pet to retrieve!
        petMeta.persistentDataContainer.set(NamespacedKey(plugin, "pc_pet_id"), PersistentDataType.STRING, sp.id)
        // Each pet icon carries its storage id under pc_pet_id, while the store button in slot 4
        // carries no tag.
        icon.itemMeta = petMeta
        inv.setItem(9 + index, icon)
    }

    this.openInventory(inv)
}

// Extension helper to tag buttons easily with target UUID
private fun ItemStack.tagButton(uuidKey: NamespacedKey, petUUID: String): ItemStack {
    // The meta is written back after setting the tag, because the tag only lands on the item
    // through that write. The same ItemStack is returned so the call can sit inside setItem.
    val meta = this.itemMeta
    meta.persistentDataContainer.set(uuidKey, PersistentDataType.STRING, petUUID)
    this.itemMeta = meta
    return this
}
