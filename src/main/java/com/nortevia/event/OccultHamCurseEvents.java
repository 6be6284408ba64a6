/*
 * Keeps the occult ham bound to the player's own inventory and removes it on death. Death drops of
 * a player are filtered, and both the old and new player objects are stripped during a death
 * clone. Every server tick, any ham found in a slot of the open menu that is not the player's
 * inventory is pulled back into the inventory. Using a held ham on an entity is cancelled for both
 * interaction event kinds.
 */
package com.nortevia.event;

import com.nortevia.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class OccultHamCurseEvents {
    private OccultHamCurseEvents() {}

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        // Only player deaths are filtered; a ham dropped by any other entity still falls.
        event.getDrops().removeIf(drop -> drop.m_32055_().m_150930_(ModItems.OCCULT_HAM.get()));
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Clones that do not come from a death are skipped, so the ham survives those transfers.
        if (!event.isWasDeath()) return;
        removeAllOccultHams(event.getOriginal());
        // Clearing both copies ensures that no ham carries over into the respawned player,
        // whatever was copied between them.
        removeAllOccultHams(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;

        for (Slot slot : player.f_36096_.f_38839_) {
            // Slots backed by the player's own inventory are skipped, as are empty ones, so only
            // slots of containers or other menu parts are checked.
            if (slot.f_40218_ == player.m_150109_() || !slot.m_6657_()) continue;
            ItemStack stack = slot.m_7993_();
            if (!stack.m_150930_(ModItems.OCCULT_HAM.get())) continue;

            // Takes the whole stack out of the foreign slot.
            ItemStack removed = slot.m_6201_(stack.m_41613_());
            // When the inventory will not accept the stack, it goes into the selected hotbar slot
            // if that slot is empty; otherwise it is put back into the foreign slot, and the check
            // repeats on the next tick.
            if (!player.m_150109_().m_36054_(removed)) {
                ItemStack selected = player.m_150109_().m_8020_(player.m_150109_().f_35977_);
                if (selected.m_41619_()) player.m_150109_().m_6836_(player.m_150109_().f_35977_, removed);
                else slot.m_5852_(removed);
            }
            // The slot is marked changed and the menu is synced after each move, so the client
            // sees the ham leave the container.
            slot.m_6654_();
            player.f_36096_.m_38946_();
        }
    }

    @SubscribeEvent
    public static void onEntityUse(PlayerInteractEvent.EntityInteract event) {
        if (event.getItemStack().m_150930_(ModItems.OCCULT_HAM.get())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onSpecificEntityUse(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getItemStack().m_150930_(ModItems.OCCULT_HAM.get())) event.setCanceled(true);
    }

    /**
     * Clears matching stacks from each of the inventory's three stack lists and from the menu's
     * carried cursor stack. The inventory is then marked changed and the menu is synced.
     */
    private static void removeAllOccultHams(Player player) {
        for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
            if (player.m_150109_().f_35974_.get(i).m_150930_(ModItems.OCCULT_HAM.get())) {
                player.m_150109_().f_35974_.set(i, ItemStack.f_41583_);
            }
        }
        for (int i = 0; i < player.m_150109_().f_35975_.size(); i++) {
            if (player.m_150109_().f_35975_.get(i).m_150930_(ModItems.OCCULT_HAM.get())) {
                player.m_150109_().f_35975_.set(i, ItemStack.f_41583_);
            }
        }
        for (int i = 0; i < player.m_150109_().f_35976_.size(); i++) {
            if (player.m_150109_().f_35976_.get(i).m_150930_(ModItems.OCCULT_HAM.get())) {
                player.m_150109_().f_35976_.set(i, ItemStack.f_41583_);
            }
        }
        if (player.f_36096_.m_142621_().m_150930_(ModItems.OCCULT_HAM.get())) {
            player.f_36096_.m_142503_(ItemStack.f_41583_);
        }
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
    }
}
