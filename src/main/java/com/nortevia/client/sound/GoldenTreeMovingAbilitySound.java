/*
 * Plays a single, non-looping hostile-category sound that follows a moving source. The static play
 * method builds it and hands it to the sound manager. Each tick, the instance reads the position
 * supplier and ends itself once the client level no longer matches the captured one or the alive
 * supplier reports false. Linear attenuation leaves the distance fade to the sound engine.
 */
package com.nortevia.client.sound;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public final class GoldenTreeMovingAbilitySound extends AbstractTickableSoundInstance {
    private final ClientLevel level;
    private final Supplier<Vec3> positionSupplier;
    private final BooleanSupplier aliveSupplier;

    private GoldenTreeMovingAbilitySound(SoundEvent sound, ClientLevel level, Supplier<Vec3> positionSupplier,
            BooleanSupplier aliveSupplier, float volume, float pitch) {
        super(sound, SoundSource.HOSTILE, RandomSource.m_216327_());
        this.level = level;
        this.positionSupplier = positionSupplier;
        this.aliveSupplier = aliveSupplier;
        this.f_119578_ = false;
        this.f_119579_ = 0;
        this.f_119573_ = volume;
        this.f_119574_ = pitch;
        this.f_119580_ = SoundInstance.Attenuation.LINEAR;
        this.f_119582_ = false;
        updatePosition();
    }

    public static void play(SoundEvent sound, ClientLevel level, Supplier<Vec3> positionSupplier,
            BooleanSupplier aliveSupplier, float volume, float pitch) {
        GoldenTreeMovingAbilitySound movingSound = new GoldenTreeMovingAbilitySound(sound, level, positionSupplier,
                aliveSupplier, volume, pitch);
        Minecraft.m_91087_().m_91106_().m_120367_(movingSound);
    }

    /**
     * Ends the sound as soon as the captured level is no longer current or the source reports it
     * is gone. Otherwise the sound follows the source.
     */
    @Override
    public void m_7788_() {
        if (Minecraft.m_91087_().f_91073_ != this.level || !this.aliveSupplier.getAsBoolean()) {
            this.m_119609_();
            return;
        }
        updatePosition();
    }

    /**
     * A null position keeps the previous coordinates. The constructor also calls this, so the
     * first position comes from the supplier.
     */
    private void updatePosition() {
        Vec3 position = this.positionSupplier.get();
        if (position == null) {
            return;
        }
        this.f_119575_ = position.f_82479_;
        this.f_119576_ = position.f_82480_;
        this.f_119577_ = position.f_82481_;
    }
}
