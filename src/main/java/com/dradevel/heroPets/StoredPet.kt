/*
 * Describes one pet held in a player's PC storage.
 */
package com.dradevel.heroPets

/**
 * id is the storage key that deleteFromPC takes.
 */
data class StoredPet(
    val id: String,
    val entityType: String,
    val customName: String,
    val level: Int,
    val xp: Int,
    val happy: Int,
    val hunger: Int,
    val thirst: Int
)
