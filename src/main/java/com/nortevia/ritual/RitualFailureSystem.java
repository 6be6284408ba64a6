/*
 * Turns a failed ritual attempt into punishment in the world around a focus position. Both fail
 * entry points first let SaltProtectionScanner set the severity. While RitualInvocationSystem is
 * resolving an attempt, they mark it rejected and queue the consequences with deferPunishment;
 * otherwise the consequences run at once. The consequences run in a fixed order: cancel and fail
 * packets, a collapse message, corrupted ash, a backlash keyed on the ritual id, a backlash keyed
 * on words in the message, then the minor, medium or major outcome. The class keeps no fields, and
 * every effect goes straight to the ServerLevel, the player, or blocks and entities near the
 * focus.
 */
package com.nortevia.ritual;

import com.nortevia.block.RitualBrazierBlock;
import com.nortevia.block.entity.RitualBrazierBlockEntity;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.RitualCancelPacket;
import com.nortevia.network.packet.RitualFailPacket;
import com.nortevia.registry.ModItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class RitualFailureSystem {

    /**
     * Private, so the class is used only through its static methods.
     */
    private RitualFailureSystem() {
    }

    /**
     * Packs the arguments into a RitualFailureContext and delegates; the result is the severity
     * actually used, which may differ from the one passed in.
     */
    public static RitualFailureSeverity fail(
        ServerLevel level,
        BlockPos focusPos,
        Player player,
        String ritualId,
        RitualFailureType type,
        RitualFailureSeverity severity,
        String message
    ) {
        return fail(new RitualFailureContext(level, focusPos, player, ritualId, type, severity, message));
    }

    /**
     * Returns the effective severity whether the consequences run now or later, so callers need
     * not wait for deferred punishment.
     */
    public static RitualFailureSeverity fail(RitualFailureContext context) {
        // The severity returned by the scanner replaces the requested one for every later step:
        // the packet, the ash count and the outcome switch.
        RitualFailureSeverity protectedSeverity =
            SaltProtectionScanner.reduceSeverityIfProtected(
                context.level(),
                context.focusPos(),
                context.severity()
            );

        // Only the severity changes, and the deferred lambda captures this object, so the adjusted
        // severity is what runs later.
        RitualFailureContext effectiveContext = new RitualFailureContext(
            context.level(),
            context.focusPos(),
            context.player(),
            context.ritualId(),
            context.type(),
            protectedSeverity,
            context.message()
        );

        // During resolution, nothing in applyFailureAfterVerdict happens on this call; the attempt
        // is flagged and the whole punishment is handed to deferPunishment.
        if (RitualInvocationSystem.isResolvingCurrentAttempt()) {
            RitualInvocationSystem.markRejected();
            RitualInvocationSystem.deferPunishment(() -> applyFailureAfterVerdict(effectiveContext));
            return protectedSeverity;
        }

        return applyFailureAfterVerdict(effectiveContext);
    }

    /**
     * Effects stack rather than exclude each other. For example, a MAJOR vitality_contract failure
     * whose message mentions mana damages the player three times: 10 from the ritual backlash, 6
     * from mana and 4 from the outcome.
     */
    private static RitualFailureSeverity applyFailureAfterVerdict(RitualFailureContext effectiveContext) {
        // Packets are suppressed while the attempt is being presented. Otherwise the cancel packet
        // is sent before the fail packet, so nearby clients get it before the failure type and
        // severity.
        if (!RitualInvocationSystem.isPresentingCurrentAttempt()) {
            IModeNetworking.sendToAllNear(
                effectiveContext.level(),
                effectiveContext.focusPos(),
                new RitualCancelPacket(effectiveContext.focusPos())
            );

            IModeNetworking.sendToAllNear(
                effectiveContext.level(),
                effectiveContext.focusPos(),
                new RitualFailPacket(
                    effectiveContext.focusPos(),
                    effectiveContext.type(),
                    effectiveContext.severity()
                )
            );
        }

        // collapsed also calls markRejected, so the attempt is flagged even on the immediate path,
        // where fail did not flag it.
        RitualFeedback.collapsed(effectiveContext.player());
        spawnCorruptedAsh(effectiveContext);
        applyRitualSpecificBacklash(effectiveContext);
        applyInstabilitySourceBacklash(effectiveContext);

        // This is a plain switch statement, so unlike the switch expressions below, a severity
        // missing from it just gets no outcome.
        switch (effectiveContext.severity()) {
            case MINOR -> applyMinorFailure(effectiveContext);
            case MEDIUM -> applyMediumFailure(effectiveContext);
            case MAJOR -> applyMajorFailure(effectiveContext);
        }

        return effectiveContext.severity();
    }

    private static void spawnCorruptedAsh(RitualFailureContext context) {
        // This switch expression must list every RitualFailureSeverity constant, so a new constant
        // will not compile until it gets a count here.
        int count = switch (context.severity()) {
            case MINOR -> 1;
            case MEDIUM -> 2;
            case MAJOR -> 4;
        };

        // The stack appears at the horizontal centre of the focus block, 0.35 above its base; for
        // example, focus (10, 64, -3) gives (10.5, 64.35, -2.5).
        ItemEntity ash = new ItemEntity(
            context.level(),
            context.focusPos().m_123341_() + 0.5D,
            context.focusPos().m_123342_() + 0.35D,
            context.focusPos().m_123343_() + 0.5D,
            new ItemStack(ModItems.CORRUPTED_ASH.get(), count)
        );

        ash.m_32060_();
        context.level().m_7967_(ash);
    }

    // =========================================================
    // Severity outcomes
    // =========================================================

    private static void applyMinorFailure(RitualFailureContext context) {
        ServerLevel level = context.level();
        BlockPos focusPos = context.focusPos();

        // Only the sound is skipped during presentation; the effect and glyph removal below still
        // apply.
        if (!RitualInvocationSystem.isPresentingCurrentAttempt()) {
            level.m_5594_(
                null,
                focusPos,
                SoundEvents.f_11937_,
                SoundSource.BLOCKS,
                0.8F,
                0.55F
            );
        }

        if (context.player() != null) {
            context.player().m_7292_(new MobEffectInstance(MobEffects.f_19613_, 160, 0));
        }

        // Radius 2 scans a 5 by 3 by 5 box and removes at most 3 matching blocks.
        eraseNearbyGlyphs(level, focusPos, 2, 3);
    }

    private static void applyMediumFailure(RitualFailureContext context) {
        ServerLevel level = context.level();
        BlockPos focusPos = context.focusPos();

        spawnVisualLightning(level, focusPos);

        if (!RitualInvocationSystem.isPresentingCurrentAttempt()) {
            level.m_5594_(
                null,
                focusPos,
                SoundEvents.f_12377_.m_203334_(),
                SoundSource.BLOCKS,
                1.0F,
                0.85F
            );
        }

        if (context.player() != null) {
            context.player().m_7292_(new MobEffectInstance(MobEffects.f_19610_, 80, 0));
            context.player().m_7292_(new MobEffectInstance(MobEffects.f_19613_, 240, 1));
        }

        // Braziers go out in a 25 by 5 by 25 box, and up to 8 glyphs within radius 4 are removed.
        extinguishNearbyBraziers(level, focusPos, 12);
        eraseNearbyGlyphs(level, focusPos, 4, 8);
    }

    private static void applyMajorFailure(RitualFailureContext context) {
        ServerLevel level = context.level();
        BlockPos focusPos = context.focusPos();

        spawnVisualLightning(level, focusPos);

        if (!RitualInvocationSystem.isPresentingCurrentAttempt()) {
            level.m_5594_(
                null,
                focusPos,
                SoundEvents.f_11913_,
                SoundSource.BLOCKS,
                1.0F,
                0.7F
            );
        }

        if (context.player() != null) {
            // A null player skips the 4.0 damage and both effects, which run at amplifier 1 for
            // 160 and 400 ticks.
            context.player().m_6469_(level.m_269111_().m_269425_(), 4.0F);
            context.player().m_7292_(new MobEffectInstance(MobEffects.f_19597_, 160, 1));
            context.player().m_7292_(new MobEffectInstance(MobEffects.f_19613_, 400, 1));
        }

        // Widest reach of the three outcomes: braziers in a 33 by 5 by 33 box, and up to 16 glyphs
        // in a 17 by 3 by 17 box.
        extinguishNearbyBraziers(level, focusPos, 16);
        eraseNearbyGlyphs(level, focusPos, 8, 16);
    }

    // =========================================================
    // Visuals / Effects
    // =========================================================

    private static void spawnVisualLightning(ServerLevel level, BlockPos focusPos) {
        // Creation may yield null; then no bolt appears and the caller carries on.
        LightningBolt lightningBolt = EntityType.f_20465_.m_20615_(level);

        if (lightningBolt == null) {
            return;
        }

        lightningBolt.m_6027_(
            focusPos.m_123341_() + 0.5D,
            focusPos.m_123342_(),
            focusPos.m_123343_() + 0.5D
        );

        lightningBolt.m_20874_(true);
        level.m_7967_(lightningBolt);
    }

    /**
     * Collects every matching block from one layer below to one above the focus, then shuffles the
     * list and removes the first maxErase. With radius 2, 10 matches and maxErase 3, a random 3 of
     * the 10 go.
     */
    private static void eraseNearbyGlyphs(
        ServerLevel level,
        BlockPos focusPos,
        int radius,
        int maxErase
    ) {
        List<BlockPos> candidates = new ArrayList<>();

        for (BlockPos pos : BlockPos.m_121940_(
            focusPos.m_7918_(-radius, -1, -radius),
            focusPos.m_7918_(radius, 1, radius)
        )) {
            BlockState state = level.m_8055_(pos);

            if (isLikelyGlyphBlock(state)) {
                candidates.add(pos.m_7949_());
            }
        }

        Collections.shuffle(candidates);

        int erased = 0;

        for (BlockPos pos : candidates) {
            if (erased >= maxErase) {
                break;
            }

            // The state is read before replacement because the particles are built from it.
            BlockState oldState = level.m_8055_(pos);

            level.m_8767_(
                new BlockParticleOption(ParticleTypes.f_123794_, oldState),
                pos.m_123341_() + 0.5D,
                pos.m_123342_() + 0.1D,
                pos.m_123343_() + 0.5D,
                8,
                0.25D,
                0.05D,
                0.25D,
                0.02D
            );

            // Flag 3 both notifies neighbours and sends the change to clients.
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            erased++;
        }
    }

    /**
     * Accepts only blocks registered under the imode namespace whose path contains glyph or rune;
     * red_rune passes there, but the same path in another namespace fails.
     */
    private static boolean isLikelyGlyphBlock(BlockState state) {
        ResourceLocation id = state.m_60734_().m_204297_().m_205785_().m_135782_();

        if (!"imode".equals(id.m_135827_())) {
            return false;
        }

        String path = id.m_135815_();

        return path.contains("chalk_glyph")
            || path.contains("rune")
            || path.contains("glyph");
    }

    /**
     * Scans from two layers below to two above the focus and acts only on positions holding a
     * RitualBrazierBlockEntity.
     */
    private static void extinguishNearbyBraziers(
        ServerLevel level,
        BlockPos focusPos,
        int radius
    ) {
        for (BlockPos pos : BlockPos.m_121940_(
            focusPos.m_7918_(-radius, -2, -radius),
            focusPos.m_7918_(radius, 2, radius)
        )) {
            if (!(level.m_7702_(pos) instanceof RitualBrazierBlockEntity brazier)) {
                continue;
            }

            BlockState state = level.m_8055_(pos);

            brazier.extinguishWithoutRefund();

            // Blocks without LIT, or with LIT already false, are not rewritten.
            if (state.m_61138_(RitualBrazierBlock.LIT) && state.m_61143_(RitualBrazierBlock.LIT)) {
                level.m_7731_(
                    pos,
                    state.m_61124_(RitualBrazierBlock.LIT, false),
                    3
                );
            }
        }
    }

    // =========================================================
    // Instability sources backlashes
    // =========================================================

    private static void applyInstabilitySourceBacklash(RitualFailureContext context) {
        // A null message becomes empty so no keyword matches; Locale.ROOT keeps the lower-casing
        // independent of the server locale.
        String message = context.message() == null
            ? ""
            : context.message().toLowerCase(Locale.ROOT);

        // The checks are independent, so one message can trigger several; for example, "censer
        // smoke smothered the brazier fire" runs both the smoke and the wrong-fire backlash.
        if (message.contains("censer")) {
            applyCenserSmokeBacklash(context);
        }

        // The type alone is enough, so WRONG_FIRE_MODE triggers this whatever the message says.
        if (context.type() == RitualFailureType.WRONG_FIRE_MODE
            || message.contains("brazier fire")) {
            applyWrongFireBacklash(context);
        }

        if (message.contains("mana")) {
            applyManaBacklash(context);
        }

        if (message.contains("weather") || message.contains("day/night")) {
            spawnVisualLightning(context.level(), context.focusPos());
        }

        if (message.contains("zone")) {
            spawnBacklashSoulFire(
                context.level(),
                context.focusPos(),
                context.severity() == RitualFailureSeverity.MAJOR ? 5 : 2
            );
        }
    }

    /**
     * Hits every LivingEntity passing the m_6084_ filter in a 13 by 7 by 13 region, not only the
     * player.
     */
    private static void applyCenserSmokeBacklash(RitualFailureContext context) {
        ServerLevel level = context.level();
        BlockPos focusPos = context.focusPos();

        level.m_8767_(
            ParticleTypes.f_123762_,
            focusPos.m_123341_() + 0.5D,
            focusPos.m_123342_() + 1.0D,
            focusPos.m_123343_() + 0.5D,
            40,
            3.0D,
            0.6D,
            3.0D,
            0.08D
        );

        level.m_8767_(
            ParticleTypes.f_123771_,
            focusPos.m_123341_() + 0.5D,
            focusPos.m_123342_() + 1.0D,
            focusPos.m_123343_() + 0.5D,
            28,
            2.4D,
            0.5D,
            2.4D,
            0.05D
        );

        AABB box = new AABB(focusPos).m_82377_(6.0D, 3.0D, 6.0D);

        for (LivingEntity entity : level.m_6443_(LivingEntity.class, box, LivingEntity::m_6084_)) {
            // The flags are ambient false, particles visible and icon shown.
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 160, 0, false, true, true));

            // MEDIUM and MAJOR add a second 120-tick effect.
            if (context.severity() != RitualFailureSeverity.MINOR) {
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 120, 0, false, true, true));
            }
        }
    }

    private static void applyWrongFireBacklash(RitualFailureContext context) {
        // Radius 10 gives a 21 by 5 by 21 box, so this reaches braziers even on a MINOR failure,
        // whose outcome extinguishes none.
        extinguishNearbyBraziers(context.level(), context.focusPos(), 10);

        Player player = context.player();

        if (player != null) {
            player.m_20254_(context.severity() == RitualFailureSeverity.MAJOR ? 5 : 2);
        }
    }

    private static void applyManaBacklash(RitualFailureContext context) {
        Player player = context.player();

        if (player != null) {
            // This adds to any damage from the severity outcome: 6.0 on MAJOR and 2.0 otherwise.
            player.m_6469_(
                context.level().m_269111_().m_269425_(),
                context.severity() == RitualFailureSeverity.MAJOR ? 6.0F : 2.0F
            );

            player.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 120, 0, false, true, true));
        }
    }

    // =========================================================
    // Ritual-specific backlashes
    // =========================================================

    private static void applyRitualSpecificBacklash(RitualFailureContext context) {
        // Runs for every id before the check below, so vitality_contract also summons spirits
        // here.
        applyColorBacklash(context);

        if (!"vitality_contract".equals(context.ritualId())) {
            return;
        }

        Player player = context.player();

        if (player != null) {
            switch (context.severity()) {
                case MINOR -> {
                    player.m_6469_(context.level().m_269111_().m_269425_(), 2.0F);
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 240, 0));
                }
                case MEDIUM -> {
                    player.m_6469_(context.level().m_269111_().m_269425_(), 6.0F);
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 160, 0));
                }
                case MAJOR -> {
                    player.m_6469_(context.level().m_269111_().m_269425_(), 10.0F);
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 240, 1));
                }
            }
        }

        // Soul fire is placed even without a player.
        int fireCount = switch (context.severity()) {
            case MINOR -> 1;
            case MEDIUM -> 2;
            case MAJOR -> 4;
        };

        spawnBacklashSoulFire(context.level(), context.focusPos(), fireCount);
    }

    /**
     * The first matching group returns, so an id gets at most one colour backlash; an id in no
     * group, or a null id, gets none.
     */
    private static void applyColorBacklash(RitualFailureContext context) {
        String id = context.ritualId();

        if ("defense_core".equals(id)
            || "teleport_land".equals(id)
            || "coal_mining".equals(id)
            || "iron_mining".equals(id)) {
            materializeCyanBlocks(context);
            return;
        }

        if ("teleport_resurrection".equals(id)) {
            // Uses the black-rite path, which adds damage and soul fire only when a player is
            // present.
            summonEvilSpirits(context, 4, true);
            return;
        }

        if ("vitality_contract".equals(id)
            || "teleport_summon".equals(id)
            || "teleport_to_player".equals(id)) {
            summonEvilSpirits(
                context,
                context.severity() == RitualFailureSeverity.MAJOR ? 3 : 1,
                false
            );
            return;
        }

        if ("teleport_coordinate".equals(id) || "purple_teleport".equals(id)) {
            applyAnimalShapeCurse(context);
        }
    }

    /**
     * Does nothing without a player. Otherwise it applies three 15-second effects and spawns one
     * random entity at the player's position and yaw, named after the player, with an expiry tick
     * equal to the game time plus 300.
     */
    private static void applyAnimalShapeCurse(RitualFailureContext context) {
        Player player = context.player();

        if (player == null) {
            return;
        }

        player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 20 * 15, 0));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20 * 15, 255, false, false, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 20 * 15, 128, false, false, true));

        EntityType<?>[] forms = new EntityType<?>[] {
            EntityType.f_20510_,
            EntityType.f_20520_,
            EntityType.f_20555_,
            EntityType.f_20557_
        };

        EntityType<?> chosen = forms[context.level().f_46441_.m_188503_(forms.length)];
        Entity animal = chosen.m_20615_(context.level());

        if (animal != null) {
            animal.m_7678_(
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                player.m_146908_(),
                0.0F
            );

            animal.m_6593_(Component.m_237113_(player.m_7755_().getString()));
            animal.m_20340_(true);
            // Tick at which the stand-in animal should be removed again
            animal.getPersistentData().m_128356_(
                "iModeRitualExpireAt",
                context.level().m_46467_() + 20L * 15L
            );

            // Only Mob instances get the three extra flags.
            if (animal instanceof Mob mob) {
                mob.m_21557_(true);
                mob.m_20331_(true);
                mob.m_20225_(true);
            }

            context.level().m_7967_(animal);
        }
    }

    /**
     * Aims for 12, 22 or 36 blocks by severity, each a random one of the five states. It stops
     * after desired * 12 attempts (for example, 144 on MINOR); a duplicate position or a column
     * with no usable spot uses an attempt but places nothing.
     */
    private static void materializeCyanBlocks(RitualFailureContext context) {
        BlockState[] states = new BlockState[] {
            Blocks.f_152497_.m_49966_(),
            Blocks.f_152490_.m_49966_(),
            Blocks.f_152550_.m_49966_(),
            Blocks.f_50080_.m_49966_(),
            Blocks.f_50126_.m_49966_()
        };

        int desired = switch (context.severity()) {
            case MINOR -> 12;
            case MEDIUM -> 22;
            case MAJOR -> 36;
        };

        Set<BlockPos> placed = new HashSet<>();
        int attempts = 0;

        while (placed.size() < desired && attempts++ < desired * 12) {
            int x = context.level().f_46441_.m_188503_(10) - 5;
            int z = context.level().f_46441_.m_188503_(10) - 5;

            BlockPos base = context.focusPos().m_7918_(x, 0, z);
            BlockPos chosen = chooseCyanMaterializationPosition(context.level(), base);

            // placed.add rejects a position already used, so no cell is set twice.
            if (chosen == null || !placed.add(chosen.m_7949_())) {
                continue;
            }

            BlockState materialized = states[context.level().f_46441_.m_188503_(states.length)];
            context.level().m_7731_(chosen, materialized, 3);

            context.level().m_8767_(
                new BlockParticleOption(ParticleTypes.f_123794_, materialized),
                chosen.m_123341_() + 0.5D,
                chosen.m_123342_() + 0.5D,
                chosen.m_123343_() + 0.5D,
                12,
                0.35D,
                0.35D,
                0.35D,
                0.04D
            );
        }
    }

    /**
     * Tries heights 0, +1 and -1 starting at a random one and wrapping; for example, rotation 2
     * gives -1, 0, +1. Returns the first cyan glyph, or the first cell passing m_247087_ over a
     * solid top face, or null.
     */
    private static BlockPos chooseCyanMaterializationPosition(ServerLevel level, BlockPos base) {
        int[] offsets = new int[] {0, 1, -1};
        int rotation = level.f_46441_.m_188503_(offsets.length);

        for (int index = 0; index < offsets.length; index++) {
            BlockPos candidate = base.m_7918_(0, offsets[(index + rotation) % offsets.length], 0);
            BlockState state = level.m_8055_(candidate);

            // A cyan glyph is returned even though it occupies the cell, so it gets overwritten.
            if (isCyanGlyphBlock(state)) {
                return candidate;
            }

            if (state.m_247087_()
                && level.m_8055_(candidate.m_7495_()).m_60783_(level, candidate.m_7495_(), Direction.UP)) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * Like isLikelyGlyphBlock, but the path must also contain cyan.
     */
    private static boolean isCyanGlyphBlock(BlockState state) {
        ResourceLocation id = state.m_60734_().m_204297_().m_205785_().m_135782_();

        if (!"imode".equals(id.m_135827_())) {
            return false;
        }

        String path = id.m_135815_();

        return path.contains("cyan")
            && (path.contains("chalk_glyph") || path.contains("rune") || path.contains("glyph"));
    }

    /**
     * Spreads count spirits evenly on a radius-2 circle one block above the focus centre; for
     * example, count 3 puts them at 0, 120 and 240 degrees. The m_33987_ argument is 900 for the
     * black rite and 500 otherwise.
     */
    private static void summonEvilSpirits(
        RitualFailureContext context,
        int count,
        boolean blackRite
    ) {
        for (int i = 0; i < count; i++) {
            Vex vex = EntityType.f_20491_.m_20615_(context.level());

            if (vex != null) {
                double angle = Math.PI * 2.0D * i / Math.max(1, count);
                double radius = 2.0D;

                vex.m_7678_(
                    context.focusPos().m_123341_() + 0.5D + Math.cos(angle) * radius,
                    context.focusPos().m_123342_() + 1.0D,
                    context.focusPos().m_123343_() + 0.5D + Math.sin(angle) * radius,
                    0.0F,
                    0.0F
                );

                vex.m_6593_(Component.m_237113_("Evil Spirit"));
                vex.m_33987_(20 * (blackRite ? 45 : 25));

                if (context.player() != null) {
                    vex.m_6710_(context.player());
                }

                context.level().m_7967_(vex);
            }
        }

        // Without a player even the 6 soul fire cells are skipped.
        if (blackRite && context.player() != null) {
            context.player().m_6469_(context.level().m_269111_().m_269425_(), 8.0F);
            context.player().m_7292_(new MobEffectInstance(MobEffects.f_19615_, 300, 1));
            spawnBacklashSoulFire(context.level(), context.focusPos(), 6);
        }
    }

    /**
     * Places fire ring by ring outward, up to radius 3 (at most 49 cells), until the maximum is
     * reached; it is soul fire over soul sand or soul soil, as the game picks it. If a cell is
     * occupied, the block above is tried; it must be air over a solid top face.
     */
    private static void spawnBacklashSoulFire(ServerLevel level, BlockPos focusPos, int maximum) {
        int placed = 0;

        // Every loop tests placed < maximum, so placement stops at the cap; for example, maximum 2
        // fills the focus cell if eligible, then the first eligible cell of ring 1.
        for (int radius = 0; radius <= 3 && placed < maximum; radius++) {
            for (int x = -radius; x <= radius && placed < maximum; x++) {
                for (int z = -radius; z <= radius && placed < maximum; z++) {
                    // Only the outer ring of each radius is visited
                    if (radius > 0
                        && Math.abs(x) != radius
                        && Math.abs(z) != radius) {
                        continue;
                    }

                    BlockPos candidate = focusPos.m_7918_(x, 0, z);

                    if (!level.m_8055_(candidate).m_60795_()) {
                        candidate = candidate.m_7494_();
                    }

                    BlockPos below = candidate.m_7495_();

                    if (level.m_8055_(candidate).m_60795_()
                        && level.m_8055_(below).m_60783_(level, below, Direction.UP)) {
                        level.m_7731_(candidate, BaseFireBlock.m_49245_(level, candidate), 3);
                        placed++;
                    }
                }
            }
        }
    }
}
