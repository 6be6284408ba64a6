// Stand-in for Minecraft 1.20.1: not the real FlowerPotBlock; declares only what the mod uses.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.registries.ForgeRegistries;

public class FlowerPotBlock extends Block {
    private final Supplier<FlowerPotBlock> emptyPot;
    private final Supplier<? extends Block> plant;

    /** Forge's form: the empty pot and the plant are looked up late, through suppliers. */
    public FlowerPotBlock(Supplier<FlowerPotBlock> emptyPot, Supplier<? extends Block> plant, BlockBehaviour.Properties properties) {
        super(properties);
        this.emptyPot = emptyPot;
        this.plant = plant;
    }

    /** The plants this empty pot takes, by the plant block's id, each with its potted block. */
    private final Map<ResourceLocation, Supplier<? extends Block>> fullPots = new HashMap<>();

    /** Forge's addPlant: the empty pot learns the potted block for the plant with this id. */
    public void addPlant(ResourceLocation flower, Supplier<? extends Block> fullPot) {
        fullPots.put(flower, fullPot);
    }

    /** use: a plant this empty pot has learnt, used on it, turns it into the potted block and one plant is taken. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        ItemStack stack = player.m_21120_(hand);
        Supplier<? extends Block> fullPot = plant == null && stack.m_41720_() instanceof BlockItem item
                ? fullPots.get(ForgeRegistries.BLOCKS.getKey(item.m_40614_())) : null;
        if (fullPot == null) {
            // A full pot is never emptied and other clicks pass here; the game's pot hands the
            // plant back and consumes the rest.
            return super.m_6227_(state, level, pos, player, hand, hit);
        }
        level.m_7731_(pos, fullPot.get().m_49966_(), 3);
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
