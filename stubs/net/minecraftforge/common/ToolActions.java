// Stand-in for Forge: not the real ToolActions; declares only what the mod uses.
package net.minecraftforge.common;

public final class ToolActions {
    public static final ToolAction HOE_TILL = ToolAction.get("till");
}
