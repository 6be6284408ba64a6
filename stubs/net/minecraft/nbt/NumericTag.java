// Stand-in for Minecraft 1.20.1: not the real NumericTag; only what the mod uses.
package net.minecraft.nbt;

/** A number tag; every numeric tag answers every numeric getter. */
public abstract class NumericTag implements Tag {
    private final Number value;

    protected NumericTag(Number value) {
        this.value = value;
    }

    public Number getAsNumber() {
        return value;
    }

    /** getAsInt */
    public int m_7047_() {
        // Doubles and floats truncate here; Minecraft floors them.
        return value.intValue();
    }

    @Override
    public NumericTag m_6426_() {
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && ((NumericTag) other).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    protected abstract String suffix();

    @Override
    public String toString() {
        return value + suffix();
    }
}
