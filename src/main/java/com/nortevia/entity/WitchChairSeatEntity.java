/*
 * Keeps an invisible, motionless seat entity bound to one witch chair block position. The server
 * removes it once that block is no longer a witch chair or it has been empty for more than 12
 * ticks. The chair position is tagged in persistent data when the seat is created and written to
 * and read from saves.
 */
package com.nortevia.entity;

import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.network.NetworkHooks;

/** Invisible seat entity ridden while sitting on a witch chair; removed once the chair or rider is gone. */
public class WitchChairSeatEntity extends Entity
{
    /**
     * Defaults to the origin until set by the chair constructor or loaded from a save.
     */
    private BlockPos chairPos = BlockPos.f_121853_;

    public WitchChairSeatEntity(EntityType<? extends WitchChairSeatEntity> entityType, Level level)
    {
        super(entityType, level);
        // No physics, so the seat can sit inside the chair block without being pushed out; tick
        // sets this again each time.
        this.f_19794_ = true;
    }

    public WitchChairSeatEntity(Level level, BlockPos chairPos)
    {
        this(ModEntities.WITCH_CHAIR_SEAT.get(), level);
        // Stores an immutable copy so that later changes to a mutable position passed in cannot
        // move the seat's chair.
        this.chairPos = chairPos.m_7949_();
        this.getPersistentData().m_128379_("iModeWitchChairSeat", true);
        this.getPersistentData().m_128356_("iModeChairPos", chairPos.m_121878_());
    }

    @Override
    protected void m_8097_() {}

    @Override
    public void m_8119_()
    {
        super.m_8119_();
        this.f_19794_ = true;
        this.m_20334_(0.0D, 0.0D, 0.0D);
        // The 12-tick grace period gives the rider time to mount before an empty seat counts as
        // abandoned.
        if (!this.m_9236_().m_5776_()
                && (!this.m_9236_().m_8055_(this.chairPos).m_60713_((Block) ModBlocks.WITCH_CHAIR.get())
                || (this.f_19797_ > 12 && this.m_20197_().isEmpty())))
        {
            this.m_146870_();
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag)
    {
        // Stores the position as one packed long; the read below unpacks it with the matching
        // method.
        tag.m_128356_("ChairPos", this.chairPos.m_121878_());
    }

    @Override
    protected void m_7378_(CompoundTag tag)
    {
        // Without the key the seat keeps its default origin position, so it is removed as soon as
        // no witch chair is found there.
        if (tag.m_128441_("ChairPos"))
        {
            this.chairPos = BlockPos.m_122022_(tag.m_128454_("ChairPos"));
        }
    }

    @Override
    public double m_6048_()
    {
        // Zero riding offset puts the passenger at the seat's own height.
        return 0.0D;
    }

    @Override
    public boolean m_6087_()
    {
        return false;
    }

    @Override
    public boolean m_5829_()
    {
        return false;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_()
    {
        // Uses Forge's spawn packet so clients can create this entity.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
