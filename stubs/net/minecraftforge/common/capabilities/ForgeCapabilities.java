// Stand-in for Forge: not the real ForgeCapabilities; declares only what the mod uses.
package net.minecraftforge.common.capabilities;

public final class ForgeCapabilities {
}
