/*
 * Container menu that edits a spell program stored on a grimoire item stack, reached either from a
 * grimoire held in one hand or from a magic lectern's draft. Screens send every edit as a single
 * integer button id, built by the static button helpers as a range base plus an index times a
 * stride plus a value. The server-side button handler removes those parts again by testing ranges
 * in a fixed order, applies the change through LesserGrimoireFluxData and then syncs the stack.
 * The read accessors forward to LesserGrimoireFluxData on whatever stack getGrimoireStack
 * resolves, so screen and handler read the same source. Opening data must be written and read in
 * matching order.
 */
package com.nortevia.menu;

import com.nortevia.block.entity.MagicLecternBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.item.GrimoireItem;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.SyncGrimoireS2CPacket;
import com.nortevia.registry.ModMenus;
import com.nortevia.spell.unified.FluxSpellBalance;
import com.nortevia.spell.v2.FluxAction;
import com.nortevia.spell.v2.FluxBlockHitMaterial;
import com.nortevia.spell.v2.FluxBreakTool;
import com.nortevia.spell.v2.FluxBuffRegistry;
import com.nortevia.spell.v2.FluxCloneTarget;
import com.nortevia.spell.v2.FluxCrowSpawn;
import com.nortevia.spell.v2.FluxDebuffRegistry;
import com.nortevia.spell.v2.FluxDelay;
import com.nortevia.spell.v2.FluxForm;
import com.nortevia.spell.v2.FluxFormNode;
import com.nortevia.spell.v2.FluxFormPolicy;
import com.nortevia.spell.v2.FluxFortune;
import com.nortevia.spell.v2.FluxHitType;
import com.nortevia.spell.v2.FluxParticleMode;
import com.nortevia.spell.v2.FluxProgram;
import com.nortevia.spell.v2.FluxProjectileGraph;
import com.nortevia.spell.v2.FluxProjectilePhysics;
import com.nortevia.spell.v2.FluxProjectileTrail;
import com.nortevia.spell.v2.FluxProjectileType;
import com.nortevia.spell.v2.FluxRainArea;
import com.nortevia.spell.v2.FluxRainDuration;
import com.nortevia.spell.v2.FluxRainHeight;
import com.nortevia.spell.v2.FluxRayMode;
import com.nortevia.spell.v2.FluxRayPath;
import com.nortevia.spell.v2.FluxReplaceTarget;
import com.nortevia.spell.v2.FluxRotation;
import com.nortevia.spell.v2.FluxSeekOrder;
import com.nortevia.spell.v2.FluxSelfPosition;
import com.nortevia.spell.v2.FluxSpellEffect;
import com.nortevia.spell.v2.FluxSpellRuntime;
import com.nortevia.spell.v2.FluxTargetGroup;
import com.nortevia.spell.v2.FluxTemporaryBlock;
import com.nortevia.spell.v2.FluxToolUse;
import com.nortevia.spell.v2.FluxWaveAmplitude;
import com.nortevia.spell.v2.FluxWaveFrequency;
import com.nortevia.spell.v2.FluxWaveLength;
import com.nortevia.spell.v2.FluxWavePeriod;
import com.nortevia.spell.v2.LesserGrimoireFluxData;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Adds no item slots. The menu carries button clicks and validity checks only, and the editable
 * state lives in the grimoire stack's data, not in fields here. An id that no check claims falls
 * back to the superclass handler.
 */
public class LesserGrimoireV2Menu extends AbstractContainerMenu {
    /**
     * Per-index width for most ranges keyed by action or event id: an id is base + index * 2048 +
     * value, so a value must stay in 0..2047 or it reads back as a neighbouring index. Example:
     * actionBounceButton(1, 2048) and actionBounceButton(2, 0) both give 30_004_096. A
     * one-million-wide block fits indexes up to about 488, and a ten-million-wide block fits up to
     * about 4882.
     */
    private static final int STRIDE = 2048;
    /**
     * Per-form width for ranges keyed by form index, so values must stay in 0..127. Example:
     * formButton(2, a form with ordinal 3) is 300 + 2 * 128 + 3 = 559. A one-million-wide block
     * fits form indexes up to about 7812.
     */
    private static final int FORM_STRIDE = 128;
    /**
     * Lowest id this menu claims; isNetworkActionId uses it as its lower bound. Form-type ids run
     * from here up to SET_EVENT_TARGET_BASE, so ids 0..299 never match a check here and go to the
     * superclass handler.
     */
    public static final int SET_FORM_BASE = 300;
    /**
     * From here each kind of edit owns a block of ids that starts at its base and ends where the
     * next decoded base begins. The handler and the decode helpers rely on these blocks not
     * overlapping. A new base must sit in a free gap and get matching bounds in the handler.
     */
    public static final int SET_EVENT_TARGET_BASE = 1_000_000;
    /**
     * The ten-million-wide blocks from here up to SET_SPELL_DURATION_BASE are keyed by action id,
     * or by event id for event targets, using STRIDE. Each one ends at the next base in this list.
     */
    public static final int SET_ACTION_TYPE_BASE = 10_000_000;
    public static final int SET_ACTION_SPELL_BASE = 20_000_000;
    public static final int SET_ACTION_BOUNCE_BASE = 30_000_000;
    public static final int SET_ACTION_AREA_RADIUS_BASE = 40_000_000;
    public static final int SET_ACTION_CHAIN_COUNT_BASE = 50_000_000;
    public static final int SET_ACTION_SPLIT_COUNT_BASE = 55_000_000;
    public static final int SET_ACTION_TARGET_BASE = 60_000_000;
    /**
     * The seek-order block is decoded up to SET_SPLIT_EVENT_BASE, so it spans ten million ids like
     * the blocks before it.
     */
    public static final int SET_SEEK_ORDER_BASE = 70_000_000;
    public static final int SET_SPLIT_EVENT_BASE = 80_000_000;
    public static final int SET_ACTION_TRIGGER_EVENT_BASE = 90_000_000;
    public static final int SET_ACTION_PENETRATE_BASE = 100_000_000;
    public static final int SET_SPELL_SIZE_BASE = 110_000_000;
    public static final int SET_SPELL_STRENGTH_BASE = 120_000_000;
    public static final int SET_SPELL_DURATION_BASE = 130_000_000;
    /**
     * From here the bases are one million apart. The form-keyed ones (speed, depth, ray length and
     * width, aimed range and size) are decoded with FORM_STRIDE in handleFormParameter.
     */
    public static final int SET_FORM_SPEED_BASE = 140_000_000;
    public static final int SET_FORM_DEPTH_BASE = 141_000_000;
    public static final int SET_RAY_LENGTH_BASE = 142_000_000;
    public static final int SET_RAY_WIDTH_BASE = 143_000_000;
    public static final int SET_AIMED_RANGE_BASE = 144_000_000;
    public static final int SET_AIMED_SIZE_BASE = 145_000_000;
    /**
     * Nested-event ids use a stride of 64 instead of STRIDE. Their block runs four million ids up
     * to APPEND_MAIN_EVENT_BASE, so event ids up to 62499 fit, and hit ordinals must stay below
     * 64.
     */
    public static final int SET_NESTED_EVENT_BASE = 146_000_000;
    /**
     * Appending a main event pairs a form index with a hit ordinal using FORM_STRIDE. Most later
     * append, delete and clear bases add only a bare index with no stride, and the handler reads
     * them as one-million-wide blocks.
     */
    public static final int APPEND_MAIN_EVENT_BASE = 150_000_000;
    /**
     * Deleting a main event pairs a form index with an event index using STRIDE, not FORM_STRIDE.
     * The handler accepts two million ids from here, a span that includes RESET_GRAPH, which is
     * matched earlier.
     */
    public static final int DELETE_MAIN_EVENT_BASE = 151_000_000;
    /**
     * A single id with no index. It resets the whole program on the stack and then syncs.
     */
    public static final int RESET_GRAPH = 152_000_000;
    /**
     * Adds only the FluxForm ordinal, with no form index, because a new form is appended rather
     * than placed. An offset at or beyond the enum size matches no check in the handler.
     */
    public static final int APPEND_FORM_BASE = 153_000_000;
    public static final int DELETE_FORM_BASE = 154_000_000;
    public static final int APPEND_NEXT_ACTION_BASE = 155_000_000;
    public static final int DELETE_NEXT_ACTION_BASE = 156_000_000;
    public static final int APPEND_BOUNCE_EVENT_BASE = 157_000_000;
    public static final int DELETE_BOUNCE_EVENT_BASE = 158_000_000;
    public static final int APPEND_CONTINUATION_EVENT_BASE = 159_000_000;
    public static final int DELETE_EVENT_BASE = 160_000_000;
    public static final int DELETE_ACTION_BASE = 161_000_000;
    public static final int APPEND_TRIGGER_EVENT_BASE = 162_000_000;
    /**
     * Self-position and ray-mode SET blocks for forms are decoded with FORM_STRIDE. The ADD and
     * DELETE blocks that follow carry only a form index.
     */
    public static final int SET_FORM_SELF_POSITION_BASE = 163_000_000;
    public static final int SET_FORM_RAY_MODE_BASE = 164_000_000;
    /**
     * The ADD and DELETE blocks here and for break tools, fortune, curves, physics, types and
     * trails carry only an index. They are handled in handleStage14Special by the matching add or
     * remove method in LesserGrimoireFluxData.
     */
    public static final int ADD_FORM_RAY_MODE_BASE = 165_000_000;
    public static final int DELETE_FORM_RAY_MODE_BASE = 166_000_000;
    public static final int ADD_BREAK_TOOL_BASE = 167_000_000;
    public static final int DELETE_BREAK_TOOL_BASE = 168_000_000;
    public static final int ADD_FORTUNE_BASE = 169_000_000;
    public static final int DELETE_FORTUNE_BASE = 170_000_000;
    /**
     * Break tool, fortune and temporary block SET ids are keyed by action id with STRIDE. Their
     * value is an enum ordinal.
     */
    public static final int SET_BREAK_TOOL_BASE = 171_000_000;
    public static final int SET_FORTUNE_BASE = 172_000_000;
    public static final int SET_TEMPORARY_BLOCK_BASE = 173_000_000;
    /**
     * The SPLIT blocks mirror the form-level settings, but they are keyed by action id with STRIDE
     * instead of by form index with FORM_STRIDE.
     */
    public static final int SET_SPLIT_FORM_BASE = 174_000_000;
    public static final int SET_SPLIT_SPEED_BASE = 175_000_000;
    public static final int SET_SPLIT_SELF_POSITION_BASE = 176_000_000;
    public static final int SET_SPLIT_RAY_LENGTH_BASE = 177_000_000;
    public static final int SET_SPLIT_RAY_WIDTH_BASE = 178_000_000;
    public static final int SET_SPLIT_RAY_MODE_BASE = 179_000_000;
    public static final int ADD_SPLIT_RAY_MODE_BASE = 180_000_000;
    public static final int DELETE_SPLIT_RAY_MODE_BASE = 181_000_000;
    public static final int SET_SPLIT_AIMED_RANGE_BASE = 182_000_000;
    public static final int SET_SPLIT_AIMED_SIZE_BASE = 183_000_000;
    public static final int SET_SPLIT_DEPTH_BASE = 184_000_000;
    public static final int APPEND_SPLIT_FORM_EVENT_BASE = 185_000_000;
    /**
     * Delay, rotation, tool use, projectile speed and crow settings are action-keyed with STRIDE.
     * Projectile speed sends an index into FluxFormPolicy.PROJECTILE_SPEEDS, not a speed.
     */
    public static final int SET_ACTION_DELAY_BASE = 186_000_000;
    public static final int SET_SPELL_ROTATION_BASE = 187_000_000;
    public static final int SET_TOOL_USE_BASE = 188_000_000;
    public static final int SET_SPELL_PROJECTILE_SPEED_BASE = 189_000_000;
    public static final int SET_CROW_AMOUNT_BASE = 190_000_000;
    public static final int SET_CROW_SPAWN_BASE = 191_000_000;
    public static final int SET_CROW_TARGET_BASE = 192_000_000;
    /**
     * Action appends for forms, split forms and rain forms take only an index. They are handled
     * early in the button handler.
     */
    public static final int APPEND_FORM_ACTION_BASE = 193_000_000;
    public static final int APPEND_SPLIT_FORM_ACTION_BASE = 194_000_000;
    /**
     * Form self length and width are form-keyed with FORM_STRIDE, and their raw values are passed
     * through.
     */
    public static final int SET_FORM_SELF_LENGTH_BASE = 195_000_000;
    public static final int SET_FORM_SELF_WIDTH_BASE = 196_000_000;
    /**
     * The RAIN blocks repeat the form settings once more, keyed by action id with STRIDE.
     */
    public static final int SET_RAIN_FORM_BASE = 197_000_000;
    public static final int SET_RAIN_SPEED_BASE = 198_000_000;
    public static final int SET_RAIN_SELF_POSITION_BASE = 199_000_000;
    public static final int SET_RAIN_SELF_LENGTH_BASE = 200_000_000;
    public static final int SET_RAIN_SELF_WIDTH_BASE = 201_000_000;
    public static final int SET_RAIN_RAY_LENGTH_BASE = 202_000_000;
    public static final int SET_RAIN_RAY_WIDTH_BASE = 203_000_000;
    public static final int SET_RAIN_RAY_MODE_BASE = 204_000_000;
    public static final int SET_RAIN_AIMED_RANGE_BASE = 205_000_000;
    public static final int SET_RAIN_AIMED_SIZE_BASE = 206_000_000;
    public static final int APPEND_RAIN_FORM_EVENT_BASE = 207_000_000;
    public static final int APPEND_RAIN_FORM_ACTION_BASE = 208_000_000;
    public static final int SET_RAIN_DEPTH_BASE = 209_000_000;
    /**
     * Projectile physics comes in four families (form, split, rain and spell), each with SET, ADD
     * and DELETE. Only the form SET block is decoded with FORM_STRIDE.
     */
    public static final int SET_FORM_PROJECTILE_PHYSICS_BASE = 210_000_000;
    public static final int ADD_FORM_PROJECTILE_PHYSICS_BASE = 211_000_000;
    public static final int DELETE_FORM_PROJECTILE_PHYSICS_BASE = 212_000_000;
    public static final int SET_SPLIT_PROJECTILE_PHYSICS_BASE = 213_000_000;
    public static final int ADD_SPLIT_PROJECTILE_PHYSICS_BASE = 214_000_000;
    public static final int DELETE_SPLIT_PROJECTILE_PHYSICS_BASE = 215_000_000;
    public static final int SET_RAIN_PROJECTILE_PHYSICS_BASE = 216_000_000;
    public static final int ADD_RAIN_PROJECTILE_PHYSICS_BASE = 217_000_000;
    public static final int DELETE_RAIN_PROJECTILE_PHYSICS_BASE = 218_000_000;
    public static final int SET_SPELL_PROJECTILE_PHYSICS_BASE = 219_000_000;
    public static final int ADD_SPELL_PROJECTILE_PHYSICS_BASE = 220_000_000;
    public static final int DELETE_SPELL_PROJECTILE_PHYSICS_BASE = 221_000_000;
    /**
     * Rain area and rain duration ids carry enum ordinals. The two CLEAR blocks between them carry
     * only an action id and sync without checking for a change.
     */
    public static final int SET_RAIN_AREA_BASE = 222_000_000;
    public static final int CLEAR_RAIN_SPELL_BASE = 223_000_000;
    public static final int CLEAR_RAIN_FORM_BASE = 224_000_000;
    public static final int SET_RAIN_DURATION_BASE = 225_000_000;
    /**
     * Block hit material is keyed by event id, not action id, with STRIDE.
     */
    public static final int SET_EVENT_BLOCK_MATERIAL_BASE = 226_000_000;
    public static final int SET_PARTICLE_MODE_BASE = 227_000_000;
    /**
     * Wave settings repeat for form, split and rain. Only the form ones use FORM_STRIDE, and each
     * value is an ordinal of its own wave enum.
     */
    public static final int SET_FORM_WAVE_AMPLITUDE_BASE = 228_000_000;
    public static final int SET_FORM_WAVE_LENGTH_BASE = 229_000_000;
    public static final int SET_FORM_WAVE_FREQUENCY_BASE = 230_000_000;
    public static final int SET_FORM_WAVE_PERIOD_BASE = 231_000_000;
    public static final int SET_SPLIT_WAVE_AMPLITUDE_BASE = 232_000_000;
    public static final int SET_SPLIT_WAVE_LENGTH_BASE = 233_000_000;
    public static final int SET_SPLIT_WAVE_FREQUENCY_BASE = 234_000_000;
    public static final int SET_SPLIT_WAVE_PERIOD_BASE = 235_000_000;
    public static final int SET_RAIN_WAVE_AMPLITUDE_BASE = 236_000_000;
    public static final int SET_RAIN_WAVE_LENGTH_BASE = 237_000_000;
    public static final int SET_RAIN_WAVE_FREQUENCY_BASE = 238_000_000;
    public static final int SET_RAIN_WAVE_PERIOD_BASE = 239_000_000;
    /**
     * Projectile type and trail repeat the SET, ADD and DELETE pattern for form, split and rain.
     * The form SET blocks decode with FORM_STRIDE.
     */
    public static final int SET_FORM_PROJECTILE_TYPE_BASE = 240_000_000;
    public static final int ADD_FORM_PROJECTILE_TYPE_BASE = 241_000_000;
    public static final int DELETE_FORM_PROJECTILE_TYPE_BASE = 242_000_000;
    public static final int SET_FORM_PROJECTILE_TRAIL_BASE = 243_000_000;
    public static final int ADD_FORM_PROJECTILE_TRAIL_BASE = 244_000_000;
    public static final int DELETE_FORM_PROJECTILE_TRAIL_BASE = 245_000_000;
    public static final int SET_SPLIT_PROJECTILE_TYPE_BASE = 246_000_000;
    public static final int ADD_SPLIT_PROJECTILE_TYPE_BASE = 247_000_000;
    public static final int DELETE_SPLIT_PROJECTILE_TYPE_BASE = 248_000_000;
    public static final int SET_SPLIT_PROJECTILE_TRAIL_BASE = 249_000_000;
    public static final int ADD_SPLIT_PROJECTILE_TRAIL_BASE = 250_000_000;
    public static final int DELETE_SPLIT_PROJECTILE_TRAIL_BASE = 251_000_000;
    public static final int SET_RAIN_PROJECTILE_TYPE_BASE = 252_000_000;
    public static final int ADD_RAIN_PROJECTILE_TYPE_BASE = 253_000_000;
    public static final int DELETE_RAIN_PROJECTILE_TYPE_BASE = 254_000_000;
    public static final int SET_RAIN_PROJECTILE_TRAIL_BASE = 255_000_000;
    public static final int ADD_RAIN_PROJECTILE_TRAIL_BASE = 256_000_000;
    public static final int DELETE_RAIN_PROJECTILE_TRAIL_BASE = 257_000_000;
    /**
     * Ray path, speed, amount and curve count exist for form, split and rain. The form SET
     * variants are form-keyed, and ray speed sends an index into FluxFormPolicy.RAY_SPEEDS.
     */
    public static final int SET_FORM_RAY_PATH_BASE = 258_000_000;
    public static final int SET_SPLIT_RAY_PATH_BASE = 259_000_000;
    public static final int SET_RAIN_RAY_PATH_BASE = 260_000_000;
    public static final int SET_FORM_RAY_SPEED_BASE = 261_000_000;
    public static final int SET_SPLIT_RAY_SPEED_BASE = 262_000_000;
    public static final int SET_RAIN_RAY_SPEED_BASE = 263_000_000;
    public static final int SET_FORM_RAY_AMOUNT_BASE = 264_000_000;
    public static final int SET_SPLIT_RAY_AMOUNT_BASE = 265_000_000;
    public static final int SET_RAIN_RAY_AMOUNT_BASE = 266_000_000;
    public static final int ADD_FORM_RAY_CURVES_BASE = 267_000_000;
    public static final int DELETE_FORM_RAY_CURVES_BASE = 268_000_000;
    public static final int SET_FORM_RAY_CURVES_BASE = 269_000_000;
    public static final int ADD_SPLIT_RAY_CURVES_BASE = 270_000_000;
    public static final int DELETE_SPLIT_RAY_CURVES_BASE = 271_000_000;
    public static final int SET_SPLIT_RAY_CURVES_BASE = 272_000_000;
    public static final int ADD_RAIN_RAY_CURVES_BASE = 273_000_000;
    public static final int DELETE_RAIN_RAY_CURVES_BASE = 274_000_000;
    public static final int SET_RAIN_RAY_CURVES_BASE = 275_000_000;
    /**
     * Chain range is action-keyed, with its raw value passed through.
     */
    public static final int SET_ACTION_CHAIN_RANGE_BASE = 276_000_000;
    public static final int SET_REPLACE_TARGET_BASE = 277_000_000;
    /**
     * The value is a position in FluxBuffRegistry.selectableIds(), read at click time on the
     * server. If that list's order differs from what the screen showed, the same button selects a
     * different effect. The chosen id is stored as a string.
     */
    public static final int SET_BUFF_EFFECT_BASE = 278_000_000;

    /**
     * Exclusive end of the buff block. It equals the first collapse-state base, so buff ids stop
     * exactly where ray collapse ids begin.
     */
    private static final int STAGE_29_END = 279_000_000;

    // Collapse state for the conditional ray-configuration groups.
    public static final int SET_FORM_RAY_CONFIG_EXPANDED_BASE = 279_000_000;
    /**
     * Each collapse block holds two ids per index, index * 2 for collapsed and index * 2 + 1 for
     * expanded, instead of a stride. A one-million-wide block therefore holds 500_000 indexes.
     */
    public static final int SET_SPLIT_RAY_CONFIG_EXPANDED_BASE = 280_000_000;
    public static final int SET_RAIN_RAY_CONFIG_EXPANDED_BASE = 281_000_000;
    /**
     * The value is a position in FluxDebuffRegistry.selectableIds(), decoded with STRIDE like the
     * buff block.
     */
    public static final int SET_DEBUFF_EFFECT_BASE = 282_000_000;
    // Value + 30 in the button so negative strength values survive button arithmetic.
    public static final int SET_SIGNED_SPELL_STRENGTH_BASE = 283_000_000;

    /**
     * Exclusive end of the signed-strength block, and the start of the clone blocks.
     */
    private static final int STAGE_31_END = 284_000_000;

    /**
     * Clone amount, target and duration are action-keyed with STRIDE. Duration sends an index into
     * CLONE_DURATION_TICKS rather than ticks.
     */
    public static final int SET_CLONE_AMOUNT_BASE = 284_000_000;
    public static final int SET_CLONE_TARGET_BASE = 285_000_000;
    public static final int SET_CLONE_DURATION_BASE = 286_000_000;

    /**
     * Exclusive end of the clone-duration block and start of rain height.
     */
    private static final int STAGE_32_END = 287_000_000;

    // The button value indexes FluxRainHeight.
    public static final int SET_RAIN_HEIGHT_BASE = 287_000_000;

    /**
     * Exclusive end of the rain-height block; no decoded block starts between here and
     * RETURN_TO_LECTERN.
     */
    private static final int STAGE_39_END = 288_000_000;

    // Reopens the lectern menu from a lectern draft.
    public static final int RETURN_TO_LECTERN = 299_999_999;

    // Yellow panel collapse state; each token maps to one button pair in this range.
    public static final int SET_YELLOW_CONFIG_EXPANDED_BASE = 300_000_000;
    /**
     * Exclusive upper bound for yellow-panel ids and for isNetworkActionId. Because each token
     * takes two ids, the largest token is 99_999_999.
     */
    private static final int YELLOW_CONFIG_STATE_END = 500_000_000;

    /**
     * Selectable clone durations in ticks, picked by index. Example: index 3 gives 200 ticks,
     * which is 10 seconds at the game's 20 ticks per second. Indexes outside 0..10 are ignored,
     * and this table reaches 4800 ticks, which spellDurationButton cannot encode.
     */
    private static final int[] CLONE_DURATION_TICKS = {20, 60, 100, 200, 300, 400, 800, 1200, 2400, 3600, 4800};

    /**
     * The inventory's owner. getGrimoireStack reads the held item from it, and the held-path sync
     * uses it too.
     */
    private final Player player;
    /**
     * Set only when the menu was opened from a held grimoire. It stays null for both lectern
     * modes.
     */
    @Nullable
    private final InteractionHand hand;
    /**
     * Present on the server when opened from a lectern, and on the client when readTarget found
     * the block entity locally. When it is set it takes priority in getGrimoireStack, m_6875_ and
     * sync.
     */
    @Nullable
    private final MagicLecternBlockEntity lectern;
    /**
     * A non-null value marks lectern-draft mode even when no lectern block entity could be
     * resolved on the client.
     */
    @Nullable
    private final BlockPos lecternPos;
    /**
     * Fallback stack for lectern-draft mode when lectern is null. It stays empty for held
     * grimoires.
     */
    private ItemStack clientDraft = ItemStack.f_41583_;

    /**
     * Constructor for the opening data in a FriendlyByteBuf. The buffer must have been written by
     * writeHeldTarget or writeLecternTarget.
     */
    public LesserGrimoireV2Menu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, readTarget(inv, buf));
    }

    /**
     * Unpacks the decoded OpenTarget into the main constructor.
     */
    private LesserGrimoireV2Menu(int id, Inventory inv, OpenTarget target) {
        this(id, inv, target.hand(), target.lectern(), target.pos(), target.clientDraft());
    }

    /**
     * Held-grimoire path: no lectern, no position and an empty draft.
     */
    public LesserGrimoireV2Menu(int id, Inventory inventory, InteractionHand hand) {
        this(id, inventory, hand, null, null, ItemStack.f_41583_);
    }

    /**
     * Server-side lectern path. It passes the lectern's position and its current flux draft so
     * that isLecternDraft reports true.
     */
    public LesserGrimoireV2Menu(int id, Inventory inventory, MagicLecternBlockEntity lectern) {
        this(id, inventory, null, lectern, lectern.m_58899_(), lectern.fluxDraft());
    }

    /**
     * Every public path ends here. Fields are assigned before the last step because
     * getGrimoireStack reads them.
     */
    private LesserGrimoireV2Menu(int id, Inventory inventory, @Nullable InteractionHand hand,
                                 @Nullable MagicLecternBlockEntity lectern, @Nullable BlockPos pos,
                                 ItemStack clientDraft) {
        // Binds the instance to the registered menu type for this screen.
        super(ModMenus.LESSER_GRIMOIRE_V2_MENU.get(), id);
        this.player = inventory.f_35978_;
        this.hand = hand;
        this.lectern = lectern;
        this.lecternPos = pos;
        // The draft passed in is read only when lectern is null and lecternPos is set.
        this.clientDraft = clientDraft.m_41777_();
        // Prepares the program data on the resolved stack before any accessor reads it. With a
        // lectern, that stack is the lectern's draft, not clientDraft.
        LesserGrimoireFluxData.ensureInitialized(getGrimoireStack());
    }

    /**
     * Held layout: a false flag followed by the hand enum. readTarget reads these fields in the
     * same order.
     */
    public static void writeHeldTarget(FriendlyByteBuf buffer, InteractionHand hand) {
        buffer.writeBoolean(false);
        buffer.m_130068_(hand);
    }

    /**
     * Lectern layout: a true flag, then the block position, then the draft stack. Changing the
     * order here requires the same change in readTarget.
     */
    public static void writeLecternTarget(FriendlyByteBuf buffer, MagicLecternBlockEntity lectern) {
        buffer.writeBoolean(true);
        buffer.m_130064_(lectern.m_58899_());
        buffer.m_130055_(lectern.fluxDraft());
    }

    /**
     * Reverses the two writers. For held grimoires only the hand is set. For lecterns the position
     * and draft are always kept, while the block entity may be missing.
     */
    private static OpenTarget readTarget(Inventory inventory, FriendlyByteBuf buffer) {
        boolean lecternDraft = buffer.readBoolean();
        if (!lecternDraft) {
            return new OpenTarget(buffer.m_130066_(InteractionHand.class), null, null, ItemStack.f_41583_);
        }
        BlockPos pos = buffer.m_130135_();
        ItemStack draft = buffer.m_130267_();
        // Looks up the block entity at the sent position in the player's level. Anything that is
        // not a MagicLecternBlockEntity, or no entity at all, leaves lectern null.
        MagicLecternBlockEntity lectern = inventory.f_35978_.m_9236_().m_7702_(pos) instanceof MagicLecternBlockEntity found
                ? found : null;
        // Only on the client side of the level, hands the received draft to the local lectern
        // through setClientFluxDraft.
        if (lectern != null && inventory.f_35978_.m_9236_().m_5776_()) {
            lectern.setClientFluxDraft(draft);
        }
        // The draft is returned even when lectern is found. The constructor stores it in
        // clientDraft, which is read only if lectern is null.
        return new OpenTarget(null, lectern, pos, draft);
    }

    /**
     * Keyed on the position rather than on lectern, so it is true for a lectern draft even when
     * the block entity was not resolved.
     */
    public boolean isLecternDraft() {
        return lecternPos != null;
    }

    @Nullable
    public BlockPos lecternPos() {
        return lecternPos;
    }

    /**
     * Lectern setting when one exists; otherwise 500, the same value balanceValues passes to
     * FluxSpellBalance.calculate.
     */
    public int tradeoff() {
        return lectern != null ? lectern.tradeoff() : 500;
    }

    /**
     * Canvas view state is kept on the lectern. Held grimoires get the neutral values 0, 0 and
     * 1_000.
     */
    public int canvasPanX() { return lectern != null ? lectern.panX() : 0; }
    public int canvasPanY() { return lectern != null ? lectern.panY() : 0; }
    public int canvasZoomMilli() { return lectern != null ? lectern.zoomMilli() : 1_000; }

    /**
     * With a lectern, asks it for the values. Otherwise computes them from the resolved stack with
     * a tradeoff of 500.
     */
    public FluxSpellBalance.Values balanceValues() {
        return lectern != null ? lectern.balanceValues()
                : FluxSpellBalance.calculate(getGrimoireStack(), 500);
    }

    /**
     * Delegates the completeness check to FluxSpellRuntime on the resolved stack.
     */
    public boolean isFluxogramValid() {
        return FluxSpellRuntime.isComplete(getGrimoireStack());
    }

    /**
     * Resolution order: the lectern's draft, then clientDraft in lectern-draft mode, then the item
     * currently in the player's hand, else an empty stack. The held case reads the hand on every
     * call, so swapping the item changes what the menu sees. m_6875_ then fails, and the handler
     * ignores clicks.
     */
    public ItemStack getGrimoireStack() {
        if (lectern != null) return lectern.fluxDraft();
        if (isLecternDraft()) return clientDraft;
        return hand == null ? ItemStack.f_41583_ : player.m_21120_(hand);
    }

    /**
     * These accessors re-resolve the stack on every call and delegate to LesserGrimoireFluxData,
     * and none of them keeps a result. A screen reading them after a sync sees the edited data.
     */
    public FluxProgram program() {
        return LesserGrimoireFluxData.program(getGrimoireStack());
    }

    public List<FluxFormNode> forms() {
        return LesserGrimoireFluxData.forms(getGrimoireStack());
    }

    public FluxFormNode form(int index) {
        return LesserGrimoireFluxData.form(getGrimoireStack(), index);
    }

    public FluxProjectileGraph projectileGraph(int formIndex) {
        return LesserGrimoireFluxData.projectileGraph(getGrimoireStack(), formIndex);
    }

    /**
     * Event-keyed queries take an event id, action-keyed ones an action id and form queries a form
     * index. Each id belongs to the same numbering that the matching button helper encodes.
     */
    public List<FluxTargetGroup> availableEventTargets(int eventId) {
        return LesserGrimoireFluxData.availableEventTargetGroups(getGrimoireStack(), eventId);
    }

    public List<FluxBlockHitMaterial> availableEventBlockHitMaterials(int eventId) {
        return LesserGrimoireFluxData.availableEventBlockHitMaterials(getGrimoireStack(), eventId);
    }

    public List<FluxTargetGroup> availableActionTargets(int actionId) {
        return LesserGrimoireFluxData.availableActionTargets(getGrimoireStack(), actionId);
    }

    public List<FluxAction> availableActions(int actionId) {
        return LesserGrimoireFluxData.availableActionTypes(getGrimoireStack(), actionId);
    }

    public List<FluxSpellEffect> availableSpells(int actionId) {
        return LesserGrimoireFluxData.availableActionSpells(getGrimoireStack(), actionId);
    }

    /**
     * Lists the hit types the screen may offer when appending a main event. The handler accepts
     * any valid ordinal, and appendMainEvent's result decides whether a sync follows.
     */
    public List<FluxHitType> availableMainEvents(int formIndex) {
        return LesserGrimoireFluxData.availableMainEventTypes(getGrimoireStack(), formIndex);
    }

    public List<FluxHitType> availableSplitFormEvents(int actionId) {
        return LesserGrimoireFluxData.availableSplitFormEventTypes(getGrimoireStack(), actionId);
    }

    public List<FluxHitType> availableTriggerEvents(int actionId) {
        return LesserGrimoireFluxData.availableTriggerEventTypes(getGrimoireStack(), actionId);
    }

    public List<FluxHitType> availableNestedEvents(int eventId) {
        return LesserGrimoireFluxData.availableNestedEventTypes(getGrimoireStack(), eventId);
    }

    public boolean canAppendContinuationEvent(int actionId) {
        return LesserGrimoireFluxData.canAppendContinuationEvent(getGrimoireStack(), actionId);
    }

    public boolean canAppendNextAction(int actionId) {
        return LesserGrimoireFluxData.canAppendNextAction(getGrimoireStack(), actionId);
    }

    /**
     * Counts and costs are computed from the resolved stack's data each time they are asked for.
     */
    public int mainActionCount() {
        return LesserGrimoireFluxData.mainActionCount(getGrimoireStack());
    }

    public int conditionalManaCost() {
        return LesserGrimoireFluxData.conditionalManaCost(getGrimoireStack());
    }

    /**
     * Returns the stored speed itself, while speed buttons send an index into
     * FluxFormPolicy.PROJECTILE_SPEEDS.
     */
    public double projectileSpeed(int formIndex) {
        return LesserGrimoireFluxData.projectileSpeed(getGrimoireStack(), formIndex);
    }

    public int depth(int formIndex) {
        return LesserGrimoireFluxData.depth(getGrimoireStack(), formIndex);
    }

    public int selfLength(int formIndex) {
        return LesserGrimoireFluxData.selfLength(getGrimoireStack(), formIndex);
    }

    public int selfWidth(int formIndex) {
        return LesserGrimoireFluxData.selfWidth(getGrimoireStack(), formIndex);
    }

    public int rayLength(int formIndex) {
        return LesserGrimoireFluxData.rayLength(getGrimoireStack(), formIndex);
    }

    public int rayWidth(int formIndex) {
        return LesserGrimoireFluxData.rayWidth(getGrimoireStack(), formIndex);
    }

    /**
     * Returns the stored ray speed, while ray-speed buttons send an index into
     * FluxFormPolicy.RAY_SPEEDS.
     */
    public double raySpeed(int formIndex) {
        return LesserGrimoireFluxData.raySpeed(getGrimoireStack(), formIndex);
    }

    public int aimedRange(int formIndex) {
        return LesserGrimoireFluxData.aimedRange(getGrimoireStack(), formIndex);
    }

    public int aimedSize(int formIndex) {
        return LesserGrimoireFluxData.aimedSize(getGrimoireStack(), formIndex);
    }

    public FluxSelfPosition selfPosition(int formIndex) {
        return LesserGrimoireFluxData.selfPosition(getGrimoireStack(), formIndex);
    }

    /**
     * Reports whether the form has a ray mode set. The ADD and DELETE ray-mode buttons act on the
     * same per-form data.
     */
    public boolean rayModeConfigured(int formIndex) {
        return LesserGrimoireFluxData.rayModeConfigured(getGrimoireStack(), formIndex);
    }

    public FluxRayMode rayMode(int formIndex) {
        return LesserGrimoireFluxData.rayMode(getGrimoireStack(), formIndex);
    }

    public FluxRayPath rayPath(int formIndex) {
        return LesserGrimoireFluxData.rayPath(getGrimoireStack(), formIndex);
    }

    public List<FluxHitType> availableRainFormEvents(int actionId) {
        return LesserGrimoireFluxData.availableRainFormEventTypes(getGrimoireStack(), actionId);
    }

    public List<FluxForm> availableTurnIntoForms(int actionId) {
        return LesserGrimoireFluxData.availableTurnIntoForms(getGrimoireStack(), actionId);
    }

    /**
     * Tokens stored as expanded. A screen toggles one with yellowConfigExpandedButton, and such
     * clicks sync without marking the program changed.
     */
    public Set<Integer> expandedYellowConfigs() {
        return LesserGrimoireFluxData.expandedYellowConfigs(getGrimoireStack());
    }

    /**
     * True for ids from SET_FORM_BASE up to YELLOW_CONFIG_STATE_END, exclusive. Example: 299 is
     * false, 300 and 499_999_999 are true, and RETURN_TO_LECTERN also falls inside.
     */
    public static boolean isNetworkActionId(int id) {
        return id >= SET_FORM_BASE && id < YELLOW_CONFIG_STATE_END;
    }

    /**
     * Decoded by the first range check after handleStage14Special, which splits the offset by
     * FORM_STRIDE.
     */
    public static int formButton(int formIndex, FluxForm form) {
        return SET_FORM_BASE + formIndex * FORM_STRIDE + form.ordinal();
    }

    /**
     * Example: event 5 with target ordinal 1 gives 1_000_000 + 5 * 2048 + 1 = 1_010_241. decode
     * subtracts the base to get 10_241, then 10_241 / 2048 = 5 and 10_241 % 2048 = 1.
     */
    public static int eventTargetButton(int eventId, FluxTargetGroup target) {
        return SET_EVENT_TARGET_BASE + eventId * STRIDE + target.ordinal();
    }

    public static int actionTypeButton(int actionId, FluxAction action) {
        return SET_ACTION_TYPE_BASE + actionId * STRIDE + action.ordinal();
    }

    public static int actionSpellButton(int actionId, FluxSpellEffect spell) {
        return SET_ACTION_SPELL_BASE + actionId * STRIDE + spell.ordinal();
    }

    /**
     * Helpers that add a raw number put it directly into the low part. It must be in 0..2047, or
     * the index part changes when decoded.
     */
    public static int actionBounceButton(int actionId, int value) {
        return SET_ACTION_BOUNCE_BASE + actionId * STRIDE + value;
    }

    public static int actionAreaRadiusButton(int actionId, int value) {
        return SET_ACTION_AREA_RADIUS_BASE + actionId * STRIDE + value;
    }

    public static int actionChainCountButton(int actionId, int value) {
        return SET_ACTION_CHAIN_COUNT_BASE + actionId * STRIDE + value;
    }

    public static int actionChainRangeButton(int actionId, int value) {
        return SET_ACTION_CHAIN_RANGE_BASE + actionId * STRIDE + value;
    }

    public static int actionSplitCountButton(int actionId, int value) {
        return SET_ACTION_SPLIT_COUNT_BASE + actionId * STRIDE + value;
    }

    public static int actionTargetButton(int actionId, FluxTargetGroup target) {
        return SET_ACTION_TARGET_BASE + actionId * STRIDE + target.ordinal();
    }

    public static int seekOrderButton(int actionId, FluxSeekOrder order) {
        return SET_SEEK_ORDER_BASE + actionId * STRIDE + order.ordinal();
    }

    public static int actionTriggerEventButton(int actionId, FluxHitType hit) {
        return SET_ACTION_TRIGGER_EVENT_BASE + actionId * STRIDE + hit.ordinal();
    }

    public static int actionPenetrateButton(int actionId, int value) {
        return SET_ACTION_PENETRATE_BASE + actionId * STRIDE + value;
    }

    public static int spellSizeButton(int actionId, int value) {
        return SET_SPELL_SIZE_BASE + actionId * STRIDE + value;
    }

    /**
     * The value must not be negative. spellStrengthButton(3, -1) gives 120_006_143, which decodes
     * as index 2, value 2047. signedSpellStrengthButton exists for negative strengths.
     */
    public static int spellStrengthButton(int actionId, int value) {
        return SET_SPELL_STRENGTH_BASE + actionId * STRIDE + value;
    }

    // Buttons are non-negative on the wire; -30..30 therefore starts at 0 and subtracts 30 when handled.
    public static int signedSpellStrengthButton(int actionId, int value) {
        // Example: action 3 with value -12 gives 283_000_000 + 6144 + 18 = 283_006_162. The
        // handler decodes index 3 and value 18, then passes 18 - 30 = -12 to setSpellStrength.
        // Values -30..30 use offsets 0..60.
        return SET_SIGNED_SPELL_STRENGTH_BASE + actionId * STRIDE + (value + 30);
    }

    /**
     * Ticks are sent raw, so this path can express at most 2047 ticks before running into the next
     * index.
     */
    public static int spellDurationButton(int actionId, int ticks) {
        return SET_SPELL_DURATION_BASE + actionId * STRIDE + ticks;
    }

    /**
     * speedIndex selects from FluxFormPolicy.PROJECTILE_SPEEDS. An index at or past its size is
     * accepted as a click but changes nothing.
     */
    public static int formSpeedButton(int formIndex, int speedIndex) {
        return SET_FORM_SPEED_BASE + formIndex * FORM_STRIDE + speedIndex;
    }

    public static int formDepthButton(int formIndex, int value) {
        return SET_FORM_DEPTH_BASE + formIndex * FORM_STRIDE + value;
    }

    public static int rayLengthButton(int formIndex, int value) {
        return SET_RAY_LENGTH_BASE + formIndex * FORM_STRIDE + value;
    }

    public static int rayWidthButton(int formIndex, int value) {
        return SET_RAY_WIDTH_BASE + formIndex * FORM_STRIDE + value;
    }

    public static int aimedRangeButton(int formIndex, int value) {
        return SET_AIMED_RANGE_BASE + formIndex * FORM_STRIDE + value;
    }

    public static int aimedSizeButton(int formIndex, int value) {
        return SET_AIMED_SIZE_BASE + formIndex * FORM_STRIDE + value;
    }

    /**
     * Example: form 1 with hit ordinal 2 gives 150_000_000 + 128 + 2 = 150_000_130. The handler
     * splits the offset 130 into form 1 and ordinal 2.
     */
    public static int appendMainEventButton(int formIndex, FluxHitType hit) {
        return APPEND_MAIN_EVENT_BASE + formIndex * FORM_STRIDE + hit.ordinal();
    }

    /**
     * Uses STRIDE while the append counterpart uses FORM_STRIDE, and the handler decodes each with
     * its own stride. Example: form 1, event 5 gives 151_002_053.
     */
    public static int deleteMainEventButton(int formIndex, int index) {
        return DELETE_MAIN_EVENT_BASE + formIndex * STRIDE + index;
    }

    /**
     * No form index, because a form is appended after the existing ones.
     */
    public static int appendFormButton(FluxForm form) {
        return APPEND_FORM_BASE + form.ordinal();
    }

    public static int deleteFormButton(int formIndex) {
        return DELETE_FORM_BASE + formIndex;
    }

    public static int appendNextActionButton(int actionId) {
        return APPEND_NEXT_ACTION_BASE + actionId;
    }

    public static int deleteNextActionButton(int actionId) {
        return DELETE_NEXT_ACTION_BASE + actionId;
    }

    public static int appendBounceEventButton(int actionId) {
        return APPEND_BOUNCE_EVENT_BASE + actionId;
    }

    /**
     * Two ids per action: actionId * 2 + branch, so branch must be 0 or 1. Example: action 4,
     * branch 1 gives 158_000_009, which the handler splits into 9 / 2 = 4 and 9 % 2 = 1.
     */
    public static int deleteBounceEventButton(int actionId, int branch) {
        return DELETE_BOUNCE_EVENT_BASE + actionId * 2 + branch;
    }

    /**
     * Uses a stride of 64, so the hit ordinal must stay below 64. Example: event 2 with ordinal 5
     * gives 146_000_133.
     */
    public static int nestedEventButton(int eventId, FluxHitType hit) {
        return SET_NESTED_EVENT_BASE + eventId * 64 + hit.ordinal();
    }

    public static int appendContinuationEventButton(int actionId) {
        return APPEND_CONTINUATION_EVENT_BASE + actionId;
    }

    public static int deleteEventButton(int eventId) {
        return DELETE_EVENT_BASE + eventId;
    }

    public static int deleteActionButton(int actionId) {
        return DELETE_ACTION_BASE + actionId;
    }

    public static int appendTriggerEventButton(int actionId) {
        return APPEND_TRIGGER_EVENT_BASE + actionId;
    }

    public static int formSelfPositionButton(int formIndex, FluxSelfPosition value) {
        return SET_FORM_SELF_POSITION_BASE + formIndex * FORM_STRIDE + value.ordinal();
    }

    public static int formRayModeButton(int formIndex, FluxRayMode value) {
        return SET_FORM_RAY_MODE_BASE + formIndex * FORM_STRIDE + value.ordinal();
    }

    public static int formRayPathButton(int formIndex, FluxRayPath value) {
        return SET_FORM_RAY_PATH_BASE + formIndex * FORM_STRIDE + value.ordinal();
    }

    /**
     * speedIndex selects from FluxFormPolicy.RAY_SPEEDS.
     */
    public static int formRaySpeedButton(int formIndex, int speedIndex) {
        return SET_FORM_RAY_SPEED_BASE + formIndex * FORM_STRIDE + speedIndex;
    }

    public static int formRayAmountButton(int formIndex, int value) {
        return SET_FORM_RAY_AMOUNT_BASE + formIndex * FORM_STRIDE + value;
    }

    /**
     * Like the other ADD and DELETE helpers, it carries only the form index; handleStage14Special
     * routes it.
     */
    public static int addFormRayCurvesButton(int formIndex) {
        return ADD_FORM_RAY_CURVES_BASE + formIndex;
    }

    public static int deleteFormRayCurvesButton(int formIndex) {
        return DELETE_FORM_RAY_CURVES_BASE + formIndex;
    }

    public static int formRayCurvesButton(int formIndex, int value) {
        return SET_FORM_RAY_CURVES_BASE + formIndex * FORM_STRIDE + value;
    }

    public static int addFormRayModeButton(int formIndex) {
        return ADD_FORM_RAY_MODE_BASE + formIndex;
    }

    public static int deleteFormRayModeButton(int formIndex) {
        return DELETE_FORM_RAY_MODE_BASE + formIndex;
    }

    public static int addBreakToolButton(int actionId) {
        return ADD_BREAK_TOOL_BASE + actionId;
    }

    public static int deleteBreakToolButton(int actionId) {
        return DELETE_BREAK_TOOL_BASE + actionId;
    }

    public static int addFortuneButton(int actionId) {
        return ADD_FORTUNE_BASE + actionId;
    }

    public static int deleteFortuneButton(int actionId) {
        return DELETE_FORTUNE_BASE + actionId;
    }

    /**
     * Value is a FluxBreakTool ordinal. It only takes effect once handleIndexed matches it against
     * the enum size.
     */
    public static int breakToolButton(int actionId, FluxBreakTool value) {
        return SET_BREAK_TOOL_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int fortuneButton(int actionId, FluxFortune value) {
        return SET_FORTUNE_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int temporaryBlockButton(int actionId, FluxTemporaryBlock value) {
        return SET_TEMPORARY_BLOCK_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int splitFormButton(int actionId, FluxForm value) {
        return SET_SPLIT_FORM_BASE + actionId * STRIDE + value.ordinal();
    }

    /**
     * Split, rain and spell speed helpers share the FluxFormPolicy.PROJECTILE_SPEEDS index list
     * with the form speed.
     */
    public static int splitSpeedButton(int actionId, int speedIndex) {
        return SET_SPLIT_SPEED_BASE + actionId * STRIDE + speedIndex;
    }

    public static int splitSelfPositionButton(int actionId, FluxSelfPosition value) {
        return SET_SPLIT_SELF_POSITION_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int splitRayLengthButton(int actionId, int value) {
        return SET_SPLIT_RAY_LENGTH_BASE + actionId * STRIDE + value;
    }

    public static int splitRayWidthButton(int actionId, int value) {
        return SET_SPLIT_RAY_WIDTH_BASE + actionId * STRIDE + value;
    }

    public static int splitRayModeButton(int actionId, FluxRayMode value) {
        return SET_SPLIT_RAY_MODE_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int splitRayPathButton(int actionId, FluxRayPath value) {
        return SET_SPLIT_RAY_PATH_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int splitRaySpeedButton(int actionId, int speedIndex) {
        return SET_SPLIT_RAY_SPEED_BASE + actionId * STRIDE + speedIndex;
    }

    public static int splitRayAmountButton(int actionId, int value) {
        return SET_SPLIT_RAY_AMOUNT_BASE + actionId * STRIDE + value;
    }

    public static int addSplitRayCurvesButton(int actionId) {
        return ADD_SPLIT_RAY_CURVES_BASE + actionId;
    }

    public static int deleteSplitRayCurvesButton(int actionId) {
        return DELETE_SPLIT_RAY_CURVES_BASE + actionId;
    }

    public static int splitRayCurvesButton(int actionId, int value) {
        return SET_SPLIT_RAY_CURVES_BASE + actionId * STRIDE + value;
    }

    public static int addSplitRayModeButton(int actionId) {
        return ADD_SPLIT_RAY_MODE_BASE + actionId;
    }

    public static int deleteSplitRayModeButton(int actionId) {
        return DELETE_SPLIT_RAY_MODE_BASE + actionId;
    }

    public static int splitAimedRangeButton(int actionId, int value) {
        return SET_SPLIT_AIMED_RANGE_BASE + actionId * STRIDE + value;
    }

    public static int splitAimedSizeButton(int actionId, int value) {
        return SET_SPLIT_AIMED_SIZE_BASE + actionId * STRIDE + value;
    }

    public static int splitDepthButton(int actionId, int value) {
        return SET_SPLIT_DEPTH_BASE + actionId * STRIDE + value;
    }

    public static int appendSplitFormEventButton(int actionId, FluxHitType hit) {
        return APPEND_SPLIT_FORM_EVENT_BASE + actionId * STRIDE + hit.ordinal();
    }

    /**
     * Delay, rotation and tool use send enum ordinals; an ordinal at or past the enum size is
     * consumed without a change.
     */
    public static int actionDelayButton(int actionId, FluxDelay value) {
        return SET_ACTION_DELAY_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int spellRotationButton(int actionId, FluxRotation value) {
        return SET_SPELL_ROTATION_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int toolUseButton(int actionId, FluxToolUse value) {
        return SET_TOOL_USE_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int spellProjectileSpeedButton(int actionId, int speedIndex) {
        return SET_SPELL_PROJECTILE_SPEED_BASE + actionId * STRIDE + speedIndex;
    }

    /**
     * Crow and clone amounts are raw counts added to the id, so they must stay below 2048.
     */
    public static int crowAmountButton(int actionId, int amount) {
        return SET_CROW_AMOUNT_BASE + actionId * STRIDE + amount;
    }

    public static int crowSpawnButton(int actionId, FluxCrowSpawn value) {
        return SET_CROW_SPAWN_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int crowTargetButton(int actionId, FluxTargetGroup value) {
        return SET_CROW_TARGET_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int appendFormActionButton(int formIndex) {
        return APPEND_FORM_ACTION_BASE + formIndex;
    }

    public static int appendSplitFormActionButton(int actionId) {
        return APPEND_SPLIT_FORM_ACTION_BASE + actionId;
    }

    public static int formSelfLengthButton(int formIndex, int value) {
        return SET_FORM_SELF_LENGTH_BASE + formIndex * FORM_STRIDE + value;
    }

    public static int formSelfWidthButton(int formIndex, int value) {
        return SET_FORM_SELF_WIDTH_BASE + formIndex * FORM_STRIDE + value;
    }

    public static int rainFormButton(int actionId, FluxForm value) {
        return SET_RAIN_FORM_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int rainSpeedButton(int actionId, int speedIndex) {
        return SET_RAIN_SPEED_BASE + actionId * STRIDE + speedIndex;
    }

    public static int rainSelfPositionButton(int actionId, FluxSelfPosition value) {
        return SET_RAIN_SELF_POSITION_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int rainDepthButton(int actionId, int value) {
        return SET_RAIN_DEPTH_BASE + actionId * STRIDE + value;
    }

    public static int rainSelfLengthButton(int actionId, int value) {
        return SET_RAIN_SELF_LENGTH_BASE + actionId * STRIDE + value;
    }

    public static int rainSelfWidthButton(int actionId, int value) {
        return SET_RAIN_SELF_WIDTH_BASE + actionId * STRIDE + value;
    }

    public static int rainRayLengthButton(int actionId, int value) {
        return SET_RAIN_RAY_LENGTH_BASE + actionId * STRIDE + value;
    }

    public static int rainRayWidthButton(int actionId, int value) {
        return SET_RAIN_RAY_WIDTH_BASE + actionId * STRIDE + value;
    }

    public static int rainRayModeButton(int actionId, FluxRayMode value) {
        return SET_RAIN_RAY_MODE_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int rainRayPathButton(int actionId, FluxRayPath value) {
        return SET_RAIN_RAY_PATH_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int rainRaySpeedButton(int actionId, int speedIndex) {
        return SET_RAIN_RAY_SPEED_BASE + actionId * STRIDE + speedIndex;
    }

    public static int rainRayAmountButton(int actionId, int value) {
        return SET_RAIN_RAY_AMOUNT_BASE + actionId * STRIDE + value;
    }

    public static int addRainRayCurvesButton(int actionId) {
        return ADD_RAIN_RAY_CURVES_BASE + actionId;
    }

    public static int deleteRainRayCurvesButton(int actionId) {
        return DELETE_RAIN_RAY_CURVES_BASE + actionId;
    }

    public static int rainRayCurvesButton(int actionId, int value) {
        return SET_RAIN_RAY_CURVES_BASE + actionId * STRIDE + value;
    }

    public static int replaceTargetButton(int actionId, FluxReplaceTarget value) {
        return SET_REPLACE_TARGET_BASE + actionId * STRIDE + value.ordinal();
    }

    /**
     * valueIndex is a position in FluxBuffRegistry.selectableIds(), not an effect id.
     */
    public static int buffEffectButton(int actionId, int valueIndex) {
        return SET_BUFF_EFFECT_BASE + actionId * STRIDE + valueIndex;
    }

    /**
     * valueIndex is a position in FluxDebuffRegistry.selectableIds().
     */
    public static int debuffEffectButton(int actionId, int valueIndex) {
        return SET_DEBUFF_EFFECT_BASE + actionId * STRIDE + valueIndex;
    }

    public static int cloneAmountButton(int actionId, int amount) {
        return SET_CLONE_AMOUNT_BASE + actionId * STRIDE + amount;
    }

    public static int cloneTargetButton(int actionId, FluxCloneTarget value) {
        return SET_CLONE_TARGET_BASE + actionId * STRIDE + value.ordinal();
    }

    /**
     * durationIndex selects from CLONE_DURATION_TICKS, so the duration can exceed what
     * spellDurationButton can encode.
     */
    public static int cloneDurationButton(int actionId, int durationIndex) {
        return SET_CLONE_DURATION_BASE + actionId * STRIDE + durationIndex;
    }

    /**
     * Example: form 3, expanded gives 279_000_000 + 6 + 1 = 279_000_007. The handler recovers 7 /
     * 2 = 3 and 7 & 1 = 1, so the form is expanded.
     */
    public static int formRayConfigExpandedButton(int formIndex, boolean expanded) {
        return SET_FORM_RAY_CONFIG_EXPANDED_BASE + formIndex * 2 + (expanded ? 1 : 0);
    }

    public static int splitRayConfigExpandedButton(int actionId, boolean expanded) {
        return SET_SPLIT_RAY_CONFIG_EXPANDED_BASE + actionId * 2 + (expanded ? 1 : 0);
    }

    public static int rainRayConfigExpandedButton(int actionId, boolean expanded) {
        return SET_RAIN_RAY_CONFIG_EXPANDED_BASE + actionId * 2 + (expanded ? 1 : 0);
    }

    // Each token uses two buttons: even = collapsed, odd = expanded. Tokens past the reserved range are rejected.
    public static int yellowConfigExpandedButton(int token, boolean expanded) {
        // The sum is built as a long so a large token cannot wrap around past the range check.
        // Example: token 100_000_000 collapsed gives exactly 500_000_000 and is rejected, while
        // token 7 expanded gives 300_000_015.
        if (token < 0) throw new IllegalArgumentException("Yellow configuration token must be non-negative");
        long button = (long) SET_YELLOW_CONFIG_EXPANDED_BASE + ((long) token * 2L) + (expanded ? 1L : 0L);
        if (button >= YELLOW_CONFIG_STATE_END) {
            throw new IllegalArgumentException("Yellow configuration token is too large: " + token);
        }
        return (int) button;
    }

    /**
     * Rain aimed range and size are raw values added under STRIDE.
     */
    public static int rainAimedRangeButton(int actionId, int value) {
        return SET_RAIN_AIMED_RANGE_BASE + actionId * STRIDE + value;
    }

    public static int rainAimedSizeButton(int actionId, int value) {
        return SET_RAIN_AIMED_SIZE_BASE + actionId * STRIDE + value;
    }

    public static int appendRainFormEventButton(int actionId, FluxHitType hit) {
        return APPEND_RAIN_FORM_EVENT_BASE + actionId * STRIDE + hit.ordinal();
    }

    public static int appendRainFormActionButton(int actionId) {
        return APPEND_RAIN_FORM_ACTION_BASE + actionId;
    }

    public static int formProjectilePhysicsButton(int formIndex, FluxProjectilePhysics value) {
        return SET_FORM_PROJECTILE_PHYSICS_BASE + formIndex * FORM_STRIDE + value.ordinal();
    }

    public static int addFormProjectilePhysicsButton(int formIndex) {
        return ADD_FORM_PROJECTILE_PHYSICS_BASE + formIndex;
    }

    public static int deleteFormProjectilePhysicsButton(int formIndex) {
        return DELETE_FORM_PROJECTILE_PHYSICS_BASE + formIndex;
    }

    public static int splitProjectilePhysicsButton(int actionId, FluxProjectilePhysics value) {
        return SET_SPLIT_PROJECTILE_PHYSICS_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int addSplitProjectilePhysicsButton(int actionId) {
        return ADD_SPLIT_PROJECTILE_PHYSICS_BASE + actionId;
    }

    public static int deleteSplitProjectilePhysicsButton(int actionId) {
        return DELETE_SPLIT_PROJECTILE_PHYSICS_BASE + actionId;
    }

    public static int rainProjectilePhysicsButton(int actionId, FluxProjectilePhysics value) {
        return SET_RAIN_PROJECTILE_PHYSICS_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int addRainProjectilePhysicsButton(int actionId) {
        return ADD_RAIN_PROJECTILE_PHYSICS_BASE + actionId;
    }

    public static int deleteRainProjectilePhysicsButton(int actionId) {
        return DELETE_RAIN_PROJECTILE_PHYSICS_BASE + actionId;
    }

    public static int formProjectileTypeButton(int formIndex, FluxProjectileType value) {
        return SET_FORM_PROJECTILE_TYPE_BASE + formIndex * FORM_STRIDE + value.ordinal();
    }

    public static int addFormProjectileTypeButton(int formIndex) {
        return ADD_FORM_PROJECTILE_TYPE_BASE + formIndex;
    }

    public static int deleteFormProjectileTypeButton(int formIndex) {
        return DELETE_FORM_PROJECTILE_TYPE_BASE + formIndex;
    }

    public static int formProjectileTrailButton(int formIndex, FluxProjectileTrail value) {
        return SET_FORM_PROJECTILE_TRAIL_BASE + formIndex * FORM_STRIDE + value.ordinal();
    }

    public static int addFormProjectileTrailButton(int formIndex) {
        return ADD_FORM_PROJECTILE_TRAIL_BASE + formIndex;
    }

    public static int deleteFormProjectileTrailButton(int formIndex) {
        return DELETE_FORM_PROJECTILE_TRAIL_BASE + formIndex;
    }

    public static int splitProjectileTypeButton(int actionId, FluxProjectileType value) {
        return SET_SPLIT_PROJECTILE_TYPE_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int addSplitProjectileTypeButton(int actionId) {
        return ADD_SPLIT_PROJECTILE_TYPE_BASE + actionId;
    }

    public static int deleteSplitProjectileTypeButton(int actionId) {
        return DELETE_SPLIT_PROJECTILE_TYPE_BASE + actionId;
    }

    public static int splitProjectileTrailButton(int actionId, FluxProjectileTrail value) {
        return SET_SPLIT_PROJECTILE_TRAIL_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int addSplitProjectileTrailButton(int actionId) {
        return ADD_SPLIT_PROJECTILE_TRAIL_BASE + actionId;
    }

    public static int deleteSplitProjectileTrailButton(int actionId) {
        return DELETE_SPLIT_PROJECTILE_TRAIL_BASE + actionId;
    }

    public static int rainProjectileTypeButton(int actionId, FluxProjectileType value) {
        return SET_RAIN_PROJECTILE_TYPE_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int addRainProjectileTypeButton(int actionId) {
        return ADD_RAIN_PROJECTILE_TYPE_BASE + actionId;
    }

    public static int deleteRainProjectileTypeButton(int actionId) {
        return DELETE_RAIN_PROJECTILE_TYPE_BASE + actionId;
    }

    public static int rainProjectileTrailButton(int actionId, FluxProjectileTrail value) {
        return SET_RAIN_PROJECTILE_TRAIL_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int addRainProjectileTrailButton(int actionId) {
        return ADD_RAIN_PROJECTILE_TRAIL_BASE + actionId;
    }

    public static int deleteRainProjectileTrailButton(int actionId) {
        return DELETE_RAIN_PROJECTILE_TRAIL_BASE + actionId;
    }

    public static int spellProjectilePhysicsButton(int actionId, FluxProjectilePhysics value) {
        return SET_SPELL_PROJECTILE_PHYSICS_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int addSpellProjectilePhysicsButton(int actionId) {
        return ADD_SPELL_PROJECTILE_PHYSICS_BASE + actionId;
    }

    public static int deleteSpellProjectilePhysicsButton(int actionId) {
        return DELETE_SPELL_PROJECTILE_PHYSICS_BASE + actionId;
    }

    /**
     * FluxRainArea ordinal. handleIndexed decodes this block up to CLEAR_RAIN_SPELL_BASE.
     */
    public static int rainAreaButton(int actionId, FluxRainArea value) {
        return SET_RAIN_AREA_BASE + actionId * STRIDE + value.ordinal();
    }

    /**
     * Clear ids carry only the action id. The handler syncs after them whether or not anything
     * changed.
     */
    public static int clearRainSpellButton(int actionId) {
        return CLEAR_RAIN_SPELL_BASE + actionId;
    }

    public static int clearRainFormButton(int actionId) {
        return CLEAR_RAIN_FORM_BASE + actionId;
    }

    /**
     * Lies in its own block after the clone ids and is decoded up to STAGE_39_END.
     */
    public static int rainHeightButton(int actionId, FluxRainHeight value) {
        return SET_RAIN_HEIGHT_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int rainDurationButton(int actionId, FluxRainDuration value) {
        return SET_RAIN_DURATION_BASE + actionId * STRIDE + value.ordinal();
    }

    /**
     * Keyed by event id, not action id.
     */
    public static int eventBlockMaterialButton(int eventId, FluxBlockHitMaterial value) {
        return SET_EVENT_BLOCK_MATERIAL_BASE + eventId * STRIDE + value.ordinal();
    }

    public static int particleModeButton(int actionId, FluxParticleMode value) {
        return SET_PARTICLE_MODE_BASE + actionId * STRIDE + value.ordinal();
    }

    /**
     * Form wave settings use FORM_STRIDE; the split and rain versions below use STRIDE.
     */
    public static int formWaveAmplitudeButton(int formIndex, FluxWaveAmplitude value) {
        return SET_FORM_WAVE_AMPLITUDE_BASE + formIndex * FORM_STRIDE + value.ordinal();
    }

    public static int formWaveLengthButton(int formIndex, FluxWaveLength value) {
        return SET_FORM_WAVE_LENGTH_BASE + formIndex * FORM_STRIDE + value.ordinal();
    }

    public static int formWaveFrequencyButton(int formIndex, FluxWaveFrequency value) {
        return SET_FORM_WAVE_FREQUENCY_BASE + formIndex * FORM_STRIDE + value.ordinal();
    }

    public static int formWavePeriodButton(int formIndex, FluxWavePeriod value) {
        return SET_FORM_WAVE_PERIOD_BASE + formIndex * FORM_STRIDE + value.ordinal();
    }

    public static int splitWaveAmplitudeButton(int actionId, FluxWaveAmplitude value) {
        return SET_SPLIT_WAVE_AMPLITUDE_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int splitWaveLengthButton(int actionId, FluxWaveLength value) {
        return SET_SPLIT_WAVE_LENGTH_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int splitWaveFrequencyButton(int actionId, FluxWaveFrequency value) {
        return SET_SPLIT_WAVE_FREQUENCY_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int splitWavePeriodButton(int actionId, FluxWavePeriod value) {
        return SET_SPLIT_WAVE_PERIOD_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int rainWaveAmplitudeButton(int actionId, FluxWaveAmplitude value) {
        return SET_RAIN_WAVE_AMPLITUDE_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int rainWaveLengthButton(int actionId, FluxWaveLength value) {
        return SET_RAIN_WAVE_LENGTH_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int rainWaveFrequencyButton(int actionId, FluxWaveFrequency value) {
        return SET_RAIN_WAVE_FREQUENCY_BASE + actionId * STRIDE + value.ordinal();
    }

    public static int rainWavePeriodButton(int actionId, FluxWavePeriod value) {
        return SET_RAIN_WAVE_PERIOD_BASE + actionId * STRIDE + value.ordinal();
    }

    /**
     * Server path: check the container, check the feature flag, handle the lectern return, resolve
     * the stack, then try ranges in a fixed order. Each matched case syncs and returns true so the
     * click counts as handled. Later checks assume earlier ones have already taken their ids.
     */
    @Override
    public boolean m_6366_(Player playerEntity, int id) {
        // On the client side, the click is handed to the superclass without decoding.
        if (!(playerEntity instanceof ServerPlayer player)) return super.m_6366_(playerEntity, id);
        // If m_6875_ fails, for example because the held grimoire was swapped out, the click is
        // consumed with no edit.
        if (!m_6875_(player)) return true;
        // With the V2 system turned off in config, tells the player so and closes the container
        // before any data is touched.
        if (!IModeFeatures.v2SpellSystemEnabled()) {
            player.m_5661_(Component.m_237113_("The V2 / Fluxogram spell system is disabled in imodeconfig.toml."), true);
            player.m_6915_();
            return true;
        }

        // Reopens the lectern's own screen using MagicLecternMenu's opening data. This works only
        // when a lectern block entity is attached; otherwise the id continues down the checks.
        if (id == RETURN_TO_LECTERN && lectern != null) {
            NetworkHooks.openScreen(player, lectern,
                    (Consumer<FriendlyByteBuf>) buf -> MagicLecternMenu.writeOpeningData(buf, lectern));
            return true;
        }

        ItemStack stack = getGrimoireStack();
        // With a lectern the draft may hold any item, so item stays null and the page-flip calls
        // below are skipped.
        GrimoireItem item = stack.m_41720_() instanceof GrimoireItem found ? found : null;
        // Without a lectern, only a lesser V2 grimoire can be edited; other items consume the
        // click silently.
        if (lectern == null && (item == null || !item.isLesserGrimoireV2())) return true;
        if (stack.m_41619_()) return true;
        // A full reset syncs with the program marked as changed.
        if (id == RESET_GRAPH) {
            LesserGrimoireFluxData.reset(stack);
            sync(player, stack);
            return true;
        }

        // Collapse state for yellow panels: the offset's half is the token and its low bit is the
        // flag. Example: id 300_000_015 gives token 7, expanded. The sync passes false because
        // only view state changed.
        int yellowState = id - SET_YELLOW_CONFIG_EXPANDED_BASE;
        if (yellowState >= 0 && id < YELLOW_CONFIG_STATE_END) {
            LesserGrimoireFluxData.setYellowConfigExpanded(stack, yellowState / 2, (yellowState & 1) == 1);
            sync(player, stack, false);
            return true;
        }

        // Accepts only offsets that name a FluxForm constant. A successful append flips the page
        // on a held grimoire and syncs.
        int ordinal = id - APPEND_FORM_BASE;
        if (ordinal >= 0 && ordinal < FluxForm.values().length) {
            FluxForm form = FluxForm.values()[ordinal];
            if (LesserGrimoireFluxData.appendForm(stack, form)) {
                if (item != null) item.triggerPageFlip(player, stack);
                sync(player, stack);
            }
            return true;
        }
        // Each of these single-index blocks is one million ids wide, and the offset is passed
        // straight through as the form or action id. Sync runs only when the data method reports a
        // change.
        int formDelete = id - DELETE_FORM_BASE;
        if (formDelete >= 0 && formDelete < SET_EVENT_TARGET_BASE) {
            if (LesserGrimoireFluxData.deleteForm(stack, formDelete)) sync(player, stack);
            return true;
        }
        int appendFormAction = id - APPEND_FORM_ACTION_BASE;
        if (appendFormAction >= 0 && appendFormAction < SET_EVENT_TARGET_BASE) {
            if (LesserGrimoireFluxData.appendFormAction(stack, appendFormAction)) sync(player, stack);
            return true;
        }
        int appendSplitFormAction = id - APPEND_SPLIT_FORM_ACTION_BASE;
        if (appendSplitFormAction >= 0 && appendSplitFormAction < SET_EVENT_TARGET_BASE) {
            if (LesserGrimoireFluxData.appendSplitFormAction(stack, appendSplitFormAction)) sync(player, stack);
            return true;
        }
        int appendRainFormAction = id - APPEND_RAIN_FORM_ACTION_BASE;
        if (appendRainFormAction >= 0 && appendRainFormAction < SET_EVENT_TARGET_BASE) {
            if (LesserGrimoireFluxData.appendRainFormAction(stack, appendRainFormAction)) sync(player, stack);
            return true;
        }
        // Clearing rain data syncs without checking for a change, unlike the append and delete
        // cases around it.
        int clearRainSpell = id - CLEAR_RAIN_SPELL_BASE;
        if (clearRainSpell >= 0 && clearRainSpell < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.clearRainSpell(stack, clearRainSpell);
            sync(player, stack);
            return true;
        }
        int clearRainForm = id - CLEAR_RAIN_FORM_BASE;
        if (clearRainForm >= 0 && clearRainForm < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.clearRainForm(stack, clearRainForm);
            sync(player, stack);
            return true;
        }

        int appendAction = id - APPEND_NEXT_ACTION_BASE;
        if (appendAction >= 0 && appendAction < SET_EVENT_TARGET_BASE) {
            if (LesserGrimoireFluxData.appendNextAction(stack, appendAction)) sync(player, stack);
            return true;
        }
        int deleteAction = id - DELETE_NEXT_ACTION_BASE;
        if (deleteAction >= 0 && deleteAction < SET_EVENT_TARGET_BASE) {
            if (LesserGrimoireFluxData.deleteNextAction(stack, deleteAction)) sync(player, stack);
            return true;
        }
        int appendBounceEvent = id - APPEND_BOUNCE_EVENT_BASE;
        if (appendBounceEvent >= 0 && appendBounceEvent < SET_EVENT_TARGET_BASE) {
            if (LesserGrimoireFluxData.appendBounceEvent(stack, appendBounceEvent)) sync(player, stack);
            return true;
        }
        // Splits the offset back into action id and branch, as encoded by deleteBounceEventButton.
        int deleteBounceEvent = id - DELETE_BOUNCE_EVENT_BASE;
        if (deleteBounceEvent >= 0 && deleteBounceEvent < SET_EVENT_TARGET_BASE) {
            int actionId = deleteBounceEvent / 2;
            int branch = deleteBounceEvent % 2;
            if (LesserGrimoireFluxData.deleteBounceEvent(stack, actionId, branch)) sync(player, stack);
            return true;
        }
        int appendContinuation = id - APPEND_CONTINUATION_EVENT_BASE;
        if (appendContinuation >= 0 && appendContinuation < SET_EVENT_TARGET_BASE) {
            if (LesserGrimoireFluxData.appendContinuationEvent(stack, appendContinuation)) sync(player, stack);
            return true;
        }
        int deleteEvent = id - DELETE_EVENT_BASE;
        if (deleteEvent >= 0 && deleteEvent < SET_EVENT_TARGET_BASE) {
            if (LesserGrimoireFluxData.deleteEvent(stack, deleteEvent)) sync(player, stack);
            return true;
        }
        int deleteCurrentAction = id - DELETE_ACTION_BASE;
        if (deleteCurrentAction >= 0 && deleteCurrentAction < SET_EVENT_TARGET_BASE) {
            if (LesserGrimoireFluxData.deleteAction(stack, deleteCurrentAction)) sync(player, stack);
            return true;
        }
        int appendTrigger = id - APPEND_TRIGGER_EVENT_BASE;
        if (appendTrigger >= 0 && appendTrigger < SET_EVENT_TARGET_BASE) {
            if (LesserGrimoireFluxData.appendTriggerEvent(stack, appendTrigger)) sync(player, stack);
            return true;
        }

        // Add, remove and collapse ids are tried before the SET ranges. Collapse ids sync without
        // marking the program changed, and every other special marks it.
        if (handleStage14Special(stack, id)) {
            sync(player, stack, !isRayConfigurationExpansionButton(id));
            return true;
        }

        // Decodes form index and ordinal with FORM_STRIDE. Example: 559 gives form 2, ordinal 3.
        // An empty form is refused, and an ordinal past the enum is consumed without a change.
        if (id >= SET_FORM_BASE && id < SET_EVENT_TARGET_BASE) {
            int code = id - SET_FORM_BASE;
            int formIndex = code / FORM_STRIDE;
            int formOrdinal = code % FORM_STRIDE;
            if (formOrdinal < FluxForm.values().length) {
                FluxForm form = FluxForm.values()[formOrdinal];
                if (!form.isEmpty()) {
                    LesserGrimoireFluxData.setFormType(stack, formIndex, form);
                    if (item != null) item.triggerPageFlip(player, stack);
                    sync(player, stack);
                }
            }
            return true;
        }
        // Splits the offset with a stride of 64 into event id and hit ordinal, matching
        // nestedEventButton.
        if (id >= SET_NESTED_EVENT_BASE && id < APPEND_MAIN_EVENT_BASE) {
            int code = id - SET_NESTED_EVENT_BASE;
            int eventId = code / 64;
            int hitOrdinal = code % 64;
            if (hitOrdinal < FluxHitType.values().length) {
                LesserGrimoireFluxData.setNestedEventType(stack, eventId, FluxHitType.values()[hitOrdinal]);
                sync(player, stack);
            }
            return true;
        }
        // handleFormParameter and handleIndexed return true for any id in a block they own, even
        // when the value is rejected. A sync then runs with nothing changed.
        if (handleFormParameter(stack, id)) {
            sync(player, stack);
            return true;
        }
        if (handleIndexed(stack, id)) {
            sync(player, stack);
            return true;
        }

        // Only now are main-event appends tried. The offset splits by FORM_STRIDE, and
        // appendMainEvent's result decides whether a sync follows.
        int appendEventCode = id - APPEND_MAIN_EVENT_BASE;
        if (appendEventCode >= 0 && appendEventCode < SET_EVENT_TARGET_BASE) {
            int formIndex = appendEventCode / FORM_STRIDE;
            int hitOrdinal = appendEventCode % FORM_STRIDE;
            if (hitOrdinal < FluxHitType.values().length
                    && LesserGrimoireFluxData.appendMainEvent(stack, formIndex, FluxHitType.values()[hitOrdinal])) {
                sync(player, stack);
            }
            return true;
        }
        // Covers two million ids split by STRIDE. RESET_GRAPH lies inside this span but was
        // matched earlier.
        int deleteEventCode = id - DELETE_MAIN_EVENT_BASE;
        if (deleteEventCode >= 0 && deleteEventCode < 2 * SET_EVENT_TARGET_BASE) {
            int formIndex = deleteEventCode / STRIDE;
            int eventIndex = deleteEventCode % STRIDE;
            if (LesserGrimoireFluxData.deleteMainEvent(stack, formIndex, eventIndex)) sync(player, stack);
            return true;
        }

        // Ids no check claimed, including those below SET_FORM_BASE, go to the superclass.
        return super.m_6366_(playerEntity, id);
    }

    /**
     * Handles the ids that carry only an index, plus the three ray collapse blocks. It returns
     * true after calling the matching LesserGrimoireFluxData method, without looking at any
     * result. Every check uses a one-million-wide window starting at its base.
     */
    private static boolean handleStage14Special(ItemStack stack, int id) {
        int special = id - ADD_FORM_PROJECTILE_PHYSICS_BASE;
        if (special >= 0 && special < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.addProjectilePhysics(stack, special);
            return true;
        }
        special = id - DELETE_FORM_PROJECTILE_PHYSICS_BASE;
        if (special >= 0 && special < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.removeProjectilePhysics(stack, special);
            return true;
        }
        special = id - ADD_SPLIT_PROJECTILE_PHYSICS_BASE;
        if (special >= 0 && special < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.addSplitProjectilePhysics(stack, special);
            return true;
        }
        special = id - DELETE_SPLIT_PROJECTILE_PHYSICS_BASE;
        if (special >= 0 && special < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.removeSplitProjectilePhysics(stack, special);
            return true;
        }
        special = id - ADD_RAIN_PROJECTILE_PHYSICS_BASE;
        if (special >= 0 && special < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.addRainProjectilePhysics(stack, special);
            return true;
        }
        special = id - DELETE_RAIN_PROJECTILE_PHYSICS_BASE;
        if (special >= 0 && special < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.removeRainProjectilePhysics(stack, special);
            return true;
        }
        special = id - ADD_SPELL_PROJECTILE_PHYSICS_BASE;
        if (special >= 0 && special < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.addSpellProjectilePhysics(stack, special);
            return true;
        }
        special = id - DELETE_SPELL_PROJECTILE_PHYSICS_BASE;
        if (special >= 0 && special < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.removeSpellProjectilePhysics(stack, special);
            return true;
        }

        // Projectile type and trail add and remove for form, split and rain, each keyed by the
        // bare index in the id.
        special = id - ADD_FORM_PROJECTILE_TYPE_BASE;
        if (special >= 0 && special < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.addProjectileType(stack, special);
            return true;
        }
        special = id - DELETE_FORM_PROJECTILE_TYPE_BASE;
        if (special >= 0 && special < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.removeProjectileType(stack, special);
            return true;
        }
        special = id - ADD_FORM_PROJECTILE_TRAIL_BASE;
        if (special >= 0 && special < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.addProjectileTrail(stack, special);
            return true;
        }
        special = id - DELETE_FORM_PROJECTILE_TRAIL_BASE;
        if (special >= 0 && special < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.removeProjectileTrail(stack, special);
            return true;
        }
        special = id - ADD_SPLIT_PROJECTILE_TYPE_BASE;
        if (special >= 0 && special < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.addSplitProjectileType(stack, special);
            return true;
        }
        special = id - DELETE_SPLIT_PROJECTILE_TYPE_BASE;
        if (special >= 0 && special < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.removeSplitProjectileType(stack, special);
            return true;
        }
        special = id - ADD_SPLIT_PROJECTILE_TRAIL_BASE;
        if (special >= 0 && special < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.addSplitProjectileTrail(stack, special);
            return true;
        }
        special = id - DELETE_SPLIT_PROJECTILE_TRAIL_BASE;
        if (special >= 0 && special < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.removeSplitProjectileTrail(stack, special);
            return true;
        }
        special = id - ADD_RAIN_PROJECTILE_TYPE_BASE;
        if (special >= 0 && special < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.addRainProjectileType(stack, special);
            return true;
        }
        special = id - DELETE_RAIN_PROJECTILE_TYPE_BASE;
        if (special >= 0 && special < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.removeRainProjectileType(stack, special);
            return true;
        }
        special = id - ADD_RAIN_PROJECTILE_TRAIL_BASE;
        if (special >= 0 && special < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.addRainProjectileTrail(stack, special);
            return true;
        }
        special = id - DELETE_RAIN_PROJECTILE_TRAIL_BASE;
        if (special >= 0 && special < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.removeRainProjectileTrail(stack, special);
            return true;
        }

        // Ray mode, ray curve, break tool, fortune and split ray mode add and remove follow the
        // same bare-index pattern.
        int value = id - ADD_FORM_RAY_MODE_BASE;
        if (value >= 0 && value < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.addRayMode(stack, value);
            return true;
        }
        value = id - DELETE_FORM_RAY_MODE_BASE;
        if (value >= 0 && value < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.removeRayMode(stack, value);
            return true;
        }
        value = id - ADD_FORM_RAY_CURVES_BASE;
        if (value >= 0 && value < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.addRayCurveCount(stack, value);
            return true;
        }
        value = id - DELETE_FORM_RAY_CURVES_BASE;
        if (value >= 0 && value < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.removeRayCurveCount(stack, value);
            return true;
        }
        value = id - ADD_SPLIT_RAY_CURVES_BASE;
        if (value >= 0 && value < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.addSplitRayCurveCount(stack, value);
            return true;
        }
        value = id - DELETE_SPLIT_RAY_CURVES_BASE;
        if (value >= 0 && value < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.removeSplitRayCurveCount(stack, value);
            return true;
        }
        value = id - ADD_RAIN_RAY_CURVES_BASE;
        if (value >= 0 && value < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.addRainRayCurveCount(stack, value);
            return true;
        }
        value = id - DELETE_RAIN_RAY_CURVES_BASE;
        if (value >= 0 && value < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.removeRainRayCurveCount(stack, value);
            return true;
        }
        value = id - ADD_BREAK_TOOL_BASE;
        if (value >= 0 && value < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.addBreakTool(stack, value);
            return true;
        }
        value = id - DELETE_BREAK_TOOL_BASE;
        if (value >= 0 && value < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.removeBreakTool(stack, value);
            return true;
        }
        value = id - ADD_FORTUNE_BASE;
        if (value >= 0 && value < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.addFortune(stack, value);
            return true;
        }
        value = id - DELETE_FORTUNE_BASE;
        if (value >= 0 && value < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.removeFortune(stack, value);
            return true;
        }
        value = id - ADD_SPLIT_RAY_MODE_BASE;
        if (value >= 0 && value < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.addSplitRayMode(stack, value);
            return true;
        }
        value = id - DELETE_SPLIT_RAY_MODE_BASE;
        if (value >= 0 && value < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.removeSplitRayMode(stack, value);
            return true;
        }
        // The three collapse blocks split the offset into index and flag. Example: 280_000_010
        // sets split action 5 collapsed, since 10 / 2 = 5 and the low bit is 0.
        value = id - SET_FORM_RAY_CONFIG_EXPANDED_BASE;
        if (value >= 0 && value < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.setRayConfigExpanded(stack, value / 2, (value & 1) == 1);
            return true;
        }
        value = id - SET_SPLIT_RAY_CONFIG_EXPANDED_BASE;
        if (value >= 0 && value < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.setSplitRayConfigExpanded(stack, value / 2, (value & 1) == 1);
            return true;
        }
        value = id - SET_RAIN_RAY_CONFIG_EXPANDED_BASE;
        if (value >= 0 && value < SET_EVENT_TARGET_BASE) {
            LesserGrimoireFluxData.setRainRayConfigExpanded(stack, value / 2, (value & 1) == 1);
            return true;
        }
        return false;
    }

    /**
     * Covers exactly the three collapse blocks, 279_000_000 up to SET_DEBUFF_EFFECT_BASE,
     * exclusive. The handler uses it to skip marking the lectern program as changed for view-only
     * clicks.
     */
    private static boolean isRayConfigurationExpansionButton(int id) {
        return (id >= SET_FORM_RAY_CONFIG_EXPANDED_BASE && id < SET_SPLIT_RAY_CONFIG_EXPANDED_BASE)
                || (id >= SET_SPLIT_RAY_CONFIG_EXPANDED_BASE && id < SET_RAIN_RAY_CONFIG_EXPANDED_BASE)
                || (id >= SET_RAIN_RAY_CONFIG_EXPANDED_BASE && id < SET_DEBUFF_EFFECT_BASE);
    }

    /**
     * Form-keyed parameters, all decoded with FORM_STRIDE. A matched block returns true even when
     * its value fails the bounds check.
     */
    private static boolean handleFormParameter(ItemStack stack, int id) {
        FormCode code;
        if ((code = decodeForm(id, SET_FORM_SPEED_BASE, SET_FORM_DEPTH_BASE)) != null) {
            // The value is an index into FluxFormPolicy.PROJECTILE_SPEEDS. Example: index 2 stores
            // PROJECTILE_SPEEDS.get(2), and an index at or past the list size stores nothing.
            if (code.value < FluxFormPolicy.PROJECTILE_SPEEDS.size()) {
                LesserGrimoireFluxData.setProjectileSpeed(stack, code.formIndex, FluxFormPolicy.PROJECTILE_SPEEDS.get(code.value));
            }
            return true;
        }
        // Depth, ray size, aimed values and self dimensions are passed as sent. Any limit on them
        // is up to LesserGrimoireFluxData.
        if ((code = decodeForm(id, SET_FORM_DEPTH_BASE, SET_RAY_LENGTH_BASE)) != null) {
            LesserGrimoireFluxData.setDepth(stack, code.formIndex, code.value);
            return true;
        }
        if ((code = decodeForm(id, SET_RAY_LENGTH_BASE, SET_RAY_WIDTH_BASE)) != null) {
            LesserGrimoireFluxData.setRayLength(stack, code.formIndex, code.value);
            return true;
        }
        if ((code = decodeForm(id, SET_RAY_WIDTH_BASE, SET_AIMED_RANGE_BASE)) != null) {
            LesserGrimoireFluxData.setRayWidth(stack, code.formIndex, code.value);
            return true;
        }
        if ((code = decodeForm(id, SET_AIMED_RANGE_BASE, SET_AIMED_SIZE_BASE)) != null) {
            LesserGrimoireFluxData.setAimedRange(stack, code.formIndex, code.value);
            return true;
        }
        if ((code = decodeForm(id, SET_AIMED_SIZE_BASE, SET_NESTED_EVENT_BASE)) != null) {
            LesserGrimoireFluxData.setAimedSize(stack, code.formIndex, code.value);
            return true;
        }
        if ((code = decodeForm(id, SET_FORM_SELF_POSITION_BASE, SET_FORM_RAY_MODE_BASE)) != null) {
            if (code.value < FluxSelfPosition.values().length) {
                LesserGrimoireFluxData.setSelfPosition(stack, code.formIndex, FluxSelfPosition.values()[code.value]);
            }
            return true;
        }
        if ((code = decodeForm(id, SET_FORM_RAY_MODE_BASE, ADD_FORM_RAY_MODE_BASE)) != null) {
            if (code.value < FluxRayMode.values().length) {
                LesserGrimoireFluxData.setRayMode(stack, code.formIndex, FluxRayMode.values()[code.value]);
            }
            return true;
        }
        if ((code = decodeForm(id, SET_FORM_SELF_LENGTH_BASE, SET_FORM_SELF_WIDTH_BASE)) != null) {
            LesserGrimoireFluxData.setSelfLength(stack, code.formIndex, code.value);
            return true;
        }
        if ((code = decodeForm(id, SET_FORM_SELF_WIDTH_BASE, SET_RAIN_FORM_BASE)) != null) {
            LesserGrimoireFluxData.setSelfWidth(stack, code.formIndex, code.value);
            return true;
        }
        return false;
    }

    /**
     * Tries the remaining SET blocks in order, the first match winning. Most use decode with
     * STRIDE, but form-keyed physics, wave, type, trail, ray path, ray speed, ray amount and ray
     * curve blocks use decodeForm.
     */
    private static boolean handleIndexed(ItemStack stack, int id) {
        Indexed code;
        // Example: 1_010_241 decodes to event 5, value 1, and sets the FluxTargetGroup with
        // ordinal 1 if that many constants exist.
        if ((code = decode(id, SET_EVENT_TARGET_BASE, SET_ACTION_TYPE_BASE)) != null) {
            if (code.value < FluxTargetGroup.values().length) {
                LesserGrimoireFluxData.setEventTarget(stack, code.index, FluxTargetGroup.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_ACTION_TYPE_BASE, SET_ACTION_SPELL_BASE)) != null) {
            if (code.value < FluxAction.values().length) {
                LesserGrimoireFluxData.setActionType(stack, code.index, FluxAction.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_ACTION_SPELL_BASE, SET_ACTION_BOUNCE_BASE)) != null) {
            if (code.value < FluxSpellEffect.values().length) {
                LesserGrimoireFluxData.setActionSpell(stack, code.index, FluxSpellEffect.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_ACTION_BOUNCE_BASE, SET_ACTION_AREA_RADIUS_BASE)) != null) {
            LesserGrimoireFluxData.setActionBounceLimit(stack, code.index, code.value);
            return true;
        }
        if ((code = decode(id, SET_ACTION_AREA_RADIUS_BASE, SET_ACTION_CHAIN_COUNT_BASE)) != null) {
            LesserGrimoireFluxData.setActionAreaRadius(stack, code.index, code.value);
            return true;
        }
        if ((code = decode(id, SET_ACTION_CHAIN_COUNT_BASE, SET_ACTION_SPLIT_COUNT_BASE)) != null) {
            LesserGrimoireFluxData.setActionChainCount(stack, code.index, code.value);
            return true;
        }
        if ((code = decode(id, SET_ACTION_SPLIT_COUNT_BASE, SET_ACTION_TARGET_BASE)) != null) {
            LesserGrimoireFluxData.setActionSplitCount(stack, code.index, code.value);
            return true;
        }
        if ((code = decode(id, SET_ACTION_TARGET_BASE, SET_SEEK_ORDER_BASE)) != null) {
            if (code.value < FluxTargetGroup.values().length) {
                LesserGrimoireFluxData.setActionTarget(stack, code.index, FluxTargetGroup.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_SEEK_ORDER_BASE, SET_SPLIT_EVENT_BASE)) != null) {
            if (code.value < FluxSeekOrder.values().length) {
                LesserGrimoireFluxData.setSeekOrder(stack, code.index, FluxSeekOrder.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_ACTION_TRIGGER_EVENT_BASE, SET_ACTION_PENETRATE_BASE)) != null) {
            if (code.value < FluxHitType.values().length) {
                LesserGrimoireFluxData.setActionTriggerEventType(stack, code.index, FluxHitType.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_ACTION_PENETRATE_BASE, SET_SPELL_SIZE_BASE)) != null) {
            LesserGrimoireFluxData.setActionPenetrateDepth(stack, code.index, code.value);
            return true;
        }
        if ((code = decode(id, SET_SPELL_SIZE_BASE, SET_SPELL_STRENGTH_BASE)) != null) {
            LesserGrimoireFluxData.setSpellSize(stack, code.index, code.value);
            return true;
        }
        // Unsigned strength path: the raw value is passed on, so only non-negative strengths
        // arrive this way.
        if ((code = decode(id, SET_SPELL_STRENGTH_BASE, SET_SPELL_DURATION_BASE)) != null) {
            LesserGrimoireFluxData.setSpellStrength(stack, code.index, code.value);
            return true;
        }
        // Raw ticks, bounded by the 2048 stride when encoded.
        if ((code = decode(id, SET_SPELL_DURATION_BASE, SET_FORM_SPEED_BASE)) != null) {
            LesserGrimoireFluxData.setSpellDuration(stack, code.index, code.value);
            return true;
        }
        if ((code = decode(id, SET_BREAK_TOOL_BASE, SET_FORTUNE_BASE)) != null) {
            if (code.value < FluxBreakTool.values().length) {
                LesserGrimoireFluxData.setBreakTool(stack, code.index, FluxBreakTool.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_FORTUNE_BASE, SET_TEMPORARY_BLOCK_BASE)) != null) {
            if (code.value < FluxFortune.values().length) {
                LesserGrimoireFluxData.setFortune(stack, code.index, FluxFortune.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_TEMPORARY_BLOCK_BASE, SET_SPLIT_FORM_BASE)) != null) {
            if (code.value < FluxTemporaryBlock.values().length) {
                LesserGrimoireFluxData.setTemporaryBlock(stack, code.index, FluxTemporaryBlock.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_SPLIT_FORM_BASE, SET_SPLIT_SPEED_BASE)) != null) {
            if (code.value < FluxForm.values().length) {
                LesserGrimoireFluxData.setSplitFormType(stack, code.index, FluxForm.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_SPLIT_SPEED_BASE, SET_SPLIT_SELF_POSITION_BASE)) != null) {
            if (code.value < FluxFormPolicy.PROJECTILE_SPEEDS.size()) {
                LesserGrimoireFluxData.setSplitProjectileSpeed(stack, code.index,
                        FluxFormPolicy.PROJECTILE_SPEEDS.get(code.value));
            }
            return true;
        }
        if ((code = decode(id, SET_SPLIT_SELF_POSITION_BASE, SET_SPLIT_RAY_LENGTH_BASE)) != null) {
            if (code.value < FluxSelfPosition.values().length) {
                LesserGrimoireFluxData.setSplitSelfPosition(stack, code.index, FluxSelfPosition.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_SPLIT_RAY_LENGTH_BASE, SET_SPLIT_RAY_WIDTH_BASE)) != null) {
            LesserGrimoireFluxData.setSplitRayLength(stack, code.index, code.value);
            return true;
        }
        if ((code = decode(id, SET_SPLIT_RAY_WIDTH_BASE, SET_SPLIT_RAY_MODE_BASE)) != null) {
            LesserGrimoireFluxData.setSplitRayWidth(stack, code.index, code.value);
            return true;
        }
        if ((code = decode(id, SET_SPLIT_RAY_MODE_BASE, ADD_SPLIT_RAY_MODE_BASE)) != null) {
            if (code.value < FluxRayMode.values().length) {
                LesserGrimoireFluxData.setSplitRayMode(stack, code.index, FluxRayMode.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_SPLIT_AIMED_RANGE_BASE, SET_SPLIT_AIMED_SIZE_BASE)) != null) {
            LesserGrimoireFluxData.setSplitAimedRange(stack, code.index, code.value);
            return true;
        }
        if ((code = decode(id, SET_SPLIT_AIMED_SIZE_BASE, SET_SPLIT_DEPTH_BASE)) != null) {
            LesserGrimoireFluxData.setSplitAimedSize(stack, code.index, code.value);
            return true;
        }
        if ((code = decode(id, SET_SPLIT_DEPTH_BASE, APPEND_SPLIT_FORM_EVENT_BASE)) != null) {
            LesserGrimoireFluxData.setSplitDepth(stack, code.index, code.value);
            return true;
        }
        // Appending a split-form event needs an ordinal within FluxHitType. Since the handler
        // syncs after any match, a rejected ordinal still syncs.
        if ((code = decode(id, APPEND_SPLIT_FORM_EVENT_BASE, SET_ACTION_DELAY_BASE)) != null) {
            if (code.value < FluxHitType.values().length) {
                LesserGrimoireFluxData.appendSplitFormEvent(stack, code.index, FluxHitType.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_ACTION_DELAY_BASE, SET_SPELL_ROTATION_BASE)) != null) {
            if (code.value < FluxDelay.values().length) {
                LesserGrimoireFluxData.setActionDelay(stack, code.index, FluxDelay.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_SPELL_ROTATION_BASE, SET_TOOL_USE_BASE)) != null) {
            if (code.value < FluxRotation.values().length) {
                LesserGrimoireFluxData.setSpellRotation(stack, code.index, FluxRotation.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_TOOL_USE_BASE, SET_SPELL_PROJECTILE_SPEED_BASE)) != null) {
            if (code.value < FluxToolUse.values().length) {
                LesserGrimoireFluxData.setToolUse(stack, code.index, FluxToolUse.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_SPELL_PROJECTILE_SPEED_BASE, SET_CROW_AMOUNT_BASE)) != null) {
            if (code.value < FluxFormPolicy.PROJECTILE_SPEEDS.size()) {
                LesserGrimoireFluxData.setSpellProjectileSpeed(stack, code.index,
                        FluxFormPolicy.PROJECTILE_SPEEDS.get(code.value));
            }
            return true;
        }
        if ((code = decode(id, SET_CROW_AMOUNT_BASE, SET_CROW_SPAWN_BASE)) != null) {
            LesserGrimoireFluxData.setCrowAmount(stack, code.index, code.value);
            return true;
        }
        if ((code = decode(id, SET_CROW_SPAWN_BASE, SET_CROW_TARGET_BASE)) != null) {
            if (code.value < FluxCrowSpawn.values().length) {
                LesserGrimoireFluxData.setCrowSpawn(stack, code.index, FluxCrowSpawn.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_CROW_TARGET_BASE, APPEND_FORM_ACTION_BASE)) != null) {
            if (code.value < FluxTargetGroup.values().length) {
                LesserGrimoireFluxData.setCrowTarget(stack, code.index, FluxTargetGroup.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_RAIN_FORM_BASE, SET_RAIN_SPEED_BASE)) != null) {
            if (code.value < FluxForm.values().length) {
                LesserGrimoireFluxData.setRainFormType(stack, code.index, FluxForm.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_RAIN_SPEED_BASE, SET_RAIN_SELF_POSITION_BASE)) != null) {
            if (code.value < FluxFormPolicy.PROJECTILE_SPEEDS.size()) {
                LesserGrimoireFluxData.setRainProjectileSpeed(stack, code.index,
                        FluxFormPolicy.PROJECTILE_SPEEDS.get(code.value));
            }
            return true;
        }
        if ((code = decode(id, SET_RAIN_SELF_POSITION_BASE, SET_RAIN_SELF_LENGTH_BASE)) != null) {
            if (code.value < FluxSelfPosition.values().length) {
                LesserGrimoireFluxData.setRainSelfPosition(stack, code.index, FluxSelfPosition.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_RAIN_SELF_LENGTH_BASE, SET_RAIN_SELF_WIDTH_BASE)) != null) {
            LesserGrimoireFluxData.setRainSelfLength(stack, code.index, code.value);
            return true;
        }
        if ((code = decode(id, SET_RAIN_SELF_WIDTH_BASE, SET_RAIN_RAY_LENGTH_BASE)) != null) {
            LesserGrimoireFluxData.setRainSelfWidth(stack, code.index, code.value);
            return true;
        }
        if ((code = decode(id, SET_RAIN_RAY_LENGTH_BASE, SET_RAIN_RAY_WIDTH_BASE)) != null) {
            LesserGrimoireFluxData.setRainRayLength(stack, code.index, code.value);
            return true;
        }
        if ((code = decode(id, SET_RAIN_RAY_WIDTH_BASE, SET_RAIN_RAY_MODE_BASE)) != null) {
            LesserGrimoireFluxData.setRainRayWidth(stack, code.index, code.value);
            return true;
        }
        if ((code = decode(id, SET_RAIN_RAY_MODE_BASE, SET_RAIN_AIMED_RANGE_BASE)) != null) {
            if (code.value < FluxRayMode.values().length) {
                LesserGrimoireFluxData.setRainRayMode(stack, code.index, FluxRayMode.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_RAIN_AIMED_RANGE_BASE, SET_RAIN_AIMED_SIZE_BASE)) != null) {
            LesserGrimoireFluxData.setRainAimedRange(stack, code.index, code.value);
            return true;
        }
        if ((code = decode(id, SET_RAIN_AIMED_SIZE_BASE, APPEND_RAIN_FORM_EVENT_BASE)) != null) {
            LesserGrimoireFluxData.setRainAimedSize(stack, code.index, code.value);
            return true;
        }
        if ((code = decode(id, APPEND_RAIN_FORM_EVENT_BASE, APPEND_RAIN_FORM_ACTION_BASE)) != null) {
            if (code.value < FluxHitType.values().length) {
                LesserGrimoireFluxData.appendRainFormEvent(stack, code.index, FluxHitType.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_RAIN_DEPTH_BASE, SET_FORM_PROJECTILE_PHYSICS_BASE)) != null) {
            LesserGrimoireFluxData.setRainDepth(stack, code.index, code.value);
            return true;
        }
        // Form physics is form-keyed, so decodeForm is used even though the neighbouring split,
        // rain and spell blocks use decode.
        FormCode formCode;
        if ((formCode = decodeForm(id, SET_FORM_PROJECTILE_PHYSICS_BASE, ADD_FORM_PROJECTILE_PHYSICS_BASE)) != null) {
            if (formCode.value < FluxProjectilePhysics.values().length) {
                LesserGrimoireFluxData.setProjectilePhysics(stack, formCode.formIndex,
                        FluxProjectilePhysics.values()[formCode.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_SPLIT_PROJECTILE_PHYSICS_BASE, ADD_SPLIT_PROJECTILE_PHYSICS_BASE)) != null) {
            if (code.value < FluxProjectilePhysics.values().length) {
                LesserGrimoireFluxData.setSplitProjectilePhysics(stack, code.index,
                        FluxProjectilePhysics.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_RAIN_PROJECTILE_PHYSICS_BASE, ADD_RAIN_PROJECTILE_PHYSICS_BASE)) != null) {
            if (code.value < FluxProjectilePhysics.values().length) {
                LesserGrimoireFluxData.setRainProjectilePhysics(stack, code.index,
                        FluxProjectilePhysics.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_SPELL_PROJECTILE_PHYSICS_BASE, ADD_SPELL_PROJECTILE_PHYSICS_BASE)) != null) {
            if (code.value < FluxProjectilePhysics.values().length) {
                LesserGrimoireFluxData.setSpellProjectilePhysics(stack, code.index,
                        FluxProjectilePhysics.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_RAIN_AREA_BASE, CLEAR_RAIN_SPELL_BASE)) != null) {
            if (code.value < FluxRainArea.values().length) {
                LesserGrimoireFluxData.setRainArea(stack, code.index, FluxRainArea.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_RAIN_DURATION_BASE, SET_EVENT_BLOCK_MATERIAL_BASE)) != null) {
            if (code.value < FluxRainDuration.values().length) {
                LesserGrimoireFluxData.setRainDuration(stack, code.index, FluxRainDuration.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_EVENT_BLOCK_MATERIAL_BASE, SET_PARTICLE_MODE_BASE)) != null) {
            if (code.value < FluxBlockHitMaterial.values().length) {
                LesserGrimoireFluxData.setEventBlockHitMaterial(stack, code.index,
                        FluxBlockHitMaterial.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_PARTICLE_MODE_BASE, SET_FORM_WAVE_AMPLITUDE_BASE)) != null) {
            if (code.value < FluxParticleMode.values().length) {
                LesserGrimoireFluxData.setParticleMode(stack, code.index, FluxParticleMode.values()[code.value]);
            }
            return true;
        }
        FormCode waveForm;
        if ((waveForm = decodeForm(id, SET_FORM_WAVE_AMPLITUDE_BASE, SET_FORM_WAVE_LENGTH_BASE)) != null) {
            if (waveForm.value < FluxWaveAmplitude.values().length) {
                LesserGrimoireFluxData.setWaveAmplitude(stack, waveForm.formIndex, FluxWaveAmplitude.values()[waveForm.value]);
            }
            return true;
        }
        if ((waveForm = decodeForm(id, SET_FORM_WAVE_LENGTH_BASE, SET_FORM_WAVE_FREQUENCY_BASE)) != null) {
            if (waveForm.value < FluxWaveLength.values().length) {
                LesserGrimoireFluxData.setWaveLength(stack, waveForm.formIndex, FluxWaveLength.values()[waveForm.value]);
            }
            return true;
        }
        if ((waveForm = decodeForm(id, SET_FORM_WAVE_FREQUENCY_BASE, SET_FORM_WAVE_PERIOD_BASE)) != null) {
            if (waveForm.value < FluxWaveFrequency.values().length) {
                LesserGrimoireFluxData.setWaveFrequency(stack, waveForm.formIndex, FluxWaveFrequency.values()[waveForm.value]);
            }
            return true;
        }
        if ((waveForm = decodeForm(id, SET_FORM_WAVE_PERIOD_BASE, SET_SPLIT_WAVE_AMPLITUDE_BASE)) != null) {
            if (waveForm.value < FluxWavePeriod.values().length) {
                LesserGrimoireFluxData.setWavePeriod(stack, waveForm.formIndex, FluxWavePeriod.values()[waveForm.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_SPLIT_WAVE_AMPLITUDE_BASE, SET_SPLIT_WAVE_LENGTH_BASE)) != null) {
            if (code.value < FluxWaveAmplitude.values().length) {
                LesserGrimoireFluxData.setSplitWaveAmplitude(stack, code.index, FluxWaveAmplitude.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_SPLIT_WAVE_LENGTH_BASE, SET_SPLIT_WAVE_FREQUENCY_BASE)) != null) {
            if (code.value < FluxWaveLength.values().length) {
                LesserGrimoireFluxData.setSplitWaveLength(stack, code.index, FluxWaveLength.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_SPLIT_WAVE_FREQUENCY_BASE, SET_SPLIT_WAVE_PERIOD_BASE)) != null) {
            if (code.value < FluxWaveFrequency.values().length) {
                LesserGrimoireFluxData.setSplitWaveFrequency(stack, code.index, FluxWaveFrequency.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_SPLIT_WAVE_PERIOD_BASE, SET_RAIN_WAVE_AMPLITUDE_BASE)) != null) {
            if (code.value < FluxWavePeriod.values().length) {
                LesserGrimoireFluxData.setSplitWavePeriod(stack, code.index, FluxWavePeriod.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_RAIN_WAVE_AMPLITUDE_BASE, SET_RAIN_WAVE_LENGTH_BASE)) != null) {
            if (code.value < FluxWaveAmplitude.values().length) {
                LesserGrimoireFluxData.setRainWaveAmplitude(stack, code.index, FluxWaveAmplitude.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_RAIN_WAVE_LENGTH_BASE, SET_RAIN_WAVE_FREQUENCY_BASE)) != null) {
            if (code.value < FluxWaveLength.values().length) {
                LesserGrimoireFluxData.setRainWaveLength(stack, code.index, FluxWaveLength.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_RAIN_WAVE_FREQUENCY_BASE, SET_RAIN_WAVE_PERIOD_BASE)) != null) {
            if (code.value < FluxWaveFrequency.values().length) {
                LesserGrimoireFluxData.setRainWaveFrequency(stack, code.index, FluxWaveFrequency.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_RAIN_WAVE_PERIOD_BASE, SET_FORM_PROJECTILE_TYPE_BASE)) != null) {
            if (code.value < FluxWavePeriod.values().length) {
                LesserGrimoireFluxData.setRainWavePeriod(stack, code.index, FluxWavePeriod.values()[code.value]);
            }
            return true;
        }
        if ((formCode = decodeForm(id, SET_FORM_PROJECTILE_TYPE_BASE, ADD_FORM_PROJECTILE_TYPE_BASE)) != null) {
            if (formCode.value < FluxProjectileType.values().length) {
                LesserGrimoireFluxData.setProjectileType(stack, formCode.formIndex, FluxProjectileType.values()[formCode.value]);
            }
            return true;
        }
        if ((formCode = decodeForm(id, SET_FORM_PROJECTILE_TRAIL_BASE, ADD_FORM_PROJECTILE_TRAIL_BASE)) != null) {
            if (formCode.value < FluxProjectileTrail.values().length) {
                LesserGrimoireFluxData.setProjectileTrail(stack, formCode.formIndex, FluxProjectileTrail.values()[formCode.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_SPLIT_PROJECTILE_TYPE_BASE, ADD_SPLIT_PROJECTILE_TYPE_BASE)) != null) {
            if (code.value < FluxProjectileType.values().length) {
                LesserGrimoireFluxData.setSplitProjectileType(stack, code.index, FluxProjectileType.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_SPLIT_PROJECTILE_TRAIL_BASE, ADD_SPLIT_PROJECTILE_TRAIL_BASE)) != null) {
            if (code.value < FluxProjectileTrail.values().length) {
                LesserGrimoireFluxData.setSplitProjectileTrail(stack, code.index, FluxProjectileTrail.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_RAIN_PROJECTILE_TYPE_BASE, ADD_RAIN_PROJECTILE_TYPE_BASE)) != null) {
            if (code.value < FluxProjectileType.values().length) {
                LesserGrimoireFluxData.setRainProjectileType(stack, code.index, FluxProjectileType.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_RAIN_PROJECTILE_TRAIL_BASE, ADD_RAIN_PROJECTILE_TRAIL_BASE)) != null) {
            if (code.value < FluxProjectileTrail.values().length) {
                LesserGrimoireFluxData.setRainProjectileTrail(stack, code.index, FluxProjectileTrail.values()[code.value]);
            }
            return true;
        }
        if ((formCode = decodeForm(id, SET_FORM_RAY_PATH_BASE, SET_SPLIT_RAY_PATH_BASE)) != null) {
            if (formCode.value < FluxRayPath.values().length) {
                LesserGrimoireFluxData.setRayPath(stack, formCode.formIndex, FluxRayPath.values()[formCode.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_SPLIT_RAY_PATH_BASE, SET_RAIN_RAY_PATH_BASE)) != null) {
            if (code.value < FluxRayPath.values().length) {
                LesserGrimoireFluxData.setSplitRayPath(stack, code.index, FluxRayPath.values()[code.value]);
            }
            return true;
        }
        if ((code = decode(id, SET_RAIN_RAY_PATH_BASE, SET_FORM_RAY_SPEED_BASE)) != null) {
            if (code.value < FluxRayPath.values().length) {
                LesserGrimoireFluxData.setRainRayPath(stack, code.index, FluxRayPath.values()[code.value]);
            }
            return true;
        }
        if ((formCode = decodeForm(id, SET_FORM_RAY_SPEED_BASE, SET_SPLIT_RAY_SPEED_BASE)) != null) {
            if (formCode.value < FluxFormPolicy.RAY_SPEEDS.size()) {
                LesserGrimoireFluxData.setRaySpeed(stack, formCode.formIndex, FluxFormPolicy.RAY_SPEEDS.get(formCode.value));
            }
            return true;
        }
        if ((code = decode(id, SET_SPLIT_RAY_SPEED_BASE, SET_RAIN_RAY_SPEED_BASE)) != null) {
            if (code.value < FluxFormPolicy.RAY_SPEEDS.size()) {
                LesserGrimoireFluxData.setSplitRaySpeed(stack, code.index, FluxFormPolicy.RAY_SPEEDS.get(code.value));
            }
            return true;
        }
        if ((code = decode(id, SET_RAIN_RAY_SPEED_BASE, SET_FORM_RAY_AMOUNT_BASE)) != null) {
            if (code.value < FluxFormPolicy.RAY_SPEEDS.size()) {
                LesserGrimoireFluxData.setRainRaySpeed(stack, code.index, FluxFormPolicy.RAY_SPEEDS.get(code.value));
            }
            return true;
        }
        if ((formCode = decodeForm(id, SET_FORM_RAY_AMOUNT_BASE, SET_SPLIT_RAY_AMOUNT_BASE)) != null) {
            LesserGrimoireFluxData.setRayAmount(stack, formCode.formIndex, formCode.value);
            return true;
        }
        if ((code = decode(id, SET_SPLIT_RAY_AMOUNT_BASE, SET_RAIN_RAY_AMOUNT_BASE)) != null) {
            LesserGrimoireFluxData.setSplitRayAmount(stack, code.index, code.value);
            return true;
        }
        if ((code = decode(id, SET_RAIN_RAY_AMOUNT_BASE, ADD_FORM_RAY_CURVES_BASE)) != null) {
            LesserGrimoireFluxData.setRainRayAmount(stack, code.index, code.value);
            return true;
        }
        if ((formCode = decodeForm(id, SET_FORM_RAY_CURVES_BASE, SET_SPLIT_RAY_CURVES_BASE)) != null) {
            LesserGrimoireFluxData.setRayCurveCount(stack, formCode.formIndex, formCode.value);
            return true;
        }
        if ((code = decode(id, SET_SPLIT_RAY_CURVES_BASE, SET_RAIN_RAY_CURVES_BASE)) != null) {
            LesserGrimoireFluxData.setSplitRayCurveCount(stack, code.index, code.value);
            return true;
        }
        if ((code = decode(id, SET_RAIN_RAY_CURVES_BASE, SET_ACTION_CHAIN_RANGE_BASE)) != null) {
            LesserGrimoireFluxData.setRainRayCurveCount(stack, code.index, code.value);
            return true;
        }
        if ((code = decode(id, SET_ACTION_CHAIN_RANGE_BASE, SET_REPLACE_TARGET_BASE)) != null) {
            LesserGrimoireFluxData.setActionChainRange(stack, code.index, code.value);
            return true;
        }
        if ((code = decode(id, SET_REPLACE_TARGET_BASE, SET_BUFF_EFFECT_BASE)) != null) {
            if (code.value < FluxReplaceTarget.values().length) {
                LesserGrimoireFluxData.setReplaceTarget(stack, code.index, FluxReplaceTarget.values()[code.value]);
            }
            return true;
        }
        // Reads the registry's selectable list at click time and stores the chosen entry as a
        // string id. Example: value 0 stores the first selectable id.
        if ((code = decode(id, SET_BUFF_EFFECT_BASE, STAGE_29_END)) != null) {
            java.util.List<ResourceLocation> effects = FluxBuffRegistry.selectableIds();
            if (code.value < effects.size()) {
                LesserGrimoireFluxData.setBuffEffect(stack, code.index, effects.get(code.value).toString());
            }
            return true;
        }
        if ((code = decode(id, SET_DEBUFF_EFFECT_BASE, SET_SIGNED_SPELL_STRENGTH_BASE)) != null) {
            java.util.List<ResourceLocation> effects = FluxDebuffRegistry.selectableIds();
            if (code.value < effects.size()) {
                LesserGrimoireFluxData.setDebuffEffect(stack, code.index, effects.get(code.value).toString());
            }
            return true;
        }
        // Removes the +30 offset added by signedSpellStrengthButton, so offsets 0..60 become
        // strengths -30..30 through the same setter as the unsigned path.
        if ((code = decode(id, SET_SIGNED_SPELL_STRENGTH_BASE, STAGE_31_END)) != null) {
            LesserGrimoireFluxData.setSpellStrength(stack, code.index, code.value - 30);
            return true;
        }
        if ((code = decode(id, SET_CLONE_AMOUNT_BASE, SET_CLONE_TARGET_BASE)) != null) {
            LesserGrimoireFluxData.setCloneAmount(stack, code.index, code.value);
            return true;
        }
        if ((code = decode(id, SET_CLONE_TARGET_BASE, SET_CLONE_DURATION_BASE)) != null) {
            if (code.value < FluxCloneTarget.values().length) {
                LesserGrimoireFluxData.setCloneTarget(stack, code.index, FluxCloneTarget.values()[code.value]);
            }
            return true;
        }
        // Maps an index to ticks through CLONE_DURATION_TICKS and stores it with setSpellDuration.
        // Example: index 7 stores 1200 ticks.
        if ((code = decode(id, SET_CLONE_DURATION_BASE, STAGE_32_END)) != null) {
            if (code.value >= 0 && code.value < CLONE_DURATION_TICKS.length) {
                LesserGrimoireFluxData.setSpellDuration(stack, code.index, CLONE_DURATION_TICKS[code.value]);
            }
            return true;
        }
        // Ordinal of FluxRainHeight; values past the enum are consumed with no change.
        if ((code = decode(id, SET_RAIN_HEIGHT_BASE, STAGE_39_END)) != null) {
            if (code.value < FluxRainHeight.values().length) {
                LesserGrimoireFluxData.setRainHeight(stack, code.index, FluxRainHeight.values()[code.value]);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns null outside the half-open range [base, exclusiveEnd), so callers can chain checks.
     * Inside, the offset splits by STRIDE into index and value. Example: base 30_000_000 and id
     * 30_004_100 give index 2, value 4.
     */
    @Nullable
    private static Indexed decode(int id, int base, int exclusiveEnd) {
        if (id < base || id >= exclusiveEnd) return null;
        int value = id - base;
        return new Indexed(value / STRIDE, value % STRIDE);
    }

    /**
     * Same as decode but splits by FORM_STRIDE. Example: base 140_000_000 and id 140_000_259 give
     * form 2, value 3.
     */
    @Nullable
    private static FormCode decodeForm(int id, int base, int exclusiveEnd) {
        if (id < base || id >= exclusiveEnd) return null;
        int value = id - base;
        return new FormCode(value / FORM_STRIDE, value % FORM_STRIDE);
    }

    /**
     * Default sync marks the program as changed. Only collapse-state clicks pass false.
     */
    private void sync(ServerPlayer player, ItemStack stack) {
        sync(player, stack, true);
    }

    /**
     * With a lectern, passes the changed flag to the lectern and broadcasts the open container,
     * without marking inventory or sending a packet. On the held path the flag is ignored:
     * inventory and both menus are marked, and the hand's tag data is sent in a
     * SyncGrimoireS2CPacket.
     */
    private void sync(ServerPlayer player, ItemStack stack, boolean changeProgram) {
        if (lectern != null) {
            lectern.markFluxogramChanged(changeProgram);
            player.f_36096_.m_38946_();
            return;
        }
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        player.f_36096_.m_38946_();
        // The packet is sent only when a hand is known, so a lectern draft without a block entity
        // syncs through the menu broadcasts alone.
        if (hand != null) {
            IModeNetworking.sendToPlayer(player,
                    new SyncGrimoireS2CPacket(hand, stack.m_41784_().m_6426_()));
        }
    }

    /**
     * A lectern decides through its own check. A lectern draft looks the block entity up again by
     * position each time. A held menu stays valid only while that hand holds a lesser V2 grimoire.
     */
    @Override
    public boolean m_6875_(Player playerEntity) {
        if (lectern != null) return lectern.m_6542_(playerEntity);
        if (isLecternDraft()) {
            return playerEntity.m_9236_().m_7702_(lecternPos) instanceof MagicLecternBlockEntity found
                    && found.m_6542_(playerEntity);
        }
        if (hand == null) return false;
        ItemStack held = playerEntity.m_21120_(hand);
        return held.m_41720_() instanceof GrimoireItem grimoire && grimoire.isLesserGrimoireV2();
    }

    /**
     * The menu has no slots, so shift-click transfer always yields an empty stack.
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    /**
     * Index and value recovered by decode, with STRIDE.
     */
    private record Indexed(int index, int value) { }
    /**
     * Form index and value recovered by decodeForm, with FORM_STRIDE.
     */
    private record FormCode(int formIndex, int value) { }

    /**
     * Result of readTarget. Held targets fill only hand. Lectern targets fill pos and clientDraft,
     * and fill lectern only when the block entity was found.
     */
    private record OpenTarget(@Nullable InteractionHand hand, @Nullable MagicLecternBlockEntity lectern,
                              @Nullable BlockPos pos, ItemStack clientDraft) { }
}
