/*
 * Runs a rite on a pattern of two red circles, a cyan square, four soul-fire points and two
 * offering trays. It deals a fixed 120 damage to each LivingEntity in a box around the focus that
 * passes the liveness test and MobAlignment.isEvil. tryStart consumes only the north-east and
 * south-west trays; the soul-fire points are needed for the match but are left as they are. Kills
 * are added up into one experience orb above the focus, followed by the cooldown, a chat summary
 * and particles.
 */
package com.nortevia.ritual;

import com.nortevia.entity.MobAlignment;
import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualMatchResult;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class HarvestRitual implements Ritual {
    private static final String ID = "harvest";
    private static final int RADIUS = 100;
    /**
     * The signature search uses a scan radius of 36, which is separate from the RADIUS of 100 that
     * sizes the damage box.
     */
    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, 36)
            .debugName("Soul Harvest")
            .bookEntry("Rite Book III")
            .priority(85)
            .shape("red", RitualShape.CIRCLE, 3)
            .shape("red", RitualShape.CIRCLE, 5)
            .shape("cyan", RitualShape.SQUARE, 7)
            .layoutShape(2)
            .soulFire(RitualLayoutPoint.NORTH)
            .soulFire(RitualLayoutPoint.SOUTH)
            .soulFire(RitualLayoutPoint.EAST)
            .soulFire(RitualLayoutPoint.WEST)
            .choiceOffering(RitualLayoutPoint.NORTH_EAST, HarvestRitual::isDiamondSwordOrBetter, "diamond sword or better NE")
            .offering(RitualLayoutPoint.SOUTH_WEST, stack -> stack.m_150930_(ModItems.RITUAL_ASH.get()), "Ritual Ash SW")
            .build();

    @Override
    public String getName() {
        return "Soul Harvest";
    }

    @Override
    public Optional<RitualSignature> signature() {
        return Optional.of(SIGNATURE);
    }

    @Override
    public boolean tryStart(ServerLevel level, BlockPos focusPos, Player player) {
        Optional<RitualMatchResult> match = SIGNATURE.find(level, focusPos);
        if (match.isEmpty()) {
            return false;
        }

        RitualMatchResult result = match.get();
        // Returning true after a preflight refusal only reports that the pattern was found; no
        // tray is consumed on that path.
        if (!RitualSupport.preflight(level, focusPos, player, ID, result.context())) {
            return true;
        }
        RitualSupport.consumeTray(level, result.context(), result.layoutShape(), RitualLayoutPoint.NORTH_EAST);
        RitualSupport.consumeTray(level, result.context(), result.layoutShape(), RitualLayoutPoint.SOUTH_WEST);

        int hit = 0;
        int killed = 0;
        int xp = 0;
        AABB area = new AABB(focusPos).m_82400_(RADIUS);
        // The target list is gathered once, before any damage. Entities that die during the loop
        // are still visited, and hit counts every entity damaged, whether it died or not.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area,
                entity -> entity.m_6084_() && MobAlignment.isEvil(entity));
        for (LivingEntity entity : targets) {
            hit++;
            // The reading is taken before the hit so the kill test below can compare it with the
            // 120 dealt.
            float before = entity.m_21223_();
            entity.m_6469_(level.m_269111_().m_269425_(), 120.0f);
            level.m_8767_(ParticleTypes.f_123745_, entity.m_20185_(), entity.m_20227_(0.6), entity.m_20189_(), 24, 0.45, 0.65, 0.45, 0.04);
            // An entity counts as killed if it now fails the liveness test, if its reading is at
            // or below zero, or if its pre-hit reading was no more than 120. The last test depends
            // only on the reading before the hit, not on what the damage call did.
            if (!entity.m_6084_() || entity.m_21223_() <= 0.0f || before <= 120.0f) {
                killed++;
                // Each kill adds at least 3 XP. A reading of 20 gives ceil(20 / 4) = 5, while 6
                // gives ceil(1.5) = 2, which is raised to 3.
                xp += Math.max(3, (int) Math.ceil(entity.m_21233_() / 4.0f));
            }
        }
        // Because every kill adds at least 3, xp is above zero exactly when killed is, so no orb
        // spawns when nothing died.
        if (xp > 0) {
            ExperienceOrb.m_147082_(level, Vec3.m_82512_(focusPos.m_7494_()), xp);
        }

        RitualSupport.setCooldown(level, focusPos, ID, result.context());
        RitualFeedback.action(player, "Soul Harvest struck " + hit + " evil entities, killed " + killed
                + ", and released " + xp + " XP.", ChatFormatting.RED);
        level.m_8767_(ParticleTypes.f_123746_,
                focusPos.m_123341_() + 0.5, focusPos.m_123342_() + 1.2, focusPos.m_123343_() + 0.5,
                120, 2.2, 1.2, 2.2, 0.12);
        return true;
    }

    /**
     * Three listed items pass outright. Any other TieredItem passes when its tier's value from
     * this method is at least the DIAMOND tier's value, and every other item fails.
     */
    private static boolean isDiamondSwordOrBetter(ItemStack stack) {
        if (stack.m_150930_(Items.f_42388_) || stack.m_150930_(Items.f_42393_) || stack.m_150930_(ModItems.WITCH_SWORD.get())) {
            return true;
        }
        if (stack.m_41720_() instanceof TieredItem tiered) {
            return tiered.m_43314_().m_6604_() >= Tiers.DIAMOND.m_6604_();
        }
        return false;
    }
}
