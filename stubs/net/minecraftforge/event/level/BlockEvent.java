// Stand-in for Forge: not the real BlockEvent; declares only what the mod uses.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Something happening to one block of a level. */
public class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    public BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    /** A player breaking a block; cancel to keep it. */
    @Cancelable
    public static class BreakEvent extends BlockEvent {
        private final Player player;
        /**
         * The experience stays 0 until setExpToDrop is called in this stub, unlike Forge, whose
         * constructor works out the block's experience drop when the player can harvest the block.
         */
        private int exp;

        public BreakEvent(LevelAccessor level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() {
            return player;
        }

        public int getExpToDrop() {
            return exp;
        }

        public void setExpToDrop(int exp) {
            this.exp = exp;
        }
    }

    /** An entity placing a block; cancel to undo it. */
    @Cancelable
    public static class EntityPlaceEvent extends BlockEvent {
        private final Entity entity;
        private final BlockState placedAgainst;

        public EntityPlaceEvent(LevelAccessor level, BlockPos pos, BlockState placedBlock, BlockState placedAgainst, Entity entity) {
            super(level, pos, placedBlock);
            this.entity = entity;
            this.placedAgainst = placedAgainst;
        }

        public Entity getEntity() {
            return entity;
        }

        public BlockState getPlacedBlock() {
            return getState();
        }

        public BlockState getPlacedAgainst() {
            return placedAgainst;
        }
    }

    /** A tool about to change a block (a hoe tilling); handlers may change the final state. */
    @Cancelable
    public static class BlockToolModificationEvent extends BlockEvent {
        private final Player player;
        private final ToolAction toolAction;
        private final boolean simulate;
        private BlockState finalState;

        public BlockToolModificationEvent(LevelAccessor level, BlockPos pos, BlockState originalState, Player player, ToolAction toolAction, boolean simulate) {
            super(level, pos, originalState);
            this.player = player;
            this.toolAction = toolAction;
            this.simulate = simulate;
            this.finalState = originalState;
        }

        public Player getPlayer() {
            return player;
        }

        public ToolAction getToolAction() {
            return toolAction;
        }

        public boolean isSimulated() {
            return simulate;
        }

        public void setFinalState(BlockState finalState) {
            this.finalState = finalState;
        }

        public BlockState getFinalState() {
            return finalState;
        }
    }
}
