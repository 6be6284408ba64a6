// Stand-in for Minecraft 1.20.1: not the real Direction; declares only what the mod uses.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN,
    UP,
    NORTH,
    SOUTH,
    WEST,
    EAST;

    public enum Axis implements StringRepresentable {
        X,
        Y,
        Z
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL,
        VERTICAL;

        // Iterable asks for iterator(): the mod walks Direction.Plane.HORIZONTAL in a for-each loop.
        @Override
        public Iterator<Direction> iterator() {
            return (this == HORIZONTAL ? List.of(NORTH, EAST, SOUTH, WEST) : List.of(UP, DOWN)).iterator();
        }
    }

    /** getStepX */
    public int m_122429_() {
        return this == WEST ? -1 : this == EAST ? 1 : 0;
    }

    /** getStepY */
    public int m_122430_() {
        return this == DOWN ? -1 : this == UP ? 1 : 0;
    }

    /** getStepZ */
    public int m_122431_() {
        return this == NORTH ? -1 : this == SOUTH ? 1 : 0;
    }

    /** getAxis */
    public Axis m_122434_() {
        return this == WEST || this == EAST ? Axis.X : this == DOWN || this == UP ? Axis.Y : Axis.Z;
    }
}
