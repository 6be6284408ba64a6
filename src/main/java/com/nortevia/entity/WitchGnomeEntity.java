/*
 * Defines a small gnome merchant and fighter that sells spell scrolls for coins and fights with a
 * staff and a ranged hex. Trade XP from purchases is kept in persistent data and read back by
 * witchGnomeLevel, which sets how many scroll offers are built and which spells may appear in
 * them. Combat runs through vanilla goals plus HexBombGoal, which shares bombCooldown with the
 * server AI step that counts it down. Hits, casts, damage and the spawn presentation fire named
 * triggerable animations on the one "main" GeckoLib controller, whose base state picks death, walk
 * or idle.
 */
package com.nortevia.entity;

import com.nortevia.config.IModeFeatures;
import com.nortevia.effect.BombAttackManager;
import com.nortevia.item.SpellScrollItem;
import com.nortevia.necromancy.NecromancyRitualManager;
import com.nortevia.necromancy.NecromancyServantData;
import com.nortevia.registry.ModItems;
import com.nortevia.registry.ModSounds;
import com.nortevia.spell.SpellDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class WitchGnomeEntity extends AbstractVillager implements GeoEntity, IModeGeoEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.witch_gnome.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.witch_gnome.walk");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("animation.witch_gnome.attack");
    private static final RawAnimation CAST = RawAnimation.begin().thenPlay("animation.witch_gnome.cast");
    private static final RawAnimation HURT = RawAnimation.begin().thenPlay("animation.witch_gnome.being_hit");
    private static final RawAnimation SPAWN = RawAnimation.begin().thenPlay("animation.witch_gnome.spawn");
    /**
     * Held rather than played so the corpse stays on the last death frame instead of snapping back
     * while the entity is still dying.
     */
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.witch_gnome.death");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Ticks until the next hex may be cast; set to 120 when a cast succeeds and lowered by one per
     * server AI step, so casts are at least six seconds apart at 20 ticks per second.
     */
    private int bombCooldown;

    public WitchGnomeEntity(EntityType<? extends WitchGnomeEntity> type, Level level) {
        super(type, level);
        // Marks the gnome as persistent so it is not despawned like an ordinary wandering mob.
        m_21530_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 28.0)
                .m_22268_(Attributes.f_22279_, 0.29)
                .m_22268_(Attributes.f_22281_, 6.0)
                .m_22268_(Attributes.f_22284_, 3.0)
                .m_22268_(Attributes.f_22277_, 28.0);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        // Priority 2 puts the hex ahead of melee at 3; since both claim movement and looking, a
        // running hex keeps the melee goal from steering the gnome.
        f_21345_.m_25352_(2, new HexBombGoal());
        f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.15, true));
        f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.85));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));

        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Pillager.class, true));
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, AlchemistGnomeEntity.class, true));
        // Catch-all target search for any living entity that MobAlignment reports as evil, checked
        // every 10 ticks and requiring line of sight.
        f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
                MobAlignment::isEvil));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The helper decides whether this gnome still owes its spawn presentation; the sound check
        // is separate so the animation can play silently.
        if (GnomeSoundSupport.claimSpawnPresentation(this)) {
            triggerAnim("main", "spawn");
            if (GnomeSoundSupport.shouldPlaySpawnSound(this)) {
                m_5496_(ModSounds.WITCH_GNOME_SPAWN.get(), 0.58F, 1.0F);
            }
        }
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // A gnome that is fighting, dead or a baby falls back to vanilla interaction and does not
        // open trading.
        if (m_5448_() != null || !m_6084_() || m_6162_()) {
            return super.m_6071_(player, hand);
        }
        // Trading is handled on the server only; the client just reports success through
        // sidedSuccess at the end.
        if (!m_9236_().m_5776_()) {
            if (!IModeFeatures.v1SpellSystemEnabled()) {
                // Sent as an action-bar message, and CONSUME still stops the click from doing
                // anything else.
                player.m_5661_(Component.m_237113_("V1 spell-scroll trading is disabled in config/imodeconfig.toml."), true);
                return InteractionResult.CONSUME;
            }
            // Offers are rebuilt here just when the list is empty, so a level gained from trading
            // does not change offers that already exist.
            if (m_6616_().isEmpty()) {
                m_7604_();
            }
            m_7189_(player);
            m_45301_(player, m_5446_(), 1);
        }
        return InteractionResult.m_19078_(m_9236_().m_5776_());
    }

    @Override
    protected void m_7604_() {
        m_6616_().clear();
        if (!IModeFeatures.v1SpellSystemEnabled()) {
            return;
        }
        List<SpellDefinition> spells = new ArrayList<>(spellPoolForLevel(witchGnomeLevel()));
        // Seeding from the entity's random source gives a fresh order on each rebuild; the first
        // offerCount spells after shuffling become the offers.
        Collections.shuffle(spells, new Random(f_19796_.m_188505_()));
        // Three offers at level 0, four at level 1 and five at level 2, capped by pool size; a
        // one-spell fallback pool yields one offer.
        int offerCount = Math.min(3 + witchGnomeLevel(), spells.size());
        for (int i = 0; i < offerCount; i++) {
            SpellDefinition spell = spells.get(i);
            // Merchant XP per offer grows with level: 8 at level 0, 13 at level 1, 18 at level 2.
            int xp = 8 + witchGnomeLevel() * 5;
            m_6616_().add(new MerchantOffer(
                    new ItemStack((ItemLike) ModItems.WEIRD_COIN.get(), IModeFeatures.v1MerchantScrollPrice()),
                    SpellScrollItem.create(ModItems.SPELL_SCROLL.get(), spell),
                    4,
                    xp,
                    0.0F
            ));
        }
    }

    @Override
    protected void m_8058_(MerchantOffer offer) {
        if (m_9236_() instanceof ServerLevel serverLevel) {
            // Doubles the offer's XP with a floor of 8: a level 0 offer worth 8 adds 16, so three
            // trades (48) pass the level 1 threshold of 45.
            int xp = Math.max(8, offer.m_45379_() * 2);
            // The running total lives in persistent data under this key, the same one
            // witchGnomeLevel reads.
            getPersistentData().m_128405_("iModeWitchGnomeTradeXp", getPersistentData().m_128451_("iModeWitchGnomeTradeXp") + xp);
            ExperienceOrb.m_147082_(serverLevel, m_20182_(), xp);
        }
    }

    @Override
    public @Nullable AgeableMob m_142606_(ServerLevel level, AgeableMob parent) {
        // Returns no offspring, so these gnomes never produce a child.
        return null;
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // Servants of a necromancy ritual use the ritual's target rules instead of the gnome's own
        // loyalties.
        if (NecromancyServantData.isServantCombatant(this)) {
            return NecromancyRitualManager.canServantAdoptTarget(this, target) && super.m_6779_(target);
        }
        if (target instanceof AbstractVillager) {
            return false;
        }
        // Pillagers, alchemist gnomes and evil mobs are passed as explicit enemies, which
        // MobAlignment.canTarget receives as its third argument.
        boolean explicit = target instanceof Pillager || target instanceof AlchemistGnomeEntity || MobAlignment.isEvil(target);
        return MobAlignment.canTarget(this, target, explicit) && super.m_6779_(target);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Villager targets can still arrive by other paths such as retaliation, so each AI step
        // drops them and halts pathing unless the gnome is a servant.
        if (!NecromancyServantData.isServantCombatant(this) && m_5448_() instanceof AbstractVillager) {
            m_6710_(null);
            m_21573_().m_26573_();
        }
        if (bombCooldown > 0) {
            bombCooldown--;
        }
    }

    /**
     * Casts one hex through BombAttackManager and then holds the gnome still, facing its target,
     * for 34 ticks.
     */
    private final class HexBombGoal extends Goal {
        private int ticks;

        private HexBombGoal() {
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity target = WitchGnomeEntity.this.m_5448_();
            // Squared distances: the target must be between 3 and 18 blocks away, in line of
            // sight, alive, and the cooldown must have run out.
            return bombCooldown <= 0 && target != null && target.m_6084_()
                    && WitchGnomeEntity.this.m_20280_(target) >= 9.0
                    && WitchGnomeEntity.this.m_20280_(target) <= 324.0
                    && WitchGnomeEntity.this.m_21574_().m_148306_(target);
        }

        @Override
        public boolean m_8045_() {
            // ticks stays 0 when start bailed out, so a failed spawn ends the goal at the next
            // check without setting the cooldown.
            return ticks > 0 && WitchGnomeEntity.this.m_5448_() != null && WitchGnomeEntity.this.m_5448_().m_6084_();
        }

        @Override
        public void m_8056_() {
            LivingEntity target = WitchGnomeEntity.this.m_5448_();
            if (target == null || !(WitchGnomeEntity.this.m_9236_() instanceof ServerLevel server)
                    || !BombAttackManager.spawnHex(server, WitchGnomeEntity.this, target)) {
                return;
            }
            // Stopping navigation freezes the gnome in place for the cast; the MOVE flag keeps
            // other movement goals from restarting it.
            WitchGnomeEntity.this.m_21573_().m_26573_();
            ticks = 34;
            bombCooldown = 120;
            WitchGnomeEntity.this.triggerAnim("main", "cast");
            // Pitch is spread from 0.98 to 1.02 so repeated casts do not sound identical.
            server.m_5594_(null, WitchGnomeEntity.this.m_20183_(), ModSounds.WITCH_GNOME_HEX_CAST.get(), WitchGnomeEntity.this.m_5720_(), 0.66F, 0.98F + WitchGnomeEntity.this.f_19796_.m_188501_() * 0.04F);
        }

        @Override
        public void m_8037_() {
            LivingEntity target = WitchGnomeEntity.this.m_5448_();
            if (target != null) {
                WitchGnomeEntity.this.m_21563_().m_24960_(target, 30.0F, 30.0F);
            }
            // Counts down the hold; canContinueToUse ends the goal when it reaches 0 or the target
            // is lost.
            ticks--;
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        if (hit && !m_9236_().m_5776_()) {
            triggerAnim("main", "attack");
            m_5496_(ModSounds.WITCH_GNOME_STAFF_ATTACK.get(), 0.82F, 1.0F);
        }
        return hit;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean accepted = super.m_6469_(source, amount);
        // The hurt animation is skipped once the gnome is dying so it does not override the held
        // death pose.
        if (accepted && !m_9236_().m_5776_() && !m_21224_()) {
            triggerAnim("main", "hurt");
        }
        return accepted;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The names given here must match the strings passed to triggerAnim; the 3 is the
        // transition length in ticks between base states.
        controllers.add(new AnimationController<>(this, "main", 3, this::anim)
                .triggerableAnim("attack", ATTACK)
                .triggerableAnim("cast", CAST)
                .triggerableAnim("hurt", HURT)
                .triggerableAnim("spawn", SPAWN));
    }

    private PlayState anim(AnimationState<WitchGnomeEntity> state) {
        if (m_21224_()) {
            return state.setAndContinue(DEATH);
        }
        return state.setAndContinue(state.isMoving() ? WALK : IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    @Override
    public String getGeoAssetName() {
        return "witch_gnome";
    }

    @Override
    public float getModelScale() {
        return 0.6F;
    }

    @Override
    public float getModelYawOffset() {
        return 0.0F;
    }

    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.WITCH_GNOME_AMBIENT.get();
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return ModSounds.WITCH_GNOME_HURT.get();
    }

    @Override
    protected SoundEvent m_5592_() {
        return ModSounds.WITCH_GNOME_DEATH.get();
    }

    @Override
    public int m_8100_() {
        // One ambient sound roughly every 220 ticks, far less often than the vanilla default.
        return 220;
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        // Step pitch varies from 0.97 to 1.01.
        m_5496_(ModSounds.WITCH_GNOME_STEP.get(), 0.30F, 0.97F + f_19796_.m_188501_() * 0.04F);
    }

    // Merchant tier derived from trade XP accumulated in persistent data.
    private int witchGnomeLevel() {
        int xp = getPersistentData().m_128451_("iModeWitchGnomeTradeXp");
        if (xp >= 140) {
            return 2;
        }
        if (xp >= 45) {
            return 1;
        }
        return 0;
    }

    private static List<SpellDefinition> spellPoolForLevel(int level) {
        List<SpellDefinition> pool = new ArrayList<>();
        for (SpellDefinition spell : SpellDefinition.values()) {
            // Level 2 accepts every spell, level 1 spells costing at most 80 coins and level 0
            // those costing at most 45.
            if (level >= 2 || (level == 1 && spell.coinPrice() <= 80) || (level == 0 && spell.coinPrice() <= 45)) {
                pool.add(spell);
            }
        }
        // Falls back to a one-spell pool so that building offers never works from an empty list.
        return pool.isEmpty() ? List.of(SpellDefinition.ENERGY_BOLT) : pool;
    }
}
