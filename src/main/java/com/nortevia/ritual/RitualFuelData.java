/*
 * Describes one kind of ritual fuel as an immutable bundle: which fire mode it feeds, a tier, a
 * fuel power, a burn time in ticks, an ash output, whether it consumes a soul, and a display name.
 * The static factories are the presets that RitualFuelRegistry hands out, and each call builds a
 * new instance. isSoulFire and isNormalFire compare the stored mode against RitualFireMode
 * constants.
 */
package com.nortevia.ritual;

/**
 * Fuel definition for ritual fires.
 */
public class RitualFuelData {
    private final RitualFireMode fireMode;
    private final int tier;
    private final int fuelPower;
    private final int burnTimeTicks;
    private final int ashOutput;
    private final boolean soulBeingConsumed;
    private final String displayName;

    public RitualFuelData(RitualFireMode fireMode, int tier, int fuelPower, int burnTimeTicks, int ashOutput, boolean soulBeingConsumed, String displayName) {
        this.fireMode = fireMode;
        this.tier = tier;
        this.fuelPower = fuelPower;
        this.burnTimeTicks = burnTimeTicks;
        this.ashOutput = ashOutput;
        this.soulBeingConsumed = soulBeingConsumed;
        this.displayName = displayName;
    }

    public RitualFireMode getFireMode() { return fireMode; }
    public int getTier() { return tier; }
    public int getFuelPower() { return fuelPower; }
    public int getBurnTimeTicks() { return burnTimeTicks; }
    public int getAshOutput() { return ashOutput; }
    public boolean isSoulBeingConsumed() { return soulBeingConsumed; }
    public String getDisplayName() { return displayName; }

    public boolean isSoulFire() {
        return fireMode == RitualFireMode.SOUL_FIRE;
    }

    public boolean isNormalFire() {
        return fireMode == RitualFireMode.NORMAL_FIRE;
    }

    /**
     * Logs burn for 1800 ticks, which is 90 seconds at the game's 20 ticks per second, with tier
     * 1, power 1 and ash 1.
     */
    public static RitualFuelData normalWood(String displayName) {
        return new RitualFuelData(
            RitualFireMode.NORMAL_FIRE,
            1,
            1,
            1800,
            1,
            false,
            displayName
        );
    }

    /**
     * Same as normalWood except that the burn time is halved to 900 ticks.
     */
    public static RitualFuelData normalPlank(String displayName) {
        return new RitualFuelData(
            RitualFireMode.NORMAL_FIRE,
            1,
            1,
            900,
            1,
            false,
            displayName
        );
    }

    /**
     * Coal-grade fuel: a shorter burn than wood (1200 ticks), but tier 2, power 3 and ash 2.
     */
    public static RitualFuelData normalCoal(String displayName) {
        return new RitualFuelData(
            RitualFireMode.NORMAL_FIRE,
            2,
            3,
            1200,
            2,
            false,
            displayName
        );
    }

    /**
     * The only preset that uses SOUL_FIRE and sets soulBeingConsumed; it has the highest tier and
     * power (4 and 8) and the shortest burn (600 ticks).
     */
    public static RitualFuelData soulFuel(String displayName) {
        return new RitualFuelData(
            RitualFireMode.SOUL_FIRE,
            4,
            8,
            600,
            4,
            true,
            displayName
        );
    }
}
