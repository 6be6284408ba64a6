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

    /**
     * teleportTo another level: the player leaves its level for the new one, keeping its data, and
     * PlayerChangedDimensionEvent fires when the dimension changed.
     */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = m_284548_();
        if (from != level) {
            from.removeForTransfer(this);
            level.m_7967_(this);
        }
        m_6021_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
        if (from != level) {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), level.m_46472_()));
        }
    }

    /** playNotifySound: the stand-in plays no sound */
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** teleportTo (Mojang name) */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        m_8999_(level, x, y, z, yRot, xRot);
    }

    /** The player's operator level (0 to 4). */
    public int permissionLevel() {
        return permissionLevel;
    }

    /**
     * restoreFrom: the new body takes the old one's identity; Forge keeps the "PlayerPersisted"
     * part of the persistent data; the rest is the mod's to copy on PlayerEvent.Clone.
     */
    public void m_9015_(ServerPlayer old, boolean keepEverything) {
        this.uuid = old.uuid;
        net.minecraft.nbt.CompoundTag oldData = old.getPersistentData();
        if (oldData.m_128441_("PlayerPersisted")) {
            getPersistentData().m_128365_("PlayerPersisted", oldData.m_128469_("PlayerPersisted").m_6426_());
        }
        if (keepEverything) {
            m_21153_(old.m_21223_());
        }
    }

    /** connection */
    public final net.minecraft.server.network.ServerGamePacketListenerImpl f_8906_ = new net.minecraft.server.network.ServerGamePacketListenerImpl(this);
}
