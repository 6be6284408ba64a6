/*
 * Runs the menu for a magic lectern block entity: one output slot backed by the lectern, then the
 * player's 27 main and 9 hotbar slots. On the server it is built straight from the block entity;
 * on the client it is rebuilt from a buffer that writeOpeningData filled with the lectern's
 * position and a draft tag. The read accessors prefer the live lectern and fall back to that draft
 * when no lectern was found. Button ids reach m_6366_ on the server, which opens the fluxogram
 * menu, creates a scroll or sets the spell icon.
 */
package com.nortevia.menu;

import com.nortevia.block.entity.MagicLecternBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.registry.ModMenus;
import com.nortevia.registry.ModSounds;
import com.nortevia.spell.unified.FluxSpellBalance;
import com.nortevia.spell.unified.SpellIconRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkHooks;

public class MagicLecternMenu extends AbstractContainerMenu {
    /**
     * Button ids sent to m_6366_. Icon choices use SELECT_ICON_BASE plus the choice index, so id
     * 103 selects choice 3.
     */
    public static final int OPEN_FLUXOGRAM = 1;
    public static final int CREATE_SCROLL = 2;
    public static final int SELECT_ICON_BASE = 100;

    private final Container container;
    private final MagicLecternBlockEntity lectern;
    private final BlockPos lecternPos;
    /**
     * Used only when lectern is null. It is never null, because the constructor turns a null draft
     * into an empty tag.
     */
    private final CompoundTag fallbackDraft;

    public MagicLecternMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        // Client-side entry point. The buffer must hold a position followed by a tag, in the order
        // writeOpeningData writes them.
        this(id, inventory, readOpenData(inventory, buffer));
    }

    private MagicLecternMenu(int id, Inventory inventory, OpenData data) {
        this(id, inventory, data.container(), data.lectern(), data.pos(), data.draft());
    }

    public MagicLecternMenu(int id, Inventory inventory, MagicLecternBlockEntity lectern) {
        // Server-side entry point. The lectern serves as both the slot container and the block
        // entity, and its current draft snapshot fills the fallback.
        this(id, inventory, lectern, lectern, lectern.m_58899_(), lectern.draftSnapshot());
    }

    private MagicLecternMenu(
            int id,
            Inventory inventory,
            Container container,
            MagicLecternBlockEntity lectern,
            BlockPos lecternPos,
            CompoundTag fallbackDraft
    ) {
        super(ModMenus.MAGIC_LECTERN_MENU.get(), id);
        this.container = container;
        this.lectern = lectern;
        this.lecternPos = lecternPos;
        this.fallbackDraft = fallbackDraft == null ? new CompoundTag() : fallbackDraft.m_6426_();

        // Registered first, so the output is menu slot 0, which m_7648_ relies on. The overrides
        // return false for any stack and 1 for the other check.
        this.m_38897_(new Slot(container, 0, 117, 112) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return false;
            }

            @Override
            public int m_6641_() {
                return 1;
            }
        });

        // Player main inventory uses container indices 9 to 35 as menu slots 1 to 27. For example,
        // row 1, column 2 maps to inventory index 20 at x 81, y 171.
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                this.m_38897_(new Slot(inventory, col + row * 9 + 9, 45 + col * 18, 153 + row * 18));
            }
        }

        // Hotbar inventory indices 0 to 8 become menu slots 28 to 36, all on the row at y 211.
        for (int col = 0; col < 9; ++col) {
            this.m_38897_(new Slot(inventory, col, 45 + col * 18, 211));
        }
    }

    /**
     * The write order (position, then tag) must match the read order in readOpenData.
     */
    public static void writeOpeningData(FriendlyByteBuf buffer, MagicLecternBlockEntity lectern) {
        buffer.m_130064_(lectern.m_58899_());
        buffer.m_130079_(lectern.draftSnapshot());
    }

    private static OpenData readOpenData(Inventory inventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        CompoundTag draft = buffer.m_130260_();
        // Looks up the block entity at the sent position in the player's own level.
        BlockEntity blockEntity = inventory.f_35978_.m_9236_().m_7702_(pos);
        if (blockEntity instanceof MagicLecternBlockEntity lectern) {
            // The draft is pushed into the local lectern only when it is present and the m_5776_
            // check on the level passes.
            if (draft != null && inventory.f_35978_.m_9236_().m_5776_()) {
                lectern.applyClientSnapshot(draft);
            }
            return new OpenData(lectern, lectern, pos, draft == null ? new CompoundTag() : draft);
        }
        // With no lectern at the position, a fresh one-slot container is used and lectern stays
        // null. As a result m_6875_ returns false and m_6366_ takes no action.
        return new OpenData(new SimpleContainer(1), null, pos, draft == null ? new CompoundTag() : draft);
    }

    public BlockPos lecternPos() {
        return this.lecternPos;
    }

    public ItemStack getOutputStack() {
        return this.container.m_8020_(0);
    }

    public String spellName() {
        return lectern != null ? lectern.spellName() : fallbackDraft.m_128461_("SpellName");
    }

    public String iconId() {
        return lectern != null ? lectern.iconId() : SpellIconRegistry.repairIconId(fallbackDraft.m_128461_("Icon"));
    }

    public int tradeoff() {
        // A missing Tradeoff key gives 500, and stored values are clamped to the range 0 to 1000;
        // a stored 1500 reads as 1000.
        return lectern != null
                ? lectern.tradeoff()
                : Mth.m_14045_(fallbackDraft.m_128441_("Tradeoff") ? fallbackDraft.m_128451_("Tradeoff") : 500, 0, 1000);
    }

    public FluxSpellBalance.Values balanceValues() {
        if (lectern != null) {
            return lectern.balanceValues();
        }
        // Without a lectern, only the tradeoff carries over and the other two balance values are
        // zero.
        return new FluxSpellBalance.Values(0, 0L, tradeoff());
    }

    public boolean fluxogramValid() {
        return lectern != null && lectern.hasValidFluxogram();
    }

    public boolean canCreate() {
        return lectern != null && lectern.canCreate();
    }

    /**
     * Accepts 1, 2 and 100 up to 100 plus the number of icon choices minus one. Ids such as 0, 99
     * or one past the last choice give false.
     */
    public static boolean isNetworkActionId(int id) {
        if (id == OPEN_FLUXOGRAM || id == CREATE_SCROLL) {
            return true;
        }
        int iconIndex = id - SELECT_ICON_BASE;
        return iconIndex >= 0 && iconIndex < SpellIconRegistry.choices().size();
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Non-server players, a missing lectern and a failed m_6875_ check all return true without
        // doing anything.
        if (!(player instanceof ServerPlayer serverPlayer) || lectern == null || !m_6875_(player)) {
            return true;
        }
        // When the V2 system is off, the player gets a message, m_6915_ is called and no action
        // runs.
        if (!IModeFeatures.v2SpellSystemEnabled()) {
            serverPlayer.m_5661_(Component.m_237113_("The V2 / Fluxogram spell system is disabled in imodeconfig.toml."), true);
            serverPlayer.m_6915_();
            return true;
        }
        if (id == OPEN_FLUXOGRAM) {
            // Opens a LesserGrimoireV2Menu for the same lectern. Its opening buffer is written by
            // writeLecternTarget.
            NetworkHooks.openScreen(
                    serverPlayer,
                    new SimpleMenuProvider(
                            (containerId, inventory, ignored) -> new LesserGrimoireV2Menu(containerId, inventory, lectern),
                            Component.m_237113_("Spell Fluxogram")
                    ),
                    buffer -> LesserGrimoireV2Menu.writeLecternTarget(buffer, lectern)
            );
            return true;
        }
        if (id == CREATE_SCROLL) {
            // The success sound plays only when createScroll returns true. m_38946_ below runs in
            // either case.
            if (lectern.createScroll(serverPlayer)) {
                serverPlayer.m_284548_().m_5594_(
                        null,
                        this.lecternPos,
                        ModSounds.MAGIC_LECTERN_CREATE_SUCCESS.get(),
                        SoundSource.BLOCKS,
                        1.0F,
                        1.0F
                );
            }
            this.m_38946_();
            return true;
        }
        int iconIndex = id - SELECT_ICON_BASE;
        // Uses the same bounds as isNetworkActionId, so only valid choice indices reach get.
        if (iconIndex >= 0 && iconIndex < SpellIconRegistry.choices().size()) {
            lectern.setIconId(SpellIconRegistry.choices().get(iconIndex).id());
            return true;
        }
        // Any other id falls through to the superclass handling.
        return super.m_6366_(player, id);
    }

    @Override
    public boolean m_6875_(Player player) {
        return lectern != null && lectern.m_6542_(player);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Indices outside the slot list return empty instead of throwing.
        if (index < 0 || index >= this.f_38839_.size()) return ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        // Only the output slot (index 0) can be shift-moved. Stacks in player slots return empty
        // and stay where they are.
        if (!slot.m_6657_() || index != 0) return ItemStack.f_41583_;
        ItemStack original = slot.m_7993_();
        ItemStack copy = original.m_41777_();
        // Merges into menu slots 1 to the end, the player slots, with the final flag true. If
        // nothing fits, it returns empty.
        if (!this.m_38903_(original, 1, this.f_38839_.size(), true)) return ItemStack.f_41583_;
        if (original.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        slot.m_142406_(player, original);
        return copy;
    }

    /**
     * Carries the four values from readOpenData into the private constructor chain.
     */
    private record OpenData(Container container, MagicLecternBlockEntity lectern, BlockPos pos, CompoundTag draft) {
    }
}
