/*
 * Provides a coin item whose binding is the blood identity stored by BloodIdentityData. Its static
 * helpers only delegate, so a coin counts as bound exactly when its stack carries an owner UUID.
 * The tooltip shows the bound name or an Unbound notice, and adds the raw UUID when flag.m_7050_()
 * holds.
 */
package com.nortevia.item;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class BloodboundCoinItem extends Item {
    public BloodboundCoinItem(Properties properties) {
        super(properties);
    }

    public static boolean isBound(ItemStack stack) {
        return BloodIdentityData.hasOwner(stack);
    }

    /**
     * The returned id can belong to any entity bound through bindToEntity, not only a player.
     */
    public static Optional<UUID> getBoundPlayerId(ItemStack stack) {
        return BloodIdentityData.getOwnerId(stack);
    }

    public static Optional<String> getBoundPlayerName(ItemStack stack) {
        return BloodIdentityData.getOwnerName(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // The branch keys on the stored name, not the UUID, so a stack with an owner UUID but no
        // name reads Unbound even though isBound returns true.
        Optional<String> boundName = getBoundPlayerName(stack);
        if (boundName.isPresent()) {
            tooltip.add(Component.m_237113_("Bound to: " + boundName.get()).m_130940_(ChatFormatting.GOLD));
            tooltip.add(Component.m_237113_("Carries the target's blood identity").m_130940_(ChatFormatting.DARK_RED));
        } else {
            tooltip.add(Component.m_237113_("Unbound").m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237113_("Cannot target a player").m_130940_(ChatFormatting.DARK_GRAY));
        }

        if (flag.m_7050_()) {
            getBoundPlayerId(stack).ifPresent(id -> tooltip.add(
                    Component.m_237113_(id.toString()).m_130940_(ChatFormatting.DARK_GRAY)
            ));
        }
    }
}
