package com.nortevia.spell.v2;

import com.nortevia.entity.MobAlignment;
import com.nortevia.mana.ManaData;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.FluxFormSoundS2CPacket;
import com.nortevia.network.packet.FluxRayLineS2CPacket;
import com.nortevia.network.packet.FluxScanAreaS2CPacket;
import com.nortevia.network.packet.FluxSelfActivationS2CPacket;
import com.nortevia.network.packet.FluxWaveS2CPacket;
import com.nortevia.spell.SpellDamageScaling;
import com.nortevia.spell.SpellWorldEffectManager;
import com.nortevia.spell.unified.UnifiedSpellCasting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs a compiled flux program (the fluxogram kept on a lesser grimoire or on a carrier built from
 * a custom spell) in the world. Each form resolves from the caster: a projectile flies along the
 * look vector and resolves where it hits, a ray traces its length at once, a wave sweeps a band in
 * front of the caster, an aimed area resolves at the aimed block and Self at a caster-relative
 * position. Where a form resolves, every event of its main path whose hit type and target group
 * match the hit block or entity runs its action chain, and its direct action runs at its place
 * among them; a projectile or a ray follows its Bounce, Penetrate and Seek events. A projectile
 * flies as a snowball carrying its projectile type's item; Wither Skulls fly as wither skulls; an
 * Orbit, a Stay or a Particle lingers as a spell object that runs its events on what it touches.
 */
@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FluxSpellRuntime {
    /** Deepest nesting of actions, rain and turn-into forms one resolution follows. */
    private static final int MAX_DEPTH = 16;
    /**
     * Projectiles that have flown this many ticks without hitting anything fizzle: a hundred
     * blocks at the default speed of one block per second.
     */
    private static final int PROJECTILE_LIFETIME = 2000;
    /** Speeds are set in blocks per second; a tick is a twentieth of one. */
    private static final double TICKS_PER_SECOND = 20.0D;
    /**
     * Gravity and air resistance of a projectile whose physics names them: the fall added and the
     * share of its speed kept each tick, the stand-in's thrown items' own values.
     */
    private static final double GRAVITY = 0.03D;
    /**
     * Applied before gravity each tick (applyPhysics), so a tick's added fall is first slowed on
     * the next tick.
     */
    private static final double AIR_RESISTANCE = 0.99D;
    /** A Physics particle moves at 5 blocks per second. */
    private static final double PARTICLE_SPEED = 5.0D;
    /**
     * An Orbit holds its spell object this far from its anchor and takes it round once a second:
     * the program names neither, so these are this runtime's choice.
     */
    private static final double ORBIT_RADIUS = 2.0D;
    /**
     * One full turn per 20 ticks: the angle grows by 2π / 20, about 0.314 radians, each tick.
     */
    private static final int ORBIT_CIRCLE_TICKS = 20;
    /** Flags and spell id on a projectile's carried item that FluxSnowballRenderer reads. */
    private static final String LIGHT_BODY = "FluxLightBody";
    private static final String LIGHT_TRAIL = "FluxLightTrail";
    private static final String SPELL_ID = "FluxPresentationSpellId";
    /**
     * A quarter-block step for traces, bolt flight and lastAirBlock. With a 0.3 probe radius, each
     * probe overlaps the one before.
     */
    private static final double STEP = 0.25D;
    /** How far a Seek looks for its target: the program names no range, so this is the runtime's choice. */
    private static final int SEEK_RANGE = 24;
    /** A held ray traces again this often. */
    private static final int RAY_PULSE_TICKS = 10;

    /**
     * Static state shared by all levels: each entry carries its own level, and everything is
     * cleared when the server stops.
     */
    private static final List<FluxBolt> BOLTS = new ArrayList<>();
    /**
     * Keyed by caster UUID: one channel per player, and a new beginChannel replaces the old one.
     */
    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();
    /**
     * Work runs once its level's game time reaches dueTick; entries due in the same tick run in
     * insertion order.
     */
    private static final List<Delayed> DELAYED = new ArrayList<>();
    /** Orbits, Stays and Particles: spell objects that linger and wait for their events. */
    private static final List<Lingering> LINGERING = new ArrayList<>();
    /** The presentation id of the spell each caster last cast, for its projectiles' look. */
    private static final Map<UUID, String> PRESENTATION = new HashMap<>();
    /** The bolt whose hit is resolving now, which an Orbit it runs captures. */
    private static FluxBolt resolving;
    /** The last id given to a wave sent to the clients: each resolution is a wave of its own. */
    private static long waveIds;

    private FluxSpellRuntime() {
    }

    /** True when the carrier holds at least one form and every form is complete. */
    public static boolean isComplete(ItemStack stack) {
        // A null or empty stack counts as incomplete, so cast and beginChannel refuse it before
        // any mana is taken.
        if (stack == null || stack.m_41619_()) return false;
        FluxProgram program = LesserGrimoireFluxData.program(stack);
        // An empty program is incomplete even though none of its forms is.
        if (program.isEmpty()) return false;
        for (FluxFormNode form : program.forms()) {
            if (!form.isComplete()) return false;
        }
        return true;
    }

    /** A program is channeled when one of its forms is a wave or a ray held for as long as the use lasts. */
    public static boolean hasChanneledForm(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        for (FluxFormNode form : LesserGrimoireFluxData.program(stack).forms()) {
            if (isChanneled(form)) return true;
        }
        return false;
    }

    private static boolean isChanneled(FluxFormNode form) {
        // && binds tighter than ||: a wave is always channeled, a ray only in CHANNELED mode.
        return form.form() == FluxForm.WAVE
                || form.form() == FluxForm.RAY && form.effectiveRayMode() == FluxRayMode.CHANNELED;
    }

    /**
     * Mana a cast costs, or a channel per second: a custom spell's carrier names it, a grimoire's
     * own fluxogram costs its base mana.
     */
    private static int manaCost(ItemStack stack) {
        // The override wins even when it is zero or negative. Both paths floor the cost at 1, so a
        // cast is never free.
        if (stack.m_41784_().m_128441_(UnifiedSpellCasting.MANA_OVERRIDE)) {
            return Math.max(1, stack.m_41784_().m_128451_(UnifiedSpellCasting.MANA_OVERRIDE));
        }
        return Math.max(1, FluxManaBalance.baseMana(stack));
    }

    /** Pays the mana and resolves every form once; false (nothing spent) when incomplete or short of mana. */
    public static boolean cast(ServerPlayer player, ItemStack stack) {
        // Completeness is checked before mana, so an unfinished program costs nothing.
        if (!isComplete(stack)) return false;
        if (!ManaData.consumeWithAltar(player, manaCost(stack))) return false;
        // Recorded before the forms resolve, so their sounds, waves and carriers already see this
        // spell's id. It stays until the caster casts again or the server stops.
        PRESENTATION.put(player.m_20148_(), stack.m_41784_().m_128461_(UnifiedSpellCasting.PRESENTATION_ID));
        for (FluxFormNode form : LesserGrimoireFluxData.program(stack).forms()) {
            // Depth 0: each top-level form starts with the full MAX_DEPTH budget.
            resolveForm(player, form, 0);
        }
        return true;
    }

    /** Pays the first second of a channel, resolves the non-channeled forms once and starts the channel. */
    public static boolean beginChannel(ServerPlayer player, ItemStack stack) {
        if (!isComplete(stack) || !hasChanneledForm(stack)) return false;
        if (!ManaData.consumeWithAltar(player, manaCost(stack))) return false;
        PRESENTATION.put(player.m_20148_(), stack.m_41784_().m_128461_(UnifiedSpellCasting.PRESENTATION_ID));
        for (FluxFormNode form : LesserGrimoireFluxData.program(stack).forms()) {
            resolveForm(player, form, 0);
        }
        // Added only after the mana is paid, so a failed start leaves no channel. It replaces any
        // earlier channel of this player.
        CHANNELS.put(player.m_20148_(), new Channel());
        return true;
    }

    /**
     * Keeps a channel going: every 20 ticks it pays another second of mana, and each wave or
     * channeled ray pulses at its period. False ends the channel (no channel, incomplete or no mana).
     */
    public static boolean channelTick(ServerPlayer player, ItemStack stack, int elapsedTicks) {
        Channel channel = CHANNELS.get(player.m_20148_());
        // A program that was changed or emptied mid-channel ends the channel here.
        if (channel == null || !isComplete(stack) || !hasChanneledForm(stack)) return false;
        // Pays on every 20th elapsed tick; beginChannel already paid for tick 0. lastPaidTick
        // stops a second charge when the same elapsed tick is reported twice.
        if (elapsedTicks > 0 && elapsedTicks % 20 == 0 && elapsedTicks != channel.lastPaidTick) {
            channel.lastPaidTick = elapsedTicks;
            // Returning false leaves the Channel entry in place; only stopChannel removes it.
            if (!ManaData.consumeWithAltar(player, manaCost(stack))) return false;
        }
        for (FluxFormNode form : LesserGrimoireFluxData.program(stack).forms()) {
            if (!isChanneled(form)) continue;
            // The period is floored at 1 so a zero wave period cannot make the modulo below throw.
            // Period 5 pulses at 5, 10, 15 and so on.
            int period = form.form() == FluxForm.WAVE ? Math.max(1, form.wavePeriod().ticks()) : RAY_PULSE_TICKS;
            // elapsedTicks > 0 keeps tick 0 from repeating the resolution beginChannel already
            // made.
            if (elapsedTicks > 0 && elapsedTicks % period == 0) {
                resolveForm(player, form, 0);
            }
        }
        return true;
    }

    public static void stopChannel(ServerPlayer player) {
        CHANNELS.remove(player.m_20148_());
    }

    // ---- forms ------------------------------------------------------------------------------

    private static void resolveForm(ServerPlayer caster, FluxFormNode form, int depth) {
        Vec3 eye = caster.m_146892_();
        resolveFormFrom(caster, form, eye, caster.m_20154_(), depth);
    }

    private static void resolveFormFrom(ServerPlayer caster, FluxFormNode form, Vec3 origin, Vec3 direction, int depth) {
        // The depth check bounds the recursion through TURN_INTO, SPLIT and RAIN, which call back
        // here with depth + 1.
        if (depth > MAX_DEPTH || form == null) return;
        ServerLevel level = caster.m_284548_();
        Vec3 look = direction.m_82541_();
        switch (form.form()) {
            case PROJECTILE -> {
                IModeNetworking.sendToAllNear(level, BlockPos.m_274446_(origin), 64.0D, new FluxFormSoundS2CPacket(
                        FluxFormSoundS2CPacket.Kind.PROJECTILE_LAUNCH, origin, spellId(caster.m_20148_())));
                // Velocity per tick is the speed in blocks per second divided by 20, the speed
                // floored at 0.1. Speed 1 gives 0.05 blocks a tick.
                FluxBolt bolt = new FluxBolt(caster, level, form, null, origin,
                        look.m_82490_(Math.max(0.1D, form.projectileSpeed()) / TICKS_PER_SECOND), form.effectiveProjectilePhysics(), depth);
                // A direct Orbit holds the projectile in circles around its caster from the start.
                if (isDirectOrbit(form)) {
                    // The bolt still spawns its body, but the orbit captures it at once, so the
                    // bolt never enters BOLTS and never flies.
                    LINGERING.add(Lingering.orbit(caster, form, form.graph().mainPath(), caster, origin, bolt.capture(), depth));
                } else {
                    BOLTS.add(bolt);
                }
            }
            case RAY -> {
                ray(caster, form, origin, look, depth);
                // A ray held for a fixed time traces again every half second, until its duration
                // has run out: cast from the caster, from where the caster then looks; started
                // elsewhere (turned into, split or rained), from where and along where it started.
                // A channeled ray pulses from channelTick.
                FluxRayMode mode = form.effectiveRayMode();
                UUID casterId = caster.m_20148_();
                // Compared by value: a ray that some other path starts exactly at the eye is also
                // treated as cast from the caster.
                boolean fromCaster = origin.equals(caster.m_146892_());
                // A channeled ray schedules nothing here. A 35-tick duration schedules re-traces
                // at 10, 20 and 30.
                for (int tick = RAY_PULSE_TICKS; !mode.isChanneled() && tick < mode.durationTicks(); tick += RAY_PULSE_TICKS) {
                    DELAYED.add(new Delayed(level, level.m_46467_() + tick, () -> {
                        // The caster is looked up by UUID when the pulse runs. A caster who fails
                        // the check skips that pulse, and each later pulse checks again.
                        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(casterId);
                        if (owner != null && owner.m_6084_()) {
                            ray(owner, form, fromCaster ? owner.m_146892_() : origin, fromCaster ? owner.m_20154_() : look, depth);
                        }
                    }));
                }
            }
            case WAVE -> {
                double length = form.waveLength().blocks();
                // The half-width of the band, at least half a block even for a zero amplitude.
                double half = Math.max(0.5D, form.waveAmplitude().blocks());
                Vec3 end = origin.m_82549_(look.m_82490_(length));
                // Each resolution gets a fresh wave id, even when a channel pulses the same form.
                IModeNetworking.sendToAllNear(level, BlockPos.m_274446_(origin), 64.0D, new FluxWaveS2CPacket(++waveIds, origin, look,
                        form.waveAmplitude().blocks(), length, 0.0D, length, form.waveFrequency().crests(), form.wavePeriod().ticks(),
                        spellId(caster.m_20148_())));
                // An axis-aligned box around the segment, grown by the half-width on every side,
                // so a diagonal wave covers more than its band.
                AABB band = box(origin, end).m_82400_(half);
                boolean any = false;
                for (LivingEntity living : level.m_6443_(LivingEntity.class, band, entity -> entity != caster && entity.m_6084_())) {
                    resolveHit(caster, form, Hit.entity(living), depth);
                    any = true;
                }
                // With no entity in the band, the wave resolves once on the block at its far end,
                // even if that block is air.
                if (!any) resolveHit(caster, form, Hit.block(BlockPos.m_274446_(end), end), depth);
            }
            case AIMED_AREA -> {
                // The range is floored at 1; the trace stops at the first thing the form's events
                // collide with, else at full range.
                Hit hit = trace(level, caster, origin, look, Math.max(1, form.aimedRange()), 0.3D, new Course(caster, form));
                String spellId = spellId(caster.m_20148_());
                IModeNetworking.sendToAllNear(level, BlockPos.m_274446_(origin), 64.0D,
                        new FluxFormSoundS2CPacket(FluxFormSoundS2CPacket.Kind.AIMED_AREA_LAUNCH, origin, spellId));
                IModeNetworking.sendToAllNear(level, hit.blockPos, 64.0D,
                        new FluxFormSoundS2CPacket(FluxFormSoundS2CPacket.Kind.AIMED_AREA_IMPACT, hit.position, spellId));
                resolveHit(caster, form, hit, depth);
                // Size 0 resolves only the aimed hit. A positive size also resolves every other
                // entity within size blocks of the hit's cell.
                int size = Math.max(0, form.aimedSize());
                if (size > 0) {
                    // The aimed entity is excluded so it does not resolve twice.
                    for (LivingEntity living : level.m_6443_(LivingEntity.class, new AABB(BlockPos.m_274446_(hit.position)).m_82400_(size),
                            entity -> entity != hit.entity && entity.m_6084_())) {
                        resolveHit(caster, form, Hit.entity(living), depth);
                    }
                }
            }
            default -> {
                // A direct Orbit takes the Self spell round its caster instead of resolving it once.
                if (isDirectOrbit(form)) {
                    LINGERING.add(Lingering.orbit(caster, form, form.graph().mainPath(), caster, origin, null, depth));
                    return;
                }
                // Self and the legacy caster-relative forms resolve at a point beside the caster:
                // on the caster itself, on what stands at that point, or all around for Omni. The
                // clients see it spread from the caster's feet toward that point, or as a sphere of its reach.
                boolean omni = form.form() == FluxForm.SELF && form.selfPosition() == FluxSelfPosition.OMNI;
                Vec3 point = selfPoint(caster, form);
                IModeNetworking.sendToAllNear(level, caster.m_20183_(), 64.0D, new FluxSelfActivationS2CPacket(caster.m_20182_(),
                        point.m_82546_(caster.m_20182_()), form.selfLength(), form.selfWidth(), omni, Math.max(1, form.selfLength()),
                        spellId(caster.m_20148_())));
                if (omni) {
                    double reach = Math.max(1, form.selfLength());
                    // A box query first, then a true distance check, so the reach is a sphere
                    // rather than a cube.
                    for (LivingEntity living : level.m_6443_(LivingEntity.class, caster.m_20191_().m_82400_(reach),
                            entity -> entity != caster && entity.m_6084_() && entity.m_20182_().m_82554_(caster.m_20182_()) <= reach)) {
                        resolveHit(caster, form, Hit.entity(living), depth);
                    }
                    // Omni always resolves on the caster as well, after everyone else in reach.
                    resolveHit(caster, form, Hit.entity(caster), depth);
                    return;
                }
                // A point equal to the caster's own position (ON_PLAYER) resolves on the caster
                // directly, without a probe.
                Hit hit = point.equals(caster.m_20182_()) ? Hit.entity(caster)
                        : hitAt(level, caster, point, Math.max(0.5D, form.selfWidth() * 0.5D), new Course(caster, form));
                // When the probe finds nothing, the form still resolves on the block at the point.
                resolveHit(caster, form, hit != null ? hit : Hit.block(BlockPos.m_274446_(point), point), depth);
            }
        }
    }

    private static boolean isDirectOrbit(FluxFormNode form) {
        return form.directAction() != null && form.directAction().action() == FluxAction.ORBIT;
    }

    private static Vec3 selfPoint(ServerPlayer caster, FluxFormNode form) {
        Vec3 feet = caster.m_20182_();
        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        // Looking straight up or down leaves no horizontal direction, so +z is used and AHEAD,
        // BEHIND and the sides stay defined.
        flat = flat.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : flat.m_82541_();
        // The horizontal perpendicular to flat: RIGHT adds it and LEFT subtracts it.
        Vec3 side = new Vec3(-flat.f_82481_, 0.0D, flat.f_82479_);
        double reach = Math.max(1, form.selfLength());
        FluxSelfPosition position = form.form() == FluxForm.SELF ? form.selfPosition() : legacyPosition(form.form());
        return switch (position) {
            case AHEAD -> feet.m_82549_(flat.m_82490_(reach));
            case BEHIND -> feet.m_82549_(flat.m_82490_(-reach));
            case LEFT -> feet.m_82549_(side.m_82490_(-reach));
            case RIGHT -> feet.m_82549_(side.m_82490_(reach));
            case ABOVE -> feet.m_82520_(0.0D, caster.m_20206_() + reach, 0.0D);
            // UNDER ignores the reach: always one block below.
            case UNDER -> feet.m_82520_(0.0D, -1.0D, 0.0D);
            default -> feet;
        };
    }

    private static FluxSelfPosition legacyPosition(FluxForm form) {
        return switch (form) {
            case UNDER_PLAYER -> FluxSelfPosition.UNDER;
            case ABOVE_PLAYER -> FluxSelfPosition.ABOVE;
            case AHEAD_OF_PLAYER -> FluxSelfPosition.AHEAD;
            case BEHIND_PLAYER -> FluxSelfPosition.BEHIND;
            case LEFT_SIDE -> FluxSelfPosition.LEFT;
            case RIGHT_SIDE -> FluxSelfPosition.RIGHT;
            // Every other legacy form resolves on the caster.
            default -> FluxSelfPosition.ON_PLAYER;
        };
    }

    /** Walks from origin along look in small steps; the first thing it collides with ends the trace, else its end. */
    private static Hit trace(ServerLevel level, ServerPlayer caster, Vec3 origin, Vec3 look, double range, double radius, Course course) {
        // Samples at 0, 0.25, … up to and including range: a range of 10 probes 41 points.
        for (double travelled = 0.0D; travelled <= range; travelled += STEP) {
            Hit hit = hitAt(level, caster, origin.m_82549_(look.m_82490_(travelled)), radius, course);
            // The side a block was reached from is the sample before the hit. A hit at the very
            // first sample reports a point 0.25 behind the origin.
            if (hit != null) return hit.from(origin.m_82549_(look.m_82490_(travelled - STEP)));
        }
        // With no collision, the trace resolves on whatever block lies at full range, air
        // included.
        Vec3 end = origin.m_82549_(look.m_82490_(range));
        return Hit.block(BlockPos.m_274446_(end), end);
    }

    /**
     * What a form collides with at a point: a living entity (the caster only where one of its
     * events takes the caster), else a block cell whose material one of its events selects, other
     * materials being transparent. What its course last hit is passed until it has left it.
     * Without a course (a Rain's payload falling) it is the first living entity but the caster, or
     * the first block that is not air.
     */
    private static Hit hitAt(ServerLevel level, ServerPlayer caster, Vec3 point, double radius, Course course) {
        AABB probe = new AABB(point.f_82479_ - radius, point.f_82480_ - radius, point.f_82481_ - radius,
                point.f_82479_ + radius, point.f_82480_ + radius, point.f_82481_ + radius);
        List<FluxProjectileRule> events = course == null ? null : course.events();
        // Without a course the caster is the passed entity, so a falling payload never hits its
        // own caster.
        Entity passed = course == null ? caster : course.passed(point, radius);
        // The caster is a valid target only when some event both accepts entities and names a
        // group that contains the caster.
        boolean casterToo = events != null && events.stream()
                .anyMatch(rule -> rule.hitType().acceptsEntity() && inGroup(caster, rule.targetGroup(), caster));
        for (LivingEntity living : level.m_6443_(LivingEntity.class, probe,
                entity -> entity != passed && entity.m_6084_() && (entity != caster || casterToo))) {
            // Returns the first entity the query yields, not the nearest.
            return Hit.entity(living);
        }
        BlockPos pos = BlockPos.m_274446_(point);
        // A light block (a flux light's borrowed cell) is passed through like air.
        BlockState state = open(level.m_8055_(pos)) ? Blocks.f_50016_.m_49966_() : level.m_8055_(pos);
        // passed() has just cleared lastBlock if the point has left that cell, so this refuses
        // only the cell still being passed.
        if (course != null && pos.equals(course.lastBlock)) return null;
        // With no event list, any non-air block collides. With events, a block collides only if
        // some Block Hit event selects it, so a form without block events passes through walls.
        boolean collides = events == null ? !state.m_60795_()
                : events.stream().anyMatch(rule -> rule.hitType().acceptsBlock() && selects(level, rule.blockHitMaterial(), pos, state));
        return collides ? Hit.block(pos, point) : null;
    }

    /** Whether a Block Hit material takes a cell; Random takes a quarter of them, each the same way all through a tick. */
    private static boolean selects(ServerLevel level, FluxBlockHitMaterial material, BlockPos pos, BlockState state) {
        if (!material.isRandom()) return material.matches(state, state.m_60819_());
        // Seeded by cell and game time. hitAt and matches call this for the same cell in the same
        // tick, so a Random event that made a block collide also runs on it.
        return new java.util.Random(pos.m_121878_() * 31L + level.m_46467_()).nextInt(4) == 0;
    }

    private static AABB box(Vec3 a, Vec3 b) {
        return new AABB(Math.min(a.f_82479_, b.f_82479_), Math.min(a.f_82480_, b.f_82480_), Math.min(a.f_82481_, b.f_82481_),
                Math.max(a.f_82479_, b.f_82479_), Math.max(a.f_82480_, b.f_82480_), Math.max(a.f_82481_, b.f_82481_));
    }

    // ---- events and actions -----------------------------------------------------------------

    private static void resolveHit(ServerPlayer caster, FluxFormNode form, Hit hit, int depth) {
        // mover is false: where an area or self form resolves, Bounce, Penetrate and Seek events
        // run their action chains like any other event.
        runBranches(caster, form, form.graph().mainPath(), form.directAction(), form.directActionOrder(), hit, depth, false);
    }

    /**
     * Runs each event of a list that matches the hit, and an action at its place among them. For
     * a projectile or a ray (mover) a matching Bounce, Penetrate or Seek event is left to its
     * course.
     */
    private static void runBranches(ServerPlayer caster, FluxFormNode form, List<FluxProjectileRule> events, FluxActionNode action,
                                    int order, Hit hit, int depth, boolean mover) {
        // Runs to events.size() inclusive, so an order equal to the event count puts the action
        // after every event. A larger order never runs the action.
        for (int i = 0; i <= events.size(); i++) {
            // At a shared index, the action runs before the event.
            if (i == order && action != null) runAction(caster, form, action, hit, depth + 1);
            // For a mover, a movement event's action is left to Course.resolve.
            if (i < events.size() && matches(caster, events.get(i), hit) && !(mover && isMovement(events.get(i).action()))) {
                runAction(caster, form, events.get(i).actionNode(), hit, depth + 1);
            }
        }
    }

    private static boolean isMovement(FluxAction action) {
        return action == FluxAction.BOUNCE || action == FluxAction.PENETRATE || action == FluxAction.SEEK;
    }

    private static boolean matches(ServerPlayer caster, FluxProjectileRule rule, Hit hit) {
        if (hit.entity != null) {
            return rule.hitType().acceptsEntity() && inGroup(caster, rule.targetGroup(), hit.entity);
        }
        if (!rule.hitType().acceptsBlock()) return false;
        // A Block Hit runs only on the cell materials it selects (air, solid, liquid); a Ray's
        // Last Block Hit runs on the block the ray ended at, which is where it resolves.
        if (rule.blockHitMaterial().isLastBlockHit()) return true;
        // Reads the cell as it is now, so a block changed by an earlier event in the same list is
        // judged in its new state.
        return selects(caster.m_284548_(), rule.blockHitMaterial(), hit.blockPos, caster.m_284548_().m_8055_(hit.blockPos));
    }

    /** Whether an entity falls in a target group as the caster sees it. */
    private static boolean inGroup(ServerPlayer caster, FluxTargetGroup group, Entity entity) {
        boolean isCaster = entity == caster;
        // CASTER and ANY_AND_CASTER are settled before the caster is excluded from every other
        // group.
        if (group == FluxTargetGroup.CASTER) return isCaster;
        if (group == FluxTargetGroup.ANY_AND_CASTER) return true;
        if (isCaster) return false;
        // Enemy takes precedence: an Enemy that MobAlignment counts as good is still an enemy.
        boolean enemy = entity instanceof Enemy || entity instanceof LivingEntity living && MobAlignment.isEvil(living);
        // Every other player counts as an ally; a non-living entity is always neutral.
        boolean ally = !enemy && entity instanceof LivingEntity living && (living instanceof ServerPlayer || MobAlignment.isGood(living));
        boolean neutral = !enemy && !ally;
        return switch (group) {
            // RANDOM matches everything here; the random pick happens where a single target is
            // chosen.
            case ANY, RANDOM -> true;
            case ALLY -> ally;
            case ALLY_AND_NEUTRAL -> ally || neutral;
            case ENEMY -> enemy;
            case ENEMY_AND_NEUTRAL -> enemy || neutral;
            case NEUTRAL -> neutral;
            // Groups not listed, NONE among them, match nothing.
            default -> false;
        };
    }

    private static void runAction(ServerPlayer caster, FluxFormNode form, FluxActionNode node, Hit hit, int depth) {
        // Each step down an action chain adds one depth, so a chain deeper than MAX_DEPTH is cut
        // off without notice.
        if (node == null || depth > MAX_DEPTH) return;
        ServerLevel level = caster.m_284548_();
        switch (node.action()) {
            // A cast on the caster starts from the eye rather than the entity position. The
            // direction is always the caster's current look.
            case CAST -> castSpell(caster, form, node, hit, hit.entity == caster ? caster.m_146892_() : hit.position, caster.m_20154_(), depth);
            case BUFF -> applyEffect(hit, FluxBuffRegistry.effect(node.buffEffectId()), node);
            case DEBUFF -> applyEffect(hit, FluxDebuffRegistry.effect(node.buffEffectId()), node);
            case BREAK -> applySpell(caster, node, hit, FluxSpellEffect.DELETE);
            case EXPLODE -> applySpell(caster, node, hit, FluxSpellEffect.EXPLODE);
            case AREA -> {
                // The radius is floored at 1; the box query is then trimmed to a sphere by
                // distance.
                int radius = Math.max(1, node.areaRadius());
                IModeNetworking.sendToAllNear(level, hit.blockPos, 64.0D, new FluxScanAreaS2CPacket(hit.blockPos, radius));
                for (LivingEntity living : level.m_6443_(LivingEntity.class, new AABB(BlockPos.m_274446_(hit.position)).m_82400_(radius),
                        entity -> entity.m_6084_() && entity.m_20182_().m_82554_(hit.position) <= radius)) {
                    // The caster is not excluded. Each entity runs the Area's events and receives
                    // the Area's spell through runEvents.
                    runEvents(caster, form, node, Hit.entity(living), depth);
                }
                // Block events are scanned after all entity events.
                scanAreaBlocks(caster, form, node, hit.blockPos, radius, depth);
            }
            case CHAIN -> {
                Entity from = hit.entity;
                // Entities already struck are skipped, and the first hit counts as struck, so a
                // chain never returns to a target.
                List<Entity> visited = new ArrayList<>();
                if (from != null) visited.add(from);
                Vec3 at = hit.position;
                // The count is floored at 1. Each link searches from the previous target's
                // position, and the chain stops early when nothing is in range.
                for (int i = 0; i < Math.max(1, node.chainCount()); i++) {
                    LivingEntity next = nearest(level, caster, at, Math.max(1, node.chainRange()), node.targetGroup(), visited);
                    if (next == null) break;
                    visited.add(next);
                    at = next.m_20182_();
                    runEvents(caster, form, node, Hit.entity(next), depth);
                }
                // The return skips the tail below, so CHAIN's next action runs once per link
                // through runEvents instead of once after the chain.
                return;
            }
            case RAIN -> {
                // Rain emits twice a second for its duration, each time from a random point of its
                // square footprint at its height above the Event position: its form falls from
                // there, a Wither Skull or Particle is cast from there, and any other spell lands
                // on what lies below.
                FluxFormNode rain = node.rainForm();
                // The height is floored at 1 block. Pulses are 10 ticks apart, so 4 pulses span 30
                // ticks.
                double height = Math.max(1.0D, node.rainHeight().blocks());
                Vec3 down = new Vec3(0.0D, -1.0D, 0.0D);
                UUID casterId = caster.m_20148_();
                for (int pulse = 0; pulse < Math.max(1, node.rainDuration().pulseCount()); pulse++) {
                    int size = node.rainArea().size();
                    // Each pulse's starting point is chosen now, when the Rain runs, not when the
                    // pulse fires.
                    Vec3 from = hit.position.m_82520_((level.m_213780_().m_188500_() - 0.5D) * size, height,
                            (level.m_213780_().m_188500_() - 0.5D) * size);
                    // The payload runs as the caster found by UUID when it fires; a missing caster
                    // skips that pulse only.
                    Runnable drop = () -> {
                        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(casterId);
                        if (owner == null) return;
                        if (rain != null && !rain.form().isEmpty()) {
                            resolveFormFrom(owner, rain, from, down, depth + 1);
                        } else if (node.spell() == FluxSpellEffect.WITHER_SKULL || node.spell() == FluxSpellEffect.PARTICLE) {
                            // A Wither Skull or Particle pulse keeps the Rain's original hit and
                            // does not increase the depth.
                            castSpell(owner, form, node, hit, from, down, depth);
                        } else {
                            // Traced straight down for twice the height without a course, so it
                            // lands on the first living entity other than the caster or the first
                            // non-air block.
                            applySpell(owner, node, trace(level, owner, from, down, height * 2.0D, 0.3D, null));
                        }
                    };
                    if (pulse == 0) {
                        // The first pulse runs at once, inside this resolution; later ones go
                        // through DELAYED.
                        drop.run();
                    } else {
                        DELAYED.add(new Delayed(level, level.m_46467_() + pulse * 10L, drop));
                    }
                }
            }
            case TURN_INTO -> {
                FluxFormNode next = node.turnIntoForm();
                // The new form starts at the hit point but aims along the caster's current look,
                // not the incoming direction.
                if (next != null) resolveFormFrom(caster, next, hit.position, caster.m_20154_(), depth + 1);
            }
            case SPLIT -> {
                // The split form resolves once per copy, the copies fanned out around the look vector.
                FluxFormNode split = node.splitForm();
                int copies = Math.max(1, node.splitCount());
                if (split != null && !split.form().isEmpty()) {
                    Vec3 look = caster.m_20154_();
                    for (int i = 0; i < copies; i++) {
                        // Copies fan out 0.2 radians apart, centred on the look: 3 copies at -0.2,
                        // 0 and +0.2.
                        double angle = copies == 1 ? 0.0D : (i - (copies - 1) / 2.0D) * 0.2D;
                        // A rotation about the vertical axis; the look's vertical component is
                        // kept.
                        Vec3 fanned = new Vec3(look.f_82479_ * Math.cos(angle) - look.f_82481_ * Math.sin(angle), look.f_82480_,
                                look.f_82479_ * Math.sin(angle) + look.f_82481_ * Math.cos(angle));
                        resolveFormFrom(caster, split, hit.position, fanned, depth + 1);
                    }
                }
            }
            case PLACE_BLOCK -> {
                ItemStack offhand = caster.m_21206_();
                if (offhand.m_41720_() instanceof net.minecraft.world.item.BlockItem blockItem) {
                    // An entity hit places at the entity's cell. The cell must be air, else
                    // nothing is placed and nothing used up.
                    BlockPos pos = hit.entity != null ? hit.entity.m_20183_() : hit.blockPos;
                    if (level.m_8055_(pos).m_60795_()) {
                        level.m_7731_(pos, blockItem.m_40614_().m_49966_(), 3);
                        if (!caster.m_150110_().f_35937_) offhand.m_41774_(1);
                    }
                }
            }
            case DELAY -> {
                // The events and the next action, in their order, run once the delay has passed, where the form was.
                int ticks = Math.max(1, node.delay().ticks());
                UUID casterId = caster.m_20148_();
                DELAYED.add(new Delayed(level, level.m_46467_() + ticks, () -> {
                    ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(casterId);
                    if (owner == null) return;
                    runEvents(owner, form, node, hit, depth);
                }));
                // The return skips the tail: the next action runs inside runEvents when the delay
                // fires, at its order among the events.
                return;
            }
            case RIGHT_CLICK -> rightClick(caster, hit);
            case USE_TOOL -> useTool(caster, node, hit);
            case REPLACE -> replace(caster, node, hit);
            case ORBIT -> {
                // The spell object is held in circles around what it reached, and a projectile
                // resolving here is captured with its body. A direct Orbit is the form's own, and
                // a Rain's eventless Orbit shapes what the rain creates.
                if (node != form.directAction() && !node.continuationEvents().isEmpty()) {
                    // Takes the body of the bolt resolving right now if no Orbit has taken it yet;
                    // otherwise the orbit has no body.
                    Entity body = resolving != null ? resolving.capture() : null;
                    LINGERING.add(Lingering.orbit(caster, form, node.continuationEvents(), hit.entity, hit.position, body, depth).madeOn(hit));
                }
            }
            case STAY -> {
                // The spell is left where it resolved and waits there for its one child Event.
                List<FluxProjectileRule> trigger = node.triggerEvent() == null ? List.of() : List.of(node.triggerEvent());
                LINGERING.add(new Lingering(caster, form, trigger, FluxAction.STAY, hit.position, depth,
                        FluxContinuationPolicy.timeoutTicks(FluxAction.STAY)).madeOn(hit));
            }
            case SEEK, BOUNCE, PENETRATE, NOTHING, END, NONE -> {
                // Movement-shaping actions pass the hit straight on to their events where no
                // projectile or ray follows them (see Course).
                runEvents(caster, form, node, hit, depth);
                // The return leaves the next action to runEvents' branches instead of the tail
                // below.
                return;
            }
        }
        // Actions that reach this point and allow a next action run it once, after their own
        // effect and one depth deeper.
        if (node.action().canHaveNext() && node.nextAction() != null) {
            runAction(caster, form, node.nextAction(), hit, depth + 1);
        }
    }

    /**
     * The child events of an action run against a hit the way a form's main path does, its next
     * action at its place among them (a Scan Area's runs once, after the scan).
     */
    private static void runEvents(ServerPlayer caster, FluxFormNode form, FluxActionNode node, Hit hit, int depth) {
        List<FluxProjectileRule> events = new ArrayList<>(node.continuationEvents());
        FluxProjectileRule trigger = node.triggerEvent();
        // The trigger event joins the list last, so it runs after the continuation events.
        if (trigger != null && !trigger.hitType().isEmpty()) events.add(trigger);
        // An Area passes no next action here, because every entity in it would run that action.
        // AREA's tail in runAction runs it once.
        runBranches(caster, form, events, node.action() == FluxAction.AREA ? null : node.nextAction(), node.nextActionOrder(), hit, depth, false);
        if (node.action() == FluxAction.AREA || node.action() == FluxAction.CHAIN) {
            // Area and Chain apply their own spell per entity or per link; an empty spell skips
            // this.
            if (!node.spell().isEmpty()) applySpell(caster, node, hit);
        }
    }

    /**
     * The block events of a Scan Area: Edges run on every block of the sphere's outer shell,
     * Nucleus on its centre block, and a Block Hit event on every block inside whose material it
     * selects (its entity events run through their own target groups).
     */
    private static void scanAreaBlocks(ServerPlayer caster, FluxFormNode form, FluxActionNode node, BlockPos center, int radius, int depth) {
        ServerLevel level = caster.m_284548_();
        for (FluxProjectileRule rule : node.continuationEvents()) {
            FluxHitType type = rule.hitType();
            if (type == FluxHitType.NUCLEUS) {
                // Nucleus runs once per rule on the centre block, whatever its material.
                runAction(caster, form, rule.actionNode(), Hit.block(center, Vec3.m_82512_(center)), depth + 1);
                continue;
            }
            boolean edges = type == FluxHitType.EDGES;
            boolean blocks = !edges && type.acceptsBlock();
            // Entity-only rules are skipped here; runAction has already run them per entity.
            if (!edges && !blocks) continue;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                        // The shell is the band radius - 1 < d <= radius: radius 3 keeps cells
                        // between 2 and 3 blocks out.
                        if (distance > radius || edges && distance <= radius - 1) continue;
                        BlockPos pos = center.m_7918_(dx, dy, dz);
                        if (blocks && !selects(level, rule.blockHitMaterial(), pos, level.m_8055_(pos))) continue;
                        // Every selected cell runs the whole action chain. Radius 5 visits up to
                        // 11³ = 1331 cells per rule.
                        runAction(caster, form, rule.actionNode(), Hit.block(pos, Vec3.m_82512_(pos)), depth + 1);
                    }
                }
            }
        }
    }

    /** The nearest living entity of the group within range, or a random one for the Random group. */
    private static LivingEntity nearest(ServerLevel level, ServerPlayer caster, Vec3 at, int range, FluxTargetGroup group, List<Entity> skip) {
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        List<LivingEntity> pool = new ArrayList<>();
        for (LivingEntity living : level.m_6443_(LivingEntity.class, new AABB(BlockPos.m_274446_(at)).m_82400_(range),
                entity -> entity.m_6084_() && !skip.contains(entity))) {
            // NONE is read as ANY.
            if (!inGroup(caster, group == FluxTargetGroup.NONE ? FluxTargetGroup.ANY : group, living)) continue;
            double distance = living.m_20182_().m_82554_(at);
            // The box first, then the true distance, so the pool is a sphere of the range.
            if (distance <= range) pool.add(living);
            if (distance <= range && distance < bestDistance) {
                best = living;
                bestDistance = distance;
            }
        }
        // Random picks among everything in range, regardless of distance.
        if (group == FluxTargetGroup.RANDOM && !pool.isEmpty()) return pool.get(level.m_213780_().m_188503_(pool.size()));
        return best;
    }

    private static void applyEffect(Hit hit, MobEffect effect, FluxActionNode node) {
        if (effect == null || !(hit.entity instanceof LivingEntity living)) return;
        // At least 20 ticks. Strength 1 gives amplifier 0, strength 3 gives 2.
        int duration = Math.max(20, node.spellDurationTicks());
        int amplifier = Math.max(0, node.spellStrength() - 1);
        living.m_7292_(new MobEffectInstance(effect, duration, amplifier));
    }

    private static void applySpell(ServerPlayer caster, FluxActionNode node, Hit hit) {
        applySpell(caster, node, hit, node.spell());
    }

    /**
     * A payload cast where a form resolved. A Wither Skull is launched from the given point along
     * the given direction at its own speed and physics, its Events running where it hits; a
     * Particle is left at the point, moving on along the direction in Physics mode. Every other
     * payload applies to the hit.
     */
    private static void castSpell(ServerPlayer caster, FluxFormNode form, FluxActionNode node, Hit hit, Vec3 from, Vec3 direction, int depth) {
        if (node.spell() == FluxSpellEffect.WITHER_SKULL) {
            // Speed in blocks per second, divided by 20 and floored at 0.1, as for a projectile
            // form.
            FluxBolt skull = new FluxBolt(caster, caster.m_284548_(), form, node, from,
                    direction.m_82541_().m_82490_(Math.max(0.1D, node.spellProjectileSpeed()) / TICKS_PER_SECOND),
                    node.effectiveSpellProjectilePhysics(), depth);
            // The skull starts out passing the entity the hit was on, so it does not strike that
            // entity straight away.
            skull.course.lastEntity = hit.entity;
            BOLTS.add(skull);
        } else if (node.spell() == FluxSpellEffect.PARTICLE) {
            // Armed only if the node has continuation events; otherwise it lasts its duration,
            // floored at 1 tick.
            Lingering particle = new Lingering(caster, form, node.continuationEvents(), FluxAction.CAST, from, depth,
                    Math.max(1, node.spellDurationTicks()));
            if (node.particleMode() == FluxParticleMode.PHYSICS) {
                particle.motion = direction.m_82541_().m_82490_(PARTICLE_SPEED / TICKS_PER_SECOND);
                particle.physics = FluxProjectilePhysics.BOTH;
            }
            LINGERING.add(particle.madeOn(hit));
        } else {
            applySpell(caster, node, hit);
        }
    }

    /** Applies a spell payload where the form resolved, sized and scaled by the action's parameters. */
    private static void applySpell(ServerPlayer caster, FluxActionNode node, Hit hit, FluxSpellEffect spell) {
        ServerLevel level = caster.m_284548_();
        // Strength and size floor at 1, duration at 20 ticks.
        int strength = Math.max(1, node.spellStrength());
        int duration = Math.max(20, node.spellDurationTicks());
        int size = Math.max(1, node.spellSize());
        LivingEntity living = hit.entity instanceof LivingEntity target ? target : null;
        // What is created fills the square on the side the form came from (around a mob, at its feet).
        Hit landing = Hit.block(hit.before, hit.position);
        switch (spell) {
            case DAMAGE -> {
                // Strength 3 asks for 6 damage before SpellDamageScaling.
                if (living != null) SpellDamageScaling.hurt(level, caster, living, 2.0F * strength);
            }
            case HEAL -> {
                if (living != null) living.m_5634_(2.0F * strength);
            }
            case IGNITE -> {
                // duration / 20 with integer division, at least 1: 45 ticks gives 2.
                if (living != null) living.m_20254_(Math.max(1, duration / 20));
            }
            case POISON -> effect(living, MobEffects.f_19614_, duration, 0);
            // Amplifier strength - 1, floored at 0 in effect().
            case WITHER -> effect(living, MobEffects.f_19615_, duration, strength - 1);
            case LIFT -> effect(living, MobEffects.f_19620_, duration, 0);
            // Both use the same effect at amplifier 6.
            case SNARE, FREEZE -> effect(living, MobEffects.f_19597_, duration, 6);
            case PURIFY -> {
                if (living != null) {
                    // Iterates a copy, because removing effects changes the collection being read.
                    for (MobEffectInstance active : new ArrayList<>(living.m_21220_())) {
                        if (!active.m_19544_().m_19486_()) living.m_21195_(active.m_19544_());
                    }
                }
            }
            case PUSH, PULL -> {
                if (hit.entity != null) {
                    Vec3 away = hit.entity.m_20182_().m_82546_(caster.m_20182_());
                    // An entity standing on the caster's position has no direction away, so the
                    // caster's look is used.
                    away = away.m_82556_() < 1.0E-6D ? caster.m_20154_() : away.m_82541_();
                    double sign = spell == FluxSpellEffect.PUSH ? 1.0D : -1.0D;
                    // Added to the entity's current motion, 0.5 per strength: strength 2 shifts it
                    // by 1 along the line, PULL toward the caster.
                    hit.entity.m_20256_(hit.entity.m_20184_().m_82549_(away.m_82490_(0.5D * strength * sign)));
                }
            }
            case LIGHTNING -> {
                net.minecraft.world.entity.LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
                if (bolt != null) {
                    bolt.m_6027_(hit.position.f_82479_, hit.position.f_82480_, hit.position.f_82481_);
                    bolt.m_20879_(caster);
                    level.m_7967_(bolt);
                }
                // The lightning bolt is spawned whether or not an entity was hit; only a hit
                // entity also takes 5 per strength directly.
                if (living != null) SpellDamageScaling.hurt(level, caster, living, 5.0F * strength);
            }
            // Centred on the hit itself, unlike creation, so the struck block is removed too.
            case DELETE, BREAK -> forSquare(hit, size, pos -> {
                if (!level.m_8055_(pos).m_60795_() && !level.m_8055_(pos).m_60713_(Blocks.f_50752_)) {
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                }
            });
            case CREATE_WATER -> forSquare(landing, size, pos -> fill(level, pos, Blocks.f_49990_.m_49966_()));
            case CREATE_LAVA -> forSquare(landing, size, pos -> fill(level, pos, Blocks.f_49991_.m_49966_()));
            case CREATE_TEMPORARY_BLOCK -> {
                // The chosen block fills the square's empty cells and vanishes after the duration
                // where it still stands.
                BlockState temporary = temporaryBlock(node.temporaryBlock()).m_49966_();
                // Only cells that were air and received the block are remembered, so removal never
                // touches blocks that were already there.
                List<BlockPos> placed = new ArrayList<>();
                forSquare(landing, size, pos -> {
                    if (level.m_8055_(pos).m_60795_()) {
                        level.m_7731_(pos, temporary, 3);
                        placed.add(pos);
                    }
                });
                DELAYED.add(new Delayed(level, level.m_46467_() + Math.max(1, node.spellDurationTicks()), () -> placed.forEach(pos -> {
                    // Removed only if the same block still stands; a cell changed since is left
                    // alone.
                    if (level.m_8055_(pos).m_60713_(temporary.m_60734_())) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                })));
            }
            case ROTATE -> {
                // Ten degrees a tick until the configured angle is reached.
                Entity target = hit.entity;
                int degrees = node.rotation().degrees();
                if (target != null) {
                    // Ten degrees a tick: 45 degrees takes five ticks, the last turning 5. Zero or
                    // negative degrees schedule nothing.
                    for (int turned = 0, tick = 1; turned < degrees; turned += 10, tick++) {
                        float step = Math.min(10, degrees - turned);
                        DELAYED.add(new Delayed(level, level.m_46467_() + tick, () -> target.m_146922_(target.m_146908_() + step)));
                    }
                }
            }
            case EXPLODE -> {
                // The damage reach is size + strength / 2: size 3 and strength 2 give 4 blocks
                // around the hit's cell.
                double radius = size + strength * 0.5D;
                for (LivingEntity target : level.m_6443_(LivingEntity.class, new AABB(BlockPos.m_274446_(hit.position)).m_82400_(radius),
                        entity -> entity != caster && entity.m_6084_())) {
                    SpellDamageScaling.hurt(level, caster, target, 3.0F * strength);
                }
                // The square is cleared with the same exempt block as DELETE, but without DELETE's
                // air test.
                forSquare(hit, size, pos -> {
                    if (!level.m_8055_(pos).m_60713_(Blocks.f_50752_)) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                });
            }
            // The raw spellStrength is passed on, not the floored strength.
            case TIME -> SpellWorldEffectManager.addFluxTime(level, hit.position, caster, size, node.spellStrength(), duration);
            case GRAVITY -> SpellWorldEffectManager.addFluxGravity(level, hit.position, caster, size, node.spellStrength(), duration);
            case REWIND -> {
                if (hit.entity != null) SpellWorldEffectManager.addFluxRewind(level, hit.entity, Math.max(1, size));
            }
            case ANTI_MAGIC -> {
                Vec3 from = caster.m_146892_();
                SpellWorldEffectManager.cancelFluxEffectsAlong(level, from, hit.position, 1.0D);
                // The runtime's own spell objects on the path end too, their Events unrun.
                for (Lingering object : new ArrayList<>(LINGERING)) {
                    if (object.level != level || !nearSegment(object.position, from, hit.position, 1.0D)) continue;
                    LINGERING.remove(object);
                    if (object.body != null) object.body.m_146870_();
                }
                for (FluxBolt bolt : new ArrayList<>(BOLTS)) {
                    // The bolt whose hit is resolving this anti-magic is spared; its own step ends
                    // it.
                    if (bolt == resolving || bolt.level != level || !nearSegment(bolt.position, from, hit.position, 1.0D)) continue;
                    BOLTS.remove(bolt);
                    bolt.discard();
                }
            }
            case CROW -> SpellWorldEffectManager.addCrowSwarm(level, caster, living, hit.position, Math.max(1, node.crowAmount()),
                    2.0F * strength, node.crowSpawn().ticks(), target -> inGroup(caster, node.crowTarget(), target));
            case CLONE -> spawnClones(caster, node, hit, duration);
            default -> {
                // Nothing, and the Particle and Wither Skull that castSpell launches, leave the world as it is here.
            }
        }
    }

    /** Whether a point lies within the radius of the segment from start to end. */
    private static boolean nearSegment(Vec3 point, Vec3 start, Vec3 end, double radius) {
        Vec3 line = end.m_82546_(start);
        // Projects the point onto the segment, clamped to [0, 1] so the ends act as caps. A
        // zero-length segment uses the start.
        double along = line.m_82556_() < 1.0E-12D ? 0.0D : Math.max(0.0D, Math.min(1.0D, point.m_82546_(start).m_82526_(line) / line.m_82556_()));
        // Squared distances are compared, so no square root is needed.
        return start.m_82549_(line.m_82490_(along)).m_82557_(point) <= radius * radius;
    }

    private static net.minecraft.world.level.block.Block temporaryBlock(FluxTemporaryBlock block) {
        return switch (block) {
            case OBSIDIAN -> Blocks.f_50080_;
            case REDSTONE_BLOCK -> Blocks.f_50330_;
            case WATER_BLOCK -> Blocks.f_49990_;
            case LAVA_BLOCK -> Blocks.f_49991_;
            // Every other choice falls back to one default block.
            default -> Blocks.f_50058_;
        };
    }

    private static void effect(LivingEntity living, MobEffect effect, int duration, int amplifier) {
        if (living != null) living.m_7292_(new MobEffectInstance(effect, duration, Math.max(0, amplifier)));
    }

    private static void fill(ServerLevel level, BlockPos pos, BlockState state) {
        if (level.m_8055_(pos).m_60795_()) level.m_7731_(pos, state, 3);
    }

    /** Runs over the size-by-size square of block positions centred on the hit (the block above an entity's feet). */
    private static void forSquare(Hit hit, int size, java.util.function.Consumer<BlockPos> action) {
        BlockPos center = hit.entity != null ? hit.entity.m_20183_() : hit.blockPos;
        // Offsets start at -(size - 1) / 2 with integer division: size 3 covers -1..1, size 4
        // covers -1..2, so even sizes lean toward +x and +z.
        int low = -(size - 1) / 2;
        for (int dx = low; dx < low + size; dx++) {
            for (int dz = low; dz < low + size; dz++) {
                action.accept(center.m_7918_(dx, 0, dz));
            }
        }
    }

    /**
     * An empty-hand right click on the hit block or entity, made as the caster: its held stack is
     * set aside meanwhile, and what the click puts in the empty hand goes to its inventory after.
     */
    private static void rightClick(ServerPlayer caster, Hit hit) {
        ServerLevel level = caster.m_284548_();
        BlockState state = level.m_8055_(hit.blockPos);
        ItemStack held = caster.m_21205_();
        // The hand is emptied first so the click acts as an empty hand; whatever the click leaves
        // there is collected below.
        caster.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        if (hit.entity != null) {
            // The caster never interacts with itself.
            if (hit.entity != caster) hit.entity.m_6096_(caster, InteractionHand.MAIN_HAND);
        } else if (!state.m_60795_()) {
            state.m_60734_().m_6227_(state, level, hit.blockPos, caster, InteractionHand.MAIN_HAND,
                    new BlockHitResult(hit.position, Direction.UP, hit.blockPos, false));
        }
        ItemStack taken = caster.m_21205_();
        // The held stack is restored before the taken one is handed out, so the taken stack cannot
        // overwrite it.
        caster.m_21008_(InteractionHand.MAIN_HAND, held);
        if (!taken.m_41619_() && !caster.m_150109_().m_36054_(taken)) caster.m_36176_(taken, false);
    }

    /**
     * The selected tool gesture at the hit block: the left gestures and the pickaxe break it (its
     * drops fall unless Silk Touch keeps the block whole as its item), the hoe tills dirt and grass,
     * the right shovel flattens grass into a path and the right axe strips a log.
     */
    private static void useTool(ServerPlayer caster, FluxActionNode node, Hit hit) {
        FluxToolUse tool = node.toolUse();
        if (tool.isEmpty()) return;
        ServerLevel level = caster.m_284548_();
        BlockPos pos = hit.entity != null ? hit.entity.m_20183_().m_7495_() : hit.blockPos;
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || state.m_60713_(Blocks.f_50752_)) return;
        if (!tool.isRightClick()) {
            if (node.breakTool() == FluxBreakTool.SILK_TOUCH) {
                // Silk Touch removes the block without its normal drops and spawns one item of the
                // block itself at the cell's centre.
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                net.minecraft.world.entity.item.ItemEntity drop = new net.minecraft.world.entity.item.ItemEntity(level,
                        pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, new ItemStack(state.m_60734_()));
                level.m_7967_(drop);
            } else {
                level.m_46961_(pos, true);
            }
            return;
        }
        BlockState next = switch (tool) {
            case HOE -> state.m_60713_(Blocks.f_50493_) || state.m_60713_(Blocks.f_50440_) ? Blocks.f_50093_.m_49966_() : null;
            case SHOVEL_RIGHT -> state.m_60713_(Blocks.f_50440_) ? Blocks.f_152481_.m_49966_() : null;
            case AXE_RIGHT -> STRIPPED.containsKey(state.m_60734_()) ? STRIPPED.get(state.m_60734_()).m_49966_() : null;
            default -> null;
        };
        // A right gesture on a block it does not apply to changes nothing.
        if (next != null) level.m_7731_(pos, next, 3);
    }

    /**
     * Pairs from a block to the block the right axe turns it into. Map.of throws on a duplicate
     * key when the class initialises.
     */
    private static final Map<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.Block> STRIPPED = Map.of(
            Blocks.f_49999_, Blocks.f_50010_, Blocks.f_50000_, Blocks.f_50005_, Blocks.f_50001_, Blocks.f_50006_,
            Blocks.f_50002_, Blocks.f_50007_, Blocks.f_50003_, Blocks.f_50008_, Blocks.f_50004_, Blocks.f_50009_);

    /** How far the impact scan of a Replace reaches on each side (a 10x10 square). */
    private static final int REPLACE_SCAN = 5;

    /**
     * Swaps the hit object with the nearest configured target within the impact scan: a hit block
     * trades places with the nearest air, solid or liquid block, or becomes the caster's offhand
     * block; a hit entity trades places with the nearest matching entity or the caster. Bedrock is
     * immutable.
     */
    private static void replace(ServerPlayer caster, FluxActionNode node, Hit hit) {
        FluxReplaceTarget target = node.replaceTarget();
        if (target.isEmpty()) return;
        ServerLevel level = caster.m_284548_();
        if (hit.entity == null && level.m_8055_(hit.blockPos).m_60713_(Blocks.f_50752_)) return;
        if (target == FluxReplaceTarget.OFFHAND_BLOCK) {
            ItemStack offhand = caster.m_21206_();
            // The offhand block overwrites the hit block without checking what stood there; an
            // entity hit does nothing.
            if (hit.entity == null && offhand.m_41720_() instanceof net.minecraft.world.item.BlockItem blockItem) {
                level.m_7731_(hit.blockPos, blockItem.m_40614_().m_49966_(), 3);
                if (!caster.m_150110_().f_35937_) offhand.m_41774_(1);
            }
            return;
        }
        if (target == FluxReplaceTarget.AIR || target == FluxReplaceTarget.SOLID || target == FluxReplaceTarget.LIQUID) {
            if (hit.entity != null) return;
            // Searches offsets -5..4 on each axis, a 10-block cube that leans one block toward the
            // negative side.
            BlockPos other = nearestBlock(level, hit.blockPos, target);
            if (other == null) return;
            BlockState here = level.m_8055_(hit.blockPos);
            // The hit state is read first, so the second set writes the original block into the
            // other cell.
            level.m_7731_(hit.blockPos, level.m_8055_(other), 3);
            level.m_7731_(other, here, 3);
            return;
        }
        if (hit.entity == null) return;
        Entity other = target == FluxReplaceTarget.CASTER ? caster : nearestReplaceEntity(level, caster, hit, target);
        if (other == null || other == hit.entity) return;
        Vec3 here = hit.entity.m_20182_();
        Vec3 there = other.m_20182_();
        // Both positions are read before either entity moves, so the two trade places exactly.
        hit.entity.m_6034_(there.f_82479_, there.f_82480_, there.f_82481_);
        other.m_6034_(here.f_82479_, here.f_82480_, here.f_82481_);
    }

    private static BlockPos nearestBlock(ServerLevel level, BlockPos center, FluxReplaceTarget target) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int dx = -REPLACE_SCAN; dx < REPLACE_SCAN; dx++) {
            for (int dy = -REPLACE_SCAN; dy < REPLACE_SCAN; dy++) {
                for (int dz = -REPLACE_SCAN; dz < REPLACE_SCAN; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    BlockState state = level.m_8055_(pos);
                    boolean liquid = state.m_60713_(Blocks.f_49990_) || state.m_60713_(Blocks.f_49991_);
                    boolean fits = switch (target) {
                        case AIR -> state.m_60795_();
                        case LIQUID -> liquid;
                        // Liquid means exactly the two blocks CREATE_WATER and CREATE_LAVA place;
                        // any other fluid counts as solid here.
                        default -> !state.m_60795_() && !liquid && !state.m_60713_(Blocks.f_50752_);
                    };
                    // Squared distance. Ties keep the first one found, scanning from the lowest x,
                    // then y, then z.
                    double distance = dx * dx + dy * dy + dz * dz;
                    if (fits && distance < bestDistance) {
                        best = pos;
                        bestDistance = distance;
                    }
                }
            }
        }
        return best;
    }

    private static Entity nearestReplaceEntity(ServerLevel level, ServerPlayer caster, Hit hit, FluxReplaceTarget target) {
        Entity best = null;
        double bestDistance = Double.MAX_VALUE;
        // Searches a box grown by 5 around the hit's cell; neither the hit entity nor the caster
        // can qualify.
        for (Entity entity : level.m_6443_(Entity.class, new AABB(hit.blockPos).m_82400_(REPLACE_SCAN),
                entity -> entity != hit.entity && entity != caster && entity.m_6084_())) {
            boolean fits = switch (target) {
                case ITEM_DROP -> entity instanceof net.minecraft.world.entity.item.ItemEntity;
                case ALLY -> inGroup(caster, FluxTargetGroup.ALLY, entity);
                case ENEMY -> inGroup(caster, FluxTargetGroup.ENEMY, entity);
                case NEUTRAL -> inGroup(caster, FluxTargetGroup.NEUTRAL, entity);
                case ALLY_ENEMY -> inGroup(caster, FluxTargetGroup.ALLY, entity) || inGroup(caster, FluxTargetGroup.ENEMY, entity);
                case ENEMY_NEUTRAL, NEUTRAL_ENEMY -> inGroup(caster, FluxTargetGroup.ENEMY_AND_NEUTRAL, entity);
                case ENTITY -> entity instanceof LivingEntity;
                // Unlisted targets accept any entity, items and non-living entities included.
                default -> true;
            };
            if (!fits) continue;
            double distance = entity.m_20182_().m_82554_(hit.position);
            if (distance < bestDistance) {
                best = entity;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Creates the configured number of temporary copies of the Clone's target beside the hit:
     * a living target is copied as a new creature of its kind, a block or item as an uncollectable
     * item. The copies vanish when the duration has run out.
     */
    private static void spawnClones(ServerPlayer caster, FluxActionNode node, Hit hit, int duration) {
        ServerLevel level = caster.m_284548_();
        FluxCloneTarget target = node.cloneTarget();
        ItemStack item = ItemStack.f_41583_;
        Entity original = null;
        switch (target) {
            case NONE -> {
                return;
            }
            case BLOCK_HIT -> {
                // A block hit clones as one item of that block. An entity hit or an air cell
                // leaves item empty, and the method returns below.
                if (hit.entity == null && !level.m_8055_(hit.blockPos).m_60795_()) item = new ItemStack(level.m_8055_(hit.blockPos).m_60734_());
            }
            // An empty offhand copies as empty, which also ends the method without clones.
            case OFFHAND_ITEM -> item = caster.m_21206_().m_41777_();
            case CASTER -> original = caster;
            case ITEM_DROPS -> {
                Entity drop = nearestCloneable(level, caster, hit, target);
                if (drop instanceof net.minecraft.world.entity.item.ItemEntity itemEntity) item = itemEntity.m_32055_().m_41777_();
            }
            default -> original = nearestCloneable(level, caster, hit, target);
        }
        List<Entity> copies = new ArrayList<>();
        for (int i = 0; i < Math.max(1, node.cloneAmount()); i++) {
            Entity copy;
            if (!item.m_41619_()) {
                net.minecraft.world.entity.item.ItemEntity drop = new net.minecraft.world.entity.item.ItemEntity(level,
                        hit.position.f_82479_, hit.position.f_82480_ + 1.0D, hit.position.f_82481_, item.m_41777_());
                drop.m_32010_(Integer.MAX_VALUE);
                copy = drop;
            } else if (original != null) {
                // A player is copied as a player clone, the same body the V1 Clone spell spawns.
                copy = original instanceof ServerPlayer player
                        ? new com.nortevia.entity.PlayerCloneEntity(level, player.m_20148_()) : original.m_6095_().m_20615_(level);
                // A type that cannot be created is skipped for that copy only.
                if (copy == null) continue;
                Vec3 at = original.m_20182_();
                // Copies line up along +x, one block apart from the original.
                copy.m_6034_(at.f_82479_ + (i + 1), at.f_82480_, at.f_82481_);
            } else {
                // Nothing to copy: return before any removal is scheduled.
                return;
            }
            // This tag keeps clones from being cloned in turn (fitsClone).
            copy.getPersistentData().m_128379_("FluxClone", true);
            level.m_7967_(copy);
            copies.add(copy);
        }
        // One removal task for all copies, after the duration, which is floored at 20 ticks.
        DELAYED.add(new Delayed(level, level.m_46467_() + duration, () -> copies.forEach(Entity::m_146870_)));
    }

    private static Entity nearestCloneable(ServerLevel level, ServerPlayer caster, Hit hit, FluxCloneTarget target) {
        // The hit entity is used when it fits, except for item drops and the nearest player, which
        // always search.
        if (hit.entity != null && hit.entity != caster && target != FluxCloneTarget.ITEM_DROPS
                && target != FluxCloneTarget.NEAREST_PLAYER && fitsClone(caster, target, hit.entity)) {
            return hit.entity;
        }
        Entity best = null;
        double bestDistance = Double.MAX_VALUE;
        // Searches 16 blocks around the hit's cell; the caster is not excluded here, and fitsClone
        // decides.
        for (Entity entity : level.m_6443_(Entity.class, new AABB(hit.blockPos).m_82400_(16.0D),
                entity -> entity.m_6084_() && fitsClone(caster, target, entity))) {
            double distance = entity.m_20182_().m_82554_(hit.position);
            if (distance < bestDistance) {
                best = entity;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static boolean fitsClone(ServerPlayer caster, FluxCloneTarget target, Entity entity) {
        if (entity.getPersistentData().m_128471_("FluxClone")) return false;
        return switch (target) {
            case ITEM_DROPS -> entity instanceof net.minecraft.world.entity.item.ItemEntity;
            case NEAREST_PLAYER -> entity instanceof ServerPlayer && entity != caster;
            case ANY_AND_CASTER -> entity instanceof LivingEntity;
            case RANDOM -> entity != caster && (entity instanceof LivingEntity || entity instanceof net.minecraft.world.entity.item.ItemEntity);
            // Every other clone target must share its name with a FluxTargetGroup constant, since
            // valueOf throws otherwise.
            default -> entity instanceof LivingEntity && inGroup(caster, FluxTargetGroup.valueOf(target.name()), entity);
        };
    }

    // ---- projectiles --------------------------------------------------------------------------

    /** What is in flight belongs to the stopped server's levels, so none of it outlives the server. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The lists are only cleared here; no body is removed from a level.
        BOLTS.clear();
        CHANNELS.clear();
        DELAYED.clear();
        LINGERING.clear();
        PRESENTATION.clear();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at END, for all levels together.
        if (event.phase != TickEvent.Phase.END) return;
        // A snapshot, so steps may add or remove bolts. contains() skips a bolt removed earlier
        // this tick, for example by anti-magic.
        List<FluxBolt> snapshot = new ArrayList<>(BOLTS);
        for (FluxBolt bolt : snapshot) {
            if (BOLTS.contains(bolt) && bolt.step()) {
                BOLTS.remove(bolt);
                bolt.discard();
            }
        }
        // The same snapshot and contains() rule as for the bolts.
        for (Lingering lingering : new ArrayList<>(LINGERING)) {
            if (LINGERING.contains(lingering) && lingering.step()) {
                LINGERING.remove(lingering);
                if (lingering.body != null) lingering.body.m_146870_();
            }
        }
        for (Delayed delayed : new ArrayList<>(DELAYED)) {
            // Each entry is compared with its own level's time. Work added while this loop runs
            // waits for a later tick.
            if (delayed.level.m_46467_() >= delayed.dueTick) {
                // Removed before it runs, so work that throws is not retried.
                DELAYED.remove(delayed);
                delayed.work.run();
            }
        }
    }

    /** A body this runtime flies resolves its hits through the runtime, never on its own. */
    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        // The runtime's bodies resolve their hits through step(), not through their own impact.
        if (isBody(event.getProjectile())) event.setImpactResult(ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE);
    }

    private static boolean isBody(Entity entity) {
        // A linear scan of both lists on every projectile impact event.
        for (FluxBolt bolt : BOLTS) {
            if (bolt.body == entity) return true;
        }
        for (Lingering lingering : LINGERING) {
            if (lingering.body == entity) return true;
        }
        return false;
    }

    /** Work a Delay action left for a later tick. */
    private record Delayed(ServerLevel level, long dueTick, Runnable work) {
    }

    /** The presentation id of the spell the caster last cast, or "" when there is none. */
    private static String spellId(UUID caster) {
        // Empty for a caster who has never cast; carrier() then adds no SPELL_ID tag.
        return PRESENTATION.getOrDefault(caster, "");
    }

    /** One tick of a moving spell object's physics: air resistance slows it, gravity pulls it down. */
    private static Vec3 applyPhysics(Vec3 motion, FluxProjectilePhysics physics) {
        if (physics.hasAirResistance()) motion = motion.m_82490_(AIR_RESISTANCE);
        // With both, a horizontal 0.05 a tick becomes 0.0495, and 0.03 is added downward each
        // tick.
        if (physics.hasGravity()) motion = motion.m_82520_(0.0D, -GRAVITY, 0.0D);
        return motion;
    }

    /** The snowball a projectile form flies as, carrying its projectile type's item and light flags. */
    private static Snowball carrier(ServerLevel level, ServerPlayer caster, FluxFormNode form) {
        Snowball snowball = new Snowball(EntityType.f_20477_, level);
        ItemStack item = new ItemStack(form.effectiveProjectileType().item());
        if (form.effectiveProjectileType().isLight()) item.m_41784_().m_128379_(LIGHT_BODY, true);
        if (form.effectiveProjectileTrail().isLight()) item.m_41784_().m_128379_(LIGHT_TRAIL, true);
        String spellId = spellId(caster.m_20148_());
        if (!spellId.isEmpty()) item.m_41784_().m_128359_(SPELL_ID, spellId);
        snowball.m_37446_(item);
        return snowball;
    }

    private static final class FluxBolt {
        private final UUID caster;
        private final ServerLevel level;
        private final FluxFormNode form;
        /** The Wither Skull payload this bolt is, or null for a projectile form. */
        private final FluxActionNode skull;
        private final int depth;
        private final FluxProjectilePhysics physics;
        /** The entity the bolt flies as: a snowball for a form, a wither skull for the payload. */
        private final Entity body;
        /**
         * createdAt is passed to FluxContinuationPolicy.mayEvaluateCollision, which decides from
         * it when a collision may count.
         */
        private final long createdAt;
        private Vec3 position;
        private Vec3 motion;
        private int age;
        /** Set when an Orbit took the bolt's body over. */
        private boolean captured;
        /** Its events: its form's main path, or the Wither Skull's own Events. */
        private final Course course;

        private FluxBolt(ServerPlayer caster, ServerLevel level, FluxFormNode form, FluxActionNode skull, Vec3 position,
                         Vec3 motion, FluxProjectilePhysics physics, int depth) {
            this.caster = caster.m_20148_();
            this.level = level;
            this.form = form;
            this.skull = skull;
            this.position = position;
            this.motion = motion;
            this.physics = physics;
            this.depth = depth;
            this.createdAt = level.m_46467_();
            // A skull's course starts from its own Events with no direct action; a form's course
            // starts from its main path and direct action.
            this.course = skull != null ? new Course(caster, skull.continuationEvents(), null, 0) : new Course(caster, form);
            this.body = skull != null
                    ? new WitherSkull(level, caster, motion.f_82479_, motion.f_82480_, motion.f_82481_)
                    : carrier(level, caster, form);
            if (body instanceof Projectile projectile) projectile.m_5602_(caster);
            // The bolt moves its body itself, so the body's own fall stays off.
            body.m_20242_(true);
            body.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
            body.m_20256_(motion);
            level.m_7967_(body);
        }

        /** Hands the body to an Orbit (the first that asks); the bolt is spent. */
        private Entity capture() {
            // Only the first capture gets the body; later callers get null.
            if (captured) return null;
            captured = true;
            return body;
        }

        private void discard() {
            // A captured body belongs to its Orbit and is not removed with the bolt.
            if (!captured) body.m_146870_();
        }

        /**
         * Moves one tick; true when the bolt is spent (hit, fizzled or its caster gone). Its
         * physics slows it and pulls it down first, and a Seek steers it toward its target. Where
         * it collides, its events run (see Course): a Bounce reflects it off the block, a
         * Penetrate lets it pass through, a Seek turns it, and otherwise it is spent.
         */
        private boolean step() {
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(caster);
            // Age is counted before the check, so a bolt fizzles on its 2001st step.
            if (owner == null || ++age > PROJECTILE_LIFETIME) return true;
            motion = applyPhysics(motion, physics);
            // Physics applies before steering, and steering keeps the current speed, so a Seek
            // only turns the bolt.
            Vec3 target = course.target(level, owner, position, motion);
            Vec3 toward = target == null ? Vec3.f_82478_ : target.m_82546_(position);
            if (toward.m_82556_() > 1.0E-6D) motion = toward.m_82541_().m_82490_(motion.m_82553_());
            double length = motion.m_82553_();
            Vec3 direction = motion.m_82541_();
            try {
                // The tick's distance is walked in quarter-block steps, the last one shorter: 0.6
                // blocks a tick moves 0.25, 0.25, then 0.1.
                for (double travelled = 0.0D; travelled < length; travelled += STEP) {
                    Vec3 previous = position;
                    position = position.m_82549_(direction.m_82490_(Math.min(STEP, length - travelled)));
                    Hit hit = hitAt(level, owner, position, 0.3D, course);
                    if (hit != null) hit = hit.from(previous);
                    // A hit the policy does not yet allow is skipped, and the bolt flies on
                    // through it.
                    if (hit == null || !FluxContinuationPolicy.mayEvaluateCollision(createdAt, level.m_46467_(), true)) {
                        continue;
                    }
                    // Set during resolve so an Orbit action can capture this bolt; finally clears
                    // it.
                    resolving = this;
                    // Only a form's projectile plays the impact sound; a Wither Skull payload
                    // plays none here.
                    if (skull == null) IModeNetworking.sendToAllNear(level, hit.blockPos, 64.0D, new FluxFormSoundS2CPacket(
                            FluxFormSoundS2CPacket.Kind.PROJECTILE_IMPACT, hit.position, spellId(caster)));
                    FluxAction moved = course.resolve(owner, form, hit, depth);
                    // Captured by an Orbit or with nowhere to go on: the bolt is spent.
                    if (captured || moved == null) return true;
                    if (moved == FluxAction.BOUNCE) {
                        motion = reflect(motion, previous, hit.blockPos);
                        // Stepped back to the last free point, and the rest of this tick's
                        // distance is dropped.
                        position = previous;
                        return false;
                    }
                }
            } finally {
                resolving = null;
                // Syncs the body on every exit, including a step that ends the bolt just before it
                // is discarded.
                body.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
                body.m_20256_(motion);
                FluxSelfLightManager.illuminateProjectile(level, position, motion,
                        skull == null && form.effectiveProjectileType().isLight(), skull == null && form.effectiveProjectileTrail().isLight());
            }
            return false;
        }

        /**
         * Mirrors the motion on the axis of the block face the bolt came through: the axis on which
         * the point it came from lies furthest outside the block, or on its face (an axis along
         * which it lies within the block's span counts as -1).
         */
        private static Vec3 reflect(Vec3 motion, Vec3 from, BlockPos block) {
            // The distance outside the block on each axis, or -1 within its span: from x 4.5
            // against a block at x 5 gives 0.5.
            double dx = from.f_82479_ <= block.m_123341_() ? block.m_123341_() - from.f_82479_
                    : from.f_82479_ >= block.m_123341_() + 1 ? from.f_82479_ - block.m_123341_() - 1 : -1.0D;
            double dy = from.f_82480_ <= block.m_123342_() ? block.m_123342_() - from.f_82480_
                    : from.f_82480_ >= block.m_123342_() + 1 ? from.f_82480_ - block.m_123342_() - 1 : -1.0D;
            double dz = from.f_82481_ <= block.m_123343_() ? block.m_123343_() - from.f_82481_
                    : from.f_82481_ >= block.m_123343_() + 1 ? from.f_82481_ - block.m_123343_() - 1 : -1.0D;
            // Ties go to y, then x: a point equally far out on x and y flips the vertical motion.
            if (dy >= dx && dy >= dz) return new Vec3(motion.f_82479_, -motion.f_82480_, motion.f_82481_);
            if (dx >= dz) return new Vec3(-motion.f_82479_, motion.f_82480_, motion.f_82481_);
            return new Vec3(motion.f_82479_, motion.f_82480_, -motion.f_82481_);
        }
    }

    /**
     * How a projectile, a ray or a lingering spell object stands with its events: those that decide
     * what it collides with and what runs there (its form's main path with the direct action at its
     * place, or its own Events), how far it has got with its Bounce, Penetrate and Seek events, and
     * what it last hit, which it passes until it has left it (at first its caster, whom it starts
     * from).
     */
    private static final class Course {
        private final List<FluxProjectileRule> own;
        private final FluxActionNode action;
        private final int order;
        /** A Bounce, Penetrate or Seek that has done its part, whose branches it follows now. */
        private FluxActionNode following;
        /** The Seek steering it, the entity that Seek started from, and the block it picked. */
        private FluxActionNode seeking;
        private Entity seekFrom;
        private java.util.Optional<BlockPos> seekBlock;
        private int bounces;
        private int penetrated;
        private Entity lastEntity;
        private BlockPos lastBlock;

        private Course(ServerPlayer caster, List<FluxProjectileRule> events, FluxActionNode action, int order) {
            this.own = events;
            this.action = action;
            this.order = order;
            // Starts out passing its caster, so a form leaving the caster does not hit them at
            // once.
            this.lastEntity = caster;
        }

        /** The course of a form's own path; a direct Seek steers it from the start. */
        private Course(ServerPlayer caster, FluxFormNode form) {
            this(caster, form.graph().mainPath(), form.directAction(), form.directActionOrder());
            // A direct Seek steers from the first tick, before anything has been hit.
            if (action != null && action.action() == FluxAction.SEEK) seeking = action;
        }

        private List<FluxProjectileRule> events() {
            // Once a Bounce, Penetrate or Seek has done its part, its events replace the course's
            // own for every later hit.
            return following != null ? following.continuationEvents() : own;
        }

        /** The entity it last hit, forgotten (as its last block is) once the point has left it. */
        private Entity passed(Vec3 point, double radius) {
            // Cleared only once the point leaves the entity's box grown by the probe radius.
            if (lastEntity != null && !lastEntity.m_20191_().m_82400_(radius).m_82390_(point)) lastEntity = null;
            if (lastBlock != null && !lastBlock.equals(BlockPos.m_274446_(point))) lastBlock = null;
            return lastEntity;
        }

        /**
         * Runs its events on a hit and returns how it goes on: BOUNCE off the block, PENETRATE
         * through what it hit, SEEK toward the Seek's target, or null where it ends. A Bounce or a
         * Penetrate goes up to its limit; once one (or a Seek) has done its part, its own branches
         * (its Events and next action) take the place of the course's.
         */
        private FluxAction resolve(ServerPlayer owner, FluxFormNode form, Hit hit, int depth) {
            List<FluxProjectileRule> events = events();
            // Only the first matching movement event moves the course. runBranches skips every
            // movement event for a mover, so later ones do nothing.
            FluxProjectileRule move = events.stream().filter(rule -> isMovement(rule.action()) && matches(owner, rule, hit)).findFirst().orElse(null);
            // The non-movement events run before the course decides how it goes on.
            runBranches(owner, form, events, following != null ? following.nextAction() : action,
                    following != null ? following.nextActionOrder() : order, hit, depth, true);
            if (move == null) return null;
            FluxActionNode node = move.actionNode();
            boolean done = true;
            if (node.action() == FluxAction.BOUNCE) {
                // Bounces only off blocks. bounceLimit 3 allows three bounces and the fourth hit
                // ends the course; a limit of 0 or 1 allows one.
                if (hit.entity != null || bounces >= Math.max(1, node.bounceLimit())) return null;
                done = ++bounces >= node.bounceLimit();
            } else if (node.action() == FluxAction.PENETRATE) {
                if (penetrated >= Math.max(1, node.penetrateDepth())) return null;
                done = ++penetrated >= node.penetrateDepth();
            } else {
                seeking = node;
                seekFrom = hit.entity;
                // null means the block target has not been picked yet, so the new Seek picks its
                // own.
                seekBlock = null;
            }
            // Remembered so the next probe passes what was just hit instead of hitting it again.
            lastEntity = hit.entity;
            lastBlock = hit.entity == null ? hit.blockPos : null;
            // A finished movement with no branches of its own leaves the course's events in place.
            if (done && (!node.continuationEvents().isEmpty() || node.nextAction() != null)) {
                following = node;
                // The counters reset so the followed node's own Bounce or Penetrate starts from
                // zero.
                bounces = 0;
                penetrated = 0;
            }
            return node.action();
        }

        /**
         * Where its Seek steers it from a point moving along a direction: the living target of
         * its group and priority (never the one the Seek started from), or, picked once, the
         * nearest occupied block or the last air block ahead; null without a Seek or a target.
         */
        private Vec3 target(ServerLevel level, ServerPlayer owner, Vec3 at, Vec3 direction) {
            if (seeking == null) return null;
            FluxTargetGroup group = seeking.targetGroup();
            if (group == FluxTargetGroup.NEAREST_BLOCK || group == FluxTargetGroup.LAST_AIR_BLOCK) {
                // Picked once per Seek and cached even when empty, so a block Seek does not rescan
                // every tick.
                if (seekBlock == null) seekBlock = java.util.Optional.ofNullable(group == FluxTargetGroup.NEAREST_BLOCK
                        ? nearestOccupied(level, at) : lastAirBlock(level, at, direction));
                return seekBlock.map(Vec3::m_82512_).orElse(null);
            }
            LivingEntity target = seekTarget(level, owner, at, SEEK_RANGE, seeking, seekFrom);
            return target == null ? null : target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
        }
    }

    /**
     * Traces a ray from origin along look for its length and resolves where it stops. Its course
     * takes it on for what is left of its length: reflected off a block by a Bounce, through what
     * it hit by a Penetrate, or turned toward the target of a Seek (a direct Seek aims it from the
     * start).
     */
    private static void ray(ServerPlayer caster, FluxFormNode form, Vec3 origin, Vec3 look, int depth) {
        ServerLevel level = caster.m_284548_();
        Course course = new Course(caster, form);
        // The length is floored at 1. Each leg subtracts what it covered, so bounces and
        // penetrations share one budget.
        double left = Math.max(1, form.rayLength());
        Vec3 target = course.target(level, caster, origin, look);
        while (left > 0.0D) {
            if (target != null && target.m_82557_(origin) > 1.0E-6D) look = target.m_82546_(origin).m_82541_();
            Hit hit = trace(level, caster, origin, look, left, Math.max(1, form.rayWidth()) * 0.5D, course);
            IModeNetworking.sendToAllNear(level, BlockPos.m_274446_(origin), 64.0D, new FluxRayLineS2CPacket(origin, hit.position));
            // Where it reached along its own line: a block's point, or abreast of the mob it hit.
            Vec3 reached = hit.entity == null ? hit.position : origin.m_82549_(look.m_82490_(hit.position.m_82546_(origin).m_82526_(look)));
            left -= reached.m_82554_(origin);
            FluxAction moved = course.resolve(caster, form, hit, depth);
            if (moved == null) return;
            // A bounce restarts a quarter block back along the incoming line, so the first probe
            // does not start inside the block.
            origin = moved == FluxAction.BOUNCE ? hit.position.m_82546_(look.m_82490_(STEP)) : reached;
            // The reflection treats the new origin as the point the ray came from.
            if (moved == FluxAction.BOUNCE) look = FluxBolt.reflect(look, origin, hit.blockPos);
            // Only a Seek re-aims; after a Bounce or Penetrate the target is dropped.
            target = moved == FluxAction.SEEK ? course.target(level, caster, origin, look) : null;
        }
    }

    /** The nearest block within a Seek's range that is neither air nor a flux light's borrowed cell. */
    private static BlockPos nearestOccupied(ServerLevel level, Vec3 at) {
        BlockPos center = BlockPos.m_274446_(at);
        BlockPos best = null;
        // A 49-block cube, 117,649 cells, scanned on the first steering tick of a nearest-block
        // Seek.
        for (int dx = -SEEK_RANGE; dx <= SEEK_RANGE; dx++) {
            for (int dy = -SEEK_RANGE; dy <= SEEK_RANGE; dy++) {
                for (int dz = -SEEK_RANGE; dz <= SEEK_RANGE; dz++) {
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    // Ties keep the first one found.
                    if (!open(level.m_8055_(pos)) && (best == null || Vec3.m_82512_(pos).m_82557_(at) < Vec3.m_82512_(best).m_82557_(at))) {
                        best = pos;
                    }
                }
            }
        }
        return best;
    }

    /** The last open block along a direction before the first that is not, or at the end of a Seek's range. */
    private static BlockPos lastAirBlock(ServerLevel level, Vec3 at, Vec3 direction) {
        BlockPos last = null;
        for (double travelled = 0.0D; travelled <= SEEK_RANGE; travelled += STEP) {
            BlockPos pos = BlockPos.m_274446_(at.m_82549_(direction.m_82541_().m_82490_(travelled)));
            // null when the very first cell is not open; the Seek then has no target.
            if (!open(level.m_8055_(pos))) break;
            last = pos;
        }
        return last;
    }

    /** Air, or a flux light's borrowed cell, which counts as air. */
    private static boolean open(BlockState state) {
        return state.m_60795_() || state.m_60713_(Blocks.f_152480_);
    }

    /**
     * The living target a Seek steers toward within its range: among those of its group but the
     * one it skips, the one its priority picks (highest or lowest health, nearest, the first found,
     * or at random; a Random group picks at random too).
     */
    private static LivingEntity seekTarget(ServerLevel level, ServerPlayer caster, Vec3 at, int range, FluxActionNode seek, Entity skip) {
        // NONE is read as ANY, as in nearest().
        FluxTargetGroup group = seek.targetGroup() == FluxTargetGroup.NONE ? FluxTargetGroup.ANY : seek.targetGroup();
        List<LivingEntity> pool = level.m_6443_(LivingEntity.class, new AABB(BlockPos.m_274446_(at)).m_82400_(range),
                entity -> entity != skip && entity.m_6084_() && entity.m_20182_().m_82554_(at) <= range && inGroup(caster, group, entity));
        if (pool.isEmpty()) return null;
        if (seek.seekOrder() == FluxSeekOrder.RANDOM || group == FluxTargetGroup.RANDOM) {
            return pool.get(level.m_213780_().m_188503_(pool.size()));
        }
        java.util.Comparator<LivingEntity> order = switch (seek.seekOrder()) {
            case HIGHEST_HP -> java.util.Comparator.comparingDouble((LivingEntity living) -> -living.m_21223_());
            case LOWEST_HP -> java.util.Comparator.comparingDouble(LivingEntity::m_21223_);
            // Every pair compares equal, so min returns the first entity in query order.
            case NONE -> (a, b) -> 0;
            // Every other order, nearest included, picks by distance.
            default -> java.util.Comparator.comparingDouble(living -> living.m_20182_().m_82554_(at));
        };
        return pool.stream().min(order).orElse(null);
    }

    /**
     * A spell object that stays in the world after a form resolved: an Orbit circles its anchor
     * (the entity or point it reached, or its caster for a direct Orbit), a Stay rests where it
     * was left, a Particle rests there or, in Physics mode, flies on with gravity and air
     * resistance. After the tick it was made in, and once it has left what it was made on,
     * whatever it touches runs each still-armed Event that matches, and that Event is spent. It
     * ends when its Events are spent or its time is up (a Particle with no Event lasts its
     * duration).
     */
    private static final class Lingering {
        private final UUID caster;
        private final ServerLevel level;
        private final FluxFormNode form;
        private final List<FluxProjectileRule> events;
        /**
         * Fixed at creation: an armed object ends once its Events are spent, an unarmed one only
         * when its time runs out.
         */
        private final boolean armed;
        /** ORBIT, STAY, or CAST for a Particle. */
        private final FluxAction kind;
        private final int depth;
        private final int lifetime;
        private final long createdAt;
        private final Course course;
        private Vec3 position;
        private Vec3 motion = Vec3.f_82478_;
        private FluxProjectilePhysics physics = FluxProjectilePhysics.NONE;
        private Entity anchor;
        private Vec3 anchorPoint;
        private double angle;
        private Entity body;
        private Entity madeOnEntity;
        private BlockPos madeOnBlock;
        private boolean left;
        private int age;

        private Lingering(ServerPlayer caster, FluxFormNode form, List<FluxProjectileRule> events, FluxAction kind,
                          Vec3 position, int depth, int lifetime) {
            this.caster = caster.m_20148_();
            this.level = caster.m_284548_();
            this.form = form;
            // Its own copy, since spent Events are removed from it.
            this.events = new ArrayList<>(events);
            this.armed = !events.isEmpty();
            this.kind = kind;
            this.position = position;
            this.depth = depth;
            this.lifetime = lifetime;
            this.createdAt = level.m_46467_();
            // The course shares this list, so spent Events also stop deciding what the object
            // collides with.
            this.course = new Course(caster, this.events, null, 0);
        }

        /** An Orbit around an entity (or, without one, a point), carrying a captured body if any. */
        private static Lingering orbit(ServerPlayer caster, FluxFormNode form, List<FluxProjectileRule> events,
                                       Entity anchor, Vec3 point, Entity body, int depth) {
            Lingering orbit = new Lingering(caster, form, events, FluxAction.ORBIT, point, depth,
                    FluxContinuationPolicy.timeoutTicks(FluxAction.ORBIT));
            orbit.anchor = anchor;
            orbit.anchorPoint = point;
            orbit.body = body;
            Vec3 look = caster.m_20154_();
            // Starts at the caster's look angle, so the orbit begins on the side the caster faces.
            orbit.angle = Math.atan2(look.f_82481_, look.f_82479_);
            return orbit;
        }

        /** What the object was made on, which it does not touch off until it has left it. */
        private Lingering madeOn(Hit hit) {
            madeOnEntity = hit.entity;
            madeOnBlock = hit.entity == null ? hit.blockPos : null;
            return this;
        }

        /** One tick; true when the object is done. */
        private boolean step() {
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(caster);
            // Age counts before the checks, so a Particle steps at most its lifetime times.
            age++;
            if (owner == null || armed && events.isEmpty()
                    || (kind == FluxAction.CAST ? age > lifetime : FluxContinuationPolicy.expired(kind, age))) {
                return true;
            }
            move();
            if (body != null) {
                body.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
                body.m_20256_(motion);
            }
            Hit hit = hitAt(level, owner, position, 0.3D, course);
            boolean onMaker = hit != null && (hit.entity != null ? hit.entity == madeOnEntity : hit.blockPos.equals(madeOnBlock));
            // Once left, the object stays left; a tick with no hit also counts as having left.
            if (!onMaker) left = true;
            // Touching the maker before leaving it does nothing.
            if (hit == null || onMaker && !left
                    || !FluxContinuationPolicy.mayEvaluateCollision(createdAt, level.m_46467_(), left)) {
                return false;
            }
            for (FluxProjectileRule rule : new ArrayList<>(events)) {
                if (matches(owner, rule, hit)) {
                    // Removed before it runs, so each Event fires at most once even if its action
                    // re-enters.
                    events.remove(rule);
                    runAction(owner, form, rule.actionNode(), hit, depth + 1);
                }
            }
            // An armed object with Events left stays; an unarmed one ends only on time.
            return armed && events.isEmpty();
        }

        private void move() {
            Vec3 before = position;
            if (kind == FluxAction.ORBIT) {
                // An anchor that fails the check is not followed; the orbit circles the last
                // anchor point.
                if (anchor != null && anchor.m_6084_()) {
                    anchorPoint = anchor.m_20182_().m_82520_(0.0D, anchor.m_20206_() * 0.5D, 0.0D);
                }
                angle += Math.PI * 2.0D / ORBIT_CIRCLE_TICKS;
                // A circle of radius 2 on x and z; the height follows the anchor point.
                position = anchorPoint.m_82520_(Math.cos(angle) * ORBIT_RADIUS, 0.0D, Math.sin(angle) * ORBIT_RADIUS);
                // Motion is this tick's displacement, which is handed on to the body.
                motion = position.m_82546_(before);
                return;
            }
            // A resting Stay or Particle neither moves nor feels physics.
            if (motion.m_82556_() < 1.0E-12D) return;
            motion = applyPhysics(motion, physics);
            Vec3 next = position.m_82549_(motion);
            // A moving particle comes to rest on the first solid cell it would enter.
            if (!level.m_8055_(BlockPos.m_274446_(next)).m_60795_()) {
                motion = Vec3.f_82478_;
                return;
            }
            position = next;
        }
    }
    /** A running channel: the last elapsed tick its mana was paid for. */
    private static final class Channel {
        /**
         * Starts at 0. channelTick never charges tick 0, which beginChannel has already paid.
         */
        private int lastPaidTick;
    }

    /**
     * Where a form resolved: an entity, or a block position with the exact point and, where the
     * form came to it from outside, the cell it came from (else the block itself).
     */
    private record Hit(Entity entity, BlockPos blockPos, Vec3 position, BlockPos before) {
        static Hit entity(Entity entity) {
            // For an entity, before is its own cell, so creation lands where the entity stands.
            return new Hit(entity, entity.m_20183_(), entity.m_20182_(), entity.m_20183_());
        }

        static Hit block(BlockPos pos, Vec3 point) {
            // A block hit's before is the block itself until from() records where it was reached
            // from.
            return new Hit(null, pos, point, pos);
        }

        /** The same hit, a block one reached from the given point. */
        Hit from(Vec3 previous) {
            // Entity hits are returned unchanged.
            return entity != null ? this : new Hit(null, blockPos, position, BlockPos.m_274446_(previous));
        }
    }
}
