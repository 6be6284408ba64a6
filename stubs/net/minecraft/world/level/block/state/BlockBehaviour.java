// Stand-in for Minecraft 1.20.1: not the real BlockBehaviour; declares only what the mod uses.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    public static class Properties {
    }

    public enum OffsetType {
        XZ
    }

    public abstract static class BlockStateBase {
    }
}
