/*
 * Drives burning witch censers. Every 20 counted server ticks, each level finds burning censers
 * near players and gathers living entities inside each censer's radius. It keeps the strongest
 * dose per herb for each entity and applies at most two herbs to each. Herb handlers add potion
 * effects, push mobs, heal, grant mana or deal damage on a per-herb cooldown. Blood nettle and
 * vervain write expiry timers into persistent data, which onLivingHurt later reads to reflect or
 * reduce damage.
 */
package com.nortevia.event;

import com.nortevia.block.WitchCenserBlock;
import com.nortevia.block.entity.IModeGeoBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.entity.MobAlignment;
import com.nortevia.entity.SpiritInteractionHelper;
import com.nortevia.mana.ManaData;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.SpiritRevealS2CPacket;
import com.nortevia.potioncraft.PotioncraftingManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CenserSmokeAuraEvents {
    /**
     * Each pass walks a 225 by 9 by 225 block box per player, which is 455,625 positions, checking
     * m_46805_ and m_8055_ at each.
     */
    private static final int PLAYER_SCAN_RADIUS = 112;
    /**
     * Used for effect durations and for the thorn and ward expiry timers; being longer than the
     * 20-tick gap between passes, these are renewed while an entity stays in smoke.
     */
    private static final int ENTITY_EFFECT_TICKS = 60;
    /**
     * These four keys are written by applyBloodNettle and applyVervain during smoke passes and
     * read by onLivingHurt; the UNTIL values are level times from m_46467_.
     */
    private static final String BLOOD_NETTLE_THORNS_UNTIL = "iModeCenserBloodNettleThornsUntil";
    private static final String BLOOD_NETTLE_THORNS_POWER = "iModeCenserBloodNettleThornsPower";
    private static final String VERVAIN_WARD_UNTIL = "iModeCenserVervainWardUntil";
    private static final String VERVAIN_WARD_POWER = "iModeCenserVervainWardPower";
    /**
     * Suffixed with herb.id() so each herb holds its own level time of the last cooldown damage.
     */
    private static final String LAST_SMOKE_DAMAGE_PREFIX = "iModeCenserLastSmokeDamage_";
    /**
     * Counts END-phase server ticks only while herbology is enabled and is only ever incremented;
     * applyMoonflower and applyYarrow test it modulo 40.
     */
    private static int serverTickCounter;

    private CenserSmokeAuraEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (!IModeFeatures.herbologyEnabled() || event.phase != TickEvent.Phase.END) {
            return;
        }
        serverTickCounter++;
        if (serverTickCounter % 20 != 0) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Each level from m_129785_ gets its own pass, so censers affect only entities in their
        // own level.
        for (ServerLevel level : server.m_129785_()) {
            applyLevelSmoke(level);
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!IModeFeatures.herbologyEnabled()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        long now = victim.m_9236_().m_46467_();
        long thornUntil = victim.getPersistentData().m_128454_(BLOOD_NETTLE_THORNS_UNTIL);
        // Thorns fire while the stored timer is later than now and the source's m_7639_ is a
        // different living entity. With power 2 and 10 damage, the attacker takes 10 × 0.34 = 3.4,
        // and never less than 1.
        if (thornUntil > now && event.getSource().m_7639_() instanceof LivingEntity attacker && attacker != victim) {
            int power = Math.max(1, victim.getPersistentData().m_128451_(BLOOD_NETTLE_THORNS_POWER));
            attacker.m_6469_(
                    victim.m_269291_().m_269374_(victim),
                    Math.max(1.0F, event.getAmount() * (0.18F + power * 0.08F))
            );
        }

        // The ward runs after thorns, so reflected damage is based on the amount before this
        // reduction.
        long wardUntil = victim.getPersistentData().m_128454_(VERVAIN_WARD_UNTIL);
        if (wardUntil > now) {
            int power = Math.max(1, victim.getPersistentData().m_128451_(VERVAIN_WARD_POWER));
            // Power is capped at 3: power 1 gives 0.9, 2 gives 0.82, and 3 or more gives 0.72, so
            // a 10-point hit at power 2 becomes 8.2.
            float multiplier = switch (Math.min(3, power)) {
                case 2 -> 0.82F;
                case 3 -> 0.72F;
                default -> 0.9F;
            };
            event.setAmount(event.getAmount() * multiplier);
        }
    }

    private static void applyLevelSmoke(ServerLevel level) {
        List<ActiveCenser> censers = activeCensersNearPlayers(level);
        if (censers.isEmpty()) {
            return;
        }

        Map<LivingEntity, Map<PotioncraftingManager.Herb, SmokeDose>> byEntity = new HashMap<>();
        long now = level.m_46467_();
        for (ActiveCenser censer : censers) {
            // The box spans the radius horizontally and only 3 blocks vertically; the
            // squared-distance test below then drops entities farther than the radius from the
            // block centre.
            AABB box = new AABB(censer.pos()).m_82377_(censer.radius(), 3.0D, censer.radius());
            double radiusSqr = censer.radius() * (double) censer.radius();
            for (LivingEntity entity : level.m_6443_(LivingEntity.class, box, LivingEntity::m_6084_)) {
                if (entity.m_20275_(censer.pos().m_123341_() + 0.5D, censer.pos().m_123342_() + 0.5D, censer.pos().m_123343_() + 0.5D) > radiusSqr) {
                    continue;
                }
                // Spirit reveal runs for every censer that reaches the entity, before dose
                // selection, so a revealing herb works even when it is not one of the two herbs
                // applied.
                revealSpiritInSmoke(now, entity, censer.herb());
                SmokeDose dose = new SmokeDose(
                        censer.pos(),
                        censer.herb(),
                        censer.form(),
                        censer.radius(),
                        entity.m_20275_(censer.pos().m_123341_() + 0.5D, censer.pos().m_123342_() + 0.5D, censer.pos().m_123343_() + 0.5D)
                );
                // Per herb, keep only the strongest dose reaching this entity
                byEntity.computeIfAbsent(entity, ignored -> new LinkedHashMap<>())
                        .merge(censer.herb(), dose, CenserSmokeAuraEvents::strongerDose);
            }
        }

        for (Map.Entry<LivingEntity, Map<PotioncraftingManager.Herb, SmokeDose>> entry : byEntity.entrySet()) {
            // At most two herbs apply per entity, strongest and nearest first
            List<SmokeDose> selected = entry.getValue().values().stream()
                    .sorted(Comparator.comparingInt(SmokeDose::formPower).reversed()
                            .thenComparingDouble(SmokeDose::distanceSqr))
                    .limit(2)
                    .toList();
            // For example, doses of EXTRACT at distanceSqr 9, DRIED at 1 and FRESH at 4 apply
            // EXTRACT and then DRIED, and FRESH is dropped.
            for (SmokeDose dose : selected) {
                applySmokeDose(level, now, entry.getKey(), dose);
            }
        }
    }

    /**
     * Censers are keyed by position in a LinkedHashMap, so a censer seen from several players is
     * listed once, in discovery order.
     */
    private static List<ActiveCenser> activeCensersNearPlayers(ServerLevel level) {
        Map<BlockPos, ActiveCenser> censers = new LinkedHashMap<>();
        long now = level.m_46467_();
        for (ServerPlayer player : level.m_6907_()) {
            BlockPos center = player.m_20183_();
            for (BlockPos pos : BlockPos.m_121940_(
                    center.m_7918_(-PLAYER_SCAN_RADIUS, -4, -PLAYER_SCAN_RADIUS),
                    center.m_7918_(PLAYER_SCAN_RADIUS, 4, PLAYER_SCAN_RADIUS)
            )) {
                BlockPos immutable = pos.m_7949_();
                if (censers.containsKey(immutable) || !level.m_46805_(immutable)) {
                    continue;
                }
                if (!(level.m_8055_(immutable).m_60734_() instanceof WitchCenserBlock)
                        || !(level.m_7702_(immutable) instanceof IModeGeoBlockEntity censer)
                        || !censer.isCenserBurning(now)
                        || censer.getCenserHerb().isEmpty()) {
                    continue;
                }
                // The radius is raised to at least 1 even when the censer reports 0 or less.
                censers.put(immutable, new ActiveCenser(
                        immutable,
                        censer.getCenserHerb().get(),
                        censer.getCenserForm(),
                        Math.max(1, censer.getCenserEffectRadius())
                ));
            }
        }
        return new ArrayList<>(censers.values());
    }

    /**
     * The higher formPower wins. On equal power the smaller distanceSqr wins, and an exact tie
     * keeps left, the dose already stored by merge.
     */
    private static SmokeDose strongerDose(SmokeDose left, SmokeDose right) {
        if (left.formPower() != right.formPower()) {
            return left.formPower() > right.formPower() ? left : right;
        }
        return left.distanceSqr() <= right.distanceSqr() ? left : right;
    }

    private static void revealSpiritInSmoke(long now, LivingEntity entity, PotioncraftingManager.Herb herb) {
        if (!SpiritInteractionHelper.isSpiritRevealingHerb(herb)
                || !SpiritInteractionHelper.isSpiritOrGhost(entity)) {
            return;
        }
        // The reveal lasts 160 ticks on the server, and the same 160 is sent to clients tracking
        // the entity; each pass that reaches the entity renews it.
        SpiritInteractionHelper.revealSpirit(entity, now + 160L);
        IModeNetworking.sendToTracking(entity, new SpiritRevealS2CPacket(entity.m_19879_(), 160));
    }

    private static void applySmokeDose(ServerLevel level, long now, LivingEntity entity, SmokeDose dose) {
        int power = dose.formPower();
        // Power is 1, 2 or 3 for FRESH, DRIED or EXTRACT, and the amplifier is 1 only for EXTRACT.
        int amplifier = power >= 3 ? 1 : 0;
        switch (dose.herb()) {
            case NIGHTSHADE -> applyNightshade(level, now, entity, power, amplifier);
            case MANDRAKE -> applyMandrake(entity, amplifier);
            case MUGWORT -> applyMugwort(entity);
            case SILVER_SAGE -> applySilverSage(entity);
            case BLOOD_NETTLE -> applyBloodNettle(level, now, entity, power, amplifier);
            case WOLFSBANE -> applyWolfsbane(entity, dose, power);
            case MOONFLOWER -> applyMoonflower(now, entity, power);
            case YARROW -> applyYarrow(now, entity, power);
            case VERVAIN -> applyVervain(now, entity, power, amplifier);
        }
    }

    private static void applyNightshade(ServerLevel level, long now, LivingEntity entity, int power, int amplifier) {
        entity.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.f_19614_,
                ENTITY_EFFECT_TICKS,
                amplifier,
                false,
                true,
                true
        ));
        // Damage is 0.5, 0.75 or 1.0 for power 1 to 3, at most once per 40 level ticks.
        hurtOnCooldown(level, now, entity, PotioncraftingManager.Herb.NIGHTSHADE, 40, 0.25F + power * 0.25F);
    }

    private static void applyMandrake(LivingEntity entity, int amplifier) {
        // Evil entities get f_19613_ at amplifier 0 whatever the form, and all others get f_19605_
        // at the dose amplifier.
        if (MobAlignment.isEvil(entity)) {
            entity.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19613_,
                    ENTITY_EFFECT_TICKS,
                    0,
                    false,
                    true,
                    true
            ));
            return;
        }
        entity.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.f_19605_,
                ENTITY_EFFECT_TICKS,
                amplifier,
                false,
                true,
                true
        ));
    }

    private static void applyMugwort(LivingEntity entity) {
        // Only server players are affected, for 100 ticks rather than ENTITY_EFFECT_TICKS, with
        // the visible flag false, and power plays no part.
        if (entity instanceof ServerPlayer player) {
            player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19611_,
                    100,
                    0,
                    false,
                    false,
                    true
            ));
        }
    }

    private static void applySilverSage(LivingEntity entity) {
        // Loops over a copy of the active-effect keys so that removal inside the loop does not
        // change the collection being walked; only effects whose m_19486_ is false are removed.
        for (net.minecraft.world.effect.MobEffect effect : List.copyOf(entity.m_21221_().keySet())) {
            if (!effect.m_19486_()) {
                entity.m_21195_(effect);
            }
        }
        if (!MobAlignment.isEvil(entity)) {
            entity.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19606_,
                    ENTITY_EFFECT_TICKS,
                    0,
                    false,
                    true,
                    true
            ));
        }
    }

    private static void applyBloodNettle(ServerLevel level, long now, LivingEntity entity, int power, int amplifier) {
        // The thorn timer and power are written for every entity in the smoke, including those
        // that return below, so onLivingHurt reflects damage for them too.
        entity.getPersistentData().m_128356_(BLOOD_NETTLE_THORNS_UNTIL, now + ENTITY_EFFECT_TICKS);
        entity.getPersistentData().m_128405_(BLOOD_NETTLE_THORNS_POWER, power);
        if (!MobAlignment.isEvil(entity) && !(entity instanceof Monster)) {
            return;
        }
        entity.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.f_19597_,
                ENTITY_EFFECT_TICKS,
                amplifier,
                false,
                true,
                true
        ));
        // Damage is 0.85, 1.2 or 1.55 for power 1 to 3, on a 40-tick cooldown kept apart from
        // nightshade's.
        hurtOnCooldown(level, now, entity, PotioncraftingManager.Herb.BLOOD_NETTLE, 40, 0.5F + power * 0.35F);
    }

    private static void applyWolfsbane(LivingEntity entity, SmokeDose dose, int power) {
        // Boss-like entities are never pushed; they only get f_19613_ at amplifier 0.
        if (isBossLike(entity)) {
            entity.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19613_,
                    ENTITY_EFFECT_TICKS,
                    0,
                    false,
                    true,
                    true
            ));
            return;
        }
        if (entity instanceof Animal || entity instanceof NeutralMob || entity instanceof Enemy || entity instanceof Mob && entity instanceof Monster) {
            // Push the entity away from the censer
            Vec3 center = Vec3.m_82512_(dose.pos());
            Vec3 away = entity.m_20182_().m_82546_(center);
            // An entity almost exactly at the censer centre gets a fixed diagonal direction, so
            // normalising below always has a non-zero vector.
            if (away.m_82556_() < 0.0001D) {
                away = new Vec3(0.2D, 0.0D, 0.2D);
            }
            // Push strength is 0.145, 0.19 or 0.235 for power 1 to 3, added to horizontal motion
            // together with a fixed 0.035 upward.
            away = away.m_82541_().m_82490_(0.10D + power * 0.045D);
            entity.m_20256_(entity.m_20184_().m_82520_(away.f_82479_, 0.035D, away.f_82481_));
            entity.f_19812_ = true;
            // The amplifier max(0, power - 2) is 0 for FRESH and DRIED and 1 for EXTRACT.
            entity.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19597_,
                    ENTITY_EFFECT_TICKS,
                    Math.max(0, power - 2),
                    false,
                    true,
                    true
            ));
            // A pushed mob whose m_5448_ is a player has null passed to m_6710_.
            if (entity instanceof net.minecraft.world.entity.Mob mob && mob.m_5448_() instanceof Player) {
                mob.m_6710_(null);
            }
        }
    }

    private static void applyMoonflower(long now, LivingEntity entity, int power) {
        // Mana and yarrow healing happen only when the tick counter is a multiple of 40. Because
        // smoke runs every 20 counter ticks, this is every other smoke pass.
        if (entity instanceof ServerPlayer player && serverTickCounter % 40 == 0) {
            // Adds 2, 4 or 6 mana per qualifying pass for power 1 to 3.
            ManaData.add(player, power * 2);
        }
        if (!MobAlignment.isEvil(entity)) {
            entity.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19621_,
                    ENTITY_EFFECT_TICKS,
                    0,
                    false,
                    true,
                    true
            ));
        }
    }

    private static void applyYarrow(long now, LivingEntity entity, int power) {
        // Evil entities and those whose m_6336_ is MobType.f_21641_ are never healed.
        if (MobAlignment.isEvil(entity) || entity.m_6336_() == MobType.f_21641_) {
            return;
        }
        // Heals 1.0, 1.5 or 2.0 for power 1 to 3, only while m_21223_ is below m_21233_.
        if (serverTickCounter % 40 == 0 && entity.m_21223_() < entity.m_21233_()) {
            entity.m_5634_(0.5F + power * 0.5F);
        }
    }

    private static void applyVervain(long now, LivingEntity entity, int power, int amplifier) {
        // Evil entities get f_19613_ at the dose amplifier and no ward; all others get the ward
        // timer and power that onLivingHurt reads, plus f_19606_.
        if (MobAlignment.isEvil(entity)) {
            entity.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19613_,
                    ENTITY_EFFECT_TICKS,
                    amplifier,
                    false,
                    true,
                    true
            ));
            return;
        }
        entity.getPersistentData().m_128356_(VERVAIN_WARD_UNTIL, now + ENTITY_EFFECT_TICKS);
        entity.getPersistentData().m_128405_(VERVAIN_WARD_POWER, power);
        entity.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.f_19606_,
                ENTITY_EFFECT_TICKS,
                amplifier,
                false,
                true,
                true
        ));
    }

    private static void hurtOnCooldown(
            ServerLevel level,
            long now,
            LivingEntity entity,
            PotioncraftingManager.Herb herb,
            int cooldownTicks,
            float damage
    ) {
        String key = LAST_SMOKE_DAMAGE_PREFIX + herb.id();
        long last = entity.getPersistentData().m_128454_(key);
        // After a hit at level time 1000 with a cooldown of 40, the next hit comes at 1040 or
        // later, which with 20-tick passes is typically every other pass.
        if (now - last < cooldownTicks) {
            return;
        }
        // The time is stored before m_6469_ runs, so the cooldown starts whatever m_6469_ returns.
        entity.getPersistentData().m_128356_(key, now);
        entity.m_6469_(level.m_269111_().m_269425_(), damage);
    }

    /**
     * Any one test is enough: WitherBoss, EnderDragon, an m_21233_ of 200 or more, or an
     * m_6095_().m_20675_() string containing boss in any letter case.
     */
    private static boolean isBossLike(LivingEntity entity) {
        return entity instanceof WitherBoss
                || entity instanceof EnderDragon
                || entity.m_21233_() >= 200.0F
                || entity.m_6095_().m_20675_().toLowerCase(java.util.Locale.ROOT).contains("boss");
    }

    private record ActiveCenser(BlockPos pos, PotioncraftingManager.Herb herb, PotioncraftingManager.CenserForm form, int radius) {
    }

    /**
     * One censer's reach on one entity; distanceSqr is measured from the censer block's centre and
     * breaks ties between equal forms.
     */
    private record SmokeDose(BlockPos pos, PotioncraftingManager.Herb herb, PotioncraftingManager.CenserForm form, int radius, double distanceSqr) {
        /**
         * The single strength scale behind amplifiers, damage, healing, mana and push; for
         * example, EXTRACT gives 3, which means amplifier 1 and nightshade damage of 1.0.
         */
        int formPower() {
            return switch (form) {
                case FRESH -> 1;
                case DRIED -> 2;
                case EXTRACT -> 3;
            };
        }
    }
}
