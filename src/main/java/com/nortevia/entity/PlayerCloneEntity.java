/*
 * A pathfinding mob that copies a player and runs in one of four modes, checked each server tick
 * in a fixed order. It can be a frozen, invulnerable puzzle reflection, a hostile mirror that
 * hunts its owner, a doubled clone that holds a spot or follows its owner, or a plain clone that
 * wanders and now and then breaks or places a block. The owner UUID and the puzzle flag are synced
 * entity data; the other mode flags, deadlines and the stay position are keys in the entity's
 * persistent data tag. shouldExpire runs before any mode logic and discards the clone once its
 * mode's end condition is met.
 */
package com.nortevia.entity;

import com.nortevia.registry.ModEntities;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class PlayerCloneEntity extends PathfinderMob {
    /**
     * Synced to clients and empty until setOwner is called. The targeting predicate and both
     * follow routines read it to find the owner.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.m_135353_(
            PlayerCloneEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Synced copy of the puzzle flag. The same flag is also kept under PUZZLE_MIRROR_CLONE_TAG in
     * persistent data, which is what the save code checks.
     */
    private static final EntityDataAccessor<Boolean> PUZZLE_MIRROR_CLONE = SynchedEntityData.m_135353_(
            PlayerCloneEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Lifetime of a plain clone that has no flux deadline: 20 ticks per second times 120 gives
     * 2400 ticks, compared against the clone's own tick count in shouldExpire.
     */
    private static final int MAX_LIFE_TICKS = 20 * 120;

    /**
     * Keys into the persistent data tag. The UNTIL keys hold game-time deadlines, and a missing
     * key reads as 0, which the expiry checks treat as no deadline.
     */
    private static final String DOUBLED_CLONE = "iModeDoubledClone";
    private static final String DOUBLED_UNTIL = "iModeDoubledUntil";
    private static final String STAY_X = "iModeDoubledStayX";
    private static final String STAY_Y = "iModeDoubledStayY";
    private static final String STAY_Z = "iModeDoubledStayZ";
    private static final String MIRROR_CLONE = "iModeHostileMirrorClone";
    private static final String MIRROR_CLONE_UNTIL = "iModeHostileMirrorCloneUntil";
    private static final String PUZZLE_MIRROR_CLONE_TAG = "iModePuzzleMirrorClone";
    private static final String FLUX_CLONE_UNTIL = "iModeFluxSpellCloneUntil";

    public PlayerCloneEntity(EntityType<? extends PlayerCloneEntity> type, Level level) {
        super(type, level);
        // Killing a clone gives no experience.
        this.f_21364_ = 0;
    }

    /**
     * Builds the clone with the registered entity type and sets its owner straight away.
     */
    public PlayerCloneEntity(Level level, UUID owner) {
        this(ModEntities.PLAYER_CLONE.get(), level);
        setOwner(owner);
    }

    /**
     * Base stats are 5 max health, 0.3 movement speed, 32 follow range and 7 attack damage; the
     * hostile mirror health rule depends on the 5.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 5.0)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22281_, 7.0);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers win, so floating in water comes first, then melee chasing of the current
        // target at 1.18 speed. Wandering and looking around run only when nothing above them is
        // active.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.18D, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 1.08D));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Whoever hurts the clone becomes its target in any mode where its AI is running.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // Hostile mirror clones only hunt the player they were copied from
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                target -> isHostileMirrorClone() && getOwnerId().map(target.m_20148_()::equals).orElse(false)));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults before any mode is applied: no owner and not a puzzle reflection.
        this.f_19804_.m_135372_(OWNER, Optional.empty());
        this.f_19804_.m_135372_(PUZZLE_MIRROR_CLONE, false);
    }

    public void setOwner(UUID owner) {
        this.f_19804_.m_135381_(OWNER, Optional.of(owner));
    }

    public Optional<UUID> getOwnerId() {
        return this.f_19804_.m_135370_(OWNER);
    }

    /**
     * Unlike the puzzle flag, the doubled and hostile flags have no synced copy and are only read
     * from persistent data.
     */
    public boolean isDoubledClone() {
        return getPersistentData().m_128471_(DOUBLED_CLONE);
    }

    public boolean isHostileMirrorClone() {
        return getPersistentData().m_128471_(MIRROR_CLONE);
    }

    public boolean isPuzzleMirrorClone() {
        // Either the synced value or the persistent tag is enough to make the clone count as a
        // puzzle reflection.
        return this.f_19804_.m_135370_(PUZZLE_MIRROR_CLONE) || getPersistentData().m_128471_(PUZZLE_MIRROR_CLONE_TAG);
    }

    /**
     * Freezes the clone as a copy of the player. It is named after the player with " reflection"
     * appended and the name shown, healed to full, and has AI, gravity and damage switched off. It
     * is marked not to despawn and gets copies of the player's hand and armour stacks, so later
     * changes on either side do not affect the other.
     */
    public void makePuzzleMirrorClone(Player owner) {
        setOwner(owner.m_20148_());
        this.f_19804_.m_135381_(PUZZLE_MIRROR_CLONE, true);
        getPersistentData().m_128379_(PUZZLE_MIRROR_CLONE_TAG, true);
        m_6593_(owner.m_5446_().m_6881_().m_130946_(" reflection"));
        m_20340_(true);
        m_21153_(m_21233_());
        m_21557_(true);
        m_20242_(true);
        m_20331_(true);
        m_21530_();
        m_8061_(EquipmentSlot.MAINHAND, owner.m_21205_().m_41777_());
        m_8061_(EquipmentSlot.OFFHAND, owner.m_21206_().m_41777_());
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            m_8061_(slot, owner.m_6844_(slot).m_41777_());
        }
    }

    public void makeHostileMirrorClone(Player owner) {
        setOwner(owner.m_20148_());
        CompoundTag data = getPersistentData();
        data.m_128379_(MIRROR_CLONE, true);
        // Ten minutes of game time: 20 ticks × 60 seconds × 10 gives a deadline 12000 ticks past
        // the current game time.
        data.m_128356_(MIRROR_CLONE_UNTIL, this.m_9236_().m_46467_() + 20L * 60L * 10L);
        m_6593_(owner.m_5446_().m_6881_().m_130946_(" mirror"));
        m_20340_(true);
        // Uses the owner's health, floored at 5 and capped at max health. With the 5.0 max health
        // from createAttributes, an owner at 20 gives min(5, 20) = 5, and an owner at 2 gives
        // min(5, max(5, 2)) = 5.
        m_21153_(Math.min(m_21233_(), Math.max(5.0F, owner.m_21223_())));
        m_8061_(EquipmentSlot.MAINHAND, owner.m_21205_().m_41777_());
        m_8061_(EquipmentSlot.OFFHAND, owner.m_21206_().m_41777_());
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack equipped = owner.m_6844_(slot).m_41777_();
            m_8061_(slot, equipped);
        }
    }

    /**
     * Stores the block coordinates as three separate int keys. tickDoubledAI walks to the centre
     * of this block while all three keys are present.
     */
    public void setStayPosition(BlockPos pos) {
        CompoundTag data = getPersistentData();
        data.m_128405_(STAY_X, pos.m_123341_());
        data.m_128405_(STAY_Y, pos.m_123342_());
        data.m_128405_(STAY_Z, pos.m_123343_());
    }

    /**
     * Removing the keys puts a doubled clone back into following its owner.
     */
    public void clearStayPosition() {
        CompoundTag data = getPersistentData();
        data.m_128473_(STAY_X);
        data.m_128473_(STAY_Y);
        data.m_128473_(STAY_Z);
    }

    public Optional<BlockPos> getStayPosition() {
        CompoundTag data = getPersistentData();
        // A position counts only when all three keys exist, so a partial set reads as no stay
        // position.
        if (!data.m_128441_(STAY_X) || !data.m_128441_(STAY_Y) || !data.m_128441_(STAY_Z)) {
            return Optional.empty();
        }
        return Optional.of(new BlockPos(data.m_128451_(STAY_X), data.m_128451_(STAY_Y), data.m_128451_(STAY_Z)));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_9236_().m_5776_()) {
            // Expiry is checked before any mode logic, so a clone that is dead or past its
            // deadline is discarded without acting on that tick.
            if (shouldExpire()) {
                m_146870_();
                return;
            }

            // Puzzle reflections re-apply no-AI, no-gravity and invulnerability and halt
            // navigation on every tick. They then skip everything else, including the jump below.
            if (isPuzzleMirrorClone()) {
                m_21557_(true);
                m_20242_(true);
                m_20331_(true);
                m_21573_().m_26573_();
                return;
            }

            // A clone blocked sideways while standing on the ground jumps, to get over low
            // obstacles.
            if (this.f_19862_ && this.m_20096_()) {
                this.m_21569_().m_24901_();
            }

            // Order matters here: a clone that has both the hostile and the doubled flag acts only
            // as a hostile mirror.
            if (isHostileMirrorClone()) {
                tickHostileMirrorAI();
                return;
            }

            if (isDoubledClone()) {
                tickDoubledAI();
                return;
            }

            // Only plain clones reach this point. Every 220 ticks there is a 22% chance of one
            // block edit, which averages about one edit per 1000 ticks.
            if (this.f_19797_ % 220 == 0 && this.f_19796_.m_188501_() < 0.22F) {
                trySmallWorldEdit();
            }
        }
    }

    /**
     * Each mode has its own end condition. Puzzle reflections end only on death. Hostile and
     * doubled clones end on death or once game time passes their UNTIL value, where 0 means no
     * deadline. Plain clones with a positive flux deadline end at or after it; without one, they
     * end after 2400 of their own ticks.
     */
    private boolean shouldExpire() {
        if (isPuzzleMirrorClone()) {
            return !m_6084_();
        }
        if (isHostileMirrorClone()) {
            long until = getPersistentData().m_128454_(MIRROR_CLONE_UNTIL);
            return !m_6084_() || until > 0L && this.m_9236_().m_46467_() > until;
        }
        if (!isDoubledClone()) {
            long fluxUntil = getPersistentData().m_128454_(FLUX_CLONE_UNTIL);
            if (fluxUntil > 0L) {
                // This check uses >= where the other deadlines use >, so a flux clone ends on the
                // deadline tick itself.
                return !m_6084_() || this.m_9236_().m_46467_() >= fluxUntil;
            }
            return this.f_19797_ > MAX_LIFE_TICKS || !m_6084_();
        }
        long until = getPersistentData().m_128454_(DOUBLED_UNTIL);
        return !m_6084_() || until > 0L && this.m_9236_().m_46467_() > until;
    }

    private void tickHostileMirrorAI() {
        // Looking up the player needs the server's player list, and only a ServerLevel gives
        // access to it.
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        Optional<UUID> ownerId = getOwnerId();
        // A hostile mirror with no owner has nothing to hunt and is discarded.
        if (ownerId.isEmpty()) {
            m_146870_();
            return;
        }
        ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(ownerId.get());
        // If the owner is offline, dead or in another level, the clone stops moving but stays, so
        // it can resume the hunt if the owner returns before the deadline.
        if (owner == null || !owner.m_6084_() || owner.m_9236_() != this.m_9236_()) {
            m_21573_().m_26573_();
            return;
        }

        // The owner is forced back as target on every tick, overriding whatever HurtByTargetGoal
        // picked.
        if (this.m_5448_() != owner) {
            this.m_6710_(owner);
        }

        // Squared distance decides the action. Beyond 32 blocks (1024) the clone teleports onto
        // the owner. Beyond a squared distance of 3, about 1.73 blocks, it paths toward them at
        // 1.25 speed. Closer than that it gives no move order.
        double dist = this.m_20280_(owner);
        if (dist > 32.0 * 32.0) {
            this.m_6021_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
        } else if (dist > 3.0) {
            this.m_21573_().m_5624_(owner, 1.25D);
        }
        this.m_21563_().m_24960_(owner, 30.0F, 30.0F);
    }

    private void tickDoubledAI() {
        // A stay position takes priority; only without one does the clone follow its owner.
        Optional<BlockPos> stay = getStayPosition();
        if (stay.isPresent()) {
            BlockPos pos = stay.get();
            double dist = this.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
            // Compares squared distance to the block centre. More than 1.5 blocks away (2.25), the
            // clone walks back at 1.05 speed; otherwise it stops.
            if (dist > 1.5D * 1.5D) {
                this.m_21573_().m_26519_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 1.05D);
            } else {
                this.m_21573_().m_26573_();
            }
            return;
        }

        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Unlike a hostile mirror, a doubled clone without an owner is kept and simply idles.
        Optional<UUID> ownerId = getOwnerId();
        if (ownerId.isEmpty()) {
            return;
        }
        ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(ownerId.get());
        if (owner == null || !owner.m_6084_() || owner.m_9236_() != this.m_9236_()) {
            m_21573_().m_26573_();
            return;
        }

        // Squared distance bands: over 16 blocks (256) it teleports to the owner and stops; over
        // 2.5 blocks (6.25) it paths toward them at 1.15 speed; otherwise it stands still and
        // faces them.
        double dist = this.m_20280_(owner);
        if (dist > 16.0 * 16.0) {
            this.m_6021_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
            this.m_21573_().m_26573_();
        } else if (dist > 2.5 * 2.5) {
            this.m_21573_().m_5624_(owner, 1.15D);
        } else {
            this.m_21573_().m_26573_();
            this.m_21563_().m_24960_(owner, 30.0F, 30.0F);
        }
    }

    // Either breaks a random nearby block or places one on a supporting surface
    private void trySmallWorldEdit() {
        // Picks an offset from the clone's block in a 7×3×7 box. nextInt(7) - 3 maps 0..6 to -3..3
        // on x and z, and nextInt(3) - 1 gives -1..1 on y.
        BlockPos pos = this.m_20183_().m_7918_(this.f_19796_.m_188503_(7) - 3, this.f_19796_.m_188503_(3) - 1, this.f_19796_.m_188503_(7) - 3);
        BlockState state = this.m_9236_().m_8055_(pos);
        // A coin flip chooses between breaking and placing. A block is broken only if it is not
        // air, has a hardness of 0 or more (unbreakable blocks report a negative value), has no
        // block entity and is not the one excluded block type. It drops as items, with the clone
        // passed as the breaker.
        if (this.f_19796_.m_188499_()) {
            if (!state.m_60795_() && state.m_60800_(this.m_9236_(), pos) >= 0.0F && this.m_9236_().m_7702_(pos) == null && !state.m_60713_(Blocks.f_50752_)) {
                this.m_9236_().m_46953_(pos, true, this);
            }
        } else if (state.m_247087_() && Block.m_49863_(this.m_9236_(), pos.m_7495_(), Direction.UP)) {
            this.m_9236_().m_7731_(pos, Blocks.f_50652_.m_49966_(), 3);
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Beyond the parent's data, only owner and mirror flags are written. Doubled and stay keys
        // live only in persistent data.
        getOwnerId().ifPresent(uuid -> tag.m_128362_("Owner", uuid));
        // The deadline is written next to the flag, so a reloaded hostile mirror keeps its
        // original end time.
        if (isHostileMirrorClone()) {
            tag.m_128379_(MIRROR_CLONE, true);
            tag.m_128356_(MIRROR_CLONE_UNTIL, getPersistentData().m_128454_(MIRROR_CLONE_UNTIL));
        }
        if (isPuzzleMirrorClone()) {
            tag.m_128379_(PUZZLE_MIRROR_CLONE_TAG, true);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Restores the owner into synced data and copies the mode flags back into persistent data,
        // where the mode checks read them.
        if (tag.m_128403_("Owner")) {
            setOwner(tag.m_128342_("Owner"));
        }
        if (tag.m_128471_(MIRROR_CLONE)) {
            getPersistentData().m_128379_(MIRROR_CLONE, true);
            getPersistentData().m_128356_(MIRROR_CLONE_UNTIL, tag.m_128454_(MIRROR_CLONE_UNTIL));
        }
        // Puzzle reflections also have no-AI, no-gravity and invulnerability reapplied on load,
        // ahead of the first tick doing it again.
        if (tag.m_128471_(PUZZLE_MIRROR_CLONE_TAG)) {
            this.f_19804_.m_135381_(PUZZLE_MIRROR_CLONE, true);
            getPersistentData().m_128379_(PUZZLE_MIRROR_CLONE_TAG, true);
            m_21557_(true);
            m_20242_(true);
            m_20331_(true);
        }
    }
}
