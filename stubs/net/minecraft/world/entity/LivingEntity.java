// Stand-in for Minecraft 1.20.1: not the real LivingEntity; only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffect;
import java.util.Map;
import java.util.LinkedHashMap;
import java.util.Collection;
import net.minecraft.world.level.Level;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** An entity with health. */
public abstract class LivingEntity extends Entity {
    private float health = 20.0F;
    private float maxHealth = 20.0F;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    /** getHealth */
    public float m_21223_() {
        return health;
    }

    /** setHealth: kept between 0 and the maximum */
    public void m_21153_(float value) {
        health = Math.max(0.0F, Math.min(value, m_21233_()));
    }

    /** getMaxHealth */
    public float m_21233_() {
        return maxHealth;
    }

    /** isDeadOrDying */
    public boolean m_21224_() {
        return health <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && !m_21224_();
    }
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();

    /** addEffect: replaces a weaker or shorter instance of the same effect */
    public boolean m_7292_(MobEffectInstance effect) {
        MobEffectInstance current = activeEffects.get(effect.m_19544_());
        if (current != null && current.m_19564_() > effect.m_19564_()
                || current != null && current.m_19564_() == effect.m_19564_() && current.m_19557_() >= effect.m_19557_()) {
            return false;
        }
        activeEffects.put(effect.m_19544_(), effect);
        return true;
    }

    /** removeEffect */
    public boolean m_21195_(MobEffect effect) {
        return activeEffects.remove(effect) != null;
    }

    /** removeAllEffects */
    public boolean m_21219_() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    /** getActiveEffects */
    public Collection<MobEffectInstance> m_21220_() {
        return activeEffects.values();
    }

    /** hasEffect */
    public boolean m_21023_(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    /** getEffect: null when absent */
    public MobEffectInstance m_21124_(MobEffect effect) {
        return activeEffects.get(effect);
    }

    /** tick: effects run down */
    @Override
    public void m_8119_() {
        super.m_8119_();
        activeEffects.values().removeIf(effect -> !effect.tickDown());
    }
    private DamageSource lastDamageSource;

    /** hurt: health goes down by the amount; the dead and the invulnerable take nothing */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_21224_() || m_20147_() || amount <= 0.0F) {
            return false;
        }
        lastDamageSource = source;
        m_21153_(m_21223_() - amount);
        if (m_21224_()) {
            m_6667_(source);
        }
        return true;
    }

    /** die */
    public void m_6667_(DamageSource source) {
        lastDamageSource = source;
        if (m_21223_() > 0.0F) {
            m_21153_(0.0F);
        }
    }

    /** getLastDamageSource */
    public DamageSource m_21225_() {
        return lastDamageSource;
    }

    /** damageSources */
    public net.minecraft.world.damagesource.DamageSources m_269291_() {
        return m_9236_() == null ? new net.minecraft.world.damagesource.DamageSources() : m_9236_().m_269111_();
    }

    /** addEffect, with the entity that caused it */
    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        return m_7292_(effect);
    }

    /** heal */
    public void m_5634_(float amount) {
        if (m_21223_() > 0.0F) {
            m_21153_(m_21223_() + amount);
        }
    }

    private InteractionHand usingHand;

    /** startUsingItem */
    public void m_6672_(InteractionHand hand) {
        usingHand = hand;
    }

    /** isUsingItem */
    public boolean m_6117_() {
        return usingHand != null;
    }

    /** getUsedItemHand */
    public InteractionHand m_7655_() {
        return usingHand == null ? InteractionHand.MAIN_HAND : usingHand;
    }

    /** stopUsingItem */
    public void m_5810_() {
        usingHand = null;
    }

    /** hasLineOfSight: no blocks are traced in this stand-in, so only distance limits it (128 blocks) */
    public boolean m_142582_(Entity other) {
        return other.m_9236_() == m_9236_() && other.m_146892_().m_82554_(m_146892_()) <= 128.0;
    }

    /** What the entity holds and wears, by slot. */
    private final java.util.Map<EquipmentSlot, ItemStack> equipment = new java.util.EnumMap<>(EquipmentSlot.class);

    /** getItemBySlot */
    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    /** setItemSlot */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    /** getItemInHand */
    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /** setItemInHand */
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** getMainHandItem */
    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    /** getOffhandItem */
    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    /** broadcastBreakEvent: the break animation and sound do nothing in the stand-in. */
    public void m_21190_(net.minecraft.world.InteractionHand hand) {
    }
}
