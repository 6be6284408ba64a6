/*
 * Keeps a client-side list of bone domes and advances each one once per client tick until it
 * expires. spawnBoneDome appends an instance tied to the current client level. onClientTick ticks
 * every instance and drops those that have reached age 200. The renderer reads this same list
 * through getActiveDomes. Each dome spends ages 1 to 50 growing five shells, layer by layer, and
 * ages 51 to 200 scattering particles over the full-size shells.
 */
package com.nortevia.effect.BoneDome;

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
public class BoneDomeEffect {

    /**
     * Written only by the tick handler, which adds and removes domes, and read by the renderer;
     * getActiveDomes returns this list itself, not a copy.
     */
    private static final List<BoneDomeInstance> ACTIVE_DOMES = new ArrayList<>();

    public static final int FORMATION_DURATION = 50;
    public static final int ACTIVE_DURATION = 150;

    public static final double[] RADII = {5.0, 10.0, 15.0, 20.0, 25.0};

    private static final DustParticleOptions BONE_DUST = new DustParticleOptions(
            new Vector3f(0.95f, 0.90f, 0.80f),
            1.2f
    );

    /**
     * 在指定位置生成骨骼穹顶
     */
    public static void spawnBoneDome(Vec3 pos) {
        // With no client level loaded the call does nothing and no dome is recorded.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_DOMES.add(new BoneDomeInstance(level, pos));
        }
    }

    /**
     * 客户端Tick事件处理
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Iterator<BoneDomeInstance> it = ACTIVE_DOMES.iterator();
        while (it.hasNext()) {
            BoneDomeInstance dome = it.next();
            dome.tick();
            if (dome.isDead()) {
                // Removing through the iterator lets expired domes leave the list during the loop
                // without a ConcurrentModificationException.
                it.remove();
            }
        }
    }

    /**
     * 获取当前活跃的穹顶列表（供渲染器使用）
     */
    public static List<BoneDomeInstance> getActiveDomes() {
        return ACTIVE_DOMES;
    }

    /**
     * 骨骼穹顶实例
     */
    public static class BoneDomeInstance {
        private final ClientLevel level;
        private final Vec3 pos;
        private int age = 0;

        private final Random random = new Random();

        public BoneDomeInstance(ClientLevel level, Vec3 pos) {
            this.level = level;
            this.pos = pos;
        }

        public void tick() {
            // Age is raised before the checks, so the first tick sees age 1. Ages 1 to 50 run
            // formation and 51 to 200 run the active phase; the tick at age 200 still spawns
            // particles before isDead removes the dome.
            age++;

            if (age <= FORMATION_DURATION) {
                spawnFormation();
            } else if (age <= FORMATION_DURATION + ACTIVE_DURATION) {
                spawnActive();
            }
        }

        private void spawnFormation() {
            // 逐层生成（每10tick生成一层）
            for (int i = 0; i < 5; i++) {
                // Layer i starts after age i*10 and its radius grows by a tenth per tick. For
                // example, layer 2 (radius 15) at age 25 has progress 0.5, giving r = 7.5, and
                // from age 30 on it stays at full size.
                int startTick = i * 10;
                if (age > startTick) {
                    double progress = Math.min(1.0, (double)(age - startTick) / 10.0);
                    double r = RADII[i] * progress;

                    // 生成散落的骨粉
                    for (int j = 0; j < 12; j++) {
                        double angle1 = random.nextDouble() * Math.PI * 2;
                        // Taking acos of a uniform value in [-1, 1] spreads points evenly over the
                        // sphere instead of bunching them at the poles.
                        double angle2 = Math.acos(2 * random.nextDouble() - 1);
                        double x = pos.f_82479_ + r * Math.sin(angle2) * Math.cos(angle1);
                        double y = pos.f_82480_ + r * Math.cos(angle2);
                        double z = pos.f_82481_ + r * Math.sin(angle2) * Math.sin(angle1);
                        level.m_7106_(BONE_DUST, x, y, z, 0.0, 0.05, 0.0);
                    }
                }
            }
        }

        private void spawnActive() {
            // 正常生成持续骨粉
            for (int i = 0; i < 30; i++) {
                // Each of the 30 points per tick lands on one of the five full-size shells, chosen
                // at random.
                int sphereIndex = random.nextInt(5);
                double r = RADII[sphereIndex];
                double angle1 = random.nextDouble() * Math.PI * 2;
                double angle2 = Math.acos(2 * random.nextDouble() - 1);
                double x = pos.f_82479_ + r * Math.sin(angle2) * Math.cos(angle1);
                double y = pos.f_82480_ + r * Math.cos(angle2);
                double z = pos.f_82481_ + r * Math.sin(angle2) * Math.sin(angle1);

                // 细微的向外扩散并向上飘散
                double vx = (x - pos.f_82479_) * 0.01;
                // vx and vz are 1% of the horizontal offset from the centre, so they reach up to
                // 0.25 on the 25-radius shell, while vy is a fixed 0.03.
                double vy = 0.03;
                double vz = (z - pos.f_82481_) * 0.01;

                level.m_7106_(BONE_DUST, x, y, z, vx, vy, vz);

                // 偶尔额外生成一些尘埃
                if (random.nextFloat() < 0.05f) {
                    level.m_7106_(ParticleTypes.f_123746_, x, y, z, vx * 0.5, vy * 0.5, vz * 0.5);
                }
            }
        }

        public boolean isDead() {
            return age >= (FORMATION_DURATION + ACTIVE_DURATION);
        }

        public Vec3 getPos() {
            return pos;
        }

        public int getAge() {
            return age;
        }
    }
}
