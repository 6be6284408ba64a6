/*
 * Adds a king gnome that raises other gnome units around itself on a countdown. Each call of
 * m_8107_ first makes sure a one-time healer and a one-time pair of warriors have been raised,
 * then counts summonCooldown down, and at zero raises a muster. The two one-time steps and each
 * muster all go through spawnGnome, which places the unit, hands it the king's current target and,
 * when the king is a necromancy servant, marks it as that servant's minion. Animation comes from
 * one GeckoLib controller named "main", whose "cast" trigger the muster fires.
 */
package com.nortevia.entity;

import com.nortevia.necromancy.NecromancyRitualManager;
import com.nortevia.necromancy.NecromancyServantData;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.NecromancyVisualS2CPacket;
import com.nortevia.registry.ModEntities;
import com.nortevia.registry.ModSounds;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

public class KingGnomeEntity extends WarriorGnomeEntity {
    private static final RawAnimation IDLE = RawAnimation.begin()
            .thenLoop("animation.king_gnome.idle");
    private static final RawAnimation WALK = RawAnimation.begin()
            .thenLoop("animation.king_gnome.walk");
    private static final RawAnimation ATTACK = RawAnimation.begin()
            .thenPlay("animation.king_gnome.sword_slash");
    private static final RawAnimation CAST = RawAnimation.begin()
            .thenPlay("animation.king_gnome.cast");
    private static final RawAnimation SPAWN = RawAnimation.begin()
            .thenPlay("animation.king_gnome.spawn");
    private static final RawAnimation DEATH = RawAnimation.begin()
            .thenPlayAndHold("animation.king_gnome.death");

    /**
     * 20 * 60 * 5 = 6000 decrement calls between musters once the first muster has happened.
     */
    private static final int SUMMON_COOLDOWN_TICKS = 20 * 60 * 5;
    private static final String INITIAL_HEALER_SUMMONED_TAG = "iModeInitialHealerSummoned";
    private static final String INITIAL_WARRIORS_SUMMONED_TAG = "iModeInitialWarriorsSummoned";

    /**
     * Starts at half the full period, so the first muster runs on call 3001 of m_8107_ and each
     * later one 6001 calls after the one before.
     */
    private int summonCooldown = 3000;

    public KingGnomeEntity(EntityType<? extends KingGnomeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 80.0D)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22268_(Attributes.f_22281_, 11.0D)
                .m_22268_(Attributes.f_22284_, 10.0D)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22278_, 0.35D);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Returns when m_5776_ is true on the level, so neither the one-time summons nor the
        // countdown runs past this point in that case.
        if (m_9236_().m_5776_()) return;
        summonInitialHealerIfNeeded();
        summonInitialWarriorsIfNeeded();
        // Trace: with summonCooldown at 1, this call lowers it to 0 and returns, and the next call
        // skips this branch and musters.
        if (summonCooldown > 0) {
            summonCooldown--;
            return;
        }
        // The cooldown is reset before summoning, so a muster in which every spawn fails still
        // waits the full 6000 calls.
        summonCooldown = SUMMON_COOLDOWN_TICKS;
        summonGnomeUnits();
    }

    private void summonInitialHealerIfNeeded() {
        if (!(m_9236_() instanceof ServerLevel serverLevel)) return;
        if (getPersistentData().m_128471_(INITIAL_HEALER_SUMMONED_TAG)) return;
        // The flag is set before spawning, so a failed healer spawn is never retried; it lives in
        // the entity's persistent data, so it outlives this object's fields.
        getPersistentData().m_128379_(INITIAL_HEALER_SUMMONED_TAG, true);
        spawnGnome(serverLevel, ModEntities.HEALER_GNOME.get(), m_5448_(), 1.4D);
    }

    private void summonInitialWarriorsIfNeeded() {
        if (!(m_9236_() instanceof ServerLevel serverLevel)) return;
        if (getPersistentData().m_128471_(INITIAL_WARRIORS_SUMMONED_TAG)) return;
        getPersistentData().m_128379_(INITIAL_WARRIORS_SUMMONED_TAG, true);
        LivingEntity target = m_5448_();
        // Two warriors at different ring distances, 1.8 and 2.4, both given the same current
        // target.
        spawnGnome(serverLevel, ModEntities.WARRIOR_GNOME.get(), target, 1.8D);
        spawnGnome(serverLevel, ModEntities.WARRIOR_GNOME.get(), target, 2.4D);
    }

    /**
     * Up to three units per muster: two picked at random from warrior or witch gnomes, plus one
     * healer.
     */
    private void summonGnomeUnits() {
        if (!(m_9236_() instanceof ServerLevel serverLevel)) return;
        LivingEntity target = m_5448_();
        int spawnedCount = 0;
        for (int i = 0; i < 2; i++) {
            // A draw below 0.60 picks a warrior gnome; any other draw picks a witch gnome.
            EntityType<? extends Mob> type = f_19796_.m_188501_() < 0.60F
                    ? ModEntities.WARRIOR_GNOME.get()
                    : ModEntities.WITCH_GNOME.get();
            // With a distance draw d, the radius is 1.6 + 1.4 * d, so d = 0.5 places the unit 2.3
            // from the king.
            if (spawnGnome(serverLevel, type, target, 1.6D + f_19796_.m_188500_() * 1.4D)) spawnedCount++;
        }
        if (spawnGnome(serverLevel, ModEntities.HEALER_GNOME.get(), target, 1.4D + f_19796_.m_188500_() * 1.2D)) spawnedCount++;
        // The cast animation and muster sound play only when at least one unit was actually added.
        if (spawnedCount <= 0) return;
        // "main" and "cast" must match the controller and trigger names registered in
        // registerControllers, or nothing plays.
        triggerAnim("main", "cast");
        serverLevel.m_5594_(null, m_20183_(), ModSounds.KING_GNOME_ROYAL_MUSTER.get(),
                m_5720_(), 0.72F, 0.96F + f_19796_.m_188501_() * 0.04F);
    }

    /**
     * Returns true only when the unit was created and m_7967_ accepted it; returns false if
     * creation gives null or the add is refused.
     */
    private boolean spawnGnome(ServerLevel serverLevel, EntityType<? extends Mob> type, LivingEntity target, double distance) {
        Mob gnome = type.m_20615_(serverLevel);
        if (gnome == null) return false;
        // A random angle times distance along cos and sin puts the unit on a circle around the
        // king, at the king's own m_20186_ value and facing.
        double angle = f_19796_.m_188500_() * Math.PI * 2.0D;
        gnome.m_7678_(m_20185_() + Math.cos(angle) * distance, m_20186_(), m_20189_() + Math.sin(angle) * distance,
                m_146908_(), 0.0F);
        gnome.m_6518_(serverLevel, serverLevel.m_6436_(gnome.m_20183_()),
                MobSpawnType.MOB_SUMMONED, null, null);
        gnome.m_21530_();
        GnomeSoundSupport.suppressSpawnSound(gnome);
        // A king that is a necromancy servant passes that status on: each unit is marked as its
        // minion, with a value 400 beyond m_46467_ of the level.
        boolean raisedSummon = NecromancyServantData.isServant(this);
        if (raisedSummon) {
            NecromancyServantData.markServantMinion(gnome, this,
                    serverLevel.m_46467_() + 400L);
        }
        // A target is given only if it is non-null and m_6084_ holds; a servant's unit also needs
        // canServantAdoptTarget to agree.
        if (target != null && target.m_6084_()
                && (!raisedSummon || NecromancyRitualManager.canServantAdoptTarget(gnome, target))) {
            gnome.m_6710_(target);
        }
        // Everything after this, the visual packet and the particles, happens only for a unit the
        // level accepted.
        if (!serverLevel.m_7967_(gnome)) return false;
        if (raisedSummon) {
            // The registry key's path names the unit in the packet, with "gnome" sent if the
            // lookup gives null.
            ResourceLocation entityId = BuiltInRegistries.f_256780_.m_7981_(gnome.m_6095_());
            IModeNetworking.sendToTracking(gnome, new NecromancyVisualS2CPacket(
                    gnome.m_19879_(), true, entityId == null ? "gnome" : entityId.m_135815_()));
        }
        serverLevel.m_8767_(ParticleTypes.f_123748_, gnome.m_20185_(), gnome.m_20227_(0.65D),
                gnome.m_20189_(), 18, 0.25D, 0.35D, 0.25D, 0.02D);
        return true;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The single controller feeds mainAnimation with a transition of 3; attack, cast and spawn
        // are one-shot triggers layered on top.
        controllers.add(new AnimationController<>(this, "main", 3, this::mainAnimation)
                .triggerableAnim("attack", ATTACK)
                .triggerableAnim("cast", CAST)
                .triggerableAnim("spawn", SPAWN));
    }

    @Override
    protected PlayState mainAnimation(AnimationState<? extends WarriorGnomeEntity> state) {
        // Checked first so that death, held on its last frame, wins over walking or idling.
        if (m_21224_()) return state.setAndContinue(DEATH);
        return state.setAndContinue(state.isMoving() ? WALK : IDLE);
    }

    @Override
    public String getGeoAssetName() { return "king_gnome"; }

    @Override
    public float getModelScale() { return 0.60F; }

    @Override
    public boolean m_7307_(Entity entity) {
        // While a necromancy servant combatant, the king allies only with necromancy allies or
        // what the parent accepts, dropping its gnome kin.
        if (NecromancyServantData.isServantCombatant(this)) {
            return NecromancyServantData.isNecromancyAlly(this, entity) || super.m_7307_(entity);
        }
        // Otherwise every gnome kind counts as an ally; KingGnomeEntity extends
        // WarriorGnomeEntity, so the warrior check already covers kings.
        return entity instanceof WitchGnomeEntity || entity instanceof WarriorGnomeEntity
                || entity instanceof KingGnomeEntity || entity instanceof HealerGnomeEntity
                || super.m_7307_(entity);
    }

    @Override
    protected void triggerGnomeHurtAnimation() { }

    @Override
    protected SoundEvent getGnomeAttackSound() { return ModSounds.KING_GNOME_HAMMER_ATTACK.get(); }

    @Override
    protected float getGnomeAttackVolume() { return 0.90F; }

    @Override
    protected SoundEvent getGnomeSpawnSound() { return ModSounds.KING_GNOME_SPAWN.get(); }

    @Override
    protected float getGnomeSpawnVolume() { return 0.64F; }

    @Override
    protected SoundEvent getGnomeStepSound() { return ModSounds.KING_GNOME_STEP.get(); }

    @Override
    protected float getGnomeStepVolume() { return 0.44F; }

    @Override
    protected SoundEvent m_7515_() { return ModSounds.KING_GNOME_AMBIENT.get(); }

    @Override
    protected SoundEvent m_7975_(DamageSource source) { return ModSounds.KING_GNOME_HURT.get(); }

    @Override
    protected SoundEvent m_5592_() { return ModSounds.KING_GNOME_DEATH.get(); }

    @Override
    public int m_8100_() { return 240; }
}
