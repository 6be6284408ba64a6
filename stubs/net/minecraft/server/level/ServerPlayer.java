// Stand-in for Minecraft 1.20.1: not the real ServerPlayer; only what the mod uses.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** A player on the server; what is sent to it is shown by the server's console. */
public class ServerPlayer extends Player implements CommandSource {
    /** server */
    public final MinecraftServer f_8924_;
    private final int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, int permissionLevel) {
        super(level, name);
        this.f_8924_ = server;
        this.permissionLevel = permissionLevel;
    }

    /** serverLevel */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    /** hasPermissions */
    public boolean m_20310_(int level) {
        return permissionLevel >= level;
    }

    /** createCommandSourceStack */
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, m_20182_(), m_284548_(), permissionLevel, getScoreboardName(), f_8924_, this);
    }

    @Override
    public void m_213846_(Component message) {
        f_8924_.showToPlayer(this, message);
    }
    /** teleportTo(level, x, y, z, yRot, xRot): moves the player into the level when it is another one */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (m_9236_() != level) {
            if (m_9236_() != null) {
                m_9236_().releaseEntity(this);
            }
            level.m_7967_(this);
        }
        m_7678_(x, y, z, yRot, xRot);
    }

    /** playNotifySound: the stand-in plays no sound */
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }
}
