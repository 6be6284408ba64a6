/*
 * Injects at the head of LivingEntity.canStandOnFluid so that, for players only, the result can be
 * forced to true when the fluid passes the tag check and the player's persistent flag is set.
 */
package com.nortevia.mixin;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a player stand on lava while the "iModeColdFeetActive" flag is set in
 * the player's persistent data.
 */
@Mixin(LivingEntity.class)
public abstract class EntityMixin {

    @Inject(method = "canStandOnFluid", at = @At("HEAD"), cancellable = true)
    private void imode$coldFeetStandOnLava(FluidState fluid, CallbackInfoReturnable<Boolean> cir) {
        // The double cast is needed because the mixin class is not a LivingEntity at compile time,
        // while at runtime this is the target entity.
        LivingEntity self = (LivingEntity)(Object)this;
        if (self instanceof Player player) {
            if (fluid.m_205070_(FluidTags.f_13132_)
                    && player.getPersistentData().m_128471_("iModeColdFeetActive")) {
                // Setting a return value cancels the original method; in every other case the
                // callback does nothing and vanilla logic decides.
                cir.setReturnValue(true);
            }
        }
    }
}
