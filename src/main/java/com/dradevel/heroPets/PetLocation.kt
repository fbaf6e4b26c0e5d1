/*
 * Carries a pet's last saved entity ID, world name and coordinates.
 */
package com.dradevel.heroPets

data class PetLocation(
    val petUUID: String,
    val world: String,
    val x: Double,
    val y: Double,
    val z: Double
)
