// Stand-in for Minecraft 1.20.1: not the real MobEffect; declares only what the mod uses.
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;

    public MobEffect() {
        this(MobEffectCategory.NEUTRAL);
    }

    public MobEffect(MobEffectCategory category) {
        this.category = category;
    }

    public MobEffect(MobEffectCategory category, int color) {
        this(category);
    }

    /** getCategory */
    public MobEffectCategory m_19483_() {
        return category;
    }

    /** isBeneficial */
    public boolean m_19486_() {
        return category == MobEffectCategory.BENEFICIAL;
    }
}
