// Stand-in for Minecraft 1.20.1: not the real BlockEntity; declares only what the mod uses.
package net.minecraft.world.level.block.entity;

import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;

/** Data kept at one block position: its level, position, state, and what its subclass saves. */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    /** level */
    protected Level f_58857_;
    /** worldPosition */
    protected final BlockPos f_58858_;
    private BlockState blockState;
    private boolean removed;

    protected BlockEntity() {
        this(null, BlockPos.f_121853_, null);
    }

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    /** getType */
    public BlockEntityType<?> m_58903_() {
        return type;
    }

    /** getBlockPos */
    public BlockPos m_58899_() {
        return f_58858_;
    }

    /** getBlockState */
    public BlockState m_58900_() {
        return blockState;
    }

    /** setBlockState */
    public void m_155250_(BlockState state) {
        this.blockState = state;
    }

    /** getLevel */
    public Level m_58904_() {
        return f_58857_;
    }

    /** setLevel */
    public void m_142339_(Level level) {
        this.f_58857_ = level;
    }

    /** hasLevel */
    public boolean m_58898_() {
        return f_58857_ != null;
    }


    /** setChanged: keeps the cached state in step with the level. */
    public void m_6596_() {
        // Only the cached state is refreshed; the game's instead marks the chunk for saving and
        // updates comparators.
        if (f_58857_ != null) {
            this.blockState = f_58857_.m_8055_(f_58858_);
        }
    }

    /** load */
    public void m_142466_(CompoundTag tag) {
    }

    /** saveAdditional */
    protected void m_183515_(CompoundTag tag) {
    }

    /** saveWithFullMetadata */
    public final CompoundTag m_187480_() {
        // No id entry is written; the game's stores the type's id beside x, y and z.
        CompoundTag tag = m_187482_();
        tag.m_128405_("x", f_58858_.m_123341_());
        tag.m_128405_("y", f_58858_.m_123342_());
        tag.m_128405_("z", f_58858_.m_123343_());
        return tag;
    }

    /** getUpdateTag */
    public CompoundTag m_5995_() {
        return new CompoundTag();
    }

    /** isRemoved */
    public boolean m_58901_() {
        return removed;
    }

    /** setRemoved */
    public void m_7651_() {
        this.removed = true;
    }

    /** clearRemoved */
    public void m_6339_() {
        removed = false;
    }
    /** Forge getCapability: a plain block entity exposes none */
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        return LazyOptional.empty();
    }

    /** The block entity's type. */
    public BlockEntityType<?> getBlockEntityType() {
        return type;
    }

    /** Puts the block entity in a level. */
    public void setLevel(Level level) {
        this.f_58857_ = level;
    }

    /** saveWithoutMetadata */
    public final CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        this.m_183515_(tag);
        return tag;
    }

    /** getUpdatePacket */
    public Packet<ClientGamePacketListener> m_58483_() {
        return null;
    }

    /** Forge: a data packet arrived for this block entity on the client. */
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket packet) {
        CompoundTag tag = packet.m_131708_();
        if (tag != null) {
            m_142466_(tag);
        }
    }

    /** Forge: the update tag arrived on the client. */
    public void handleUpdateTag(CompoundTag tag) {
        m_142466_(tag);
    }

    /** Forge: called once the block entity is in its level. */
    public void onLoad() {
    }

    /** Forge: the box outside which the block entity is not drawn; its own block by default. */
    public net.minecraft.world.phys.AABB getRenderBoundingBox() {
        return new net.minecraft.world.phys.AABB(f_58858_);
    }
}
