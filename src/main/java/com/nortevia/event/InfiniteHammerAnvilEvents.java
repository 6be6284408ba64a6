/*
 * Lets the infinite hammer, placed in an anvil's right slot, repair the left item by a percentage
 * for one level and use up one of its stages. The anvil update handler computes the output and
 * records a pending repair per player; the repair handler checks the finished repair against that
 * record and queues a copy of the hammer with a stage spent, which the player tick hands back. The
 * player tick also regenerates stages on a hammer sitting in an open anvil, and logout clears the
 * record and returns any queued hammer. Both maps are keyed by player UUID and shared across these
 * handlers.
 */
package com.nortevia.event;

import com.nortevia.item.InfiniteHammerItem;
import com.nortevia.registry.ModItems;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AnvilRepairEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class InfiniteHammerAnvilEvents {
    /**
     * Holds what the last anvil update computed for each player, so a finished repair can be
     * matched to it.
     */
    private static final Map<UUID, PendingRepair> PENDING_REPAIRS = new ConcurrentHashMap<>();
    /**
     * Hammers waiting to be handed back on the player's next tick, at most one per player.
     */
    private static final Map<UUID, ItemStack> DEFERRED_HAMMER_RETURNS = new ConcurrentHashMap<>();

    private InfiniteHammerAnvilEvents() {
    }

    /**
     * Lowest priority lets this output and cost override those set by other listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        Player player = event.getPlayer();
        if (player.m_9236_().m_5776_()) {
            return;
        }

        ItemStack target = event.getLeft();
        ItemStack hammer = event.getRight();
        UUID playerId = player.m_20148_();
        if (!hammer.m_150930_(ModItems.INFINITE_HAMMER.get())) {
            PENDING_REPAIRS.remove(playerId);
            return;
        }

        InfiniteHammerItem.initialize(hammer, player.m_9236_());
        // With a hammer on the right but an unrepairable, undamaged or forbidden left item, or no
        // stages left, the event is cancelled, so no other anvil result is offered.
        if (target.m_41619_()
                || isForbiddenTarget(target)
                || !target.m_41763_()
                || target.m_41773_() <= 0
                || InfiniteHammerItem.stages(hammer) <= 0) {
            PENDING_REPAIRS.remove(playerId);
            event.setCanceled(true);
            return;
        }

        int percent = InfiniteHammerItem.nextRepairPercent(hammer);
        int maximumDurability = target.m_41776_();
        // For example, max durability 250 at 10 percent repairs ceil(25.0) = 25; a 1 percent
        // repair on a 50-durability item still gives at least 1.
        int repairAmount = Math.max(1, (int) Math.ceil(maximumDurability * (percent / 100.0)));
        // Damage is clamped at zero, so damage 10 with a 25 repair gives a fully repaired item.
        int repairedDamage = Math.max(0, target.m_41773_() - repairAmount);
        ItemStack output = target.m_41777_();
        output.m_41721_(repairedDamage);
        applyRequestedName(output, event.getName());

        event.setOutput(output);
        event.setCost(1);
        event.setMaterialCost(1);
        PENDING_REPAIRS.put(playerId, new PendingRepair(target.m_41720_(), target.m_41773_(), repairedDamage, InfiniteHammerItem.stages(hammer)));
    }

    @SubscribeEvent
    public static void onAnvilRepair(AnvilRepairEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().m_5776_()) {
            return;
        }

        // The record is removed before any check, so an old entry never carries over to a later
        // repair.
        PendingRepair pending = PENDING_REPAIRS.remove(player.m_20148_());
        if (!event.getRight().m_150930_(ModItems.INFINITE_HAMMER.get())) {
            return;
        }

        ItemStack left = event.getLeft();
        ItemStack output = event.getOutput();
        ItemStack hammer = event.getRight();
        boolean repairedByHammer = !isForbiddenTarget(left)
                && left.m_41763_()
                && left.m_41720_() == output.m_41720_()
                && left.m_41773_() > output.m_41773_()
                && InfiniteHammerItem.stages(hammer) > 0;
        if (!repairedByHammer) {
            return;
        }

        // A missing record still lets the repair through; only a record that disagrees on item,
        // damage before and after, or stage count blocks the returned hammer.
        if (pending != null
                && (left.m_41720_() != pending.targetItem()
                || left.m_41773_() != pending.originalDamage()
                || output.m_41773_() != pending.repairedDamage()
                || InfiniteHammerItem.stages(hammer) != pending.hammerStage())) {
            return;
        }

        // The anvil consumes the hammer; a copy with one stage spent is handed back on the next tick.
        ItemStack returnedHammer = hammer.m_41777_();
        // The copy is set to a count of one before a stage is spent from it.
        returnedHammer.m_41764_(1);
        InfiniteHammerItem.consumeStage(returnedHammer, player.m_9236_());
        DEFERRED_HAMMER_RETURNS.put(player.m_20148_(), returnedHammer);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        ItemStack returnedHammer = DEFERRED_HAMMER_RETURNS.remove(player.m_20148_());
        if (returnedHammer != null && !returnedHammer.m_41619_()) {
            returnHammer(player, returnedHammer);
        }

        // The queued hammer is returned before this check, so it comes back even after the anvil
        // is closed.
        if (!(player.f_36096_ instanceof AnvilMenu)) {
            return;
        }

        Slot hammerSlot = player.f_36096_.m_38853_(1);
        ItemStack hammer = hammerSlot.m_7993_();
        // Slot 1 is the anvil's right input; when regeneration reports a change, the slot and menu
        // are refreshed so the shown hammer updates.
        if (hammer.m_150930_(ModItems.INFINITE_HAMMER.get()) && InfiniteHammerItem.tickRegeneration(hammer, player.m_9236_())) {
            hammerSlot.m_6654_();
            player.f_36096_.m_6199_(hammerSlot.f_40218_);
            player.f_36096_.m_38946_();
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Both map entries are removed, so nothing stays keyed to a player who has left.
        PENDING_REPAIRS.remove(event.getEntity().m_20148_());
        ItemStack returnedHammer = DEFERRED_HAMMER_RETURNS.remove(event.getEntity().m_20148_());
        if (returnedHammer != null && event.getEntity() instanceof ServerPlayer player) {
            returnHammer(player, returnedHammer);
        }
    }

    private static void returnHammer(ServerPlayer player, ItemStack hammer) {
        // The hammer goes back into the anvil's right slot if that slot is empty and accepts it;
        // otherwise it goes to the inventory, or is dropped if that fails.
        if (player.f_36096_ instanceof AnvilMenu) {
            Slot hammerSlot = player.f_36096_.m_38853_(1);
            if (!hammerSlot.m_6657_() && hammerSlot.m_5857_(hammer)) {
                hammerSlot.m_5852_(hammer);
                hammerSlot.m_6654_();
                player.f_36096_.m_38946_();
                return;
            }
        }
        if (!player.m_150109_().m_36054_(hammer)) {
            player.m_36176_(hammer, false);
        }
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
    }

    private static boolean isForbiddenTarget(ItemStack stack) {
        return stack.m_150930_(ModItems.INFINITE_HAMMER.get()) || stack.m_150930_(ModItems.OCCULT_HAM.get());
    }

    private static void applyRequestedName(ItemStack output, String requestedName) {
        // A null name leaves the output's name as it is, while a blank one removes any custom
        // name.
        if (requestedName == null) {
            return;
        }
        if (requestedName.isBlank()) {
            if (output.m_41788_()) {
                output.m_41787_();
            }
            return;
        }
        // A custom name is set only when the text differs from the current display name.
        if (!requestedName.equals(output.m_41786_().getString())) {
            output.m_41714_(Component.m_237113_(requestedName));
        }
    }

    /**
     * Snapshot of the update's inputs and result, used to check that the repair taken is the one
     * computed.
     */
    private record PendingRepair(Item targetItem, int originalDamage, int repairedDamage, int hammerStage) {
    }

}
