// Stand-in for Minecraft 1.20.1: not the real AnvilMenu; declares only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class AnvilMenu extends AbstractContainerMenu {

    public AnvilMenu(int containerId, Inventory inventory) {
        super(null, containerId);
        addAnvilSlots(inventory.f_35978_);
    }

    public AnvilMenu(int containerId) {
        super(null, containerId);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    /** The two inputs (left, right) and the result, as the host's anvil has them. */
    private final net.minecraft.world.SimpleContainer anvilInputs = new net.minecraft.world.SimpleContainer(2);
    private final ResultContainer anvilResult = new ResultContainer();
    private Player anvilPlayer;
    private String anvilItemName;
    private int anvilMaterialCost;

    private void addAnvilSlots(Player player) {
        this.anvilPlayer = player;
        for (int index = 0; index < 2; index++) {
            m_38897_(new Slot(anvilInputs, index, 27 + 49 * index, 47) {
                @Override
                public void m_6654_() {
                    super.m_6654_();
                    m_6199_(anvilInputs);
                }
            });
        }
        m_38897_(new Slot(anvilResult, 0, 134, 47) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return false;
            }

            /** onTake: Forge's AnvilRepairEvent, then the left input is used up and the right by the material cost */
            @Override
            public void m_142406_(Player taker, ItemStack stack) {
                net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.AnvilRepairEvent(
                        taker, anvilInputs.m_8020_(0), anvilInputs.m_8020_(1), stack));
                anvilInputs.m_6836_(0, ItemStack.f_41583_);
                ItemStack right = anvilInputs.m_8020_(1);
                if (anvilMaterialCost > 0 && !right.m_41619_()) {
                    right.m_41774_(anvilMaterialCost);
                    anvilInputs.m_6836_(1, right.m_41619_() ? ItemStack.f_41583_ : right);
                } else {
                    anvilInputs.m_6836_(1, ItemStack.f_41583_);
                }
                anvilMaterialCost = 0;
                m_6199_(anvilInputs);
            }
        });
    }

    /** slotsChanged: a change in the inputs computes the result again */
    @Override
    public void m_6199_(net.minecraft.world.Container container) {
        super.m_6199_(container);
        if (container == anvilInputs) {
            m_6640_();
        }
    }

    /**
     * createResult: the stand-in anvil has no vanilla repair or enchanting rules; Forge's
     * AnvilUpdateEvent decides the output (none when cancelled or unset).
     */
    public void m_6640_() {
        ItemStack left = anvilInputs.m_8020_(0);
        ItemStack right = anvilInputs.m_8020_(1);
        anvilMaterialCost = 0;
        if (left.m_41619_() || anvilPlayer == null) {
            anvilResult.m_6836_(0, ItemStack.f_41583_);
            return;
        }
        net.minecraftforge.event.AnvilUpdateEvent event = new net.minecraftforge.event.AnvilUpdateEvent(left, right, anvilItemName, 0L, anvilPlayer);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event) || event.getOutput().m_41619_()) {
            anvilResult.m_6836_(0, ItemStack.f_41583_);
            return;
        }
        anvilMaterialCost = event.getMaterialCost();
        anvilResult.m_6836_(0, event.getOutput());
    }

    /** setItemName */
    public boolean m_39020_(String name) {
        anvilItemName = name;
        m_6640_();
        return true;
    }

    /** The left input, the right input and the result, then the player's inventory. */
    public static final int RESULT_SLOT = 2;

    private final Player player;

    private final net.minecraft.world.SimpleContainer inputs = new net.minecraft.world.SimpleContainer(2) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            m_6199_(this);
        }
    };

    private final net.minecraft.world.SimpleContainer result = new net.minecraft.world.SimpleContainer(1);

    private int cost;

    private int repairItemCountCost;

    private String itemName;

    private void addAnvilSlots(Inventory inventory) {
        m_38897_(new Slot(inputs, 0, 27, 47));
        m_38897_(new Slot(inputs, 1, 76, 47));
        m_38897_(new Slot(result, 0, 134, 47) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return false;
            }
        });
        if (inventory != null) {
            for (int i = 9; i < 36; i++) {
                m_38897_(new Slot(inventory, i, 8 + (i % 9) * 18, 84 + (i / 9 - 1) * 18));
            }
            for (int i = 0; i < 9; i++) {
                m_38897_(new Slot(inventory, i, 8 + i * 18, 142));
            }
        }
    }

    /** mayPickup of the result: something to pay for, and the levels to pay it (creative pays nothing). */
    private boolean mayTakeResult(Player player) {
        return cost > 0 && (player.m_150110_().f_35937_ || player.f_36078_ >= cost);
    }

    /**
     * onTake of the result: the levels are paid, Forge's AnvilRepairEvent fires, the left input is
     * used up and the right one loses its material cost (all of it when there is none).
     */
    private void onTakeResult(Player player, ItemStack taken) {
        if (!player.m_150110_().f_35937_) {
            player.m_6756_(-cost);
        }
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.player.AnvilRepairEvent(player, inputs.m_8020_(0), inputs.m_8020_(1), taken));
        ItemStack right = inputs.m_8020_(1);
        inputs.f_19147_.set(0, ItemStack.f_41583_);
        if (repairItemCountCost > 0 && !right.m_41619_() && right.m_41613_() > repairItemCountCost) {
            right.m_41774_(repairItemCountCost);
        } else {
            inputs.f_19147_.set(1, ItemStack.f_41583_);
        }
        cost = 0;
        repairItemCountCost = 0;
    }

    /** getCost */
    public int m_39028_() {
        return cost;
    }

    /** removed: the inputs go back to the player, as the carried stack does. */
    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        m_150411_(player, inputs);
    }
}
