// Stand-in for Minecraft 1.20.1: not the real ItemUtils; declares only what the mod uses.
package net.minecraft.world.item;

public class ItemUtils {

    /** startUsingInstantly: the player starts using the item in that hand */
    public static net.minecraft.world.InteractionResultHolder<ItemStack> m_150959_(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        player.m_6672_(hand);
        return net.minecraft.world.InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }
}
