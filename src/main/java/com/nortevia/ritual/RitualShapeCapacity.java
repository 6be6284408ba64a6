package com.nortevia.ritual;

/**
 * Capability limits derived from scanned ritual geometry.
 *
 * Capacities are fail-safe input limits; production ritual resolution should
 * still decide which one of the allowed patterns actually matches the world.
 */
public class RitualShapeCapacity {
    /**
     * All three are fixed at construction; instances are immutable limit holders.
     */
    private final int maxTrays; // 托盘数量上限
    private final int maxBraziers; // 炉子数量上限
    private final int maxAnchors; // 锚点上限

    public RitualShapeCapacity(int maxTrays, int maxBraziers, int maxAnchors) {
        this.maxTrays = maxTrays;
        this.maxBraziers = maxBraziers;
        this.maxAnchors = maxAnchors;
    }

    public int getMaxTrays() {
        return maxTrays;
    }

    public int getMaxBraziers() {
        return maxBraziers;
    }

    public int getMaxAnchors() {
        return maxAnchors;
    }

    public static RitualShapeCapacity defaultCapacity() { // 默认容量
        // Not used by forShape; every shape has its own entry, so this only applies where callers
        // ask for it directly.
        return new RitualShapeCapacity(2, 2, 1);
    }

    // 根据形状决定容量
    public static RitualShapeCapacity forShape(RitualShape shape) {
        // The switch covers every enum constant, so adding a shape fails to compile here until it
        // gets a capacity.
        return switch (shape) {
            // SQUARE allows the most braziers but only one anchor; it is also the fallback when
            // nothing is drawn.
            case SQUARE -> new RitualShapeCapacity(5, 8, 1);
            case DIAMOND -> new RitualShapeCapacity(5, 3, 1);
            case CIRCLE -> new RitualShapeCapacity(6, 3, 2);
            case CROSS -> new RitualShapeCapacity(4, 4, 2);
            // PENTAGRAM is the largest allowance on trays and anchors, matching its top detection
            // priority.
            case PENTAGRAM -> new RitualShapeCapacity(10, 6, 5);
        };
    }
}
