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
import java.util.EnumMap;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.phys.Vec3;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.util.RandomSource;

/** An entity with health. */
public abstract class LivingEntity extends Entity {
    private float health = 20.0F;
    private float maxHealth = 20.0F;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = m_21233_();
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
        AttributeInstance attribute = m_21051_(Attributes.f_22276_);
        return attribute != null ? (float) attribute.m_22135_() : maxHealth;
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

    /** addEffect */
    public boolean m_7292_(MobEffectInstance effect) {
        return m_147207_(effect, null);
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
        // A copy, unlike Minecraft's live view of the map, so removing from it changes nothing.
        return List.copyOf(activeEffects.values());
    }

    /** hasEffect */
    public boolean m_21023_(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    /** getEffect: null when absent */
    public MobEffectInstance m_21124_(MobEffect effect) {
        return activeEffects.get(effect);
    }

    /** tick: effects run down, hurt time passes, and on the server the entity takes its step */
    @Override
    public void m_8119_() {
        // Forge posts LivingTickEvent on both sides; this stub posts it only on the server.
        if (m_9236_() != null && !m_9236_().m_5776_()
                && net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent(this))) {
            return;
        }
        rememberOldPosition();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        super.m_8119_();
        Vec3 motion = m_20184_().m_82490_(0.6);
        m_20256_(motion.m_82556_() < 1.0E-5 ? Vec3.f_82478_ : motion);
        if (f_20916_ > 0) {
            f_20916_--;
        }
        if (m_9236_() != null && !m_9236_().m_5776_()) {
            activeEffects.values().removeIf(effect -> !effect.tickDown());
            if (m_6060_()) {
                m_7311_(m_20094_() - 1);
            }
        }
        if (m_21224_()) {
            m_6153_();
            return;
        }
        tickUsingItem();
        m_8107_();
    }
    private DamageSource lastDamageSource;

    /** hurt: takes the damage from health; the entity dies at zero */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || m_9236_() == null || m_9236_().m_5776_() || dead || m_21224_()) {
            return false;
        }
        // Minecraft skips fire damage under Fire Resistance whether or not the entity burns; this
        // stub also needs m_6060_ to hold, and tells fire damage by its message id.
        if (m_6060_() && m_21023_(net.minecraft.world.effect.MobEffects.f_19607_) && source.m_19385_().contains("fire")) {
            return false;
        }
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingAttackEvent(this, source, amount))) {
            return false;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living) {
            m_6703_(living);
            living.m_21335_(this);
        }
        if (attacker instanceof net.minecraft.world.entity.player.Player player) {
            lastHurtByPlayer = player;
        }
        lastDamageSource = source;
        f_20917_ = 10;
        f_20916_ = 10;
        net.minecraftforge.event.entity.living.LivingHurtEvent hurt = new net.minecraftforge.event.entity.living.LivingHurtEvent(this, source, amount);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(hurt) || hurt.getAmount() <= 0.0F) {
            return true;
        }
        net.minecraftforge.event.entity.living.LivingDamageEvent damage = new net.minecraftforge.event.entity.living.LivingDamageEvent(this, source, hurt.getAmount());
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(damage) || damage.getAmount() <= 0.0F) {
            return true;
        }
        amount = damage.getAmount();
        // Unlike Minecraft, no armour, protection or absorption lessens the damage, and no
        // invulnerability window follows a hit, so each hit takes its full amount.
        m_21153_(m_21223_() - amount);
        if (m_21224_()) {
            m_6667_(source);
        }
        return true;
    }

    /** die: drops the custom loot once and leaves the entity dead */
    public void m_6667_(DamageSource source) {
        if (dead) {
            return;
        }
        if (m_9236_() != null && !m_9236_().m_5776_()
                && net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingDeathEvent(this, source))) {
            return;
        }
        dead = true;
        if (m_21223_() > 0.0F) {
            m_21153_(0.0F);
        }
        if (m_9236_() != null && !m_9236_().m_5776_()) {
            // The drops are gathered, offered to LivingDropsEvent, then spawned unless it is cancelled.
            // The looting level is the killer's main-hand Looting, as LootingLevelEvent leaves it.
            boolean byPlayer = source.m_7639_() instanceof net.minecraft.world.entity.player.Player;
            net.minecraftforge.event.entity.living.LootingLevelEvent looting = new net.minecraftforge.event.entity.living.LootingLevelEvent(this, source,
                    source.m_7639_() instanceof LivingEntity killer
                            ? net.minecraft.world.item.enchantment.EnchantmentHelper.m_44843_(net.minecraft.world.item.enchantment.Enchantments.f_44982_, killer.m_21205_()) : 0);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(looting);
            capturedDrops = new java.util.ArrayList<>();
            m_7472_(source, looting.getLootingLevel(), byPlayer);
            m_5907_();
            java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = capturedDrops;
            capturedDrops = null;
            if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new net.minecraftforge.event.entity.living.LivingDropsEvent(this, source, drops, looting.getLootingLevel(), byPlayer))) {
                drops.forEach(m_9236_()::m_7967_);
            }
            dropExperience(source);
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

    /** addEffect, from an entity */
    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        // Forge posts MobEffectEvent.Applicable and MobEffectEvent.Added around this; the stub
        // posts neither.
        if (!m_7301_(effect)) {
            return false;
        }
        MobEffectInstance existing = activeEffects.get(effect.m_19544_());
        if (existing == null) {
            activeEffects.put(effect.m_19544_(), new MobEffectInstance(effect));
            return true;
        }
        return existing.m_19558_(effect);
    }

    /** heal: LivingHealEvent first; a cancelled heal, or one left at nothing, heals nothing */
    public void m_5634_(float amount) {
        net.minecraftforge.event.entity.living.LivingHealEvent event = new net.minecraftforge.event.entity.living.LivingHealEvent(this, amount);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event) || event.getAmount() <= 0.0F) {
            return;
        }
        if (m_21223_() > 0.0F) {
            m_21153_(m_21223_() + event.getAmount());
        }
    }

    private InteractionHand usingHand;

    /** startUsingItem */
    public void m_6672_(InteractionHand hand) {
        // Forge posts LivingEntityUseItemEvent.Start here and starts no use when it is cancelled
        // or leaves no duration; this stub posts nothing.
        if (!m_21120_(hand).m_41619_() && usingItemHand == null) {
            usingItemHand = hand;
            useItemRemaining = m_21120_(hand).m_41720_().m_8105_(m_21120_(hand));
        }
    }

    /** isUsingItem */
    public boolean m_6117_() {
        return usingItemHand != null;
    }

    /** getUsedItemHand */
    public InteractionHand m_7655_() {
        return usingItemHand == null ? InteractionHand.MAIN_HAND : usingItemHand;
    }

    /** stopUsingItem */
    public void m_5810_() {
        usingItemHand = null;
    }

    /** hasLineOfSight: the stand-in has no blocks in the way */
    public boolean m_142582_(Entity other) {
        return other.m_9236_() == m_9236_();
    }
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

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

    /** yBodyRot */
    public float f_20883_;

    /** yBodyRotO */
    public float f_20884_;

    /** yHeadRot */
    public float f_20885_;

    /** yHeadRotO */
    public float f_20886_;

    /** xxa */
    public float f_20900_;

    /** yya */
    public float f_20901_;

    /** zza */
    public float f_20902_;

    /** hurtTime */
    public int f_20916_;

    /** hurtDuration */
    public int f_20917_;

    /** deathTime */
    public int f_20919_;

    /** swinging */
    public boolean f_20911_;

    /** swingingArm */
    public InteractionHand f_20912_;

    /** jumping */
    protected boolean f_20899_;

    /** walkAnimation */
    public final WalkAnimationState f_267362_ = new WalkAnimationState();

    private Map<Attribute, AttributeInstance> attributes;

    private LivingEntity lastHurtByMob;

    private int lastHurtByMobTimestamp;

    private Entity lastHurtMob;

    private int lastHurtMobTimestamp;

    private boolean dead;

    private float speed;

    /** getAttribute: the type's attributes, made on first use; null for one the type lacks */
    public AttributeInstance m_21051_(Attribute attribute) {
        if (attributes == null) {
            attributes = DefaultAttributes.m_22297_(m_6095_()).createInstances();
        }
        return attributes.get(attribute);
    }

    /** getAttributeValue */
    public double m_21133_(Attribute attribute) {
        AttributeInstance instance = m_21051_(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute.m_22087_());
        }
        return instance.m_22135_();
    }

    /** getAttributeBaseValue */
    public double m_21172_(Attribute attribute) {
        AttributeInstance instance = m_21051_(attribute);
        return instance == null ? 0.0 : instance.m_22115_();
    }

    /** getArmorValue */
    public int m_21230_() {
        AttributeInstance armor = m_21051_(Attributes.f_22284_);
        return armor == null ? 0 : (int) Math.floor(armor.m_22135_());
    }

    /** dropCustomDeathLoot */
    protected void m_7472_(DamageSource source, int looting, boolean hitByPlayer) {
    }

    /** dropEquipment: at death, after the custom loot; a plain living entity drops nothing here */
    protected void m_5907_() {
    }

    /** isDeadOrDying, or dead by die() */
    public boolean isDeadFlag() {
        return dead;
    }

    /** getLastHurtByMob */
    public LivingEntity m_21188_() {
        return lastHurtByMob;
    }

    /** setLastHurtByMob */
    public void m_6703_(LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = f_19797_;
    }

    /** getLastHurtByMobTimestamp */
    public int m_21213_() {
        return lastHurtByMobTimestamp;
    }

    /** getLastHurtMob */
    public LivingEntity m_21214_() {
        return lastHurtMob instanceof LivingEntity living ? living : null;
    }

    /** getLastHurtMobTimestamp */
    public int m_21215_() {
        return lastHurtMobTimestamp;
    }

    /** setLastHurtMob */
    public void m_21335_(Entity target) {
        lastHurtMob = target;
        lastHurtMobTimestamp = f_19797_;
    }

    /** knockback: pushes away from the given direction */
    public void m_147240_(double strength, double x, double z) {
        // Forge posts LivingKnockBackEvent first and skips the push when it is cancelled; this
        // stub posts nothing.
        AttributeInstance resistance = m_21051_(Attributes.f_22278_);
        strength *= 1.0 - (resistance == null ? 0.0 : resistance.m_22135_());
        if (strength <= 0.0) {
            return;
        }
        f_19812_ = true;
        Vec3 push = new Vec3(x, 0.0, z).m_82541_().m_82490_(strength);
        Vec3 motion = m_20184_();
        m_20334_(motion.f_82479_ / 2.0 - push.f_82479_, m_20096_() ? Math.min(0.4, motion.f_82480_ / 2.0 + strength) : motion.f_82480_,
                motion.f_82481_ / 2.0 - push.f_82481_);
    }

    /** randomTeleport: the stand-in has no terrain, so the spot is always free */
    public boolean m_20984_(double x, double y, double z, boolean broadcast) {
        m_6021_(x, y, z);
        return true;
    }

    /** getMobType */
    public MobType m_6336_() {
        return MobType.f_21640_;
    }

    /** canAttack */
    public boolean m_6779_(LivingEntity target) {
        return !(target instanceof net.minecraft.world.entity.player.Player player && (player.m_5833_() || player.m_7500_()));
    }

    /** canBeSeenAsEnemy */
    public boolean m_142066_() {
        return !m_20147_() && m_142065_();
    }

    /** canBeSeenByAnyone */
    public boolean m_142065_() {
        return !m_5833_() && m_6084_();
    }

    /** canBeAffected */
    public boolean m_7301_(MobEffectInstance effect) {
        return true;
    }

    /** getActiveEffectsMap */
    public Map<MobEffect, MobEffectInstance> m_21221_() {
        return activeEffects;
    }

    /** swing */
    public void m_6674_(InteractionHand hand) {
        f_20911_ = true;
        f_20912_ = hand;
    }

    /** isFallFlying */
    public boolean m_21255_() {
        return false;
    }

    /** isBaby */
    public boolean m_6162_() {
        return false;
    }

    /** isBlocking */
    public boolean m_21254_() {
        return false;
    }

    /** setYBodyRot */
    public void m_5618_(float rot) {
        f_20883_ = rot;
    }

    /** setYHeadRot */
    public void m_5616_(float rot) {
        f_20885_ = rot;
    }

    /** getYHeadRot */
    public float m_6080_() {
        return f_20885_;
    }

    /** setJumping */
    public void m_6862_(boolean value) {
        f_20899_ = value;
    }

    /** setSpeed */
    public void m_7910_(float value) {
        speed = value;
    }

    /** getSpeed */
    public float m_6113_() {
        return speed;
    }

    /** aiStep: the living entity's own step each tick; a mob thinks here */
    public void m_8107_() {
    }

    /** readAdditionalSaveData: health and effects */
    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Health")) {
            m_21153_(tag.m_128457_("Health"));
        }
    }

    /** addAdditionalSaveData: health */
    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Minecraft also writes effects, attributes and more; only health is kept here.
        tag.m_128350_("Health", m_21223_());
    }

    /** getHurtSound */
    protected SoundEvent m_7975_(DamageSource source) {
        return null;
    }

    /** getDeathSound */
    protected SoundEvent m_5592_() {
        return null;
    }

    /** getSoundVolume */
    protected float m_6121_() {
        return 1.0F;
    }

    /** getVoicePitch */
    public float m_6100_() {
        return 1.0F;
    }

    /** tickDeath: the dead entity leaves its level after twenty ticks */
    protected void m_6153_() {
        f_20919_++;
        if (f_20919_ >= 20 && !m_213877_()) {
            m_142687_(RemovalReason.KILLED);
        }
    }

    /** isSensitiveToWater */
    public boolean m_6126_() {
        return false;
    }

    /** createLivingAttributes */
    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_).m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_);
    }

    /** getRandom */
    public RandomSource m_217043_() {
        return f_19796_;
    }

    private InteractionHand usingItemHand;

    /** onClimbable: the stand-in has no ladders or vines */
    public boolean m_6147_() {
        return false;
    }

    /** isSleeping */
    public boolean m_5803_() {
        return m_20089_() == Pose.SLEEPING;
    }

    /** canStandOnFluid: no fluid holds a plain entity up; mixins may say otherwise */
    public boolean m_203441_(net.minecraft.world.level.material.FluidState fluid) {
        org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> info =
                org.spongepowered.asm.mixin.Mixins.callHead(this, "canStandOnFluid", fluid);
        return info.isCancelled() ? info.getReturnValue() : false;
    }

    /** startUsingItem, by its plain name */
    public void startUsingItem(InteractionHand hand) {
        m_6672_(hand);
    }

    /** broadcastBreakEvent, by its plain name */
    public void broadcastBreakEvent(InteractionHand hand) {
        m_21190_(hand);
    }

    private net.minecraft.core.BlockPos sleepingPos;

    /** setSleepingPos */
    public void m_7720_(net.minecraft.core.BlockPos pos) {
        sleepingPos = pos;
    }

    /** getSleepingPos */
    public java.util.Optional<net.minecraft.core.BlockPos> m_21257_() {
        return java.util.Optional.ofNullable(sleepingPos);
    }

    /** Ticks of item use left (the item's use duration when the use began). */
    private int useItemRemaining;

    /**
     * updatingUsingItem: each tick posts LivingEntityUseItemEvent.Tick (its duration becomes the ticks
     * left; cancelled, the use waits), then the item's onUseTick; when the ticks run out, its
     * finishUsingItem, whose result LivingEntityUseItemEvent.Finish may change before it takes the hand.
     */
    private void tickUsingItem() {
        if (usingItemHand == null) {
            return;
        }
        net.minecraft.world.item.ItemStack stack = m_21120_(usingItemHand);
        if (stack.m_41619_()) {
            m_5810_();
            return;
        }
        net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Tick tick =
                new net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Tick(this, stack, useItemRemaining);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(tick)) {
            return;
        }
        useItemRemaining = tick.getDuration();
        stack.m_41720_().m_5929_(m_9236_(), this, stack, useItemRemaining);
        if (usingItemHand != null && --useItemRemaining <= 0) {
            InteractionHand hand = usingItemHand;
            m_5810_();
            ItemStack before = stack.m_41777_();
            ItemStack result = stack.m_41720_().m_5922_(stack, m_9236_(), this);
            net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Finish finish =
                    new net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Finish(this, before, 0, result);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(finish);
            m_21008_(hand, finish.getResultStack());
        }
    }

    /** releaseUsingItem: letting go of the use key; the item's releaseUsing with the ticks left, then the use stops. */
    public void m_21253_() {
        if (usingItemHand != null) {
            net.minecraft.world.item.ItemStack stack = m_21120_(usingItemHand);
            stack.m_41720_().m_5551_(stack, m_9236_(), this, useItemRemaining);
        }
        m_5810_();
    }

    /**
     * causeFallDamage: posts LivingFallEvent; unless it is cancelled, the entity takes a point of
     * damage for each block fallen past the first three, times the multiplier (both as the event
     * leaves them).
     */
    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        net.minecraftforge.event.entity.living.LivingFallEvent event =
                new net.minecraftforge.event.entity.living.LivingFallEvent(this, fallDistance, multiplier);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) {
            return false;
        }
        // Unlike Minecraft, Jump Boost does not shorten the fall counted here.
        int damage = (int) Math.ceil((event.getDistance() - 3.0F) * event.getDamageMultiplier());
        if (damage <= 0) {
            return false;
        }
        m_6469_(source, damage);
        return true;
    }

    /** isPickable: a living entity can be aimed at while it is in the level */
    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }
    /** The last player whose blow hurt this entity, or null: a kill by anyone after it still earns that player experience. */
    private net.minecraft.world.entity.player.Player lastHurtByPlayer;

    /** The experience this entity is worth when a player kills it; the stand-in's living entity is worth none. */
    protected int experienceReward() {
        return 0;
    }

    /**
     * The experience drop of a death: when a player killed it, or hurt it before another killed it, its
     * reward is offered to LivingExperienceDropEvent and, unless that is cancelled, dropped as orbs
     * where it died.
     */
    private void dropExperience(DamageSource source) {
        net.minecraft.world.entity.player.Player player = source.m_7639_() instanceof net.minecraft.world.entity.player.Player killer
                ? killer : lastHurtByPlayer;
        if (player == null || !(m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) {
            return;
        }
        net.minecraftforge.event.entity.living.LivingExperienceDropEvent event =
                new net.minecraftforge.event.entity.living.LivingExperienceDropEvent(this, player, experienceReward());
        if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) {
            ExperienceOrb.m_147082_(level, m_20182_(), event.getDroppedExperience());
        }
    }
}
