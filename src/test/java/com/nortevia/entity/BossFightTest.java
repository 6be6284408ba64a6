/*
 * Puts each boss against the test player on a stone pad and gathers every broken expectation into
 * one list, so a single failure message covers all bosses. A hurt listener on the Forge event bus
 * counts hits on the player under the boss type being tested and zeroes the damage, so the player
 * lasts through every fight. The boss bar is read from each boss's private bossEvent field by
 * reflection and checked for its health ratio, its range and its removal. A second test posts
 * player deaths to count the contract collector's kills.
 */
package com.nortevia.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.nortevia.IModeTestServer;
import com.nortevia.effect.SamuraiFlash.SamuraiFlashEffect;
import com.nortevia.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.Test;

/**
 * The bosses choose and run their attacks against a nearby player, who sees their boss bars follow their health
 * and, on the client, the samurai's flash cut.
 */
class BossFightTest {
    private final IModeTestServer game = IModeTestServer.startClient();

    @Test
    void eachBossHurtsANearbyPlayer() {
        ServerLevel level = game.player.m_284548_();
        Map<String, Integer> hits = new HashMap<>();
        // A one-element array lets the listener lambda read which boss is under test; a lambda can
        // only capture effectively final locals.
        String[] current = new String[1];
        // Lays a 49 by 49 stone pad at y 63, from -24 to 24 on both axes, for the bosses and the
        // player to stand on.
        for (int x = -24; x <= 24; x++) {
            for (int z = -24; z <= 24; z++) {
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
            }
        }
        // Registered at LOWEST priority, so it runs after the other listeners and its zeroed
        // amount is the last one set.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingHurtEvent.class, event -> {
            if (event.getEntity() == game.player && current[0] != null) {
                hits.merge(current[0], 1, Integer::sum);
                event.setAmount(0.0F);
            }
        });
        List<EntityType<? extends Mob>> bosses = List.of(ModEntities.HOLLOW_ANGEL.get(), ModEntities.CORRUPTED_KNIGHT.get(),
                ModEntities.SAMURAI.get(), ModEntities.GOLDEN_TREE.get(), ModEntities.CONTRACT_COLLECTOR.get());
        List<String> problems = new ArrayList<>();
        for (EntityType<? extends Mob> type : bosses) {
            current[0] = type.m_20675_();
            game.player.m_6034_(0.5, 64, 0.5);
            Mob boss = type.m_20615_(level);
            boss.m_6034_(4.5, 64, 0.5);
            level.m_7967_(boss);
            boss.m_6710_(game.player);
            // The player is put back at (0.5, 64, 0.5) before every one of the 200 ticks, so
            // nothing can carry them out of the boss's reach.
            for (int i = 0; i < 200; i++) {
                game.player.m_6034_(0.5, 64, 0.5);
                game.server.tick();
            }
            if (!hits.containsKey(type.m_20675_())) {
                problems.add(type.m_20675_() + " never hurt the player");
            }
            if (type == ModEntities.SAMURAI.get() && SamuraiFlashEffect.getActiveFlashes().isEmpty()) {
                problems.add("the samurai's flash cut never reached the player's client");
            }
            ServerBossEvent bar = bossBar(boss);
            // Health is set to a quarter of max. After one tick the bar's progress must equal
            // health over max within 1e-4, here 0.25, and the player must still be on the bar.
            boss.m_21153_(boss.m_21233_() / 4.0F);
            game.server.tick();
            if (!bar.m_8324_().contains(game.player) || Math.abs(bar.m_142717_() - boss.m_21223_() / boss.m_21233_()) > 1.0E-4F) {
                problems.add(type.m_20675_() + " bar " + bar.m_8324_() + " at " + bar.m_142717_() + " for health " + boss.m_21223_());
            }
            // At 400 blocks away along z the player must be off the bar. Once the boss is removed,
            // no player may be left on it.
            game.player.m_6034_(0.5, 64, 400.5);
            game.server.tick();
            if (bar.m_8324_().contains(game.player)) {
                problems.add(type.m_20675_() + " bar still shown out of range");
            }
            game.player.m_6034_(0.5, 64, 0.5);
            game.server.tick();
            boss.m_146870_();
            game.server.tick();
            if (!bar.m_8324_().isEmpty()) {
                problems.add(type.m_20675_() + " bar still shown after removal");
            }
        }
        assertTrue(problems.isEmpty(), problems + " " + hits);
    }

    @Test
    void theContractCollectorStaysUntilItsFifthPlayerKill() {
        ServerLevel level = game.player.m_284548_();
        ContractCollectorEntity collector = ModEntities.CONTRACT_COLLECTOR.get().m_20615_(level);
        level.m_7967_(collector);
        for (int kill = 1; kill <= 5; kill++) {
            assertFalse(collector.m_213877_(), "removed after " + (kill - 1) + " kills");
            // Each posted death names the player as the one dying and the collector as the damage
            // source. The collector must still be present before each of the five deaths and
            // removed after the fifth.
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(game.player, level.m_269111_().m_269333_(collector)));
        }
        assertTrue(collector.m_213877_());
    }

    /** The boss bar a boss keeps privately, as the client would be shown it. */
    private static ServerBossEvent bossBar(Mob boss) {
        try {
            java.lang.reflect.Field field = boss.getClass().getDeclaredField("bossEvent");
            field.setAccessible(true);
            return (ServerBossEvent) field.get(boss);
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError(exception);
        }
    }
}

