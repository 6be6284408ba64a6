/*
 * Plays a 60-tick invocation animation above a ritual focus. Shape layers from the start packet
 * lock in one by one, then an energy rise and a looping spin sound follow, and a success or
 * failure burst plays once a verdict is set. The manager calls tick() each client tick and
 * resolve() when the verdict arrives. Age halts at tick 50 until then, so a late verdict only
 * delays the end. Renderers read the shape visuals, whose glyph points are lifted to hologram
 * height, along with the edges joining neighbouring glyphs.
 */
package com.nortevia.client.effect;

import com.nortevia.network.packet.RitualInvocationStartS2CPacket;
import com.nortevia.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ClientRitualInvocationEffect {
    /**
     * These are the ages, in ticks, at which each phase begins. Shapes actually appear between
     * ticks 2 and 10, as computed in buildShapes.
     */
    public static final int SHAPES_END_TICK = 12;
    public static final int RISE_START_TICK = 12;
    public static final int SPIN_START_TICK = 24;
    public static final int HOLOGRAM_FADE_START_TICK = 28;
    public static final int VERDICT_TICK = 50;
    public static final int TOTAL_TICKS = 60;
    /**
     * Glyph points are placed this many blocks above the center.
     */
    public static final double HOLOGRAM_HEIGHT = 10.0D;

    private final ClientLevel level;
    private final BlockPos focusPos;
    private final long invocationId;
    private final Vec3 center;
    private final List<ShapeVisual> shapes;
    private int age;
    /**
     * Stays null until resolve() is called; tick() reads null as a verdict still pending.
     */
    private Boolean success;
    /**
     * These flags make each one-time sound fire once, because the age checks use >= and stay true
     * on every later tick.
     */
    private boolean riseSoundPlayed;
    private boolean spinSoundPlayed;
    private boolean verdictSoundPlayed;
    private boolean finished;
    /**
     * Kept so the verdict and cancel() can stop the loop. It is null before tick 24 and after
     * cancel().
     */
    private RitualSpinSound spinSound;

    public ClientRitualInvocationEffect(ClientLevel level, RitualInvocationStartS2CPacket packet) {
        this.level = level;
        this.focusPos = packet.focusPos().m_7949_();
        this.invocationId = packet.invocationId();
        this.center = Vec3.m_82512_(focusPos);
        this.shapes = buildShapes(packet.shapes());
    }

    public BlockPos focusPos() {
        return focusPos;
    }

    public long invocationId() {
        return invocationId;
    }

    public Vec3 center() {
        return center;
    }

    public List<ShapeVisual> shapes() {
        return shapes;
    }

    public int age() {
        return age;
    }

    /**
     * Adds the clamped partial tick for smooth motion but never exceeds TOTAL_TICKS. For example,
     * a held age of 50 with a partial tick of 0.7 gives 50.7.
     */
    public float renderAge(float partialTick) {
        return Math.min(TOTAL_TICKS, age + Mth.m_14036_(partialTick, 0.0F, 1.0F));
    }

    public Boolean success() {
        return success;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * May be called before or after age reaches 50. A later call overwrites the result, but the
     * verdict sound and burst fire only once, using the value set at that moment.
     */
    public void resolve(boolean result) {
        this.success = result;
    }

    public void tick() {
        if (finished) return;

        // Hold at the verdict tick until the verdict is known.
        if (age < VERDICT_TICK || success != null) age++;

        for (ShapeVisual shape : shapes) {
            // The equality test relies on age rising by one per tick. Every appear tick is at most
            // 10, well below the hold at 50, so each shape flashes once.
            if (age == shape.appearTick()) {
                // The last layer gets the final lock sound at a louder volume.
                boolean finalForm = shape.index() == shapes.size() - 1;
                playOneShot(
                        finalForm ? ModSounds.RITUAL_SHAPE_LOCK_FINAL.get() : ModSounds.RITUAL_SHAPE_LOCK.get(),
                        finalForm ? 1.45F : 0.82F,
                        1.0F);
                spawnShapeFlash(shape);
            }
        }

        if (!riseSoundPlayed && age >= RISE_START_TICK) {
            riseSoundPlayed = true;
            playOneShot(ModSounds.RITUAL_ENERGY_RISE.get(), 1.25F, 0.92F);
            level.m_7106_(
                    ParticleTypes.f_123747_,
                    center.f_82479_,
                    center.f_82480_ + 0.4D,
                    center.f_82481_,
                    0.0D,
                    0.0D,
                    0.0D);
        }

        if (!spinSoundPlayed && age >= SPIN_START_TICK) {
            spinSoundPlayed = true;
            spinSound = new RitualSpinSound(this);
            Minecraft.m_91087_().m_91106_().m_120367_(spinSound);
        }

        // Both conditions are needed: an early verdict waits until tick 50, and reaching tick 50
        // without a verdict waits because age is frozen.
        if (!verdictSoundPlayed && age >= VERDICT_TICK && success != null) {
            verdictSoundPlayed = true;
            if (spinSound != null) {
                spinSound.finish();
            }
            playOneShot(
                    success ? ModSounds.RITUAL_SUCCESS.get() : ModSounds.RITUAL_FAILURE.get(),
                    success ? 1.25F : 1.55F,
                    success ? 1.0F : 0.88F);
            spawnVerdictBurst(success);
        }

        // Calling cancel() stops the spin loop if it is still playing. Setting finished makes
        // later ticks do nothing and lets the manager drop the effect.
        if (age >= TOTAL_TICKS && success != null) {
            cancel();
            finished = true;
        }
    }

    public void cancel() {
        if (spinSound != null) {
            spinSound.finish();
            spinSound = null;
        }
    }

    private List<ShapeVisual> buildShapes(List<RitualInvocationStartS2CPacket.ShapeLayer> packetShapes) {
        List<ShapeVisual> result = new ArrayList<>();
        // Guards the division against an empty list; with zero layers the loop never runs and the
        // effect has no shapes.
        int count = Math.max(1, packetShapes.size());
        for (int index = 0; index < packetShapes.size(); index++) {
            RitualInvocationStartS2CPacket.ShapeLayer layer = packetShapes.get(index);
            // Spreads appearances over ticks 2 to 10. With three layers, floor(0), floor(9/3) and
            // floor(18/3) give ticks 2, 5 and 8. Because index < count, the floor part is at most
            // 8.
            int appearTick = 2 + (int) Math.floor(index * 9.0D / count);
            List<Vec3> glyphs = layer.glyphs().stream()
                    .map(glyph -> center.m_82520_(glyph.x(), HOLOGRAM_HEIGHT, glyph.z()))
                    .toList();
            result.add(new ShapeVisual(index, appearTick, layer.rgb(), glyphs, edges(glyphs)));
        }
        return List.copyOf(result);
    }

    private static List<Edge> edges(List<Vec3> glyphs) {
        List<Edge> result = new ArrayList<>();
        // Cells come from floored world x and z. If two glyphs floor to the same cell, the later
        // glyph is kept here, and edges lead to it.
        Map<Long, Vec3> byGridPosition = new HashMap<>();
        for (Vec3 glyph : glyphs) {
            byGridPosition.put(gridKey(Mth.m_14107_(glyph.f_82479_), Mth.m_14107_(glyph.f_82481_)), glyph);
        }
        for (Vec3 glyph : glyphs) {
            int x = Mth.m_14107_(glyph.f_82479_);
            int z = Mth.m_14107_(glyph.f_82481_);
            // Checks four of the eight neighbour cells, (0,+1), (+1,-1), (+1,0) and (+1,+1), so
            // each adjacent pair yields one edge rather than two.
            for (int dx = 0; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz <= 0) continue;
                    Vec3 neighbor = byGridPosition.get(gridKey(x + dx, z + dz));
                    if (neighbor != null) result.add(new Edge(glyph, neighbor));
                }
            }
        }
        return List.copyOf(result);
    }

    private static long gridKey(int x, int z) {
        // Packs x into the high 32 bits and z into the low 32. The mask keeps a negative z from
        // sign-extending over x, so x=1, z=-1 gives 0x00000001FFFFFFFF.
        return ((long) x << 32) ^ ((long) z & 0xFFFFFFFFL);
    }

    private void spawnShapeFlash(ShapeVisual shape) {
        Vec3 skyCenter = center.m_82520_(0.0D, HOLOGRAM_HEIGHT, 0.0D);
        level.m_7106_(ParticleTypes.f_123747_, skyCenter.f_82479_, skyCenter.f_82480_, skyCenter.f_82481_, 0.0D, 0.0D, 0.0D);
        Vector3f color = new Vector3f(shape.red(), shape.green(), shape.blue());
        DustParticleOptions dust = new DustParticleOptions(color, 1.65F);
        // Keeps the flash near 28 particles per layer. With 100 glyphs the stride is 3, giving 34
        // particles; fewer than 56 glyphs give stride 1 and one particle per glyph.
        int stride = Math.max(1, shape.glyphs().size() / 28);
        for (int index = 0; index < shape.glyphs().size(); index += stride) {
            Vec3 glyph = shape.glyphs().get(index);
            level.m_7106_(dust, glyph.f_82479_, glyph.f_82480_, glyph.f_82481_, 0.0D, 0.015D, 0.0D);
        }
    }

    private void spawnVerdictBurst(boolean successful) {
        // Green on success, red on failure.
        Vector3f color = successful ? new Vector3f(0.15F, 1.0F, 0.38F) : new Vector3f(1.0F, 0.03F, 0.04F);
        DustParticleOptions dust = new DustParticleOptions(color, 2.2F);
        Vec3 sky = center.m_82520_(0.0D, 7.199999999999999D, 0.0D);
        level.m_7106_(ParticleTypes.f_123747_, sky.f_82479_, sky.f_82480_, sky.f_82481_, 0.0D, 0.0D, 0.0D);
        // Emits 72 particles at 5-degree steps around a ring. Vertical speed cycles through nine
        // steps from -0.22 to 0.22, and horizontal speed through five steps from 0.10 to 0.16.
        for (int index = 0; index < 72; index++) {
            double angle = Math.PI * 2.0D * index / 72.0D;
            double vertical = ((index % 9) - 4) * 0.055D;
            double speed = 0.10D + (index % 5) * 0.015D;
            level.m_7106_(
                    dust,
                    sky.f_82479_,
                    sky.f_82480_,
                    sky.f_82481_,
                    Math.cos(angle) * speed,
                    vertical,
                    Math.sin(angle) * speed);
        }
    }

    private void playOneShot(SoundEvent sound, float volume, float pitch) {
        // One-shot sounds play from 2 blocks above the center, in the block sound category.
        level.m_7785_(
                center.f_82479_,
                center.f_82480_ + 2.0D,
                center.f_82481_,
                sound,
                SoundSource.BLOCKS,
                volume,
                pitch,
                false);
    }

    public record ShapeVisual(int index, int appearTick, int rgb, List<Vec3> glyphs, List<Edge> edges) {
        public float red() {
            // Unpacks 0xRRGGBB into 0 to 1 floats; 0xFF8000 gives red 1.0, green about 0.502 and
            // blue 0.0.
            return ((rgb >> 16) & 255) / 255.0F;
        }

        public float green() {
            return ((rgb >> 8) & 255) / 255.0F;
        }

        public float blue() {
            return (rgb & 255) / 255.0F;
        }
    }

    public record Edge(Vec3 start, Vec3 end) {
    }

    /**
     * A looping sound that follows the owner's age. It is built at tick 24 and stopped by
     * finish(), or by its own tick once the owner is finished or the level has changed.
     */
    private static final class RitualSpinSound extends AbstractTickableSoundInstance {
        private final ClientRitualInvocationEffect owner;

        private RitualSpinSound(ClientRitualInvocationEffect owner) {
            super(ModSounds.RITUAL_ENERGY_SPIN.get(), SoundSource.BLOCKS, RandomSource.m_216327_());
            this.owner = owner;
            // Starts at 0.90 and 0.68, which the tick ramp below keeps as its floor. The sound
            // sits 5 blocks above the center.
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 0.90F;
            this.f_119574_ = 0.68F;
            this.f_119580_ = SoundInstance.Attenuation.LINEAR;
            this.f_119582_ = false;
            this.f_119575_ = owner.center.f_82479_;
            this.f_119576_ = owner.center.f_82480_ + 5.0D;
            this.f_119577_ = owner.center.f_82481_;
        }

        private void finish() {
            m_119609_();
        }

        @Override
        public void m_7788_() {
            // Stops itself once the effect has finished or the client's level is no longer the one
            // the effect was built in, so no sound outlives a level change.
            if (owner.finished || Minecraft.m_91087_().f_91073_ != owner.level) {
                m_119609_();
                return;
            }
            // Progress runs from 0 at age 24 to 1 at age 50 and is cubed, so change stays small
            // early and steepens near the verdict. At age 37, progress 0.5 cubes to 0.125, and the
            // second value becomes 0.68 + 0.14 = 0.82.
            float progress = Mth.m_14036_((owner.age - SPIN_START_TICK) / (float) (VERDICT_TICK - SPIN_START_TICK), 0.0F, 1.0F);
            float accelerated = progress * progress * progress;
            this.f_119574_ = 0.68F + accelerated * 1.12F;
            this.f_119573_ = 0.90F + accelerated * 0.22F;
        }
    }
}
