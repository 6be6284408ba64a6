/*
 * Entry points for the utility rituals, each called with a level, a focus position and the
 * invoking player. Several of them only hand off to a dedicated ritual class or manager.
 * Flowering, lightning punishment, memory of death and doubled run inline. Each of those scans the
 * surroundings with RitualScanner, requires chalk shapes of exact sizes, and checks the offering
 * trays and braziers at layout points of the outer shape. They then call the shared preflight,
 * consume the offerings, set a cooldown keyed by ritual id and focus, and either start a manager
 * or finish with particles and a message. Validation comes first, then preflight, then
 * consumption, so a failed check leaves the offerings on their trays. The private helpers locate
 * trays and braziers, with or without position tolerance, and match shapes by exact size.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.block.entity.RitualBrazierBlockEntity;
import com.nortevia.block.entity.WitchCageBlockEntity;
import com.nortevia.entity.PlayerCloneEntity;
import com.nortevia.item.BloodboundCoinItem;
import com.nortevia.registry.ModItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static members; the private constructor below prevents instances.
 */
public final class UtilityRituals {
    /**
     * Radius passed to every RitualScanner.scan call here, including those in the scanning
     * overloads of single, nested, singleExact and nestedExact.
     */
    private static final int SCAN_RADIUS = 32;
    private static final int FIRE_EXPANSION_COMPONENT_DISTANCE =
            RitualCirclePattern.componentDistanceAfterOneBlockGap(7);

    private UtilityRituals() {}

    /**
     * Requires a white circle of size 3 and a white square of size 5, matched by exact size alone.
     * Offerings sit on trays at the exact layout points of the square.
     */
    public static void tryFlowering(ServerLevel level, BlockPos focus, Player player) {
        RitualContext c = RitualScanner.scan(level, focus, SCAN_RADIUS);
        ShapePair pair = nestedExact(c, "white", RitualShape.CIRCLE, 3, "white", RitualShape.SQUARE, 5).orElse(null);
        // Returns with no feedback when the shapes are absent. The offering checks below send a
        // rejection instead.
        if (pair == null) return;
        List<OfferingTrayBlockEntity> trays = new ArrayList<>();
        // North and south trays are mandatory and reject the ritual if their item fails the
        // ItemTags.f_13149_ check. East and west are optional and are simply skipped, so between
        // two and four trays are collected. For example, flowers north and south with an empty
        // east tray give two trays.
        for (RitualLayoutPoint point : List.of(RitualLayoutPoint.NORTH, RitualLayoutPoint.SOUTH, RitualLayoutPoint.EAST, RitualLayoutPoint.WEST)) {
            OfferingTrayBlockEntity tray = tray(level, c, pair.outer, point);
            if (tray != null && tray.getStoredItem().m_204117_(ItemTags.f_13149_)) trays.add(tray);
            else if (point == RitualLayoutPoint.NORTH || point == RitualLayoutPoint.SOUTH) {
                RitualFeedback.rejected(player);
                return;
            }
        }
        List<BlockState> flowers = new ArrayList<>();
        // Each collected item must be a BlockItem, whose block supplies a BlockState for the
        // manager. A single non-block item rejects the whole ritual before anything is consumed.
        for (OfferingTrayBlockEntity tray : trays) {
            ItemStack stack = tray.getStoredItem();
            if (stack.m_41720_() instanceof BlockItem bi) flowers.add(bi.m_40614_().m_49966_());
            else {
                RitualFeedback.rejected(player);
                return;
            }
        }
        if (flowers.size() < 2) {
            RitualFeedback.rejected(player);
            return;
        }
        // If preflight fails, the offerings stay on the trays and no cooldown is set.
        if (!preflight(level, focus, player, "flowering", c)) return;
        // Consumption and the cooldown happen only after every check has passed.
        for (OfferingTrayBlockEntity tray : trays) tray.removeStoredItem();
        RitualCooldownManager.setCooldown(level, "flowering", focus, RitualBalance.cooldownTicks("flowering"));
        // Only a ServerPlayer starts FloweringRitualManager; any other Player gets the started
        // message but no running effect, although the items are already gone.
        if (player instanceof ServerPlayer sp) FloweringRitualManager.start(level, focus, sp, flowers);
        else RitualFeedback.started(player, "Flowering");
    }

    public static void tryRain(ServerLevel level, BlockPos focus, Player player) {
        RainRitual.start(level, focus, player);
    }

    /**
     * Each attempt builds a fresh ritual object and lets it run its own checks.
     */
    public static void tryCoalMining(ServerLevel level, BlockPos focus, Player player) {
        new CoalMiningRitual().tryStart(level, focus, player);
    }

    public static void tryIronMining(ServerLevel level, BlockPos focus, Player player) {
        new IronMiningRitual().tryStart(level, focus, player);
    }

    /**
     * Inline mining path: the caller supplies the detected shapes and the shape whose layout
     * points are used. The iron flag selects the ritual id, the west-tray item and the message
     * texts.
     */
    private static void tryMining(ServerLevel level, BlockPos focus, Player player, RitualContext c, List<DetectedRitualShape> shapes, DetectedRitualShape layoutShape, boolean iron) {
        String id = iron ? "iron_mining" : "coal_mining";
        // Tolerance 0 means the lit brazier must be at the exact target x and z, and within one
        // block vertically.
        BlockPos north = normalFirePosFlexible(level, c, layoutShape, RitualLayoutPoint.NORTH, 0).orElse(null);
        BlockPos south = normalFirePosFlexible(level, c, layoutShape, RitualLayoutPoint.SOUTH, 0).orElse(null);
        if (north == null || south == null) {
            RitualFeedback.rejected(player);
            RitualFeedback.action(player, (iron ? "Iron" : "Coal") + " Mining needs lit braziers north and south, one empty block outside the outer form (component line = outer form distance + 2).", ChatFormatting.RED);
            return;
        }
        // Trays also use zero horizontal tolerance, with up to one block of vertical slack.
        OfferingTrayBlockEntity west = trayFlexible(level, c, layoutShape, RitualLayoutPoint.WEST, 0);
        OfferingTrayBlockEntity east = trayFlexible(level, c, layoutShape, RitualLayoutPoint.EAST, 0);
        if (west == null || !(iron ? west.getStoredItem().m_150930_(Items.f_42416_) : west.getStoredItem().m_150930_(Items.f_42413_))) {
            RitualFeedback.rejected(player);
            RitualFeedback.action(player, (iron ? "Iron" : "Coal") + " Mining needs " + (iron ? "an iron ingot" : "coal") + " on the west tray.", ChatFormatting.RED);
            return;
        }
        if (east == null || !(east.getStoredItem().m_41720_() instanceof PickaxeItem)) {
            RitualFeedback.rejected(player);
            RitualFeedback.action(player, (iron ? "Iron" : "Coal") + " Mining needs a pickaxe on the east tray.", ChatFormatting.RED);
            return;
        }
        // Preflight runs after all component checks, so a misplaced component never reaches it.
        if (!preflight(level, focus, player, id, c)) return;
        // The pickaxe stack is read before the trays are emptied because its tier sets the mining
        // radius.
        ItemStack pickaxe = east.getStoredItem().m_41777_();
        int radius = pickaxeRadius(pickaxe);
        // pickaxeRadius already returns 30 to 100, so this clamp keeps the value in that band. For
        // example, a diamond pickaxe gives 80 unchanged.
        radius = Math.max(30, Math.min(100, radius));
        BlockPos northFire = north;
        BlockPos southFire = south;
        List<BlockPos> glyphs = new ArrayList<>();
        // Glyphs from every shape passed in are gathered, not only those of the layout shape.
        for (DetectedRitualShape s : shapes) glyphs.addAll(s.getUsedGlyphPositions());
        List<BlockPos> trays = List.of(east.m_58899_(), west.m_58899_());
        List<BlockPos> braziers = List.of(northFire, southFire);
        // The component list is glyphs, then trays, then braziers, and it is handed to the claim
        // with the key.
        List<BlockPos> components = new ArrayList<>(glyphs); components.addAll(trays); components.addAll(braziers);
        // The key joins the ritual id, the dimension location and the packed focus with "|". Coal
        // and iron mining at the same focus therefore claim different keys.
        String key = id + "|" + level.m_46472_().m_135782_() + "|" + focus.m_121878_();
        if (!ActiveRitualRegistry.tryClaim(key, level.m_46472_(), focus, components)) {
            // The offerings are consumed even when the site is already claimed.
            east.removeStoredItem(); west.removeStoredItem();
            // A failed claim also sets the cooldown, so the player must wait even though nothing
            // started.
            RitualCooldownManager.setCooldown(level, id, focus, RitualBalance.cooldownTicks(id));
            RitualFeedback.rejected(player);
            return;
        }
        // The snapshot is captured before the trays are emptied, the same order the lightning
        // punishment path uses.
        RitualIntegritySnapshot integrity = RitualIntegritySnapshot.capture(level, focus, glyphs, trays, braziers);
        east.removeStoredItem(); west.removeStoredItem();
        // The manager receives the caster's id from player.m_20148_(), the clamped radius and the
        // snapshot. The cooldown and the started message follow only after it is launched.
        MiningRitualManager.start(level, key, focus, player.m_20148_(), radius, iron, integrity);
        RitualCooldownManager.setCooldown(level, id, focus, RitualBalance.cooldownTicks(id));
        RitualFeedback.started(player, iron ? "Iron Mining" : "Coal Mining");
    }

    /**
     * Requires a purple circle of size 3 and a white circle of size 5. Layout points are taken on
     * the white circle. Trays are matched at exact positions with no vertical slack.
     */
    public static void tryLightningPunishment(ServerLevel level, BlockPos focus, Player player) {
        RitualContext c = RitualScanner.scan(level, focus, SCAN_RADIUS);
        ShapePair pair = nestedExact(c, "purple", RitualShape.CIRCLE, 3, "white", RitualShape.CIRCLE, 5).orElse(null);
        if (pair == null) return;
        // The south point needs a lit normal-fire brazier, checked through
        // RitualBrazierRequirement rather than the local helpers.
        if (!RitualBrazierRequirement.hasNormalFireAt(level, c, pair.outer, RitualLayoutPoint.SOUTH)) {
            RitualFeedback.rejected(player);
            return;
        }
        OfferingTrayBlockEntity north = tray(level, c, pair.outer, RitualLayoutPoint.NORTH);
        OfferingTrayBlockEntity east = tray(level, c, pair.outer, RitualLayoutPoint.EAST);
        OfferingTrayBlockEntity west = tray(level, c, pair.outer, RitualLayoutPoint.WEST);
        // North must hold a coin that BloodboundCoinItem reports as bound; east and west must both
        // hold ritual ash.
        if (north == null || east == null || west == null
                || !BloodboundCoinItem.isBound(north.getStoredItem())
                || !east.getStoredItem().m_150930_(ModItems.RITUAL_ASH.get())
                || !west.getStoredItem().m_150930_(ModItems.RITUAL_ASH.get())) {
            RitualFeedback.rejected(player);
            return;
        }
        // The bound id is resolved against the server's player list. A player who is not found
        // yields no target.
        UUID targetId = BloodboundCoinItem.getBoundPlayerId(north.getStoredItem()).orElse(null);
        ServerPlayer target = targetId == null ? null : level.m_7654_().m_6846_().m_11259_(targetId);
        // No target means the ritual is marked rejected with its own message, and nothing is
        // consumed or put on cooldown.
        if (target == null) {
            RitualInvocationSystem.markRejected();
            RitualFeedback.action(player, "The marked blood has no living path.", ChatFormatting.DARK_GRAY);
            return;
        }
        // Preflight comes after target resolution, so an unreachable target costs nothing.
        if (!preflight(level, focus, player, "lightning_punishment", c)) return;
        // The bolt count is fixed at start time from the current time and weather.
        int bolts = lightningPunishmentBolts(level);
        // The recorded brazier position is the layout target itself, which is the spot the south
        // check above validated.
        BlockPos south = RitualLayoutValidator.getTargetPosition(c, pair.outer, RitualLayoutPoint.SOUTH);
        List<BlockPos> glyphs = new ArrayList<>();
        glyphs.addAll(pair.inner.getUsedGlyphPositions());
        glyphs.addAll(pair.outer.getUsedGlyphPositions());
        List<BlockPos> trays = List.of(north.m_58899_(), east.m_58899_(), west.m_58899_());
        List<BlockPos> braziers = List.of(south);
        List<BlockPos> components = new ArrayList<>(glyphs); components.addAll(trays); components.addAll(braziers);
        String key = "lightning_punishment|" + level.m_46472_().m_135782_() + "|" + focus.m_121878_();
        // The claim key has the same id, dimension and packed focus structure as the mining key.
        if (!ActiveRitualRegistry.tryClaim(key, level.m_46472_(), focus, components)) {
            north.removeStoredItem(); east.removeStoredItem(); west.removeStoredItem();
            RitualCooldownManager.setCooldown(level, "lightning_punishment", focus, RitualBalance.cooldownTicks("lightning_punishment"));
            RitualFeedback.rejected(player);
            return;
        }
        RitualIntegritySnapshot integrity = RitualIntegritySnapshot.capture(level, focus, glyphs, trays, braziers);
        north.removeStoredItem(); east.removeStoredItem(); west.removeStoredItem();
        // The target's values from m_284548_() and m_20182_() are read now and passed in as they
        // were at start.
        LightningPunishmentManager.start(level, key, focus, player.m_20148_(), targetId, target.m_284548_().m_46472_(), target.m_20182_(), bolts, integrity);
        RitualCooldownManager.setCooldown(level, "lightning_punishment", focus, RitualBalance.cooldownTicks("lightning_punishment"));
        RitualFeedback.started(player, "Lightning Punishment");
    }
    private static int lightningPunishmentBolts(ServerLevel level) {
        // Five bolts only during a thunderstorm at night, three otherwise.
        return isNight(level) && level.m_46470_() ? 5 : 3;
    }

    /**
     * Reduces the level's time value modulo 24000 and treats the second half, 12000 up to 24000,
     * as night. For example, 36500 gives 12500, which is night, and 30000 gives 6000, which is
     * not.
     */
    private static boolean isNight(ServerLevel level) {
        long timeOfDay = level.m_46468_() % 24000L;
        return timeOfDay >= 12000L && timeOfDay < 24000L;
    }


    public static void tryFog(ServerLevel level, BlockPos focus, Player player) {
        new FogRitual().tryStart(level, focus, player);
    }

    public static void tryFireExpansion(ServerLevel level, BlockPos focus, Player player) {
        new FireExpansionRitual().tryStart(level, focus, player);
    }

    public static void tryForesting(ServerLevel level, BlockPos focus, Player player) {
        ForestingRitual.start(level, focus, player);
    }

    public static void tryDeforesting(ServerLevel level, BlockPos focus, Player player) {
        new DeforestingRitual().tryStart(level, focus, player);
    }

    public static void tryMeteor(ServerLevel level, BlockPos focus, Player player) {
        new MeteorRitual().tryStart(level, focus, player);
    }

    public static void tryPurification(ServerLevel level, BlockPos focus, Player player) {
        new PurificationRitual().tryStart(level, focus, player);
    }

    public static void tryLight(ServerLevel level, BlockPos focus, Player player) {
        new LightRitual().tryStart(level, focus, player);
    }

    public static void tryDehydration(ServerLevel level, BlockPos focus, Player player) {
        new DehydrationRitual().tryStart(level, focus, player);
    }

    public static void tryMirrorExchange(ServerLevel level, BlockPos focus, Player player) {
        new MirrorExchangeRitual().tryStart(level, focus, player);
    }


    /**
     * Requires a white cross of size 3 and a white circle of size 7. North, east and west trays
     * use zero horizontal tolerance on the circle's layout points.
     */
    public static void tryMemoryOfDeath(ServerLevel level, BlockPos focus, Player player) {
        RitualContext c = RitualScanner.scan(level, focus, SCAN_RADIUS);
        ShapePair pair = nestedExact(c, "white", RitualShape.CROSS, 3, "white", RitualShape.CIRCLE, 7).orElse(null);
        if (pair == null) return;
        OfferingTrayBlockEntity north = trayFlexible(level, c, pair.outer, RitualLayoutPoint.NORTH, 0);
        OfferingTrayBlockEntity east = trayFlexible(level, c, pair.outer, RitualLayoutPoint.EAST, 0);
        OfferingTrayBlockEntity west = trayFlexible(level, c, pair.outer, RitualLayoutPoint.WEST, 0);
        // The coin may sit on any scanned tray. The other three trays must hold blood or ash, so
        // the coin necessarily lies on a fourth tray.
        OfferingTrayBlockEntity anyCoin = findAnyTrayWith(level, c, com.nortevia.registry.ModItems.WEIRD_COIN.get());
        if (north == null || east == null || west == null || anyCoin == null
                || !north.getStoredItem().m_150930_(com.nortevia.registry.ModItems.PLAYER_BLOOD.get())
                || !east.getStoredItem().m_150930_(com.nortevia.registry.ModItems.RITUAL_ASH.get())
                || !west.getStoredItem().m_150930_(com.nortevia.registry.ModItems.RITUAL_ASH.get())) {
            RitualFeedback.rejected(player);
            return;
        }
        // The remembered death maps to a bare BlockPos, so the dimension it came from is not
        // compared with this level.
        Optional<BlockPos> death = player.m_219759_().map(GlobalPos::m_122646_);
        // With no remembered death, the ritual is marked rejected and nothing is consumed or put
        // on cooldown.
        if (death.isEmpty()) {
            RitualInvocationSystem.markRejected();
            RitualFeedback.action(player, "No remembered death answers.", ChatFormatting.DARK_GRAY);
            return;
        }
        if (!preflight(level, focus, player, "memory_of_death", c)) return;
        // Draws 80 particle bursts at steps of i * 1.5 along dir, each raised 0.4 blocks. The
        // trail's length comes from this loop, not from the distance to the death point.
        Vec3 from = Vec3.m_82512_(focus), to = Vec3.m_82512_(death.get());
        Vec3 dir = to.m_82546_(from).m_82541_();
        for (int i = 0; i < 80; i++) {
            Vec3 p = from.m_82549_(dir.m_82490_(i * 1.5));
            level.m_8767_(ParticleTypes.f_123745_, p.f_82479_, p.f_82480_ + .4, p.f_82481_, 3, .1, .1, .1, .01);
        }
        // Offerings are removed only after the trail is drawn. finish then sets the cooldown. This
        // path claims nothing in ActiveRitualRegistry.
        north.removeStoredItem(); east.removeStoredItem(); west.removeStoredItem(); anyCoin.removeStoredItem();
        finish(level, focus, player, "memory_of_death", c, "A trail remembers your death.", ParticleTypes.f_123746_);
    }




    /**
     * Requires a DoubledRitual.SIGNATURE match and a red circle of size 7. North holds player
     * blood and south a bloodbound coin, while east and west need soul-fire braziers.
     */
    public static void tryDoubled(ServerLevel level, BlockPos focus, Player player) {
        RitualContext c = RitualScanner.scan(level, focus, SCAN_RADIUS);
        // Both the signature check and the layout check fail silently, before any tray is
        // inspected.
        if (DoubledRitual.SIGNATURE.find(level, focus).isEmpty()) return;
        DetectedRitualShape layout = singleExact(c, "red", RitualShape.CIRCLE, 7).orElse(null);
        if (layout == null) return;
        OfferingTrayBlockEntity north = trayFlexible(level, c, layout, RitualLayoutPoint.NORTH, 0);
        OfferingTrayBlockEntity south = trayFlexible(level, c, layout, RitualLayoutPoint.SOUTH, 0);
        if (north == null || south == null || !north.getStoredItem().m_150930_(com.nortevia.registry.ModItems.PLAYER_BLOOD.get())
                || !south.getStoredItem().m_150930_(com.nortevia.registry.ModItems.BLOODBOUND_COIN.get())
                || !hasSoulFireAtFlexible(level, c, layout, RitualLayoutPoint.EAST, 0)
                || !hasSoulFireAtFlexible(level, c, layout, RitualLayoutPoint.WEST, 0)) {
            RitualFeedback.rejected(player);
            return;
        }
        // An unbound coin falls back to the caster's own id, so the clone copies the caster.
        UUID targetId = BloodboundCoinItem.getBoundPlayerId(south.getStoredItem()).orElse(player.m_20148_());
        ServerPlayer target = level.m_7654_().m_6846_().m_11259_(targetId);
        // A target missing from the player list rejects the ritual before preflight, so nothing is
        // consumed.
        if (target == null) {
            RitualFeedback.rejected(player);
            return;
        }
        if (!preflight(level, focus, player, "doubled", c)) return;
        PlayerCloneEntity clone = new PlayerCloneEntity(level, target.m_20148_());
        // The clone spawns centred one block above the focus, facing the caster's yaw with the
        // other angle set to 0.
        clone.m_7678_(focus.m_123341_() + .5, focus.m_123342_() + 1, focus.m_123343_() + .5, player.m_146908_(), 0);
        // Persistent tags mark the clone, record the caster as owner and store an expiry of
        // level.m_46467_() plus 72000 ticks, which is an hour at 20 ticks per second.
        clone.getPersistentData().m_128379_("iModeDoubledClone", true);
        clone.getPersistentData().m_128362_("iModeDoubledOwner", player.m_20148_());
        clone.getPersistentData().m_128356_("iModeDoubledUntil", level.m_46467_() + 72000L);
        // The clone is added before the offerings are removed and before finish sets the cooldown.
        level.m_7967_(clone);
        north.removeStoredItem(); south.removeStoredItem();
        finish(level, focus, player, "doubled", c, "A doubled life follows in silence.", ParticleTypes.f_123760_);
    }

    /**
     * Needs at least three circles and a tray anywhere holding ritual ash, and then returns the
     * largest circle. For example, circles of sizes 3, 5 and 7 give the size-7 one, while only two
     * circles give null.
     */
    private static DetectedRitualShape findFireExpansionLayout(ServerLevel level, BlockPos focus, RitualContext c, List<DetectedRitualShape> circles) {
        if (circles.size() < 3) return null;
        OfferingTrayBlockEntity ashTray = findAnyTrayWith(level, c, ModItems.RITUAL_ASH.get());
        if (ashTray == null) return null;
        return circles.stream().max(Comparator.comparingInt(DetectedRitualShape::getSize)).orElse(null);
    }

    /**
     * First checks the scanned tray list for a tray in the direction band and within two blocks
     * vertically. It then falls back to a full box scan of (2*maxDist+1)^2*5 positions; maxDist 10
     * means 2205 lookups. The first match in iteration order wins.
     */
    private static OfferingTrayBlockEntity findDirectionalTray(ServerLevel level, RitualContext c, BlockPos focus, Direction dir, int minDist, int maxDist) {
        for (BlockPos trayPos : c.getTrayPositions()) {
            int dx = trayPos.m_123341_() - focus.m_123341_();
            int dz = trayPos.m_123343_() - focus.m_123343_();
            if (!matchesDirection(dx, dz, dir, minDist, maxDist)) continue;
            if (Math.abs(trayPos.m_123342_() - focus.m_123342_()) > 2) continue;
            if (level.m_7702_(trayPos) instanceof OfferingTrayBlockEntity tray) return tray;
        }
        for (BlockPos scanPos : BlockPos.m_121940_(focus.m_7918_(-maxDist, -2, -maxDist), focus.m_7918_(maxDist, 2, maxDist))) {
            int dx = scanPos.m_123341_() - focus.m_123341_();
            int dz = scanPos.m_123343_() - focus.m_123343_();
            if (!matchesDirection(dx, dz, dir, minDist, maxDist)) continue;
            if (level.m_7702_(scanPos) instanceof OfferingTrayBlockEntity tray) return tray;
        }
        return null;
    }

    /**
     * Same two-stage search as findDirectionalTray, but for a burning brazier. The fallback scan
     * looks at every block entity in the box, not only the scanned lit positions.
     */
    private static boolean hasDirectionalNormalFire(ServerLevel level, RitualContext c, BlockPos focus, Direction dir, int minDist, int maxDist) {
        for (BlockPos brazierPos : c.getLitBrazierPositions()) {
            int dx = brazierPos.m_123341_() - focus.m_123341_();
            int dz = brazierPos.m_123343_() - focus.m_123343_();
            if (!matchesDirection(dx, dz, dir, minDist, maxDist)) continue;
            if (Math.abs(brazierPos.m_123342_() - focus.m_123342_()) > 2) continue;
            if (level.m_7702_(brazierPos) instanceof RitualBrazierBlockEntity b && b.isBurning()) return true;
        }
        for (BlockPos scanPos : BlockPos.m_121940_(focus.m_7918_(-maxDist, -2, -maxDist), focus.m_7918_(maxDist, 2, maxDist))) {
            int dx = scanPos.m_123341_() - focus.m_123341_();
            int dz = scanPos.m_123343_() - focus.m_123343_();
            if (!matchesDirection(dx, dz, dir, minDist, maxDist)) continue;
            if (level.m_7702_(scanPos) instanceof RitualBrazierBlockEntity b && b.isBurning()) return true;
        }
        return false;
    }

    /**
     * Accepts offsets in a band from minDist to maxDist along the axis, with at most 6 blocks of
     * sideways drift. For example, NORTH with 5..10 accepts dz from -10 to -5 with |dx| <= 6.
     * Directions other than the four horizontal ones never match.
     */
    private static boolean matchesDirection(int dx, int dz, Direction dir, int minDist, int maxDist) {
        return switch (dir) {
            case NORTH -> dz <= -minDist && dz >= -maxDist && Math.abs(dx) <= 6;
            case SOUTH -> dz >= minDist && dz <= maxDist && Math.abs(dx) <= 6;
            case EAST -> dx >= minDist && dx <= maxDist && Math.abs(dz) <= 6;
            case WEST -> dx <= -minDist && dx >= -maxDist && Math.abs(dz) <= 6;
            default -> false;
        };
    }

    /**
     * Adds a (2*radius+1)-wide square of column keys; radius 1 around (0,0) adds nine keys.
     */
    private static void markProtectedColumn(Set<Long> protectedColumns, int x, int z, int radius) {
        for (int px = x - radius; px <= x + radius; px++) {
            for (int pz = z - radius; pz <= z + radius; pz++) {
                protectedColumns.add(columnKey(px, pz));
            }
        }
    }

    /**
     * Puts x in the high 32 bits and z in the low 32 bits. Masking z keeps a negative z from
     * sign-extending over x, so x=1, z=-1 gives 0x00000001FFFFFFFF.
     */
    private static long columnKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /**
     * Merges the scanned lit positions with every brazier entity found in the box, and the set
     * removes duplicates. With requireSoul it counts soul-fire braziers without checking
     * isBurning; otherwise it counts burning ones.
     */
    private static int countBurningBraziersNear(ServerLevel level, RitualContext c, BlockPos focus, int radius, boolean requireSoul) {
        Set<BlockPos> known = new HashSet<>(c.getLitBrazierPositions());
        for (BlockPos scanPos : BlockPos.m_121940_(focus.m_7918_(-radius, -2, -radius), focus.m_7918_(radius, 2, radius))) {
            if (!(level.m_7702_(scanPos) instanceof RitualBrazierBlockEntity)) continue;
            known.add(scanPos.m_7949_());
        }
        int count = 0;
        for (BlockPos pos : known) {
            if (!(level.m_7702_(pos) instanceof RitualBrazierBlockEntity b)) continue;
            if (requireSoul ? b.isSoulFire() : b.isBurning()) count++;
        }
        return count;
    }

    /**
     * Unlike the normal-fire helpers, this allows two blocks of vertical offset and needs the
     * brazier to be both burning and soul fire.
     */
    private static boolean hasSoulFireAtFlexible(ServerLevel level, RitualContext c, DetectedRitualShape shape, RitualLayoutPoint point, int horizontalTolerance) {
        BlockPos target = RitualLayoutValidator.getTargetPosition(c, shape, point);
        for (BlockPos brazierPos : c.getLitBrazierPositions()) {
            if (Math.abs(brazierPos.m_123341_() - target.m_123341_()) > horizontalTolerance) continue;
            if (Math.abs(brazierPos.m_123342_() - target.m_123342_()) > 2) continue;
            if (Math.abs(brazierPos.m_123343_() - target.m_123343_()) > horizontalTolerance) continue;
            if (level.m_7702_(brazierPos) instanceof RitualBrazierBlockEntity b && b.isBurning() && b.isSoulFire()) return true;
        }
        return false;
    }

    /**
     * Recognises only the NORTH+WEST and SOUTH+EAST argument pairs, strictly inside that quadrant
     * and within 32 blocks on each axis. Any other pair returns false.
     */
    private static boolean hasAnyFireNearDirection(ServerLevel level, RitualContext c, BlockPos focus, Direction dir1, Direction dir2) {
        for (BlockPos brazierPos : c.getLitBrazierPositions()) {
            int dx = brazierPos.m_123341_() - focus.m_123341_();
            int dz = brazierPos.m_123343_() - focus.m_123343_();
            boolean matchNW = dir1 == Direction.NORTH && dir2 == Direction.WEST && dx < 0 && dz < 0;
            boolean matchSE = dir1 == Direction.SOUTH && dir2 == Direction.EAST && dx > 0 && dz > 0;
            if (!matchNW && !matchSE) continue;
            if (Math.abs(dx) > 32 || Math.abs(dz) > 32) continue;
            if (level.m_7702_(brazierPos) instanceof RitualBrazierBlockEntity b && b.isBurning()) return true;
        }
        return false;
    }

    /**
     * True for exactly four item types, which equivalentTierItem uses to decide on a random ingot
     * swap.
     */
    private static boolean isMetalIngot(ItemStack stack) {
        return stack.m_150930_(Items.f_42416_) ||
               stack.m_150930_(Items.f_42417_) ||
               stack.m_150930_(Items.f_151052_) ||
               stack.m_150930_(Items.f_42418_);
    }

    /**
     * Non-axes add 0; any tier not listed gets the base bonus of 10.
     */
    private static int axeRadiusBonus(ItemStack stack) {
        if (!(stack.m_41720_() instanceof AxeItem axe)) return 0;
        var tier = axe.m_43314_();
        if (tier == Tiers.NETHERITE) return 80;
        if (tier == Tiers.DIAMOND) return 60;
        if (tier == Tiers.IRON) return 40;
        if (tier == Tiers.STONE) return 25;
        return 10;
    }

    /**
     * Same search as hasNormalFireAtFlexible but returns the matching brazier position, so callers
     * can record where the fire actually stands.
     */
    private static Optional<BlockPos> normalFirePosFlexible(ServerLevel level, RitualContext c, DetectedRitualShape s, RitualLayoutPoint point, int horizontalTolerance) {
        BlockPos target = RitualLayoutValidator.getTargetPosition(c, s, point);
        for (BlockPos brazierPos : c.getLitBrazierPositions()) {
            if (Math.abs(brazierPos.m_123341_() - target.m_123341_()) > horizontalTolerance) continue;
            if (Math.abs(brazierPos.m_123342_() - target.m_123342_()) > 1) continue;
            if (Math.abs(brazierPos.m_123343_() - target.m_123343_()) > horizontalTolerance) continue;
            if (level.m_7702_(brazierPos) instanceof RitualBrazierBlockEntity b && b.isBurning()) return Optional.of(brazierPos);
        }
        return Optional.empty();
    }

    /**
     * Short-circuits on the first point without fire; an empty points array yields true.
     */
    private static boolean hasNormalFireAtAllFlexible(ServerLevel level, RitualContext c, DetectedRitualShape s, int horizontalTolerance, RitualLayoutPoint... points) {
        for (RitualLayoutPoint point : points) {
            if (!hasNormalFireAtFlexible(level, c, s, point, horizontalTolerance)) return false;
        }
        return true;
    }

    /**
     * Checks the target and one block below and above, and returns the first tray found.
     */
    private static OfferingTrayBlockEntity trayAt(ServerLevel level, BlockPos target) {
        for (BlockPos checkPos : BlockPos.m_121940_(target.m_7918_(0, -1, 0), target.m_7918_(0, 1, 0))) {
            if (level.m_7702_(checkPos) instanceof OfferingTrayBlockEntity tray) return tray;
        }
        return null;
    }

    /**
     * Same three-block vertical check as trayAt, for a burning brazier.
     */
    private static boolean hasNormalFireAt(ServerLevel level, BlockPos target) {
        for (BlockPos checkPos : BlockPos.m_121940_(target.m_7918_(0, -1, 0), target.m_7918_(0, 1, 0))) {
            if (level.m_7702_(checkPos) instanceof RitualBrazierBlockEntity b && b.isBurning()) return true;
        }
        return false;
    }

    private static boolean hasNormalFireAtFlexible(ServerLevel level, RitualContext c, DetectedRitualShape s, RitualLayoutPoint point, int horizontalTolerance) {
        BlockPos target = RitualLayoutValidator.getTargetPosition(c, s, point);
        for (BlockPos brazierPos : c.getLitBrazierPositions()) {
            if (Math.abs(brazierPos.m_123341_() - target.m_123341_()) > horizontalTolerance) continue;
            if (Math.abs(brazierPos.m_123342_() - target.m_123342_()) > 1) continue;
            if (Math.abs(brazierPos.m_123343_() - target.m_123343_()) > horizontalTolerance) continue;
            if (level.m_7702_(brazierPos) instanceof RitualBrazierBlockEntity b && b.isBurning()) return true;
        }
        return false;
    }

    /**
     * Searches only the scanned tray positions, never the world, with up to one block of vertical
     * slack.
     */
    private static OfferingTrayBlockEntity trayFlexible(ServerLevel level, RitualContext c, DetectedRitualShape s, RitualLayoutPoint point, int horizontalTolerance) {
        BlockPos target = RitualLayoutValidator.getTargetPosition(c, s, point);
        for (BlockPos trayPos : c.getTrayPositions()) {
            if (Math.abs(trayPos.m_123341_() - target.m_123341_()) > horizontalTolerance) continue;
            if (Math.abs(trayPos.m_123342_() - target.m_123342_()) > 1) continue;
            if (Math.abs(trayPos.m_123343_() - target.m_123343_()) > horizontalTolerance) continue;
            if (level.m_7702_(trayPos) instanceof OfferingTrayBlockEntity tray) return tray;
        }
        return null;
    }

    /**
     * Returns the first scanned tray whose stored item matches, so with several matching trays the
     * scan order decides.
     */
    private static OfferingTrayBlockEntity findAnyTrayWith(ServerLevel level, RitualContext c, Item item) {
        for (BlockPos trayPos : c.getTrayPositions()) {
            if (level.m_7702_(trayPos) instanceof OfferingTrayBlockEntity tray && tray.getStoredItem().m_150930_(item)) return tray;
        }
        return null;
    }

    /**
     * Maps three offering items to block states; anything else yields null, which callers must
     * handle.
     */
    private static BlockState torchStateForOffering(ItemStack stack) {
        if (stack.m_150930_(Items.f_42000_)) return Blocks.f_50081_.m_49966_();
        if (stack.m_150930_(Items.f_42053_)) return Blocks.f_50139_.m_49966_();
        if (stack.m_150930_(Items.f_41978_)) return Blocks.f_50174_.m_49966_();
        return null;
    }

    /**
     * Searches a box of size+0.75 horizontally and 3 vertically, then keeps the nearest mob by
     * horizontal distance from the focus block's centre. Size 3 gives radius 3.75, so squared
     * distances up to 14.0625 pass and box corners are excluded.
     */
    private static Mob findMonsterToBind(ServerLevel level, BlockPos focus, int size) {
        double radius = size + 0.75D;
        AABB box = new AABB(focus).m_82377_(radius, 3.0D, radius);
        Mob best = null; double bestDist = Double.MAX_VALUE;
        for (Mob mob : level.m_6443_(Mob.class, box, candidate -> candidate.m_6084_() && !candidate.m_213877_())) {
            double dx = mob.m_20185_() - (focus.m_123341_() + .5), dz = mob.m_20189_() - (focus.m_123343_() + .5);
            double dist = dx * dx + dz * dz;
            if (dist <= radius * radius && dist < bestDist) { best = mob; bestDist = dist; }
        }
        return best;
    }

    /**
     * Searches a 3x5x3 box around the centre and skips positions where level.m_46805_ is false
     * before reading block entities.
     */
    private static WitchCageBlockEntity findWitchCageNear(ServerLevel level, BlockPos center) {
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-1, -2, -1), center.m_7918_(1, 2, 1))) {
            if (!level.m_46805_(pos)) continue;
            if (level.m_7702_(pos) instanceof WitchCageBlockEntity cage) return cage;
        }
        return null;
    }

    /**
     * Checks run in order and the first match wins. Two specific items swap with each other, metal
     * ingots become one of two ingots at random, and anything else becomes a fallback item with
     * the old count, at least 1.
     */
    private static ItemStack equivalentTierItem(ItemStack old, RandomSource rng) {
        if (old.m_204117_(ItemTags.f_13182_)) return new ItemStack(Items.f_41837_);
        if (old.m_41720_() instanceof SwordItem) return new ItemStack(Items.f_42383_);
        if (old.m_41720_() instanceof PickaxeItem) return new ItemStack(Items.f_42385_);
        if (old.m_150930_(Items.f_42415_)) return new ItemStack(Items.f_42616_);
        if (old.m_150930_(Items.f_42616_)) return new ItemStack(Items.f_42415_);
        if (isMetalIngot(old)) return new ItemStack(rng.m_188499_() ? Items.f_42416_ : Items.f_42417_);
        return new ItemStack(Items.f_151049_, Math.max(1, old.m_41613_()));
    }

    private static boolean preflight(ServerLevel level, BlockPos focus, Player player, String id, RitualContext c) {
        return RitualSupport.preflight(level, focus, player, id, c);
    }

    /**
     * Shared tail for the inline rituals without a manager: sets the cooldown, emits 50 particles
     * spread 2, 1 and 2 around the focus centre, and sends the success message.
     */
    private static void finish(ServerLevel level, BlockPos focus, Player player, String id, RitualContext c, String msg, ParticleOptions particle) {
        RitualCooldownManager.setCooldown(level, id, focus, RitualBalance.cooldownTicks(id));
        level.m_8767_(particle, focus.m_123341_() + .5, focus.m_123342_() + 1, focus.m_123343_() + .5, 50, 2.0, 1.0, 2.0, 0.05);
        RitualFeedback.succeeded(player, msg);
    }

    private static boolean isWaterBottle(ItemStack stack) {
        return stack.m_150930_(Items.f_42589_) && PotionUtils.m_43579_(stack) == Potions.f_43599_;
    }

    /**
     * Maps the pickaxe tier to a radius from 30 to 100; non-pickaxes and unlisted tiers get 30.
     */
    private static int pickaxeRadius(ItemStack stack) {
        if (!(stack.m_41720_() instanceof PickaxeItem pick)) return 30;
        var tier = pick.m_43314_();
        if (tier == Tiers.NETHERITE) return 100;
        if (tier == Tiers.DIAMOND) return 80;
        if (tier == Tiers.IRON) return 60;
        if (tier == Tiers.STONE) return 45;
        return 30;
    }

    /**
     * Exact-position lookup with no tolerance, neither horizontal nor vertical.
     */
    private static OfferingTrayBlockEntity tray(ServerLevel l, RitualContext c, DetectedRitualShape s, RitualLayoutPoint p) {
        BlockPos pos = RitualLayoutValidator.getTargetPosition(c, s, p);
        return l.m_7702_(pos) instanceof OfferingTrayBlockEntity t ? t : null;
    }

    private static Optional<DetectedRitualShape> single(ServerLevel l, BlockPos f, String color, RitualShape shape) {
        return single(RitualScanner.scan(l, f, SCAN_RADIUS), color, shape);
    }

    /**
     * Picks the largest detected shape of the colour; empty when none is detected.
     */
    private static Optional<DetectedRitualShape> single(RitualContext c, String color, RitualShape shape) {
        return RitualShapeValidator.detectAllShapes(c, color, shape).stream().max(Comparator.comparingInt(DetectedRitualShape::getSize));
    }

    private static Optional<ShapePair> nested(ServerLevel l, BlockPos f, String innerColor, RitualShape innerShape, String outerColor, RitualShape outerShape) {
        return nested(RitualScanner.scan(l, f, SCAN_RADIUS), innerColor, innerShape, outerColor, outerShape);
    }

    /**
     * Pairs every inner shape with every strictly larger outer shape and keeps the pair with the
     * smallest size gap. With an inner of size 3 and outers of 5 and 7, it picks (3,5). Positions
     * are not compared.
     */
    private static Optional<ShapePair> nested(RitualContext c, String innerColor, RitualShape innerShape, String outerColor, RitualShape outerShape) {
        List<DetectedRitualShape> inners = RitualShapeValidator.detectAllShapes(c, innerColor, innerShape), outers = RitualShapeValidator.detectAllShapes(c, outerColor, outerShape);
        return inners.stream().flatMap(i -> outers.stream().filter(o -> o.getSize() > i.getSize()).map(o -> new ShapePair(i, o))).min(Comparator.comparingInt(p -> p.outer.getSize() - p.inner.getSize()));
    }

    /**
     * Builds "dx,dz" keys for glyphs of the colour, relative to the origin brazier. Every pattern
     * offset must be present, while extra glyphs and y differences are ignored. Used positions are
     * placed at the origin's y. PENTAGRAM ignores size.
     */
    private static Optional<DetectedRitualShape> exactShape(RitualContext c, String color, RitualShape shape, int size) {
        List<BlockPos> offsets = switch (shape) {
            case CIRCLE -> RitualCirclePattern.offsets(size);
            case SQUARE -> RitualSquarePattern.offsets(size);
            case CROSS -> RitualCrossPattern.offsets(size);
            case PENTAGRAM -> PentagramPattern.glyphOffsets();
            case DIAMOND -> diamondOffsets(size);
        };
        if (offsets.isEmpty()) return Optional.empty();
        BlockPos origin = c.getOriginBrazierPos();
        Set<String> glyphKeys = new HashSet<>();
        for (RitualGlyphData g : c.getGlyphs()) {
            if (!color.equals(g.getChalkColor())) continue;
            BlockPos p = g.getPos();
            glyphKeys.add((p.m_123341_() - origin.m_123341_()) + "," + (p.m_123343_() - origin.m_123343_()));
        }
        List<BlockPos> used = new ArrayList<>();
        for (BlockPos offset : offsets) {
            if (!glyphKeys.contains(offset.m_123341_() + "," + offset.m_123343_())) return Optional.empty();
            used.add(origin.m_7918_(offset.m_123341_(), 0, offset.m_123343_()));
        }
        return Optional.of(new DetectedRitualShape(color, shape, size, used));
    }

    /**
     * Manhattan ring of the given radius: size 2 gives 8 points, and size 0 gives only the origin.
     */
    private static List<BlockPos> diamondOffsets(int size) {
        List<BlockPos> offsets = new ArrayList<>();
        for (int x = -size; x <= size; x++) for (int z = -size; z <= size; z++) if (Math.abs(x) + Math.abs(z) == size) offsets.add(new BlockPos(x, 0, z));
        return offsets;
    }

    /**
     * Returns the first detected shape with exactly this size, in the validator's list order.
     */
    private static Optional<DetectedRitualShape> singleExact(RitualContext c, String color, RitualShape shape, int size) {
        return RitualShapeValidator.detectAllShapes(c, color, shape).stream()
                .filter(s -> s.getSize() == size).findFirst();
    }

    private static Optional<DetectedRitualShape> singleExact(ServerLevel l, BlockPos f, String color, RitualShape shape, int size) {
        return singleExact(RitualScanner.scan(l, f, SCAN_RADIUS), color, shape, size);
    }

    private static Optional<ShapePair> nestedExact(ServerLevel l, BlockPos f, String innerColor, RitualShape innerShape, int innerSize, String outerColor, RitualShape outerShape, int outerSize) {
        return nestedExact(RitualScanner.scan(l, f, SCAN_RADIUS), innerColor, innerShape, innerSize, outerColor, outerShape, outerSize);
    }

    /**
     * Finds the inner and outer shapes independently and pairs them only when both exist. Neither
     * containment nor position is checked.
     */
    private static Optional<ShapePair> nestedExact(RitualContext c, String innerColor, RitualShape innerShape, int innerSize, String outerColor, RitualShape outerShape, int outerSize) {
        Optional<DetectedRitualShape> inner = singleExact(c, innerColor, innerShape, innerSize), outer = singleExact(c, outerColor, outerShape, outerSize);
        return inner.isPresent() && outer.isPresent() ? Optional.of(new ShapePair(inner.get(), outer.get())) : Optional.empty();
    }
    private record ShapePair(DetectedRitualShape inner, DetectedRitualShape outer) {}
}
