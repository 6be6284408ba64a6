/*
 * A hostile melee mob whose behaviour depends on its persistent data. Without either owner key it
 * is wild. An ally key makes it fight for one player, and an enemy key makes it hunt one player; a
 * necromancy servant mode overrides the target and ally rules in both cases. isBarbarianTarget
 * decides who counts as prey, and both the nearest-target goal and m_6779_ consult it. The m_8024_
 * method drives the timed state: it counts down the roar buff and cooldown, re-applies the enemy
 * owner as target, and starts the roar, which multiplies seven attributes by 1.25 until the buff
 * runs out. GeckoLib controllers play the walk and idle loops plus the one-shot attack and buff
 * clips that server code triggers.
 */
package com.nortevia.entity;

import com.nortevia.necromancy.NecromancyRitualManager;
import com.nortevia.necromancy.NecromancyServantData;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class BarbarianEntity extends Monster implements GeoEntity, IModeGeoEntity {

    /**
     * Keys in getPersistentData holding a player UUID. tameFor and makeContractEnemy each remove
     * the other key, so in normal use at most one of them is present.
     */
    public static final String ALLY_OWNER_TAG = "iModeBarbarianAllyOwner";
    public static final String ENEMY_OWNER_TAG = "iModeBarbarianEnemyOwner";

    /**
     * IDLE and WALK loop for as long as the movement controller selects them, while ATTACK and
     * BUFF play once when triggered by name.
     */
    private static final RawAnimation IDLE = RawAnimation.begin()
            .thenLoop("animation.terrifying_brute_barbarian.idle");
    private static final RawAnimation WALK = RawAnimation.begin()
            .thenLoop("animation.terrifying_brute_barbarian.walk");
    private static final RawAnimation ATTACK = RawAnimation.begin()
            .thenPlay("animation.terrifying_brute_barbarian.heavy_axe_attack");
    private static final RawAnimation BUFF = RawAnimation.begin()
            .thenPlay("animation.terrifying_brute_barbarian.buff");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Both counters live only in these fields and count calls to m_8024_.
     */
    private static final int ROAR_COOLDOWN_TICKS = 600; // 30 seconds
    private static final int ROAR_BUFF_TICKS = 120; // 6 seconds
    private static final double ROAR_BUFF_MULTIPLIER = 0.25;
    /**
     * Fixed modifier ids let removeRoarModifier and addContractRageModifier find the exact
     * modifier they added earlier.
     */
    private static final java.util.UUID ROAR_ATTACK_UUID = java.util.UUID.fromString("a4a61d24-68f8-4bc6-b6f5-b740ec6a2a01");
    private static final java.util.UUID ROAR_SPEED_UUID = java.util.UUID.fromString("f4e88049-b275-4a4e-b3a5-21a73bf775b2");
    private static final java.util.UUID ROAR_ARMOR_UUID = java.util.UUID.fromString("25e60fa1-b2af-40fb-8070-8fb88c74e822");
    private static final java.util.UUID ROAR_KNOCKBACK_UUID = java.util.UUID.fromString("dfb94533-8167-43fb-a1a1-f3f454e53e29");
    private static final java.util.UUID ROAR_TOUGHNESS_UUID = java.util.UUID.fromString("4992ee5f-5273-41de-954f-31bc48f0fb54");
    private static final java.util.UUID ROAR_KB_RESIST_UUID = java.util.UUID.fromString("e62f33ec-6d63-4d10-ac83-130d8bfd22b6");
    private static final java.util.UUID ROAR_FOLLOW_UUID = java.util.UUID.fromString("9e984723-9a6c-4f95-a0be-3ab6e3e1cf96");
    private static final java.util.UUID CONTRACT_RAGE_SPEED_UUID = java.util.UUID.fromString("b08bdb49-f144-4600-8e8a-b8090720d428");
    private static final java.util.UUID CONTRACT_RAGE_DAMAGE_UUID = java.util.UUID.fromString("2c5fc232-cce3-44ca-aebd-7440c9d63734");
    /**
     * Starts at 300 rather than 0, so a freshly created barbarian waits 300 calls of m_8024_
     * before its first roar.
     */
    private int roarCooldown = 300;
    private int roarBuffTicks = 0;

    public BarbarianEntity(EntityType<? extends BarbarianEntity> type, Level world) {
        super(type, world);
    }

    /**
     * Starts from the Monster base builder and overrides six attribute defaults with the values
     * below.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 52.0D)
                .m_22268_(Attributes.f_22279_, 0.29D)
                .m_22268_(Attributes.f_22281_, 11.0D)
                .m_22268_(Attributes.f_22282_, 0.75D)
                .m_22268_(Attributes.f_22284_, 8.0D)
                // Long follow range to keep tracking moving targets.
                .m_22268_(Attributes.f_22277_, 40.0D);
    }

    @Override
    protected void m_8099_() {
        // The goal with priority 0 is checked first; the melee goal at 2 outranks strolling and
        // looking around.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.22D, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.9D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));

        // Retaliate when hit.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));

        // Hunt living beings accepted by isBarbarianTarget (spirits and ghosts are excluded).
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(
                this,
                LivingEntity.class,
                5,
                true,
                false,
                this::isBarbarianTarget
        ));
    }
    /**
     * Spirits and ghosts are rejected before any loyalty check, so no mode ever targets them. A
     * tamed ally attacks only defensively: it picks a mob whose m_5448_ is the owner, or a living
     * entity whose m_21214_ is the owner, and never the owner itself. A wild barbarian accepts any
     * other living entity that passes m_6084_, apart from armor stands and the merchant, and that
     * includes other barbarians.
     */
    private boolean isBarbarianTarget(LivingEntity target) {
        if (target == null || SpiritInteractionHelper.isSpiritOrGhost(target)) return false;

        if (this.isTamedAlly()) {
            UUID owner = this.getAllyOwner();
            if (owner == null || target.m_20148_().equals(owner)) return false;

            if (target instanceof Mob targetMob) {
                if (targetMob.m_5448_() != null && targetMob.m_5448_().m_20148_().equals(owner)) {
                    return true;
                }
            }
            return target.m_21214_() != null && target.m_21214_().m_20148_().equals(owner);
        }

        return target != this
                && target.m_6084_()
                && !(target instanceof ArmorStand)
                && !(target instanceof MysteriousMerchantEntity);
    }

    

    public boolean isTamedAlly() {
        // Taming is judged purely by the presence of the key, not by whether the owner is online.
        return this.getPersistentData().m_128403_(ALLY_OWNER_TAG);
    }

    public UUID getAllyOwner() {
        return this.getPersistentData().m_128403_(ALLY_OWNER_TAG) ? this.getPersistentData().m_128342_(ALLY_OWNER_TAG) : null;
    }

    public void tameFor(Player owner) {
        this.getPersistentData().m_128362_(ALLY_OWNER_TAG, owner.m_20148_());
        this.getPersistentData().m_128473_(ENEMY_OWNER_TAG);
        // Passing null to m_6710_ drops the current target, so a barbarian that was chasing its
        // new owner stops.
        this.m_6710_(null);
    }

    public void makeContractEnemy(Player owner) {
        this.getPersistentData().m_128362_(ENEMY_OWNER_TAG, owner.m_20148_());
        this.getPersistentData().m_128473_(ALLY_OWNER_TAG);
        // Besides the enemy key, the contract breaker is set as target at once and the rage
        // multipliers are added. With MULTIPLY_TOTAL, speed 0.29 becomes 0.29 × 2 = 0.58 and
        // damage 11 becomes 11 × 3 = 33 when no other modifiers are present.
        this.m_6710_(owner);
        this.addContractRageModifier(Attributes.f_22279_, CONTRACT_RAGE_SPEED_UUID, "Broken barbarian contract speed", 1.0D);
        this.addContractRageModifier(Attributes.f_22281_, CONTRACT_RAGE_DAMAGE_UUID, "Broken barbarian contract damage", 2.0D);
    }

    private void addContractRageModifier(Attribute attribute, UUID modifierId, String name, double amount) {
        AttributeInstance instance = this.m_21051_(attribute);
        // An existing modifier with the same id causes an early return, so breaking the contract
        // twice does not stack the rage.
        if (instance == null || instance.m_22111_(modifierId) != null) return;
        instance.m_22125_(new AttributeModifier(modifierId, name, amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // Servants follow the ritual manager's target rules instead of the barbarian loyalty
        // rules. In both branches the super check must also pass.
        if (NecromancyServantData.isServantCombatant(this)) {
            return NecromancyRitualManager.canServantAdoptTarget(this, target) && super.m_6779_(target);
        }
        return this.isBarbarianTarget(target) && super.m_6779_(target);
    }

    @Override
    public boolean m_7307_(Entity entity) {
        // In servant mode the necromancy alliance replaces the owner check. Otherwise the
        // barbarian counts itself and its ally owner as allied, on top of whatever super reports.
        if (NecromancyServantData.isServantCombatant(this)) {
            return NecromancyServantData.isNecromancyAlly(this, entity) || super.m_7307_(entity);
        }
        UUID owner = this.getAllyOwner();
        return entity == this || (owner != null && entity.m_20148_().equals(owner)) || super.m_7307_(entity);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // The buff is counted down before a new roar can start, so a roar started in this call
        // loses its first tick on the next call, not this one.
        this.tickRoarBuff();

        // While the enemy key is set and the barbarian is not a servant, the stored player is
        // looked up on every call and re-applied as target. This overrides retaliation targets as
        // long as that player is found and passes m_6084_.
        if (!NecromancyServantData.isServantCombatant(this)
                && this.getPersistentData().m_128403_(ENEMY_OWNER_TAG)
                && this.m_9236_() instanceof ServerLevel server) {
            Player enemyOwner = server.m_7654_().m_6846_()
                    .m_11259_(this.getPersistentData().m_128342_(ENEMY_OWNER_TAG));
            if (enemyOwner != null && enemyOwner.m_6084_()) {
                this.m_6710_(enemyOwner);
            }
        }
        
        if (this.roarCooldown > 0) {
            this.roarCooldown--;
        }
        LivingEntity target = this.m_5448_();
        // Any spirit target picked up elsewhere is dropped, and the local variable is cleared too,
        // so a spirit can never trigger the roar below.
        if (target != null && SpiritInteractionHelper.isSpiritOrGhost(target)) {
            this.m_6710_(null);
            target = null;
        }
        // The roar needs the cooldown at 0, a target that passes m_6084_, and m_20280_ to that
        // target no greater than 256. The cooldown of 600 exceeds the buff length of 120, so one
        // buff always ends before the next roar.
        if (this.roarCooldown <= 0
                && target != null
                && target.m_6084_()
                && this.m_20280_(target) <= 256.0D) {
            this.useRoarBuff();
        }

        // Occasional relaxed stroll when idle.
        if (!NecromancyServantData.isServantCombatant(this)
                && target == null
                && this.m_21573_().m_26571_() && this.f_19797_ % 40 == 0) {
            net.minecraft.world.phys.Vec3 vec = DefaultRandomPos.m_148403_(this, 8, 5);
            if (vec != null) {
                this.m_21573_().m_26519_(vec.f_82479_, vec.f_82480_, vec.f_82481_, 0.92D);
            }
        }

        // Simple jump support for terrain.
        if (this.f_19862_ && this.m_20096_()) {
            this.m_21569_().m_24901_();
        }
    }

    private void useRoarBuff() {
        // The clip names must match the triggerable names registered on the barbarian_action
        // controller.
        this.triggerAnim("barbarian_action", "buff");
        this.roarCooldown = ROAR_COOLDOWN_TICKS;
        this.roarBuffTicks = ROAR_BUFF_TICKS;
        this.applyRoarModifiers();
        // Pitch varies between 0.68 and 0.80, since the random float added is scaled by 0.12.
        this.m_5496_(net.minecraft.sounds.SoundEvents.f_12363_, 1.4F, 0.68F + this.f_19796_.m_188501_() * 0.12F);
        if (this.m_9236_() instanceof ServerLevel server) {
            server.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123755_,
                    this.m_20185_(), this.m_20186_() + 1.2D, this.m_20189_(),
                    28, 0.7D, 0.35D, 0.7D, 0.08D);
            server.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123744_,
                    this.m_20185_(), this.m_20186_() + 1.35D, this.m_20189_(),
                    18, 0.8D, 0.45D, 0.8D, 0.05D);
            server.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123797_,
                    this.m_20185_(), this.m_20186_() + 1.25D, this.m_20189_(),
                    24, 1.0D, 0.30D, 1.0D, 0.12D);
        }
    }

    /**
     * Particles appear whenever the remaining count is a multiple of 8. Starting from 120 that is
     * 112, 104 and so on down to 0, which gives 15 small bursts. The modifiers are removed on the
     * call that reaches 0.
     */
    private void tickRoarBuff() {
        if (this.roarBuffTicks <= 0) return;

        this.roarBuffTicks--;
        if (this.m_9236_() instanceof ServerLevel server && this.roarBuffTicks % 8 == 0) {
            server.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123744_,
                    this.m_20185_(), this.m_20186_() + 1.0D, this.m_20189_(),
                    2, 0.35D, 0.55D, 0.35D, 0.01D);
        }

        if (this.roarBuffTicks == 0) {
            this.removeRoarModifiers();
        }
    }

    /**
     * Every attribute gets the same 0.25 MULTIPLY_TOTAL modifier, so damage 11 becomes 13.75
     * without other modifiers, or 41.25 when the contract rage's ×3 is also active.
     */
    private void applyRoarModifiers() {
        this.addRoarModifier(Attributes.f_22281_, ROAR_ATTACK_UUID, "Barbarian Roar attack");
        this.addRoarModifier(Attributes.f_22279_, ROAR_SPEED_UUID, "Barbarian Roar speed");
        this.addRoarModifier(Attributes.f_22284_, ROAR_ARMOR_UUID, "Barbarian Roar armor");
        this.addRoarModifier(Attributes.f_22282_, ROAR_KNOCKBACK_UUID, "Barbarian Roar knockback");
        this.addRoarModifier(Attributes.f_22285_, ROAR_TOUGHNESS_UUID, "Barbarian Roar toughness");
        this.addRoarModifier(Attributes.f_22278_, ROAR_KB_RESIST_UUID, "Barbarian Roar resistance");
        this.addRoarModifier(Attributes.f_22277_, ROAR_FOLLOW_UUID, "Barbarian Roar senses");
    }

    private void addRoarModifier(net.minecraft.world.entity.ai.attributes.Attribute attribute, java.util.UUID modifierId, String name) {
        AttributeInstance instance = this.m_21051_(attribute);
        if (instance == null) return;
        // The old modifier with this id is removed before the new one is added, so a repeated roar
        // leaves one modifier per id rather than stacking them.
        instance.m_22120_(modifierId);
        instance.m_22118_(new AttributeModifier(
                modifierId,
                name,
                ROAR_BUFF_MULTIPLIER,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /**
     * These must mirror applyRoarModifiers id for id; any modifier missing from this list would
     * stay on after the buff ends.
     */
    private void removeRoarModifiers() {
        this.removeRoarModifier(Attributes.f_22281_, ROAR_ATTACK_UUID);
        this.removeRoarModifier(Attributes.f_22279_, ROAR_SPEED_UUID);
        this.removeRoarModifier(Attributes.f_22284_, ROAR_ARMOR_UUID);
        this.removeRoarModifier(Attributes.f_22282_, ROAR_KNOCKBACK_UUID);
        this.removeRoarModifier(Attributes.f_22285_, ROAR_TOUGHNESS_UUID);
        this.removeRoarModifier(Attributes.f_22278_, ROAR_KB_RESIST_UUID);
        this.removeRoarModifier(Attributes.f_22277_, ROAR_FOLLOW_UUID);
    }

    private void removeRoarModifier(net.minecraft.world.entity.ai.attributes.Attribute attribute, java.util.UUID modifierId) {
        AttributeInstance instance = this.m_21051_(attribute);
        if (instance != null) {
            instance.m_22120_(modifierId);
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        // The attack clip fires only after a landed hit and only when m_5776_ is false, which
        // keeps it on the server side.
        if (hit && !this.m_9236_().m_5776_()) {
            this.triggerAnim("barbarian_action", "attack");
        }
        return hit;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The movement controller blends changes over 5 ticks. The action controller's predicate
        // always returns STOP, so it plays nothing except clips started through triggerAnim.
        controllers.add(new AnimationController<>(this, "barbarian_movement", 5, this::mainAnimation));
        controllers.add(new AnimationController<>(this, "barbarian_action", 0, state -> PlayState.STOP)
                .triggerableAnim("attack", ATTACK)
                .triggerableAnim("buff", BUFF));
    }

    /**
     * Walking is chosen if GeckoLib reports movement, if the squared horizontal change from
     * f_19854_ and f_19856_ exceeds 0.000001 (about 0.001 per tick), or if m_21573_().m_26571_()
     * is false. That keeps the walk loop playing while a path is still pending.
     */
    private PlayState mainAnimation(AnimationState<BarbarianEntity> state) {
        double dx = this.m_20185_() - this.f_19854_;
        double dz = this.m_20189_() - this.f_19856_;
        boolean moving = state.isMoving()
                || dx * dx + dz * dz > 0.000001D
                || !this.m_21573_().m_26571_();
        return state.setAndContinue(moving ? WALK : IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    @Override
    public String getGeoAssetName() {
        // The asset key for the shared GeckoLib model and animation lookup through IModeGeoEntity.
        return "barbarian";
    }

    @Override
    public float getModelYawOffset() {
        return 0.0F;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12356_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12360_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12359_;
    }

}
