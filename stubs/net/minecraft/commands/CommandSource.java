// Stand-in for Minecraft 1.20.1: not the real CommandSource; only what the mod uses.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where a command's feedback goes. */
public interface CommandSource {
    /** sendSystemMessage */
    void m_213846_(Component message);
}
