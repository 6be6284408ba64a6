/*
 * Builds the tooltip for a blood item from data read through BloodIdentityData. It adds a dark red
 * owner line or a grey unidentified line, then a purple line when the stack is marked as werewolf
 * blood. When the flag's m_7050_() returns true, it also adds the raw entity type id and owner id
 * in grey.
 */
package com.nortevia.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class CursedBloodItem extends Item {
    public CursedBloodItem(Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // Exactly one of these two lines is added, depending on whether an owner name is present,
        // so it always comes first in this item's lines.
        BloodIdentityData.getOwnerName(stack)
                .ifPresentOrElse(
                        ownerName -> tooltip.add(Component.m_237113_("Cursed Blood of " + ownerName).m_130940_(ChatFormatting.DARK_RED)),
                        () -> tooltip.add(Component.m_237113_("Unidentified cursed blood").m_130940_(ChatFormatting.DARK_GRAY))
                );
        if (BloodIdentityData.isWerewolfBlood(stack)) {
            tooltip.add(Component.m_237113_("Werewolf source marked").m_130940_(ChatFormatting.DARK_PURPLE));
        }
        // The ids are printed raw, so each is added only if its Optional is present.
        if (flag.m_7050_()) {
            BloodIdentityData.getEntityTypeId(stack)
                    .ifPresent(typeId -> tooltip.add(Component.m_237113_(typeId).m_130940_(ChatFormatting.DARK_GRAY)));
            BloodIdentityData.getOwnerId(stack)
                    .ifPresent(ownerId -> tooltip.add(Component.m_237113_(ownerId.toString()).m_130940_(ChatFormatting.DARK_GRAY)));
        }
    }
}
