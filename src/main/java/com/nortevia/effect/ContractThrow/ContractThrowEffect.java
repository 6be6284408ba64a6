/*
 * Keeps a client-side list of contract volleys and plays each one as a timed particle effect.
 * spawnContracts adds a volley, and its constructor at once picks five impact points scattered
 * round the target plus a per-tick velocity from the boss position to each. On each client tick at
 * the END phase, every volley's age advances by one. It spawns flight particles along the moving
 * contracts for the first FLIGHT_DURATION ticks and impact particles for the next IMPACT_DURATION,
 * and is dropped once isDead holds. The renderer in the same package reads the list and each
 * volley's age and positions to draw lines.
 */
package com.nortevia.effect.ContractThrow;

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
public class ContractThrowEffect {

    /**
     * Shared between the tick handler, which removes finished volleys, and the renderer, which
     * reads it through getActiveVolleys; entries keep the order they were added in.
     */
    private static final List<ContractVolleyInstance> ACTIVE_VOLLEYS = new ArrayList<>();

    /**
     * With IMPACT_DURATION this gives a 40-tick life: ticks 1 to 20 are flight, 21 to 40 impact.
     */
    public static final int FLIGHT_DURATION = 20;
    public static final int IMPACT_DURATION = 20;

    private static final DustParticleOptions PAPER_WHITE = new DustParticleOptions(new Vector3f(0.95f, 0.9f, 0.8f), 1.2f);
    private static final DustParticleOptions INK_TRAIL = new DustParticleOptions(new Vector3f(0.05f, 0.02f, 0.05f), 1.0f);
    private static final DustParticleOptions GOLD_EDGE = new DustParticleOptions(new Vector3f(0.8f, 0.6f, 0.1f), 0.8f);

    public static void spawnContracts(Vec3 bossPos, Vec3 targetPos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // When the client level is null the request is dropped and no volley is created.
        if (level != null) {
            ACTIVE_VOLLEYS.add(new ContractVolleyInstance(level, bossPos, targetPos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each volley ages once per client tick rather than
        // twice.
        if (event.phase != TickEvent.Phase.END) return;
        Iterator<ContractVolleyInstance> it = ACTIVE_VOLLEYS.iterator();
        while (it.hasNext()) {
            ContractVolleyInstance volley = it.next();
            volley.tick();
            // Removal goes through the iterator, since removing from the list directly inside this
            // loop would make the iterator throw. A volley is removed in the same tick its age
            // reaches 40, after that tick's particles are spawned.
            if (volley.isDead()) it.remove();
        }
    }

    public static List<ContractVolleyInstance> getActiveVolleys() {
        // Returns the live list, not a copy, so what the renderer sees changes as ticks add and
        // remove volleys.
        return ACTIVE_VOLLEYS;
    }

    public static class ContractVolleyInstance {
        public static class ContractProjectile {
            /**
             * currentPos starts at startPos and moves by velocity on each flight tick; after
             * flight it stays at the last point reached.
             */
            public Vec3 startPos, impactPos, currentPos;
            public Vec3 velocity;

            public ContractProjectile(Vec3 startPos, Vec3 impactPos, Vec3 velocity) {
                this.startPos = startPos;
                this.impactPos = impactPos;
                this.currentPos = startPos;
                this.velocity = velocity;
            }
        }

        private final ClientLevel level;
        private final Vec3 bossPos, targetPos;
        /**
         * Incremented at the start of tick, so the first tick runs with age 1; a volley rendered
         * before its first tick still has age 0.
         */
        private int age = 0;
        private final Random random = new Random();
        private final List<ContractProjectile> contracts = new ArrayList<>();

        public ContractVolleyInstance(ClientLevel level, Vec3 bossPos, Vec3 targetPos) {
            this.level = level;
            this.bossPos = bossPos;
            this.targetPos = targetPos;
            generateVolley();
        }

        private void generateVolley() {
            // 5 contracts spread around the target
            for (int i = 0; i < 5; i++) {
                // Each offset lies in [-1.25, 1.25), so impacts fall in a 2.5-block square centred
                // on the target, at the target's height.
                double spreadX = (random.nextDouble() - 0.5) * 2.5;
                double spreadZ = (random.nextDouble() - 0.5) * 2.5;
                Vec3 impactPos = targetPos.m_82520_(spreadX, 0, spreadZ);
                
                // Velocity covers the total distance in FLIGHT_DURATION ticks
                Vec3 displacement = impactPos.m_82546_(bossPos);
                // Example: boss at (0,5,0) and impact at (10,0,0) give velocity (0.5,-0.25,0), so
                // twenty steps reach the impact point, up to rounding.
                Vec3 velocity = displacement.m_82490_(1.0 / FLIGHT_DURATION);
                
                contracts.add(new ContractProjectile(bossPos, impactPos, velocity));
            }
        }

        public void tick() {
            age++;
            // Age 20 is the last flight tick and age 40 the last impact tick; later ages would
            // spawn nothing, but isDead removes the volley at 40.
            if (age <= FLIGHT_DURATION) {
                spawnFlight();
            } else if (age <= FLIGHT_DURATION + IMPACT_DURATION) {
                spawnImpact();
            }
        }

        private void spawnFlight() {
            for (ContractProjectile c : contracts) {
                c.currentPos = c.currentPos.m_82549_(c.velocity);

                // Main contract body
                level.m_7106_(PAPER_WHITE, c.currentPos.f_82479_, c.currentPos.f_82480_, c.currentPos.f_82481_, 0, 0, 0);
                level.m_7106_(PAPER_WHITE, c.currentPos.f_82479_, c.currentPos.f_82480_, c.currentPos.f_82481_, 0, 0, 0);
                
                // Ink trail
                level.m_7106_(INK_TRAIL, c.currentPos.f_82479_, c.currentPos.f_82480_, c.currentPos.f_82481_, 0, -0.05, 0);

                // About 40% of steps per contract add a gold dust particle, drawn from the
                // volley's own Random.
                if (random.nextFloat() < 0.4f) {
                    level.m_7106_(GOLD_EDGE, c.currentPos.f_82479_, c.currentPos.f_82480_, c.currentPos.f_82481_, 0, 0, 0);
                }
            }
        }

        private void spawnImpact() {
            // Runs from 1 to 20 over the impact phase.
            int impactAge = age - FLIGHT_DURATION;
            for (ContractProjectile c : contracts) {
                // Rising particles at the impact point
                if (impactAge < 8) {
                    // Emitted on impact ages 1 to 7, one per contract each tick, moving straight
                    // up.
                    level.m_7106_(ParticleTypes.f_123765_, c.impactPos.f_82479_, c.impactPos.f_82480_ + 0.2, c.impactPos.f_82481_, 0, 0.1, 0);
                }

                if (impactAge < 12) {
                    // For impact ages 1 to 11, four particles per contract with sideways speed in
                    // [-0.2, 0.2) and upward speed in [0.1, 0.4).
                    for (int i = 0; i < 4; i++) {
                        double vx = (random.nextDouble() - 0.5) * 0.4;
                        double vy = (random.nextDouble() * 0.3) + 0.1;
                        double vz = (random.nextDouble() - 0.5) * 0.4;
                        level.m_7106_(ParticleTypes.f_175821_, c.impactPos.f_82479_, c.impactPos.f_82480_ + 0.5, c.impactPos.f_82481_, vx, vy, vz);
                    }
                }

                // Only on the first impact tick: a one-off burst of six particles per contract,
                // sideways speed in [-0.3, 0.3).
                if (impactAge == 1) {
                    for (int i = 0; i < 6; i++) {
                        double vx = (random.nextDouble() - 0.5) * 0.6;
                        double vy = random.nextDouble() * 0.4;
                        double vz = (random.nextDouble() - 0.5) * 0.6;
                        level.m_7106_(ParticleTypes.f_123797_, c.impactPos.f_82479_, c.impactPos.f_82480_ + 0.5, c.impactPos.f_82481_, vx, vy, vz);
                    }
                }
            }
        }

        public boolean isDead() {
            // Uses >= so the volley counts as dead right after the tick that set age to 40.
            return age >= FLIGHT_DURATION + IMPACT_DURATION;
        }

        public List<ContractProjectile> getContracts() { return contracts; }
        public int getAge() { return age; }
    }
}
