/*
 * Builds a wolf variant that keeps Wolf's behaviour except where overridden: player interaction
 * passes through, no item counts as food, mating checks fail and no offspring is produced. Its
 * attribute builder starts from Mob.m_21552_() rather than from Wolf's.
 */
package com.nortevia.entity;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Undead wolf that cannot be tamed: it ignores interaction, accepts no food
 * and never breeds.
 */
public class ZombieWolfEntity extends Wolf {

    public ZombieWolfEntity(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
        // Both inherited flags are forced to false for every new instance, whatever Wolf's
        // constructor left in them.
        this.m_7105_(false);
        this.m_21839_(false);
    }

    /**
     * Because this method is static, it hides the Wolf method of the same name rather than
     * overriding it. It sets three attributes to 12.0, 0.32 and 3.0 on top of Mob.m_21552_().
     */
    public static AttributeSupplier.Builder m_30425_() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 12.0D)
                .m_22268_(Attributes.f_22279_, 0.32D)
                .m_22268_(Attributes.f_22281_, 3.0D);
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21641_;
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Returning PASS without calling super skips all of Wolf's interaction handling.
        return InteractionResult.PASS;
    }

    @Override
    public boolean m_6898_(ItemStack stack) {
        return false;
    }

    @Override
    public boolean m_7848_(Animal other) {
        return false;
    }

    @Override
    @Nullable
    public Wolf m_142606_(ServerLevel level, AgeableMob otherParent) {
        // Null means breeding never yields a pup, which matches m_7848_ refusing every partner.
        return null;
    }
}
