/*
 * Holds a necromancy body type and an ossuary core tier, both fixed when the item is constructed
 * and exposed through accessors. The display name is coloured by the tier, and the tooltip shows
 * the body, the preservation quality and a rite-anchor line.
 */
package com.nortevia.item;

import com.nortevia.necromancy.NecromancyBodyType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class ConstructItem extends Item {
    private final NecromancyBodyType bodyType;
    private final OssuaryCoreTier tier;

    public ConstructItem(Properties properties, NecromancyBodyType bodyType, OssuaryCoreTier tier) {
        super(properties);
        this.bodyType = bodyType;
        this.tier = tier;
    }

    public NecromancyBodyType bodyType() {
        return bodyType;
    }

    public OssuaryCoreTier coreTier() {
        return tier;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // The name text comes from this item's translation key for the stack; the tier supplies
        // only its colour.
        return Component.m_237115_(this.m_5671_(stack)).m_130940_(tier.color());
    }

    private Component bodyDisplayName() {
        // HUMAN bodies are shown as a literal "Zombie" instead of the body type's own display
        // name.
        return bodyType == NecromancyBodyType.HUMAN ? Component.m_237113_("Zombie") : bodyType.displayNameComponent();
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237110_("tooltip.imode.construct.body", bodyDisplayName())
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip.imode.construct.quality", tier.preservationTier().displayNameComponent())
                .m_130940_(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.m_237115_("tooltip.imode.construct.rite_anchor")
                .m_130940_(ChatFormatting.DARK_GREEN));
        // The construct lines come before any lines the superclass adds.
        super.m_7373_(stack, level, tooltip, flag);
    }
}
