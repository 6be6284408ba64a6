/*
 * A bell block entity that, when rung on the server, starts a 200-tick call. On each tick of the
 * call it pulls living bats toward the bell. Every 5 ticks it sends qualifying neutral mobs
 * walking to the bell, and every 10 ticks it puffs particles, all within 60 blocks horizontally
 * and 32 vertically. ring() sets callTicks and a 20-tick cooldown and summons bats if none are
 * near; serverTick counts both down and does the pulling. callTicks reaches clients only through
 * the update tag, sent when a call starts and on its last tick, and it drives the looping pulse
 * animation, while the ring animation is triggered by name.
 */
package com.nortevia.block.entity;

import com.nortevia.entity.AlchemistGnomeEntity;
import com.nortevia.entity.HealerGnomeEntity;
import com.nortevia.entity.KingGnomeEntity;
import com.nortevia.entity.MobAlignment;
import com.nortevia.entity.MysteriousMerchantEntity;
import com.nortevia.entity.WarriorGnomeEntity;
import com.nortevia.entity.WitchGnomeEntity;
import com.nortevia.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class WitchBellBlockEntity extends BlockEntity implements GeoBlockEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.imode.witch_bell.idle");
    private static final RawAnimation RING = RawAnimation.begin().thenPlay("animation.imode.witch_bell.ring");
    private static final RawAnimation PULSE = RawAnimation.begin().thenLoop("animation.imode.witch_bell.active");

    private static final int CALL_DURATION = 200;
    private static final int EMERGENCY_BATS = 20;
    private static final double RADIUS = 60.0D;
    /**
     * Bats spawn 58 blocks out, 2 inside the 60-block search box, so the fresh ring lies within
     * the area that serverTick pulls from.
     */
    private static final double SPAWN_RADIUS = RADIUS - 2.0D;
    private static final double VERTICAL = 32.0D;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Remaining ticks of the current call; 0 means no call is running.
     */
    private int callTicks;
    /**
     * Ticks until ring() accepts another ring; it counts down every server tick, even with no
     * call.
     */
    private int ringCooldown;

    public WitchBellBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WITCH_BELL_BLOCK_ENTITY.get(), pos, state);
    }

    public void ring(Entity player) {
        // Runs only on the server and only once the cooldown has expired; ringing again during a
        // call after the cooldown restarts the call at 200.
        if (f_58857_ instanceof ServerLevel serverLevel && ringCooldown <= 0) {
            callTicks = CALL_DURATION;
            ringCooldown = 20;
            // Bats are summoned at ring time, so the first tick of the call already has bats to
            // pull when the area had none.
            ensureBats(serverLevel);
            triggerAnim("main", "ring");
            // A null player excludes no one from hearing the sound; volume is 2 and pitch 0.75.
            f_58857_.m_5594_(null, f_58858_, SoundEvents.f_11699_, SoundSource.BLOCKS, 2.0F, 0.75F);
            m_6596_();
            // Flag 3 sends the block update to clients so the update packet carries the new call.
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, WitchBellBlockEntity bell) {
        if (bell.ringCooldown > 0) {
            bell.ringCooldown--;
        }
        if (bell.callTicks <= 0) {
            return;
        }

        // The decrement happens before the checks, so a call started at 200 runs with callTicks
        // from 199 down to 0: 200 ticks, 40 mob-steering passes (multiples of 5) and 20 particle
        // bursts (multiples of 10).
        bell.callTicks--;
        // The call's last tick tells clients it is over, so their pulse stops with it.
        if (bell.callTicks == 0) {
            level.m_7260_(pos, state, state, 3);
        }
        // The one-block box is grown by 60 on each horizontal side and 32 vertically, so x spans
        // from pos-60 to pos+61.
        AABB area = new AABB(pos).m_82377_(RADIUS, VERTICAL, RADIUS);
        // Bats aim 0.75 above the block centre, which is 1.25 above its base.
        Vec3 bellCenter = Vec3.m_82512_(pos).m_82520_(0.0D, 0.75D, 0.0D);

        // Every living bat in the box is steered, whether or not the bell spawned it.
        for (Bat bat : level.m_6443_(Bat.class, area, LivingEntity::m_6084_)) {
            bell.pullBat(bat, bellCenter);
        }

        if (bell.callTicks % 5 == 0) {
            for (Mob mob : level.m_6443_(Mob.class, area, bell::isCalledNeutral)) {
                // Mobs path to the top centre of the bell at speed 1.2; the order is reissued
                // every 5 ticks, so mobs that stray are redirected.
                mob.m_21573_().m_26519_(pos.m_123341_() + 0.5D, pos.m_123342_() + 1.0D, pos.m_123343_() + 0.5D, 1.2D);
            }
        }

        if (level instanceof ServerLevel serverLevel && bell.callTicks % 10 == 0) {
            // Bursts of 12 particles, 1 block above the block base, spread 0.75/0.8/0.75 with
            // speed 0.03.
            serverLevel.m_8767_(ParticleTypes.f_123771_,
                pos.m_123341_() + 0.5D, pos.m_123342_() + 1.0D, pos.m_123343_() + 0.5D,
                12, 0.75D, 0.8D, 0.75D, 0.03D);
        }
    }

    private void pullBat(Bat bat, Vec3 bellCenter) {
        // Wakes resting bats so they fly to the bell instead of hanging.
        bat.m_27456_(false);
        Vec3 toBell = bellCenter.m_82546_(bat.m_20182_());
        double distanceSquared = toBell.m_82556_();
        // 2.25 is 1.5 squared, so the orbit applies within 1.5 blocks of the bell centre.
        if (distanceSquared < 2.25D) {
            // Close to the bell: circle around it instead of flying into it
            Vec3 orbit = new Vec3(-toBell.f_82481_, 0.12D, toBell.f_82479_).m_82541_().m_82490_(0.28D);
            // (-dz, 0.12, dx) is horizontally at right angles to the line to the bell, with a
            // slight lift; normalised and scaled, it moves the bat 0.28 blocks per tick around the
            // bell.
            bat.m_20256_(orbit);
        } else {
            // 400 is 20 squared: bats farther than 20 blocks fly at 0.72 blocks per tick, nearer
            // ones at 0.48.
            double speed = distanceSquared > 400.0D ? 0.72D : 0.48D;
            bat.m_20256_(toBell.m_82541_().m_82490_(speed));
        }
        // Both flags are set so the server sends the new velocity to clients.
        bat.f_19812_ = true;
        bat.f_19864_ = true;
    }

    /**
     * Only mobs that pass every test are called: alive, not a bat (bats are pulled separately),
     * not Monster or NeutralMob, none of the listed gnome or merchant types, and accepted by
     * MobAlignment.isNeutral.
     */
    private boolean isCalledNeutral(Mob mob) {
        return mob.m_6084_()
            && !(mob instanceof Bat)
            && !(mob instanceof Monster)
            && !(mob instanceof NeutralMob)
            && !(mob instanceof MysteriousMerchantEntity)
            && !(mob instanceof WitchGnomeEntity)
            && !(mob instanceof WarriorGnomeEntity)
            && !(mob instanceof KingGnomeEntity)
            && !(mob instanceof HealerGnomeEntity)
            && !(mob instanceof AlchemistGnomeEntity)
            && MobAlignment.isNeutral(mob);
    }

    private void ensureBats(ServerLevel level) {
        AABB area = new AABB(f_58858_).m_82377_(RADIUS, VERTICAL, RADIUS);
        // Any living bat in the box skips spawning, so the twenty are added only when the area has
        // none.
        if (!level.m_6443_(Bat.class, area, LivingEntity::m_6084_).isEmpty()) {
            return;
        }

        // Spawn bats on a ring around the bell, above the surface
        for (int i = 0; i < EMERGENCY_BATS; i++) {
            // Each bat gets i/20 of a full circle, 18 degrees apart, plus up to 0.12 radians of
            // jitter; for example, i=5 gives about a quarter turn, about 58 blocks along +z.
            double angle = (Math.PI * 2.0D * i / EMERGENCY_BATS) + level.f_46441_.m_188500_() * 0.12D;
            int x = (int) Math.floor(f_58858_.m_123341_() + 0.5D + Math.cos(angle) * SPAWN_RADIUS);
            int z = (int) Math.floor(f_58858_.m_123343_() + 0.5D + Math.sin(angle) * SPAWN_RADIUS);
            // Points in unloaded chunks are skipped, so fewer than twenty bats can appear.
            if (!level.m_46805_(new BlockPos(x, f_58858_.m_123342_(), z))) continue;

            int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Height is at least 6 above the bell, or 5 to 11 above the surface ignoring leaves;
            // with the bell at y=64 and the surface at 70, bats spawn between 75 and 81.
            double y = Math.max(f_58858_.m_123342_() + 6.0D, surfaceY + 5.0D + level.f_46441_.m_188500_() * 6.0D);
            Bat bat = EntityType.f_20549_.m_20615_(level);
            // If entity creation yields null, that point is skipped.
            if (bat == null) continue;

            bat.m_7678_(x + 0.5D, y, z + 0.5D, level.f_46441_.m_188501_() * 360.0F, 0.0F);
            bat.m_27456_(false);
            // Marked persistent so the summoned bats do not despawn.
            bat.m_21530_();
            level.m_7967_(bat);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Only the update tag holds the call, so a bell loaded from disk has none.
        callTicks = tag.m_128451_("CallTicks");
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag carries only CallTicks and none of the base block entity data.
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("CallTicks", callTicks);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The "main" controller loops the idle animation with 2-tick transitions and plays the
        // one-shot ring when ring() triggers "ring".
        controllers.add(new AnimationController<>(this, "main", 2,
            state -> state.setAndContinue(IDLE)).triggerableAnim("ring", RING));
        // The pulse loop plays only while a call is active; callTicks is not saved, but clients get
        // it in the update tag when a call starts and ends.
        controllers.add(new AnimationController<>(this, "pulse", 2,
            state -> callTicks > 0 ? state.setAndContinue(PULSE) : PlayState.STOP));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
