// Stand-in for the Paper API: entities, kept by their world. No physics or AI runs here; an entity
// is where it was put.
package org.bukkit.entity

import com.destroystokyo.paper.entity.Pathfinder
import java.util.UUID
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import org.bukkit.Color
import org.bukkit.Location
import org.bukkit.attribute.Attribute
import org.bukkit.attribute.AttributeInstance
import org.bukkit.command.CommandSender
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder
import org.bukkit.inventory.InventoryView
import org.bukkit.inventory.PlayerInventory
import org.bukkit.persistence.PersistentDataContainer
import org.bukkit.potion.PotionEffect
import org.bukkit.potion.PotionEffectType
import org.bukkit.util.Transformation
import org.joml.Quaternionf
import org.joml.Vector3f

/** Base max health per type, as in the game (horses and donkeys vary there; 20 here). */
enum class EntityType(internal val maxHealth: Double, internal val entityClass: Class<out Entity>) {
    PIG(10.0, Ageable::class.java), COW(10.0, Ageable::class.java), MOOSHROOM(10.0, Ageable::class.java),
    SHEEP(8.0, Ageable::class.java), CHICKEN(4.0, Ageable::class.java), CAT(10.0, Ageable::class.java),
    OCELOT(10.0, Ageable::class.java), HORSE(20.0, Ageable::class.java), DONKEY(20.0, Ageable::class.java),
    WOLF(8.0, Ageable::class.java), VILLAGER(20.0, Villager::class.java), ZOMBIE(20.0, Monster::class.java),
    PLAYER(20.0, Player::class.java), TEXT_DISPLAY(0.0, TextDisplay::class.java);

    internal fun create(location: Location): Entity = when (entityClass) {
        Ageable::class.java -> Ageable(this, location)
        Villager::class.java -> Villager(location)
        Monster::class.java -> Monster(this, location)
        TextDisplay::class.java -> TextDisplay(location)
        else -> throw IllegalArgumentException("$this is not spawned here")
    }
}

/** The text of a component and its children, colours left out. */
fun Component.plainText(): String = ((this as? TextComponent)?.content() ?: "") + children().joinToString("") { it.plainText() }

open class Entity(val type: EntityType, location: Location, val uniqueId: UUID = UUID.randomUUID()) {
    private var position = location.clone()
    private val riders = mutableListOf<Entity>()
    private var name: Component? = null

    /** A copy: changing it moves nothing. */
    val location get() = position.clone()
    val world get() = position.world
    val server get() = world.server
    val persistentDataContainer = PersistentDataContainer()
    val passengers: List<Entity> get() = riders.toList()
    var isDead = false
        private set
    var isCustomNameVisible = false
    var isGlowing = false
    var isPersistent = false
    var fireTicks = 0

    val customName get() = name?.plainText()

    fun customName(name: Component?) {
        this.name = name
    }

    fun addPassenger(passenger: Entity): Boolean {
        if (passenger !in riders) riders += passenger
        return true
    }

    fun removePassenger(passenger: Entity) = riders.remove(passenger)

    /** Passengers go along. */
    fun teleport(target: Location): Boolean {
        // This stub always moves the entity and carries its riders along. Paper refuses to
        // teleport an entity that has passengers, returning false, unless told to keep them.
        if (target.world != world) {
            world.entities -= this
            target.world.entities += this
        }
        position = target.clone()
        riders.forEach { it.teleport(target) }
        return true
    }

    fun remove() {
        isDead = true
        world.entities -= this
        riders.clear()
    }

    fun getNearbyEntities(x: Double, y: Double, z: Double) = world.entities.filter {
        it !== this && Math.abs(it.position.x - position.x) <= x && Math.abs(it.position.y - position.y) <= y &&
            Math.abs(it.position.z - position.z) <= z
    }
}

open class LivingEntity(type: EntityType, location: Location, id: UUID = UUID.randomUUID()) : Entity(type, location, id) {
    private val maxHealth = AttributeInstance(type.maxHealth)
    private var ai = true

    /** Never above the maximum. */
    var health = type.maxHealth
        set(value) {
            // An out-of-range value is clamped here, so 25 on a maximum of 20 gives 20. Bukkit's
            // setHealth throws IllegalArgumentException for such a value instead.
            field = value.coerceIn(0.0, maxHealth.value)
        }

    fun getAttribute(attribute: Attribute): AttributeInstance? = if (attribute == Attribute.MAX_HEALTH) maxHealth else null

    fun setAI(ai: Boolean) {
        this.ai = ai
    }

    fun hasAI() = ai

    /** Fires EntityDamageEvent; unless it is cancelled, lowers the health, and at 0 the entity dies. */
    fun damage(amount: Double) {
        val event = EntityDamageEvent(this, amount)
        server.pluginManager.callEvent(event)
        if (event.isCancelled) return
        health -= amount
        if (health <= 0.0) remove()
    }
}

open class Mob(type: EntityType, location: Location) : LivingEntity(type, location) {
    val pathfinder = Pathfinder(this)
}

open class Ageable(type: EntityType, location: Location) : Mob(type, location) {
    var isAdult = true
        private set
    var isAgeLocked = false
        private set

    fun setBaby() {
        isAdult = false
    }

    fun setAdult() {
        isAdult = true
    }

    fun setAgeLock(locked: Boolean) {
        isAgeLocked = locked
    }
}

class Villager(location: Location) : Ageable(EntityType.VILLAGER, location)

class Monster(type: EntityType, location: Location) : Mob(type, location)

class Player(override val name: String, location: Location, id: UUID) :
    LivingEntity(EntityType.PLAYER, location, id), CommandSender, InventoryHolder {
    var isOnline = true
    var isSneaking = false
    var isOp = false
    val permissions = mutableSetOf<String>()
    val messages = mutableListOf<String>()
    val potionEffects = mutableMapOf<PotionEffectType, PotionEffect>()
    val inventory = PlayerInventory()
    var openView: InventoryView? = null
        private set

    /** An undeclared permission, such as group.<name> for a LuckPerms group, goes to operators. */
    override fun hasPermission(name: String) = isOp || name in permissions

    override fun sendMessage(message: String) {
        messages += message
    }

    fun addPotionEffect(effect: PotionEffect): Boolean {
        potionEffects[effect.type] = effect
        return true
    }

    /**
     * Plays nothing in this stub.
     */
    fun playSound(location: Location, sound: org.bukkit.Sound, volume: Float, pitch: Float) {}

    fun openInventory(inventory: Inventory): InventoryView {
        closeInventory()
        return InventoryView(this, inventory).also { openView = it }
    }

    fun closeInventory() {
        val view = openView ?: return
        openView = null
        server.pluginManager.callEvent(InventoryCloseEvent(view))
    }
}

open class Display(type: EntityType, location: Location) : Entity(type, location) {
    enum class Billboard { FIXED, CENTER }

    var billboard = Billboard.FIXED
    var transformation = Transformation(Vector3f(), Quaternionf(), Vector3f(1f, 1f, 1f), Quaternionf())
}

class TextDisplay(location: Location) : Display(EntityType.TEXT_DISPLAY, location) {
    enum class TextAlignment { CENTER }

    private var content: Component = Component.empty()
    var backgroundColor: Color? = null
    var alignment = TextAlignment.CENTER

    fun text() = content

    fun text(text: Component?) {
        content = text ?: Component.empty()
    }
}
