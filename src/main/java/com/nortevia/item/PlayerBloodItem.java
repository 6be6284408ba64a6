/*
 * A blood item that, when used with a WEIRD_COIN in the other hand, hands off to
 * WeirdCoinItem.tryCreateBloodboundCoin with that coin hand; otherwise it behaves as a plain item.
 * Its tooltip reads owner and entity data through BloodIdentityData.
 */
package com.nortevia.item;

import com.nortevia.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class PlayerBloodItem extends Item {
    public PlayerBloodItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
        // The coin is looked for in whichever hand did not trigger the use.
        InteractionHand coinHand = usedHand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        if (player.getItemInHand(coinHand).is(ModItems.WEIRD_COIN.get())) {
            InteractionResult result = WeirdCoinItem.tryCreateBloodboundCoin(level, player, coinHand);
            // The used hand is read again after the coin call, so the result carries whatever
            // stack now sits in that hand.
            return new InteractionResultHolder<>(result, player.getItemInHand(usedHand));
        }
        return super.use(level, player, usedHand);
    }

    @Override
    public void appendHoverText(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // A known owner shows as dark red text, prefixed "Entity Blood of" when the stack is
        // marked as entity blood; with no owner the line reads "Unidentified blood".
        BloodIdentityData.getOwnerName(stack).ifPresentOrElse(name -> tooltip.add(Component.literal(
            (BloodIdentityData.isEntityBlood(stack) ? "Entity Blood of " : "Blood of ") + name
        ).withStyle(ChatFormatting.DARK_RED)), () -> tooltip.add(
            Component.literal("Unidentified blood").withStyle(ChatFormatting.DARK_GRAY)
        ));
        // Advanced tooltips add the raw entity type id and the owner id, each only when present.
        if (flag.isAdvanced()) {
            BloodIdentityData.getEntityTypeId(stack).ifPresent(typeId -> tooltip.add(
                Component.literal(typeId).withStyle(ChatFormatting.DARK_GRAY)
            ));
            BloodIdentityData.getOwnerId(stack).ifPresent(id -> tooltip.add(
                Component.literal(id.toString()).withStyle(ChatFormatting.DARK_GRAY)
            ));
        }
    }
}
