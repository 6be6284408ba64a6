// Stand-in for Minecraft 1.20.1: not the real BlockHitResult; declares only what the mod uses.
package net.minecraft.world.phys;

public class BlockHitResult extends HitResult {
    /** getType: a block hit is a miss when nothing was struck, which the stand-in's block hits never are */
    @Override
    public Type m_6662_() {
        return Type.BLOCK;
    }
}
