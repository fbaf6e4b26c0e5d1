// Stand-in for the Paper API: potion effects and the effect types that config.yml names.
package org.bukkit.potion

enum class PotionEffectType { LUCK, STRENGTH, NIGHT_VISION }

class PotionEffect(
    val type: PotionEffectType,
    val duration: Int,
    val amplifier: Int,
    val isAmbient: Boolean,
    val hasParticles: Boolean,
    val hasIcon: Boolean
)
