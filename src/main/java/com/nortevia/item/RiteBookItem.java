/*
 * A written book whose title, author and pages are fixed at construction. ensureBookData rewrites
 * the vanilla written-book tag fields on default instances, inventory ticks, use and tooltips, so
 * edits to a stack never stick. Using it on the server sends that player an OpenRiteBookS2CPacket
 * with the full title and page components instead of calling the vanilla use, and records the
 * item-used statistic.
 */
package com.nortevia.item;

import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.OpenRiteBookS2CPacket;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.WrittenBookItem;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class RiteBookItem extends WrittenBookItem {
    private final String displayTitle;
    private final String internalTitle;
    private final String author;
    private final List<Component> pages;

    public RiteBookItem(Item.Properties properties, String displayTitle, String author, List<Component> pages) {
        super(properties);
        this.displayTitle = displayTitle;
        // The tag title is cut to its first 32 characters, the written-book title limit, while the
        // name and the packet keep the full title.
        this.internalTitle = displayTitle.length() <= 32 ? displayTitle : displayTitle.substring(0, 32);
        this.author = author;
        // An immutable copy, so later changes to the caller's list do not alter the pages.
        this.pages = List.copyOf(pages);
    }

    @Override
    public ItemStack getDefaultInstance() {
        ItemStack stack = super.getDefaultInstance();
        // Default instances come with the book tag already filled in.
        ensureBookData(stack);
        return stack;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean selected) {
        ensureBookData(stack);
        super.inventoryTick(stack, level, entity, slotId, selected);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        ensureBookData(stack);
        // Only the server sends the packet; the client still returns success, so the use registers
        // on both sides.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            IModeNetworking.RITUAL_FX_CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> serverPlayer),
                new OpenRiteBookS2CPacket(Component.literal(this.displayTitle), this.pages)
            );
            player.awardStat(Stats.ITEM_USED.get(this));
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public Component getName(ItemStack stack) {
        // Always the full display title, whatever title the stack's tag holds.
        return Component.literal(this.displayTitle);
    }

    @Override
    public void appendHoverText(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        ensureBookData(stack);
        // Only the book titled "The Codex" gets the guide line; every other book is described as a
        // recorded rite.
        tooltip.add(Component.literal(
            "The Codex".equals(this.displayTitle) ? "A living guide to iMode" : "A recorded rite"
        ).withStyle(ChatFormatting.DARK_PURPLE));
        super.appendHoverText(stack, level, tooltip, flag);
    }

    /**
     * Overwrites rather than fills in: each call replaces title, author, generation 0 and the
     * pages, and sets resolved so the pages count as already resolved. Each page is stored as its
     * JSON text form.
     */
    private void ensureBookData(ItemStack stack) {
        CompoundTag tag = stack.getOrCreateTag();
        tag.putString("title", this.internalTitle);
        tag.putString("author", this.author);
        tag.putInt("generation", 0);
        tag.putBoolean("resolved", true);
        ListTag pageTags = new ListTag();
        for (Component page : this.pages) {
            pageTags.add(StringTag.valueOf(Component.Serializer.toJson(page)));
        }
        tag.put("pages", pageTags);
    }
}
