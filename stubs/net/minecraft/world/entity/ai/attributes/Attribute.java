// Stand-in for Minecraft 1.20.1: not the real Attribute; declares only what the mod uses.
package net.minecraft.world.entity.ai.attributes;

/** A named number a living entity has, with its default and bounds. */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private final double min;
    private final double max;

    /**
     * Bounds are not checked here, unlike Minecraft's RangedAttribute, which rejects inconsistent
     * ones.
     */
    public Attribute(String descriptionId, double defaultValue, double min, double max) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    /** getDefaultValue */
    public double m_22082_() {
        return defaultValue;
    }

    /** getDescriptionId */
    public String m_22087_() {
        return descriptionId;
    }

    /** sanitizeValue: kept within the bounds */
    public double m_6740_(double value) {
        return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value));
    }
}
