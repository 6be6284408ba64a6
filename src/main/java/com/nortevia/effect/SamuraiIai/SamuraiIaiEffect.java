/*
 * Runs each iai slash effect on the client as a 40-tick timeline that spawns particles in three
 * back-to-back phases: a sideways band ahead of the boss, a column rising at the same spot, then a
 * petal ring spreading at the target. spawnIai adds an instance for the loaded level, onClientTick
 * advances each one once per tick and removes it after its last phase, and SamuraiIaiRenderer
 * reads the same list to turn each instance's age into alphas and progress for its drawn shapes.
 */
package com.nortevia.effect.SamuraiIai;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SamuraiIaiEffect {
    /**
     * spawnIai appends to this list, onClientTick prunes it, and the renderer iterates it each
     * frame; getActiveIais hands out this same list rather than a copy.
     */
    private static final List<IaiInstance> ACTIVE_IAIS = new ArrayList<>();

    /**
     * The sums of these durations set the phase borders: draw covers ages 1–6, sever 7–16 and
     * sheath 17–40, and isDead turns true at 40.
     */
    public static final int DRAW_DURATION = 6;
    public static final int SEVER_DURATION = 10;
    public static final int SHEATH_DURATION = 24;

    // 血焰
    private static final DustParticleOptions CRIMSON_FIRE = new DustParticleOptions(
            new Vector3f(0.9f, 0.1f, 0.15f), 1.8f);
    // 燃烧花瓣
    private static final DustParticleOptions BURNING_PETAL = new DustParticleOptions(
            new Vector3f(0.95f, 0.4f, 0.5f), 1.0f);
    private static final DustParticleOptions GOLD_TRIM = new DustParticleOptions(
            new Vector3f(1.0f, 0.85f, 0.0f), 1.2f);

    public static class IaiInstance {
        private final ClientLevel level;
        private final Vec3 bossPos;
        private final Vec3 targetPos;
        private final Vec3 dir;
        private int age = 0;
        private final Random random = new Random();

        public IaiInstance(ClientLevel level, Vec3 bossPos, Vec3 targetPos) {
            this.level = level;
            this.bossPos = bossPos;
            this.targetPos = targetPos;
            // Unit direction from the boss toward the target, fixed for the instance's life; the
            // particles and the renderer both derive their sideways axis from it.
            this.dir = targetPos.m_82546_(bossPos).m_82541_();
        }

        public void tick() {
            // Age rises before the phase test, so the first tick runs at age 1 and each phase gets
            // exactly its duration in calls.
            age++;
            if (age <= DRAW_DURATION) {
                spawnDraw();
            } else if (age <= DRAW_DURATION + SEVER_DURATION) {
                spawnSever();
            } else if (age <= DRAW_DURATION + SEVER_DURATION + SHEATH_DURATION) {
                spawnSheath();
            }
        }

        private void spawnDraw() {
            // (-z, 0, x) is horizontal and perpendicular to dir, so offsets along it spread
            // particles across the boss's facing.
            Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
            Vec3 forwardCenter = bossPos.m_82549_(dir.m_82490_(1.5));
            for (int i = 0; i < 10; i++) {
                // The offset is uniform in [-2, 2), giving a band 4 blocks wide that is centred
                // 1.5 blocks ahead of the boss and 1.2 up; about 60% of the 10 points also get
                // gold.
                double offset = (random.nextDouble() - 0.5) * 4.0;
                Vec3 spawnPos = forwardCenter.m_82549_(right.m_82490_(offset)).m_82520_(0, 1.2, 0);
                level.m_7106_(CRIMSON_FIRE, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, 0, 0, 0);
                if (random.nextFloat() < 0.6f) {
                    level.m_7106_(GOLD_TRIM, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, 0, 0, 0);
                }
            }
        }

        private void spawnSever() {
            // severAge runs 1..10, so progress goes 0.1..1.0 and the height 1.0 + 2·progress
            // climbs from 1.2 to 3.0, making the column rise.
            int severAge = age - DRAW_DURATION;
            float progress = severAge / (float) SEVER_DURATION;
            Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
            Vec3 forwardCenter = bossPos.m_82549_(dir.m_82490_(1.5));
            for (int i = 0; i < 15; i++) {
                double offset = (random.nextDouble() - 0.5) * 3.0;
                Vec3 spawnPos = forwardCenter.m_82549_(right.m_82490_(offset))
                        .m_82520_(0, 1.0 + progress * 2.0, 0);
                level.m_7106_(CRIMSON_FIRE, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, 0, 0.15, 0);
                level.m_7106_(ParticleTypes.f_123744_, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, 0, 0.2, 0);
                if (random.nextFloat() < 0.5f) {
                    level.m_7106_(GOLD_TRIM, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, 0, 0.1, 0);
                }
            }
        }

        private void spawnSheath() {
            // sheathAge runs 1..24. Petals spread only during the first 15 ticks, at radius
            // 6·sheathAge/15: for example, 2.0 blocks at 5 and 6.0 at 15. Ticks 16..24 spawn
            // nothing here.
            int sheathAge = age - DRAW_DURATION - SEVER_DURATION;
            // 燃烧花瓣在命中位置散开
            if (sheathAge <= 15) {
                double radius = 6.0 * (sheathAge / 15.0);
                for (int i = 0; i < 25; i++) {
                    // Each point takes a random angle at the current radius, so the petals trace a
                    // ring outline rather than a filled disc.
                    double angle = random.nextDouble() * Math.PI * 2;
                    double x = targetPos.f_82479_ + Math.cos(angle) * radius;
                    double z = targetPos.f_82481_ + Math.sin(angle) * radius;
                    level.m_7106_(BURNING_PETAL, x, targetPos.f_82480_ + 1.0, z, 0, 0.1, 0);
                    level.m_7106_(ParticleTypes.f_276452_, x, targetPos.f_82480_ + 1.2, z, 0, 0.15, 0);
                    if (random.nextFloat() < 0.4f) {
                        level.m_7106_(GOLD_TRIM, x, targetPos.f_82480_ + 1.0, z, 0, 0.05, 0);
                    }
                }
            }
            // 入鞘闪光（开始入鞘时）
            if (sheathAge == 1) {
                // 入鞘瞬间的闪光效果
                level.m_7106_(ParticleTypes.f_123747_, bossPos.f_82479_ + dir.f_82479_ * 0.5, bossPos.f_82480_ + 1.2, bossPos.f_82481_ + dir.f_82481_ * 0.5, 0, 0, 0);
            }
        }

        /**
         * This turns true right after the 40th tick's spawn and the instance is removed in that
         * same pass, so the renderer only sees ages 0..39.
         */
        public boolean isDead() {
            return age >= DRAW_DURATION + SEVER_DURATION + SHEATH_DURATION;
        }

        // Getters for renderer
        public Vec3 getBossPos() { return bossPos; }
        public Vec3 getTargetPos() { return targetPos; }
        public Vec3 getDir() { return dir; }
        public int getAge() { return age; }

        /**
         * 拔刀横斩透明度（前6tick全显，后5tick渐隐）
         */
        public float getDrawAlpha() {
            // Full for ages 0..6, then it drops 0.2 per tick: 0.8 at age 7 and 0 from age 11.
            if (age <= DRAW_DURATION) {
                return 1.0f;
            }
            return Math.max(0, 1.0f - (age - DRAW_DURATION) / 5.0f);
        }

        /**
         * 阔剑斜劈透明度（前6tick不显示，到第16tick全显，之后8tick渐隐）
         */
        public float getSeverAlpha() {
            // This is 1.0 for ages 7..16, then it falls 1/8 per tick: 0.5 at age 20 and 0 from age
            // 24.
            if (age <= DRAW_DURATION) {
                return 0.0f;
            }
            if (age > DRAW_DURATION + SEVER_DURATION) {
                return Math.max(0, 1.0f - (age - DRAW_DURATION - SEVER_DURATION) / 8.0f);
            }
            return 1.0f;
        }

        /**
         * 入鞘环进度（0→1）
         */
        public float getSheathProgress() {
            // This is (age − 16)/24, giving 0.5 at age 28; because of removal at 40 the renderer
            // sees at most 23/24.
            if (age <= DRAW_DURATION + SEVER_DURATION) {
                return 0.0f;
            }
            return Math.min(1.0f, (age - DRAW_DURATION - SEVER_DURATION) / (float) SHEATH_DURATION);
        }
    }

    /**
     * 生成完整的居合斩效果（拔刀横斩 + 阔剑斜劈 + 入鞘）
     */
    public static void spawnIai(Vec3 bossPos, Vec3 targetPos) {
        // With no client level there is no world to spawn into, so the request is dropped instead
        // of being stored.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_IAIS.add(new IaiInstance(level, bossPos, targetPos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client tick events fire in both START and END phases; handling only END advances each
        // instance once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        // Iterator.remove drops finished instances mid-walk without a
        // ConcurrentModificationException.
        Iterator<IaiInstance> iterator = ACTIVE_IAIS.iterator();
        while (iterator.hasNext()) {
            IaiInstance iai = iterator.next();
            iai.tick();
            if (iai.isDead()) {
                iterator.remove();
            }
        }
    }

    public static List<IaiInstance> getActiveIais() {
        return ACTIVE_IAIS;
    }
}
