// Stand-in for the Paper API: how a player clicked.
package org.bukkit.event.block

enum class Action { LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK }
