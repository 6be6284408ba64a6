// Stand-in for Minecraft 1.20.1: not the real UseOnContext; declares only what the mod uses.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.item.ItemStack;

public class UseOnContext {

    private final Player player;
    private final InteractionHand hand;
    private final BlockHitResult hitResult;
    private final Level level;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hitResult) {
        this(player.m_9236_(), player, hand, player.m_21120_(hand), hitResult);
    }

    protected UseOnContext(Level level, Player player, InteractionHand hand, BlockHitResult hitResult) {
        this(level, player, hand, player == null ? ItemStack.f_41583_ : player.m_21120_(hand), hitResult);
    }

    /** getLevel */
    public Level m_43725_() {
        return level;
    }

    /** getPlayer */
    public Player m_43723_() {
        return player;
    }

    /** getHand */
    public InteractionHand m_43724_() {
        return hand;
    }

    /** getClickedPos */
    public BlockPos m_8083_() {
        return hitResult.m_82425_();
    }

    /** getClickedFace */
    public Direction m_43719_() {
        return hitResult.m_82434_();
    }

    /** getClickLocation */
    public Vec3 m_43720_() {
        return hitResult.m_82450_();
    }

    /** getHitResult */
    protected BlockHitResult m_43718_() {
        return hitResult;
    }

    private final ItemStack itemStack;

    protected UseOnContext(Level level, Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
        this.player = player;
        this.hand = hand;
        this.hitResult = hitResult;
        this.itemStack = itemStack;
        this.level = level;
    }

    /** The hit result. */
    protected final BlockHitResult getHitResult() {
        return hitResult;
    }

    /** getItemInHand */
    public ItemStack m_43722_() {
        return itemStack;
    }

    /** getHorizontalDirection: where the player looks, north when there is no player. */
    public Direction m_8125_() {
        return player == null ? Direction.NORTH : Direction.fromYRot(player.m_146908_());
    }

    public BlockPos getClickedPos() {
        return m_8083_();
    }

    public Direction getClickedFace() {
        return m_43719_();
    }

    public ItemStack getItemInHand() {
        return m_43722_();
    }

    public Player getPlayer() {
        return m_43723_();
    }

    public InteractionHand getHand() {
        return m_43724_();
    }

    public Level getLevel() {
        return m_43725_();
    }
}
