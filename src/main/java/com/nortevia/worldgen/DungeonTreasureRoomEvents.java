/*
 * Guards dungeon treasure rooms and handles their one-way transformation. When a room piece is
 * placed, initializePlacedRoom empties its braziers and puts a four-piece armor set on the trophy
 * pedestals. Until a room is marked cleansed, breaking a block inside it, or taking a displayed
 * armor piece, wipes the room's items and blocks and sets off explosions, while chests, pedestals
 * and stocked trays are sealed. Every CHECK_INTERVAL_TICKS the server tick keeps the braziers
 * emptied and lit only near players, and transforms a room once its trays hold three weird coins
 * and three netherite ingots. That transform swaps concrete colours and armor, then marks the room
 * cleansed in DungeonAreaTracker, which turns all the guards off.
 */
package com.nortevia.worldgen;

import com.nortevia.IMode;
import com.nortevia.block.RitualBrazierBlock;
import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.block.entity.RitualBrazierBlockEntity;
import com.nortevia.block.entity.TrophyPedestalBlockEntity;
import com.nortevia.block.entity.WitchChestBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemStackHandler;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DungeonTreasureRoomEvents {
    /**
     * Rooms are scanned only on game times that are multiples of 20, which bounds the cost of the
     * full-volume loops in the tick handler.
     */
    private static final int CHECK_INTERVAL_TICKS = 20;
    /**
     * Squared distance, so 36.0 means a radius of 6 blocks. A player 5 blocks away (25) lights a
     * brazier; one 7 blocks away (49) does not.
     */
    private static final double BRAZIER_LIGHT_DISTANCE_SQR = 36.0D;
    /**
     * Update-flags value passed to every block write in this class.
     */
    private static final int FLAGS = 50;

    private DungeonTreasureRoomEvents() {
    }

    /**
     * Runs per placed piece. Pieces whose template path matches neither treasure-room pattern
     * return early, and so do all pieces when dungeons are disabled.
     */
    public static void initializePlacedRoom(ServerLevel level, DungeonPlacedPiece placement) {
        if (!IModeFeatures.dungeonsEnabled()) {
            return;
        }

        TreasurePolarity polarity = polarityFromTemplate(placement.piece());
        if (polarity == null) {
            return;
        }

        List<BlockPos> pedestals = new ArrayList<>();
        // One pass over the placed piece's bounding box does two jobs: it resets braziers and
        // collects pedestal positions for the armor step below.
        for (BlockPos pos : BlockPos.m_121940_(placement.min(), placement.max())) {
            // The immutable form is what gets stored, so entries in the pedestal list stay fixed
            // after the loop moves on.
            BlockPos immutable = pos.m_7949_();
            BlockState state = level.m_8055_(immutable);
            if (state.m_60713_(ModBlocks.RITUAL_BRAZIER.get())) {
                BlockEntity blockEntity = level.m_7702_(immutable);
                if (blockEntity instanceof RitualBrazierBlockEntity brazier) {
                    // The brazier is put out without refunding, and then both of its slots are
                    // emptied, so a fresh room holds no fuel or offering inside braziers.
                    brazier.extinguishWithoutRefund();
                    ItemStackHandler handler = brazier.getItemHandler();
                    handler.setStackInSlot(0, ItemStack.f_41583_);
                    handler.setStackInSlot(1, ItemStack.f_41583_);
                }
                // LIT is checked for presence before it is read, so a brazier state without the
                // property is left untouched.
                if (state.m_61138_(RitualBrazierBlock.LIT) && state.m_61143_(RitualBrazierBlock.LIT)) {
                    level.m_7731_(immutable, state.m_61124_(RitualBrazierBlock.LIT, false), FLAGS);
                }
            }

            if (state.m_60713_(ModBlocks.TROPHY_PEDESTAL.get())) {
                pedestals.add(immutable);
            }
        }

        // Orders pedestals by height, then Z, then X. Armor index 0 (helmet) goes to the lowest
        // pedestal with the smallest Z and X, and the later pieces follow in that order.
        pedestals.sort(Comparator
                .comparingInt(Vec3i::m_123342_)
                .thenComparingInt(Vec3i::m_123343_)
                .thenComparingInt(Vec3i::m_123341_));

        ItemStack[] armor = initialArmorFor(polarity);
        // Fills at most min(4, pedestals) slots. A pedestal that already holds an item keeps it,
        // and that armor piece is skipped rather than moved to another pedestal.
        for (int i = 0; i < Math.min(armor.length, pedestals.size()); i++) {
            BlockEntity blockEntity = level.m_7702_(pedestals.get(i));
            if (blockEntity instanceof TrophyPedestalBlockEntity pedestal && !pedestal.hasStoredItem()) {
                pedestal.setStoredItem(armor[i]);
            }
        }

        // With only 3 pedestals found, boots are never placed and this warning is logged. Extra
        // pedestals beyond four stay empty without a warning.
        if (pedestals.size() < armor.length) {
            IMode.LOGGER.warn("Treasure room {} only had {} trophy pedestals; expected 4",
                    placement.piece().structureId(),
                    pedestals.size());
        }
    }

    /**
     * Runs at highest priority so the break is cancelled ahead of lower-priority listeners.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!IModeFeatures.dungeonsEnabled()) {
            return;
        }

        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        BlockPos pos = event.getPos();
        Optional<DungeonAreaTracker.Area> area = DungeonAreaTracker.treasureRoomContaining(level, pos);
        // A cleansed room, or a position outside every treasure room, leaves the break alone.
        if (area.isEmpty() || DungeonAreaTracker.isTreasureRoomCleansed(level, area.get())) {
            return;
        }

        event.setCanceled(true);
        warn(event.getPlayer(), "The cursed treasury rejects theft.");
        // The break is both cancelled and punished: the whole room is cleared, not just the
        // targeted block.
        detonateAndDelete(level, area.get());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!IModeFeatures.dungeonsEnabled()) {
            return;
        }

        // Only main-hand interactions are examined; off-hand events return here before any check.
        if (!(event.getLevel() instanceof ServerLevel level) || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        BlockPos pos = event.getPos();
        Optional<DungeonAreaTracker.Area> area = DungeonAreaTracker.treasureRoomContaining(level, pos);
        if (area.isEmpty() || DungeonAreaTracker.isTreasureRoomCleansed(level, area.get())) {
            return;
        }

        BlockState state = level.m_8055_(pos);
        BlockEntity blockEntity = level.m_7702_(pos);
        ItemStack held = event.getEntity().m_21120_(event.getHand());

        // Checked first so that touching a pedestal that still shows treasure armor detonates the
        // room instead of merely being blocked by the seal rule below.
        if (state.m_60713_(ModBlocks.TROPHY_PEDESTAL.get())
                && blockEntity instanceof TrophyPedestalBlockEntity pedestal
                && pedestal.hasStoredItem() && isTreasureArmor(pedestal.getStoredItem())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
            warn(event.getEntity(), "The relics were taken before the offering was paid.");
            detonateAndDelete(level, area.get());
            return;
        }

        // Storage blocks, and pedestals that failed the armor check above, are blocked without
        // punishment. CONSUME as the result keeps the click from being handled further.
        if (isStorageBlock(state) || state.m_60713_(ModBlocks.TROPHY_PEDESTAL.get())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
            warn(event.getEntity(), "The treasure is sealed until the room is transformed.");
            return;
        }

        // Tray clicks are cancelled only when the tray holds an item and the held stack passes
        // m_41619_; other tray clicks fall through, so this handler does not block them.
        if (state.m_60713_(ModBlocks.OFFERING_TRAY.get())
                && blockEntity instanceof OfferingTrayBlockEntity tray
                && tray.hasStoredItem() && held.m_41619_()) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
            warn(event.getEntity(), "Offerings cannot be reclaimed while the treasury is sealed.");
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (!IModeFeatures.dungeonsEnabled()) {
            return;
        }

        // Only the END phase on a server level is processed, so each qualifying tick does the work
        // once per level.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        if (level.m_46467_() % CHECK_INTERVAL_TICKS != 0L) {
            return;
        }

        for (DungeonAreaTracker.Area area : DungeonAreaTracker.treasureRooms(level)) {
            // Cleansed rooms are skipped, so transformRoom runs at most once per room for as long
            // as the tracker keeps the cleansed mark.
            if (DungeonAreaTracker.isTreasureRoomCleansed(level, area)) {
                continue;
            }

            // Braziers are reset before the offering check, so the transform that follows sees the
            // brazier states this pass wrote.
            tickCursedBraziers(level, area);
            if (hasCleanseOfferings(level, area)) {
                transformRoom(level, area);
            }
        }
    }

    /**
     * Keeps cursed braziers unusable: each pass empties their slots, then LIT follows whether any
     * player in the level is within 6 blocks of the block centre.
     */
    private static void tickCursedBraziers(ServerLevel level, DungeonAreaTracker.Area area) {
        for (BlockPos pos : BlockPos.m_121976_(area.minX(), area.minY(), area.minZ(), area.maxX(), area.maxY(), area.maxZ())) {
            BlockState state = level.m_8055_(pos);
            if (!state.m_60713_(ModBlocks.RITUAL_BRAZIER.get())) {
                continue;
            }

            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof RitualBrazierBlockEntity brazier) {
                brazier.extinguishWithoutRefund();
                ItemStackHandler handler = brazier.getItemHandler();
                handler.setStackInSlot(0, ItemStack.f_41583_);
                handler.setStackInSlot(1, ItemStack.f_41583_);
            }

            boolean shouldLight = hasPlayerWithin(level, pos, BRAZIER_LIGHT_DISTANCE_SQR);
            // Writes only when LIT differs from the wanted value, so a brazier that is already
            // right gets no block update every 20 ticks.
            if (state.m_61138_(RitualBrazierBlock.LIT) && state.m_61143_(RitualBrazierBlock.LIT) != shouldLight) {
                level.m_7731_(pos, state.m_61124_(RitualBrazierBlock.LIT, shouldLight), FLAGS);
            }
        }
    }

    /**
     * Counts trays by the single stack each holds, so one tray counts once regardless of stack
     * size. Five coin trays and two ingot trays return false; three of each return true.
     */
    private static boolean hasCleanseOfferings(ServerLevel level, DungeonAreaTracker.Area area) {
        int weirdCoins = 0;
        int netheriteIngots = 0;

        for (BlockPos pos : BlockPos.m_121976_(area.minX(), area.minY(), area.minZ(), area.maxX(), area.maxY(), area.maxZ())) {
            if (!(level.m_7702_(pos) instanceof OfferingTrayBlockEntity tray) || !tray.hasStoredItem()) {
                continue;
            }

            ItemStack stack = tray.getStoredItem();
            if (stack.m_150930_(ModItems.WEIRD_COIN.get())) {
                weirdCoins++;
            } else if (stack.m_150930_(Items.f_42418_)) {
                netheriteIngots++;
            }
        }

        // Trays holding any other item are ignored rather than blocking the cleanse.
        return weirdCoins >= 3 && netheriteIngots >= 3;
    }

    /**
     * Expects hasCleanseOfferings to have just returned true. Polarity comes from the concrete now
     * in the room, not from the template, so it is read before any concrete is swapped.
     */
    private static void transformRoom(ServerLevel level, DungeonAreaTracker.Area area) {
        TreasurePolarity polarity = detectPolarity(level, area);
        int weirdCoinsToConsume = 3;
        int netheriteToConsume = 3;

        for (BlockPos pos : BlockPos.m_121976_(area.minX(), area.minY(), area.minZ(), area.maxX(), area.maxY(), area.maxZ())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof OfferingTrayBlockEntity tray && tray.hasStoredItem()) {
                ItemStack stack = tray.getStoredItem();
                // Exactly three coin trays and three ingot trays are emptied, taken in scan order;
                // further offering trays keep their items.
                if (weirdCoinsToConsume > 0 && stack.m_150930_(ModItems.WEIRD_COIN.get())) {
                    tray.removeStoredItem();
                    weirdCoinsToConsume--;
                } else if (netheriteToConsume > 0 && stack.m_150930_(Items.f_42418_)) {
                    tray.removeStoredItem();
                    netheriteToConsume--;
                }
            }

            // The state is read after the tray step, which changes tray contents but not this
            // block's state, so one scan can both consume offerings and recolour concrete.
            BlockState state = level.m_8055_(pos);
            // Only the majority colour found by detectPolarity is flipped; concrete of the other
            // colour is left as it was, so afterwards the room shows a single colour.
            if (polarity == TreasurePolarity.BLACK_TO_WHITE && state.m_60713_(Blocks.f_50505_)) {
                level.m_7731_(pos, Blocks.f_50542_.m_49966_(), FLAGS);
            } else if (polarity == TreasurePolarity.WHITE_TO_BLACK && state.m_60713_(Blocks.f_50542_)) {
                level.m_7731_(pos, Blocks.f_50505_.m_49966_(), FLAGS);
            }

            // Sets LIT to false on every brazier that has the property, whether or not it was lit.
            if (state.m_60713_(ModBlocks.RITUAL_BRAZIER.get()) && state.m_61138_(RitualBrazierBlock.LIT)) {
                level.m_7731_(pos, state.m_61124_(RitualBrazierBlock.LIT, false), FLAGS);
            }
        }

        replaceArmorDisplays(level, area, polarity);
        // Marking happens after the armor swap; from here on the tick, break and click handlers
        // all return early for this room.
        DungeonAreaTracker.markTreasureRoomCleansed(level, area);

        Component message = polarity == TreasurePolarity.BLACK_TO_WHITE
                ? Component.m_237113_("The cursed treasury has been purified.").m_130940_(ChatFormatting.AQUA)
                : Component.m_237113_("The holy treasury has been corrupted.").m_130940_(ChatFormatting.DARK_PURPLE);
        // Only players whose block position lies inside the area receive the result message.
        for (ServerPlayer player : level.m_6907_()) {
            if (area.contains(player.m_20183_())) {
                player.m_5661_(message, true);
            }
        }
    }

    /**
     * Converts each displayed armor piece of the starting set to its opposite set and records
     * which of the four slots were seen. Pedestals holding any other item are left unchanged.
     */
    private static void replaceArmorDisplays(ServerLevel level, DungeonAreaTracker.Area area, TreasurePolarity polarity) {
        boolean helmet = false;
        boolean chestplate = false;
        boolean leggings = false;
        boolean boots = false;

        for (BlockPos pos : BlockPos.m_121976_(area.minX(), area.minY(), area.minZ(), area.maxX(), area.maxY(), area.maxZ())) {
            if (!(level.m_7702_(pos) instanceof TrophyPedestalBlockEntity pedestal) || !pedestal.hasStoredItem()) {
                continue;
            }

            ItemStack displayed = pedestal.getStoredItem();
            if (polarity == TreasurePolarity.BLACK_TO_WHITE) {
                if (displayed.m_150930_(ModItems.CORRUPTED_HELMET.get())) {
                    pedestal.setStoredItem(new ItemStack(ModItems.HOLY_HELMET.get()));
                    helmet = true;
                } else if (displayed.m_150930_(ModItems.CORRUPTED_CHESTPLATE.get())) {
                    pedestal.setStoredItem(new ItemStack(ModItems.HOLY_CHESTPLATE.get()));
                    chestplate = true;
                } else if (displayed.m_150930_(ModItems.CORRUPTED_LEGGINGS.get())) {
                    pedestal.setStoredItem(new ItemStack(ModItems.HOLY_LEGGINGS.get()));
                    leggings = true;
                } else if (displayed.m_150930_(ModItems.CORRUPTED_BOOTS.get())) {
                    pedestal.setStoredItem(new ItemStack(ModItems.HOLY_BOOTS.get()));
                    boots = true;
                }
            } else {
                if (displayed.m_150930_(ModItems.HOLY_HELMET.get())) {
                    pedestal.setStoredItem(new ItemStack(ModItems.CORRUPTED_HELMET.get()));
                    helmet = true;
                } else if (displayed.m_150930_(ModItems.HOLY_CHESTPLATE.get())) {
                    pedestal.setStoredItem(new ItemStack(ModItems.CORRUPTED_CHESTPLATE.get()));
                    chestplate = true;
                } else if (displayed.m_150930_(ModItems.HOLY_LEGGINGS.get())) {
                    pedestal.setStoredItem(new ItemStack(ModItems.CORRUPTED_LEGGINGS.get()));
                    leggings = true;
                } else if (displayed.m_150930_(ModItems.HOLY_BOOTS.get())) {
                    pedestal.setStoredItem(new ItemStack(ModItems.CORRUPTED_BOOTS.get()));
                    boots = true;
                }
            }
        }

        // One warning covers any missing piece. A room with two helmets and no boots still logs,
        // because helmet is set but boots is not.
        if (!helmet || !chestplate || !leggings || !boots) {
            IMode.LOGGER.warn("Treasure room {} did not contain a full {} armor display to transform", area.center(),
                    polarity.initialArmorName());
        }
    }

    /**
     * Item deletion brackets the destruction: the first pass removes loose items before anything
     * changes, and the final pass removes whatever is dropped during the explosions and block
     * clearing.
     */
    private static void detonateAndDelete(ServerLevel level, DungeonAreaTracker.Area area) {
        deleteLooseItems(level, area);
        // Inventories are emptied before the explosions and block removal, so containers and
        // displays have no contents left to spill.
        clearBlockEntityInventories(level, area);

        BlockPos center = area.center();
        // One strength-7 blast 2 blocks above the centre, then four strength-4 blasts near the
        // corners. With minX 0 and maxX 20 they sit at x 4.5 and 16.5, equally inset from both
        // edges, and likewise on Z.
        level.m_254849_(null, center.m_123341_() + 0.5D, center.m_123342_() + 2.0D, center.m_123343_() + 0.5D,
                7.0F, Level.ExplosionInteraction.NONE);
        level.m_254849_(null, area.minX() + 4.5D, area.minY() + 2.0D, area.minZ() + 4.5D,
                4.0F, Level.ExplosionInteraction.NONE);
        level.m_254849_(null, area.maxX() - 3.5D, area.minY() + 2.0D, area.minZ() + 4.5D,
                4.0F, Level.ExplosionInteraction.NONE);
        level.m_254849_(null, area.minX() + 4.5D, area.minY() + 2.0D, area.maxZ() - 3.5D,
                4.0F, Level.ExplosionInteraction.NONE);
        level.m_254849_(null, area.maxX() - 3.5D, area.minY() + 2.0D, area.maxZ() - 3.5D,
                4.0F, Level.ExplosionInteraction.NONE);

        // Every block in the box is then replaced with the f_50016_ default state. Positions
        // passing m_60795_ and f_50752_ blocks are skipped, so they are neither written nor
        // updated.
        for (BlockPos pos : BlockPos.m_121976_(area.minX(), area.minY(), area.minZ(), area.maxX(), area.maxY(), area.maxZ())) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_() || state.m_60713_(Blocks.f_50752_)) {
                continue;
            }
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), FLAGS);
        }

        deleteLooseItems(level, area);
    }

    /**
     * Chooses one clearing method per block entity in an else-if chain. Trays and pedestals drop
     * their single stored item, braziers are put out and emptied, and WitchChestBlockEntity is
     * matched before the general Container case.
     */
    private static void clearBlockEntityInventories(ServerLevel level, DungeonAreaTracker.Area area) {
        for (BlockPos pos : BlockPos.m_121976_(area.minX(), area.minY(), area.minZ(), area.maxX(), area.maxY(), area.maxZ())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof OfferingTrayBlockEntity tray && tray.hasStoredItem()) {
                tray.removeStoredItem();
            } else if (blockEntity instanceof TrophyPedestalBlockEntity pedestal && pedestal.hasStoredItem()) {
                pedestal.removeStoredItem();
            } else if (blockEntity instanceof RitualBrazierBlockEntity brazier) {
                brazier.extinguishWithoutRefund();
                ItemStackHandler handler = brazier.getItemHandler();
                handler.setStackInSlot(0, ItemStack.f_41583_);
                handler.setStackInSlot(1, ItemStack.f_41583_);
            } else if (blockEntity instanceof WitchChestBlockEntity chest) {
                chest.m_6211_();
            } else if (blockEntity instanceof Container container) {
                container.m_6211_();
            }
        }
    }

    private static void deleteLooseItems(ServerLevel level, DungeonAreaTracker.Area area) {
        // The max corner gets +1 so the box covers the full last block. It is then widened by 2.0,
        // so items scattered just outside the walls are also removed.
        AABB box = new AABB(area.minX(), area.minY(), area.minZ(), area.maxX() + 1.0D, area.maxY() + 1.0D, area.maxZ() + 1.0D)
                .m_82400_(2.0D);
        for (ItemEntity item : level.m_45976_(ItemEntity.class, box)) {
            item.m_146870_();
        }
    }

    /**
     * Majority vote over concrete in the area. On a tie, or when there is no concrete at all, the
     * result is BLACK_TO_WHITE.
     */
    private static TreasurePolarity detectPolarity(ServerLevel level, DungeonAreaTracker.Area area) {
        int blackConcrete = 0;
        int whiteConcrete = 0;

        for (BlockPos pos : BlockPos.m_121976_(area.minX(), area.minY(), area.minZ(), area.maxX(), area.maxY(), area.maxZ())) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60713_(Blocks.f_50505_)) {
                blackConcrete++;
            } else if (state.m_60713_(Blocks.f_50542_)) {
                whiteConcrete++;
            }
        }

        return whiteConcrete > blackConcrete ? TreasurePolarity.WHITE_TO_BLACK : TreasurePolarity.BLACK_TO_WHITE;
    }

    /**
     * Returns null for templates that are not treasure rooms; initializePlacedRoom relies on that
     * null to skip the piece.
     */
    private static TreasurePolarity polarityFromTemplate(DungeonPiece piece) {
        String path = piece.structureId().m_135815_();
        if (path.contains("dg_treasure_room_black_")) {
            return TreasurePolarity.BLACK_TO_WHITE;
        }
        if (path.contains("dg_treasure_room_white_")) {
            return TreasurePolarity.WHITE_TO_BLACK;
        }
        return null;
    }

    /**
     * The order helmet, chestplate, leggings, boots must match the pedestal sort in
     * initializePlacedRoom. Any polarity other than WHITE_TO_BLACK gets the corrupted set.
     */
    private static ItemStack[] initialArmorFor(TreasurePolarity polarity) {
        if (polarity == TreasurePolarity.WHITE_TO_BLACK) {
            return new ItemStack[]{
                    new ItemStack(ModItems.HOLY_HELMET.get()),
                    new ItemStack(ModItems.HOLY_CHESTPLATE.get()),
                    new ItemStack(ModItems.HOLY_LEGGINGS.get()),
                    new ItemStack(ModItems.HOLY_BOOTS.get())
            };
        }
        return new ItemStack[]{
                new ItemStack(ModItems.CORRUPTED_HELMET.get()),
                new ItemStack(ModItems.CORRUPTED_CHESTPLATE.get()),
                new ItemStack(ModItems.CORRUPTED_LEGGINGS.get()),
                new ItemStack(ModItems.CORRUPTED_BOOTS.get())
        };
    }

    /**
     * Decides which blocks onRightClickBlock seals while the room is cursed.
     */
    private static boolean isStorageBlock(BlockState state) {
        return state.m_60713_(Blocks.f_50087_)
                || state.m_60713_(Blocks.f_50325_)
                || state.m_60713_(Blocks.f_50618_)
                || state.m_60713_(ModBlocks.WITCH_CHEST.get());
    }

    /**
     * Covers both sets, so a pedestal showing either the starting or the transformed armor
     * triggers detonation while the room is still uncleansed.
     */
    private static boolean isTreasureArmor(ItemStack stack) {
        return stack.m_150930_(ModItems.CORRUPTED_HELMET.get())
                || stack.m_150930_(ModItems.CORRUPTED_CHESTPLATE.get())
                || stack.m_150930_(ModItems.CORRUPTED_LEGGINGS.get())
                || stack.m_150930_(ModItems.CORRUPTED_BOOTS.get())
                || stack.m_150930_(ModItems.HOLY_HELMET.get())
                || stack.m_150930_(ModItems.HOLY_CHESTPLATE.get())
                || stack.m_150930_(ModItems.HOLY_LEGGINGS.get())
                || stack.m_150930_(ModItems.HOLY_BOOTS.get());
    }

    /**
     * Checks every player in the level against the block centre and stops at the first one within
     * range; with no players it returns false.
     */
    private static boolean hasPlayerWithin(ServerLevel level, BlockPos pos, double distanceSqr) {
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= distanceSqr) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sent as a red message with the true flag passed to m_5661_.
     */
    private static void warn(Player player, String message) {
        player.m_5661_(Component.m_237113_(message).m_130940_(ChatFormatting.RED), true);
    }

    /**
     * BLACK_TO_WHITE turns the corrupted starting set into the holy one and WHITE_TO_BLACK does
     * the reverse; initialArmorName is used only in the incomplete-display warning.
     */
    private enum TreasurePolarity {
        BLACK_TO_WHITE("corrupted"),
        WHITE_TO_BLACK("holy");

        private final String initialArmorName;

        TreasurePolarity(String initialArmorName) {
            this.initialArmorName = initialArmorName;
        }

        private String initialArmorName() {
            return initialArmorName;
        }
    }
}
