/*
 * Describes which kinds of block a block collision reacts to, as three flags for air, solid and
 * liquid plus two special constants. matches puts one block and fluid pair into a single category
 * and answers with the flag for that category. overlaps tells whether two conditions can accept
 * the same kind of block. Ids come back through byId, which falls back to SOLID.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Block-material condition used by block collisions. */
public enum FluxBlockHitMaterial {
    AIR("air", "Air", true, false, false),
    SOLID("solid", "Solid", false, true, false),
    LIQUID("liquid", "Liquid", false, false, true),
    AIR_AND_LIQUID("air_and_liquid", "Air and Liquid", true, false, true),
    LIQUID_AND_SOLID("liquid_and_solid", "Liquid and Solid", false, true, true),
    AIR_AND_SOLID("air_and_solid", "Air and Solid", true, true, false),
    ALL("all", "All", true, true, true),
    /**
     * RANDOM sets all three flags, but matches and overlaps return early for it before reading any
     * flag.
     */
    RANDOM("random", "Random", true, true, true),
    /**
     * LAST_BLOCK_HIT sets no flags, never matches a block, overlaps only with itself, and is left
     * out of selectable().
     */
    LAST_BLOCK_HIT("last_block_hit", "Last Block Hit", false, false, false);

    private final String id;
    private final String displayName;
    private final boolean air;
    private final boolean solid;
    private final boolean liquid;

    FluxBlockHitMaterial(String id, String displayName, boolean air, boolean solid, boolean liquid) {
        this.id = id;
        this.displayName = displayName;
        this.air = air;
        this.solid = solid;
        this.liquid = liquid;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public boolean acceptsAir() { return air; }
    public boolean acceptsSolid() { return solid; }
    public boolean acceptsLiquid() { return liquid; }
    public boolean isLastBlockHit() { return this == LAST_BLOCK_HIT; }
    public boolean isRandom() { return this == RANDOM; }

    /**
     * The category is chosen in a fixed order: liquid first, then air, then solid, so once the
     * fluid check finds liquid only the liquid flag decides. A null block counts as air. For
     * example, SOLID with a null block and null fluid returns false.
     */
    public boolean matches(BlockState block, FluidState fluid) {
        if (isLastBlockHit()) return false;
        if (isRandom()) return true;
        boolean hasLiquid = fluid != null && !fluid.m_76178_();
        boolean isAir = block == null || block.m_60795_();
        if (hasLiquid) return liquid;
        if (isAir) return air;
        return solid;
    }

    /**
     * Returns false if either side is null, and is symmetric in its arguments. For example,
     * AIR_AND_LIQUID and LIQUID_AND_SOLID share liquid and give true, while AIR and SOLID give
     * false.
     */
    public static boolean overlaps(FluxBlockHitMaterial first, FluxBlockHitMaterial second) {
        if (first == null || second == null) return false;
        if (first.isLastBlockHit() || second.isLastBlockHit()) return first == second;
        if (first.isRandom() || second.isRandom()) return true;
        return (first.air && second.air) || (first.solid && second.solid) || (first.liquid && second.liquid);
    }

    public static List<FluxBlockHitMaterial> selectable() {
        return List.of(AIR, SOLID, LIQUID, AIR_AND_LIQUID, LIQUID_AND_SOLID, AIR_AND_SOLID, ALL, RANDOM);
    }

    /**
     * A null or unknown id gives SOLID rather than an empty value, so callers always get a usable
     * condition.
     */
    public static FluxBlockHitMaterial byId(String id) {
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst().orElse(SOLID);
    }
}
