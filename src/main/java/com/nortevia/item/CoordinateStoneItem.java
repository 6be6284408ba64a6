/*
 * Keeps a stone's target in its item stack tag and changes it through use events. The string under
 * MODE picks how the other keys are read: PURPLE holds one point, CYAN holds two corners in one
 * dimension, RED holds a player UUID and name, and GREY holds nothing. A pending-structure flag
 * marks a stone whose location must still be searched for. Every setter calls clearData first so
 * keys from an earlier mode never linger, then setMode writes the mode name and its
 * CustomModelData together. Both use handlers try the same paths in order: resolve a pending
 * search, then the m_6144_ branch, then show the target, and they write only when m_5776_ is
 * false.
 */
package com.nortevia.item;

import com.nortevia.ritual.CoordinateStoneTarget;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.jetbrains.annotations.Nullable;

/**
 * All state lives in the stack tag and the helpers are static, so other code can read or set a
 * stone's target without an item instance.
 */
public class CoordinateStoneItem extends Item {
    /**
     * Holds the enum constant's name; getMode parses it back with valueOf.
     */
    private static final String MODE = "CoordinateStoneMode";

    /**
     * The A point keys serve both the PURPLE target and the first CYAN corner.
     */
    private static final String DIMENSION_A = "CoordinateDimensionA";
    private static final String AX = "CoordinateAX";
    private static final String AY = "CoordinateAY";
    private static final String AZ = "CoordinateAZ";

    /**
     * The B point keys are written only by setCyanArea, for the second corner.
     */
    private static final String DIMENSION_B = "CoordinateDimensionB";
    private static final String BX = "CoordinateBX";
    private static final String BY = "CoordinateBY";
    private static final String BZ = "CoordinateBZ";

    /**
     * RED mode data; the name is stored beside the UUID so it can be shown without looking the
     * player up.
     */
    private static final String PLAYER_UUID = "CoordinatePlayerUUID";
    private static final String PLAYER_NAME = "CoordinatePlayerName";
    /**
     * STRUCTURE_NAME carries over from a pending stone to its resolved PURPLE form through
     * setMarkedStructureTarget.
     */
    private static final String STRUCTURE_NAME = "MerchantStructureName";
    /**
     * The pending keys store search inputs written by setPendingStructureTarget and read by
     * resolvePendingStructure, not a found location.
     */
    private static final String PENDING_STRUCTURE = "MerchantPendingStructure";
    private static final String PENDING_STRUCTURE_TAG = "MerchantPendingStructureTag";
    private static final String PENDING_STRUCTURE_DIMENSION = "MerchantPendingStructureDimension";
    private static final String PENDING_ORIGIN_X = "MerchantPendingOriginX";
    private static final String PENDING_ORIGIN_Y = "MerchantPendingOriginY";
    private static final String PENDING_ORIGIN_Z = "MerchantPendingOriginZ";
    private static final String PENDING_RADIUS = "MerchantPendingRadiusChunks";

    /**
     * The legacy keys are still honored: getMode promotes them to PURPLE, getPurpleTarget falls
     * back to them, and clearData removes them.
     */
    private static final String LEGACY_DIMENSION = "TargetDimension";
    private static final String LEGACY_X = "TargetX";
    private static final String LEGACY_Y = "TargetY";
    private static final String LEGACY_Z = "TargetZ";

    public CoordinateStoneItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        var player = context.m_43723_();
        // With no player there is nobody to act for or message, so the use passes and the stack is
        // untouched.
        if (player == null) return InteractionResult.PASS;

        ItemStack stack = context.m_43722_();
        // A pending stone reports GREY, so this check must come before the m_6144_ branch;
        // otherwise GREY handling would call setPurpleTarget and wipe the pending search.
        if (hasPendingStructure(stack)) {
            if (!context.m_43725_().m_5776_()) {
                resolvePendingStructure(stack, player);
            }
            return InteractionResult.m_19078_(context.m_43725_().m_5776_());
        }

        if (player.m_6144_()) {
            if (!context.m_43725_().m_5776_()) {
                // The clicked block from m_8083_ becomes the recorded point, and the hand from
                // m_43724_ tells tryCreatePlayerStone which hand holds the blood.
                handleShiftUse(
                        stack,
                        context.m_43725_(),
                        context.m_8083_(),
                        player,
                        context.m_43724_()
                );
            }
            return InteractionResult.m_19078_(context.m_43725_().m_5776_());
        }

        if (!context.m_43725_().m_5776_()) {
            showTarget(stack, player);
        }
        return InteractionResult.m_19078_(context.m_43725_().m_5776_());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        if (hasPendingStructure(stack)) {
            if (!level.m_5776_()) {
                resolvePendingStructure(stack, player);
            }
            return InteractionResultHolder.m_19092_(stack, level.m_5776_());
        }

        if (player.m_6144_()) {
            if (!level.m_5776_()) {
                handleShiftUse(stack, level, player.m_20183_(), player, hand);
            }
            return InteractionResultHolder.m_19092_(stack, level.m_5776_());
        }

        if (!level.m_5776_()) {
            showTarget(stack, player);
        }
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    /**
     * Advances the stone through its modes: GREY becomes RED if marked blood is in the other hand,
     * else PURPLE at selectedPos; PURPLE becomes CYAN with the stored point and selectedPos when
     * the dimension matches, else it is cleared; RED and CYAN reset to GREY. Example: GREY used at
     * (10, 64, 10) gives PURPLE there, and a second use at (20, 70, 5) in the same dimension gives
     * CYAN with those two corners.
     */
    private static void handleShiftUse(
            ItemStack stone,
            Level level,
            BlockPos selectedPos,
            Player player,
            InteractionHand stoneHand
    ) {
        CoordinateStoneMode mode = getMode(stone);

        // The blood attempt is made only in GREY; when it returns false, control falls to the GREY
        // case below and a coordinate is remembered instead.
        if (mode == CoordinateStoneMode.GREY
                && tryCreatePlayerStone(stone, player, stoneHand)) {
            action(player, "The stone drinks the marked blood.", ChatFormatting.RED);
            return;
        }

        switch (mode) {
            case GREY -> {
                setPurpleTarget(stone, level.m_46472_(), selectedPos);
                action(player, "The stone remembers this place.", ChatFormatting.LIGHT_PURPLE);
            }
            case PURPLE -> {
                Optional<CoordinateStoneTarget> first = getPurpleTarget(stone);
                // A second corner in another dimension clears the stone rather than binding, so
                // both CYAN corners always share one dimension.
                if (first.isEmpty() || !first.get().dimension().equals(level.m_46472_())) {
                    clear(stone);
                    action(player, "The stone loses its memory.", ChatFormatting.GRAY);
                    return;
                }
                setCyanArea(stone, first.get().dimension(), first.get().targetPos(), selectedPos);
                action(player, "The stone binds two corners.", ChatFormatting.AQUA);
            }
            case RED, CYAN -> {
                clear(stone);
                action(player, "The stone returns to silence.", ChatFormatting.GRAY);
            }
        }
    }

    /**
     * Looks for blood in the hand opposite the stone. It returns false and leaves the stone
     * untouched when that item is not a PlayerBloodItem or carries no owner id. The owner name
     * falls back to the UUID text.
     */
    private static boolean tryCreatePlayerStone(
            ItemStack stone,
            Player player,
            InteractionHand stoneHand
    ) {
        InteractionHand bloodHand =
                stoneHand == InteractionHand.MAIN_HAND
                        ? InteractionHand.OFF_HAND
                        : InteractionHand.MAIN_HAND;

        ItemStack blood = player.m_21120_(bloodHand);
        if (!(blood.m_41720_() instanceof PlayerBloodItem)) return false;

        Optional<UUID> ownerId = BloodIdentityData.getOwnerId(blood);
        if (ownerId.isEmpty()) return false;

        setRedPlayerTarget(
                stone,
                ownerId.get(),
                BloodIdentityData.getOwnerName(blood).orElse(ownerId.get().toString())
        );

        // One blood item is used up unless the f_35937_ ability flag is set; the stone is bound
        // either way.
        if (!player.m_150110_().f_35937_) {
            blood.m_41774_(1);
        }
        return true;
    }

    /**
     * Resolves the mode with fallbacks: no tag gives GREY, an unknown mode string gives GREY
     * rather than an exception, and a stone with only the four legacy keys counts as PURPLE.
     */
    public static CoordinateStoneMode getMode(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return CoordinateStoneMode.GREY;

        if (tag.m_128441_(MODE)) {
            try {
                return CoordinateStoneMode.valueOf(tag.m_128461_(MODE));
            } catch (IllegalArgumentException ignored) {
                return CoordinateStoneMode.GREY;
            }
        }

        // Backwards compatibility with the original purple-only stone.
        if (tag.m_128441_(LEGACY_DIMENSION)
                && tag.m_128441_(LEGACY_X)
                && tag.m_128441_(LEGACY_Y)
                && tag.m_128441_(LEGACY_Z)) {
            // Writes the mode back into the tag, so any caller of getMode, the tooltip included,
            // may change the stack; later reads then take the MODE path.
            setMode(tag, CoordinateStoneMode.PURPLE);
            return CoordinateStoneMode.PURPLE;
        }

        return CoordinateStoneMode.GREY;
    }

    /**
     * Also reached through setMarkedStructureTarget and the older setTarget alias.
     */
    public static void setPurpleTarget(
            ItemStack stack,
            ResourceKey<Level> dimension,
            BlockPos targetPos
    ) {
        clearData(stack);
        CompoundTag tag = stack.m_41784_();
        setMode(tag, CoordinateStoneMode.PURPLE);
        writePoint(tag, DIMENSION_A, AX, AY, AZ, dimension, targetPos);
    }

    public static void setMarkedStructureTarget(
            ItemStack stack,
            ResourceKey<Level> dimension,
            BlockPos targetPos,
            String structureName
    ) {
        // The name must be written after setPurpleTarget, because the clearData inside it removes
        // STRUCTURE_NAME.
        setPurpleTarget(stack, dimension, targetPos);
        stack.m_41784_().m_128359_(STRUCTURE_NAME, structureName);
    }

    /**
     * Stores what to search for, not a result. The mode stays GREY while the model data is set to
     * PURPLE's value.
     */
    public static void setPendingStructureTarget(
            ItemStack stack,
            ResourceKey<Level> dimension,
            BlockPos searchOrigin,
            TagKey<Structure> structureTag,
            int radiusChunks,
            String structureName
    ) {
        clearData(stack);
        CompoundTag tag = stack.m_41784_();
        setMode(tag, CoordinateStoneMode.GREY);
        // This overwrites the model data setMode wrote just before, so the order of these two
        // lines decides the stone's look.
        tag.m_128405_("CustomModelData", CoordinateStoneMode.PURPLE.modelData());
        tag.m_128379_(PENDING_STRUCTURE, true);
        tag.m_128359_(PENDING_STRUCTURE_DIMENSION, dimension.m_135782_().toString());
        tag.m_128359_(PENDING_STRUCTURE_TAG, structureTag.f_203868_().toString());
        tag.m_128405_(PENDING_ORIGIN_X, searchOrigin.m_123341_());
        tag.m_128405_(PENDING_ORIGIN_Y, searchOrigin.m_123342_());
        tag.m_128405_(PENDING_ORIGIN_Z, searchOrigin.m_123343_());
        // The radius is clamped to 1 through 256 chunks; for example 0 becomes 1 and 1000 becomes
        // 256.
        tag.m_128405_(PENDING_RADIUS, Math.max(1, Math.min(256, radiusChunks)));
        tag.m_128359_(STRUCTURE_NAME, structureName == null ? "Unknown Structure" : structureName);
    }

    private static boolean hasPendingStructure(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A missing flag reads as false, so only stones built by setPendingStructureTarget take
        // the pending path.
        return tag != null && tag.m_128471_(PENDING_STRUCTURE);
    }

    /**
     * Runs the stored search in the stored dimension. Every failure returns before any write, so
     * the pending flag stays set and the next use searches again.
     */
    private static void resolvePendingStructure(ItemStack stack, Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128471_(PENDING_STRUCTURE)) return;

        ResourceLocation dimensionId =
                ResourceLocation.m_135820_(tag.m_128461_(PENDING_STRUCTURE_DIMENSION));
        ResourceLocation structureTagId =
                ResourceLocation.m_135820_(tag.m_128461_(PENDING_STRUCTURE_TAG));
        MinecraftServer server = serverPlayer.m_20194_();
        // A null from either parse of the stored ids is reported as a damaged inscription rather
        // than used.
        if (server == null || dimensionId == null || structureTagId == null) {
            action(player, "The locator inscription is damaged.", ChatFormatting.DARK_RED);
            return;
        }

        ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
        ServerLevel targetLevel = server.m_129880_(dimension);
        if (targetLevel == null) {
            action(player, "That dimension is not currently available.", ChatFormatting.DARK_RED);
            return;
        }

        BlockPos origin = new BlockPos(
                tag.m_128451_(PENDING_ORIGIN_X),
                tag.m_128451_(PENDING_ORIGIN_Y),
                tag.m_128451_(PENDING_ORIGIN_Z)
        );
        // The clamp is applied again on read, since the stored radius may have been set outside
        // the normal setter.
        int radius = Math.max(1, Math.min(256, tag.m_128451_(PENDING_RADIUS)));
        TagKey<Structure> requested = TagKey.m_203882_(Registries.f_256944_, structureTagId);

        BlockPos found;
        try {
            // A RuntimeException from the search is turned into a message, so a failed lookup does
            // not escape the use handler; a null result means nothing was found in range.
            found = targetLevel.m_215011_(
                    requested,
                    origin,
                    radius,
                    false
            );
        } catch (RuntimeException exception) {
            action(player, "The stone could not complete its search.", ChatFormatting.DARK_RED);
            return;
        }

        // The name is read now because setMarkedStructureTarget clears STRUCTURE_NAME before it
        // writes it again.
        String structureName =
                getMarkedStructureName(stack).orElse("Unknown Structure");
        if (found == null) {
            action(player, "No " + structureName + " was found within the stone's reach.",
                    ChatFormatting.GRAY);
            return;
        }

        // Turns the stone into a normal PURPLE target, and the clearData inside drops every
        // pending key.
        setMarkedStructureTarget(stack, dimension, found, structureName);
        action(player, "The stone reveals " + structureName + " at " + format(found) + ".",
                ChatFormatting.GOLD);
    }

    /**
     * A blank name counts as absent, so callers fall back to their own default text.
     */
    public static Optional<String> getMarkedStructureName(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(STRUCTURE_NAME)) return Optional.empty();
        String name = tag.m_128461_(STRUCTURE_NAME);
        return name.isBlank() ? Optional.empty() : Optional.of(name);
    }

    /**
     * Both corners get the same dimension, and they are stored as given, not sorted into a minimum
     * and a maximum.
     */
    public static void setCyanArea(
            ItemStack stack,
            ResourceKey<Level> dimension,
            BlockPos first,
            BlockPos second
    ) {
        clearData(stack);
        CompoundTag tag = stack.m_41784_();
        setMode(tag, CoordinateStoneMode.CYAN);
        writePoint(tag, DIMENSION_A, AX, AY, AZ, dimension, first);
        writePoint(tag, DIMENSION_B, BX, BY, BZ, dimension, second);
    }

    /**
     * A null name falls back to the UUID text, so getPlayerTargetName finds a value after this
     * setter.
     */
    public static void setRedPlayerTarget(
            ItemStack stack,
            UUID playerId,
            String playerName
    ) {
        clearData(stack);
        CompoundTag tag = stack.m_41784_();
        setMode(tag, CoordinateStoneMode.RED);
        tag.m_128362_(PLAYER_UUID, playerId);
        tag.m_128359_(PLAYER_NAME, playerName == null ? playerId.toString() : playerName);
    }

    /**
     * Only the keys in clearData are removed, so any other tag content stays; the stone ends GREY
     * with GREY's model data.
     */
    public static void clear(ItemStack stack) {
        clearData(stack);
        setMode(stack.m_41784_(), CoordinateStoneMode.GREY);
    }

    /**
     * Removes every data key this class writes, plus the legacy keys and "Active". MODE and
     * CustomModelData are kept because each caller rewrites them through setMode right after.
     */
    private static void clearData(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        for (String key : new String[]{
                DIMENSION_A, AX, AY, AZ,
                DIMENSION_B, BX, BY, BZ,
                PLAYER_UUID, PLAYER_NAME, STRUCTURE_NAME,
                PENDING_STRUCTURE, PENDING_STRUCTURE_TAG,
                PENDING_STRUCTURE_DIMENSION, PENDING_ORIGIN_X,
                PENDING_ORIGIN_Y, PENDING_ORIGIN_Z,
                PENDING_RADIUS,
                LEGACY_DIMENSION, LEGACY_X, LEGACY_Y, LEGACY_Z, "Active"
        }) {
            tag.m_128473_(key);
        }
    }

    /**
     * The mode and model data are always written as a pair, so the look follows the mode;
     * setPendingStructureTarget is the only place that overrides it afterward.
     */
    private static void setMode(CompoundTag tag, CoordinateStoneMode mode) {
        tag.m_128359_(MODE, mode.name());
        tag.m_128405_("CustomModelData", mode.modelData());
    }

    /**
     * The dimension is stored as its location string and the position as three int keys.
     */
    private static void writePoint(
            CompoundTag tag,
            String dimensionKey,
            String xKey,
            String yKey,
            String zKey,
            ResourceKey<Level> dimension,
            BlockPos pos
    ) {
        tag.m_128359_(dimensionKey, dimension.m_135782_().toString());
        tag.m_128405_(xKey, pos.m_123341_());
        tag.m_128405_(yKey, pos.m_123342_());
        tag.m_128405_(zKey, pos.m_123343_());
    }

    /**
     * Needs all four keys; if any is missing the point counts as absent rather than defaulting to
     * zero. The target's third field is always null here.
     */
    private static Optional<CoordinateStoneTarget> readPoint(
            ItemStack stack,
            String dimensionKey,
            String xKey,
            String yKey,
            String zKey
    ) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null
                || !tag.m_128441_(dimensionKey)
                || !tag.m_128441_(xKey)
                || !tag.m_128441_(yKey)
                || !tag.m_128441_(zKey)) {
            return Optional.empty();
        }

        ResourceLocation id = new ResourceLocation(tag.m_128461_(dimensionKey));
        ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, id);
        return Optional.of(new CoordinateStoneTarget(
                dimension,
                new BlockPos(tag.m_128451_(xKey), tag.m_128451_(yKey), tag.m_128451_(zKey)),
                null
        ));
    }

    /**
     * The mode is checked first, which also promotes legacy stones. The A keys are tried next,
     * then the legacy keys, so both old and new stones resolve.
     */
    public static Optional<CoordinateStoneTarget> getPurpleTarget(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (getMode(stack) != CoordinateStoneMode.PURPLE) return Optional.empty();

        Optional<CoordinateStoneTarget> current =
                readPoint(stack, DIMENSION_A, AX, AY, AZ);
        if (current.isPresent()) return current;

        if (tag == null || !tag.m_128441_(LEGACY_DIMENSION)) return Optional.empty();
        ResourceLocation id = new ResourceLocation(tag.m_128461_(LEGACY_DIMENSION));
        ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, id);
        return Optional.of(new CoordinateStoneTarget(
                dimension,
                new BlockPos(tag.m_128451_(LEGACY_X), tag.m_128451_(LEGACY_Y), tag.m_128451_(LEGACY_Z)),
                null
        ));
    }

    /**
     * Corners are readable only in CYAN, even though the A keys are shared with PURPLE.
     */
    public static Optional<CoordinateStoneTarget> getFirstCorner(ItemStack stack) {
        if (getMode(stack) != CoordinateStoneMode.CYAN) return Optional.empty();
        return readPoint(stack, DIMENSION_A, AX, AY, AZ);
    }

    public static Optional<CoordinateStoneTarget> getSecondCorner(ItemStack stack) {
        if (getMode(stack) != CoordinateStoneMode.CYAN) return Optional.empty();
        return readPoint(stack, DIMENSION_B, BX, BY, BZ);
    }

    public static Optional<UUID> getPlayerTargetId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Needs both RED mode and a UUID stored under PLAYER_UUID.
        if (getMode(stack) != CoordinateStoneMode.RED || tag == null || !tag.m_128403_(PLAYER_UUID)) {
            return Optional.empty();
        }
        return Optional.of(tag.m_128342_(PLAYER_UUID));
    }

    /**
     * Not gated on mode, unlike the UUID getter; clearData removes the name whenever a different
     * mode is set.
     */
    public static Optional<String> getPlayerTargetName(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(PLAYER_NAME)) return Optional.empty();
        String value = tag.m_128461_(PLAYER_NAME);
        return value.isBlank() ? Optional.empty() : Optional.of(value);
    }

    /**
     * A pending stone is GREY, so it counts as having no target.
     */
    public static boolean hasTarget(ItemStack stack) {
        return getMode(stack) != CoordinateStoneMode.GREY;
    }

    // Compatibility aliases for the older single-target API.
    public static boolean isActive(ItemStack stack) {
        return hasTarget(stack);
    }

    public static Optional<CoordinateStoneTarget> getTarget(ItemStack stack) {
        return getPurpleTarget(stack);
    }

    public static Optional<CoordinateStoneTarget> getActiveTarget(ItemStack stack) {
        return getPurpleTarget(stack);
    }

    public static void setTarget(
            ItemStack stack,
            ResourceKey<Level> dimension,
            BlockPos targetPos
    ) {
        setPurpleTarget(stack, dimension, targetPos);
    }

    public static void setActive(ItemStack stack, boolean active) {
        // Passing true leaves the stone as it is; only false changes it, by clearing it.
        if (!active) clear(stack);
    }

    public static void clearTarget(ItemStack stack) {
        clear(stack);
    }

    /**
     * Sends one status line for the current state; the pending check comes first because such a
     * stone would otherwise read as dormant.
     */
    private static void showTarget(ItemStack stack, Player player) {
        if (hasPendingStructure(stack)) {
            action(
                    player,
                    "Unrevealed locator for "
                            + getMarkedStructureName(stack).orElse("an unknown structure") + ".",
                    ChatFormatting.GOLD
            );
            return;
        }

        switch (getMode(stack)) {
            case GREY -> action(player, "Dormant Coordinate Stone.", ChatFormatting.GRAY);
            // A PURPLE stone whose point cannot be read is shown as damaged rather than given a
            // made-up position.
            case PURPLE -> getPurpleTarget(stack).ifPresentOrElse(target -> action(
                    player,
                    "Destination: " + format(target.targetPos()),
                    ChatFormatting.LIGHT_PURPLE
            ), () -> action(player, "The stone's memory is damaged.", ChatFormatting.DARK_GRAY));
            case RED -> action(
                    player,
                    "Bound destination: "
                            + getPlayerTargetName(stack).orElse("unknown player"),
                    ChatFormatting.RED
            );
            case CYAN -> {
                Optional<CoordinateStoneTarget> a = getFirstCorner(stack);
                Optional<CoordinateStoneTarget> b = getSecondCorner(stack);
                if (a.isEmpty() || b.isEmpty()) {
                    action(player, "The stone's boundary is damaged.", ChatFormatting.DARK_GRAY);
                    return;
                }
                int volume = volume(a.get().targetPos(), b.get().targetPos());
                action(player, "Bound cuboid: " + volume + " blocks.", ChatFormatting.AQUA);
            }
        }
    }

    /**
     * Counts blocks inclusively on each axis in long arithmetic and caps the product at
     * Integer.MAX_VALUE. Example: (0, 0, 0) and (2, 1, 3) give 3 * 2 * 4 = 24, and a single
     * repeated position gives 1.
     */
    private static int volume(BlockPos a, BlockPos b) {
        long x = Math.abs((long) a.m_123341_() - b.m_123341_()) + 1L;
        long y = Math.abs((long) a.m_123342_() - b.m_123342_()) + 1L;
        long z = Math.abs((long) a.m_123343_() - b.m_123343_()) + 1L;
        return (int) Math.min(Integer.MAX_VALUE, x * y * z);
    }

    private static String format(BlockPos pos) {
        return pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_();
    }

    /**
     * Every player message in this class goes through here, colored with the given formatting.
     */
    private static void action(Player player, String text, ChatFormatting color) {
        player.m_5661_(Component.m_237113_(text).m_130940_(color), true);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        if (hasPendingStructure(stack)) {
            return Component.m_237113_(
                    "Unrevealed Coordinate Stone: "
                            + getMarkedStructureName(stack).orElse("Unknown Structure")
            );
        }
        return switch (getMode(stack)) {
            case GREY -> Component.m_237113_("Dormant Coordinate Stone");
            case PURPLE -> getMarkedStructureName(stack)
                    .map(name -> Component.m_237113_("Coordinate Stone: " + name))
                    .orElseGet(() -> Component.m_237113_("Coordinate Stone of Passage"));
            case RED -> Component.m_237113_("Bloodbound Coordinate Stone");
            case CYAN -> Component.m_237113_("Coordinate Stone of Translation");
        };
    }

    @Override
    public void m_7373_(
            ItemStack stack,
            @Nullable Level level,
            List<Component> tooltip,
            TooltipFlag flag
    ) {
        if (hasPendingStructure(stack)) {
            tooltip.add(Component.m_237113_(
                    "Locator: "
                            + getMarkedStructureName(stack).orElse("Unknown Structure")
            ).m_130940_(ChatFormatting.GOLD));
            CompoundTag tag = stack.m_41783_();
            if (tag != null) {
                tooltip.add(Component.m_237113_(
                        "Dimension: "
                                + tag.m_128461_(PENDING_STRUCTURE_DIMENSION)
                ).m_130940_(ChatFormatting.DARK_PURPLE));
            }
            tooltip.add(Component.m_237113_("Right-click to reveal its destination.")
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }

        switch (getMode(stack)) {
            case GREY -> {
                tooltip.add(Component.m_237113_("Shift-use to remember a coordinate.")
                        .m_130940_(ChatFormatting.GRAY));
                tooltip.add(Component.m_237113_("Marked blood in the other hand binds a player instead.")
                        .m_130940_(ChatFormatting.DARK_RED));
            }
            case PURPLE -> {
                getMarkedStructureName(stack).ifPresent(name ->
                        tooltip.add(Component.m_237113_("Marked destination: " + name)
                                .m_130940_(ChatFormatting.GOLD)));

                getPurpleTarget(stack).ifPresent(target -> {
                    tooltip.add(Component.m_237113_(
                            "Dimension: " + target.dimension().m_135782_()
                    ).m_130940_(ChatFormatting.DARK_PURPLE));
                    tooltip.add(Component.m_237113_("Coordinates: " + format(target.targetPos()))
                            .m_130940_(ChatFormatting.LIGHT_PURPLE));
                });
                tooltip.add(Component.m_237113_("Shift-use elsewhere to bind a cuboid.")
                        .m_130940_(ChatFormatting.GRAY));
            }
            case RED -> tooltip.add(Component.m_237113_(
                    "Bound to: " + getPlayerTargetName(stack).orElse("unknown")
            ).m_130940_(ChatFormatting.RED));

            case CYAN -> {
                Optional<CoordinateStoneTarget> a = getFirstCorner(stack);
                Optional<CoordinateStoneTarget> b = getSecondCorner(stack);
                // A CYAN stone missing either corner gets no coordinate lines rather than partial
                // ones.
                if (a.isPresent() && b.isPresent()) {
                    tooltip.add(Component.m_237113_("Corner A: " + format(a.get().targetPos()))
                            .m_130940_(ChatFormatting.AQUA));
                    tooltip.add(Component.m_237113_("Corner B: " + format(b.get().targetPos()))
                            .m_130940_(ChatFormatting.AQUA));
                    tooltip.add(Component.m_237113_(
                            "Volume: " + volume(a.get().targetPos(), b.get().targetPos())
                    ).m_130940_(ChatFormatting.GRAY));
                }
            }
        }
    }
}
