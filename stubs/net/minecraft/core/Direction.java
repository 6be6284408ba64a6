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
        Z;

        /** isVertical */
        public boolean m_122478_() {
            return this == Y;
        }

        /** isHorizontal */
        public boolean m_122479_() {
            return this != Y;
        }

        @Override
        public String m_7912_() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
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

    /** getSerializedName */
    @Override
    public String m_7912_() {
        return m_122433_();
    }

    /** getName */
    public String m_122433_() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /** byName: null for an unknown name. */
    public static Direction m_122402_(String name) {
        for (Direction direction : values()) {
            if (direction.m_122433_().equals(name)) {
                return direction;
            }
        }
        return null;
    }

    /** getOpposite */
    public Direction m_122424_() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** getClockWise (seen from above); vertical directions have none. */
    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    /** getNormal */
    public Vec3i m_122436_() {
        return new Vec3i(m_122429_(), m_122430_(), m_122431_());
    }

    /** toYRot: south 0, west 90, north 180, east 270. */
    public float m_122435_() {
        return switch (this) {
            case SOUTH -> 0.0F;
            case WEST -> 90.0F;
            case NORTH -> 180.0F;
            case EAST -> 270.0F;
            default -> 0.0F;
        };
    }

    /** The horizontal direction a yaw (degrees) looks toward. */
    public static Direction fromYRot(double yRot) {
        int index = (int) Math.floor(yRot / 90.0D + 0.5D) & 3;
        return switch (index) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }

    public Axis getAxis() {
        return m_122434_();
    }

    /** getCounterClockWise, seen from above */
    public Direction m_122428_() {
        // For UP or DOWN this throws through the clockwise call with its "Y-rotated" message,
        // while vanilla throws its own counter-clockwise message.
        return m_122427_().m_122424_();
    }

    /** get2DDataValue: south 0, west 1, north 2, east 3 */
    public int m_122416_() {
        return switch (this) {
            case SOUTH -> 0;
            case WEST -> 1;
            case NORTH -> 2;
            case EAST -> 3;
            default -> -1;
        };
    }

    /** from2DDataValue */
    public static Direction from2DDataValue(int value) {
        // Negative values wrap with floorMod here, so -1 gives EAST; vanilla takes the absolute
        // value of the remainder, so -1 gives WEST there.
        return switch (Math.floorMod(value, 4)) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }
}
