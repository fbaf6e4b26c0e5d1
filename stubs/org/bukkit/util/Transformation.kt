// Stand-in for the Paper API: a display's transformation, over JOML's vectors and quaternions.
package org.bukkit.util

import org.joml.Quaternionf
import org.joml.Vector3f

class Transformation(val translation: Vector3f, val leftRotation: Quaternionf, val scale: Vector3f, val rightRotation: Quaternionf)
