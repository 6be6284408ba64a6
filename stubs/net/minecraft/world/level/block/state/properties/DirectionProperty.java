// Stand-in for Minecraft 1.20.1: not the real DirectionProperty; declares only what the mod uses.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class DirectionProperty extends EnumProperty<Direction> {
}
