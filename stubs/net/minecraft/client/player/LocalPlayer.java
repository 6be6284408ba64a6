// Stand-in for Minecraft 1.20.1: not the real LocalPlayer; only what the mod uses.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.simple.SimpleChannel;

/** The player this client is logged in as. */
public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    /** getSkinTextureLocation: the default skin for this player's id */
    public ResourceLocation m_108560_() {
        return DefaultPlayerSkin.m_118627_(m_20148_());
    }

    /** closeContainer: the close is sent to the server, whose player closes its menu; then this client's menu and screen close */
    @Override
    public void m_6915_() {
        // Reaches the server side at once, within this call. Minecraft sends a close packet that
        // the server handles later.
        if (SimpleChannel.clientPlayer != null) {
            SimpleChannel.clientPlayer.m_9230_();
        }
        clientSideCloseContainer();
    }

    /** clientSideCloseContainer: this client's menu returns to the inventory menu and no screen is shown */
    public void clientSideCloseContainer() {
        super.m_6915_();
        net.minecraft.client.Minecraft.m_91087_().m_91152_(null);
    }
}
