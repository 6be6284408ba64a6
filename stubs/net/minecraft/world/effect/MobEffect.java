// Stand-in for Minecraft 1.20.1: not the real MobEffect; declares only what the mod uses.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffect {
    private final MobEffectCategory category;

    public MobEffect() {
        this(MobEffectCategory.NEUTRAL);
    }

    public MobEffect(MobEffectCategory category) {
        this(category, 0);
    }

    public MobEffect(MobEffectCategory category, int color) {
        this(category, color, false);
    }

    /** getCategory */
    public MobEffectCategory m_19483_() {
        return category;
    }

    /** isBeneficial */
    public boolean m_19486_() {
        return category == MobEffectCategory.BENEFICIAL;
    }

    private final int color;

    private final boolean instantaneous;

    /** An effect applied at once rather than over time (heal, harm, saturation). */
    protected MobEffect(MobEffectCategory category, int color, boolean instantaneous) {
        this.category = category;
        this.color = color;
        this.instantaneous = instantaneous;
    }

    /** getColor */
    public int m_19484_() {
        return color;
    }

    /** isInstantenous */
    public boolean m_8093_() {
        return instantaneous;
    }

    /** getDisplayName: the registry name, as no language file is loaded */
    public Component m_19482_() {
        Object key = ForgeRegistries.MOB_EFFECTS.getKey(this);
        return Component.m_237113_(key == null ? getClass().getSimpleName() : String.valueOf(key));
    }

    private String descriptionId;

    /** Names a vanilla effect (the stand-in's MobEffects). */
    MobEffect named(String name) {
        descriptionId = "effect.minecraft." + name;
        return this;
    }

    /** getDescriptionId */
    public String m_19481_() {
        if (descriptionId == null) {
            net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.getKey(this);
            descriptionId = id == null ? "effect.unknown" : "effect." + id.m_135827_() + "." + id.m_135815_();
        }
        return descriptionId;
    }
}
