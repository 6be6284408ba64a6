/*
 * An extra hitbox attached to a HollowAngelEntity. It is placed at fixed lateral, vertical and
 * forward offsets that turn with the parent's yaw. Its position and bounding box change only when
 * followParent is called. Damage is passed to the parent's hurtFromPart, and the part stores no
 * save data of its own.
 */
package com.nortevia.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.entity.PartEntity;

public final class HollowAngelHitboxPart extends PartEntity<HollowAngelEntity> {
    private final String partName;
    private final EntityDimensions dimensions;
    private final double lateralOffset;
    private final double verticalOffset;
    private final double forwardOffset;

    public HollowAngelHitboxPart(HollowAngelEntity parent, String partName, float width, float height,
                                 double lateralOffset, double verticalOffset, double forwardOffset) {
        super(parent);
        this.partName = partName;
        this.dimensions = EntityDimensions.m_20395_(width, height);
        this.lateralOffset = lateralOffset;
        this.verticalOffset = verticalOffset;
        this.forwardOffset = forwardOffset;
        m_6210_();
    }

    public void followParent() {
        HollowAngelEntity parent = getParent();
        // Offsets rotate with yaw. At yaw 0 the lateral offset runs along +X and the forward
        // offset along +Z. At yaw 90 the part sits at parent X minus forward and parent Z plus
        // lateral.
        double radians = Math.toRadians(parent.m_146908_());
        double x = Math.cos(radians);
        double z = Math.sin(radians);
        double worldX = parent.m_20185_() + lateralOffset * x - forwardOffset * z;
        double worldZ = parent.m_20189_() + lateralOffset * z + forwardOffset * x;

        m_6034_(worldX, parent.m_20186_() + verticalOffset, worldZ);
        // The box is rebuilt from the fixed dimensions at the new point, so hit tests match the
        // moved position.
        m_20011_(dimensions.m_20384_(worldX, parent.m_20186_() + verticalOffset, worldZ));
        m_146922_(parent.m_146908_());
        m_146926_(parent.m_146909_());
    }

    public String partName() {
        return partName;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return dimensions;
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return true;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        HollowAngelEntity parent = getParent();
        // Hits are refused once the parent fails its m_6084_ check or passes m_213877_, so a dead
        // or removed angel takes no damage through its parts.
        return parent.m_6084_()
                && !parent.m_213877_()
                && parent.hurtFromPart(this, source, amount);
    }

    @Override
    public boolean m_7313_(Entity attacker) {
        return false;
    }

    @Override
    public boolean m_7306_(Entity entity) {
        // Treats the parent as the same entity as this part.
        return this == entity || getParent() == entity;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }
}
