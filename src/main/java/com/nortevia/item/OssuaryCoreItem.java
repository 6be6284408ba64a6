/*
 * An item bound to one OssuaryCoreTier at construction; its display name and tooltip are both
 * built from that tier, and the fifth tier is treated as the maximum.
 */
package com.nortevia.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class OssuaryCoreItem extends Item {
    private final OssuaryCoreTier tier;

    public OssuaryCoreItem(Item.Properties properties, OssuaryCoreTier tier) {
        super(properties);
        this.tier = tier;
    }

    public OssuaryCoreTier tier() {
        return tier;
    }

    @Override
    public Component getName(ItemStack stack) {
        // The tier's label goes in as an argument to the translation key, and the whole name takes
        // the tier's color.
        return Component.translatable("item.imode.ossuary_core.named", this.tier.displayName()).withStyle(this.tier.color());
    }

    @Override
    public void appendHoverText(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // TIER_5 shows the maximum line in gold and every other tier shows the upgrade line in
        // gray, both added ahead of any default tooltip lines.
        tooltip.add(Component.translatable(this.tier == OssuaryCoreTier.TIER_5
                ? "tooltip.imode.ossuary_core.maximum"
                : "tooltip.imode.ossuary_core.upgrade")
            .withStyle(this.tier == OssuaryCoreTier.TIER_5 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        super.appendHoverText(stack, level, tooltip, flag);
    }
}
