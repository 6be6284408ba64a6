// Stand-in for Minecraft 1.20.1: not the real MobEffect; declares only what the mod uses.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

/** A kind of status effect: its category, colour and name. */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /** Names a vanilla effect (the stand-in's MobEffects). */
    MobEffect named(String name) {
        descriptionId = "effect.minecraft." + name;
        return this;
    }

    /** getCategory */
    public MobEffectCategory m_19483_() {
        return category;
    }

    /** isBeneficial */
    public boolean m_19486_() {
        return category == MobEffectCategory.BENEFICIAL;
    }

    /** getColor */
    public int m_19484_() {
        return color;
    }

    /** isInstantenous */
    public boolean m_8093_() {
        return false;
    }

    /** getDescriptionId */
    public String m_19481_() {
        if (descriptionId == null) {
            net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.getKey(this);
            descriptionId = id == null ? "effect.unknown" : "effect." + id.m_135827_() + "." + id.m_135815_();
        }
        return descriptionId;
    }

    /** getDisplayName */
    public Component m_19482_() {
        return Component.m_237115_(m_19481_());
    }
}
