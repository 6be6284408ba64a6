// Stand-in for Minecraft 1.20.1: not the real SpawnEggItem; declares only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {

    private final EntityType<? extends Mob> defaultType;
    private final int backgroundColor;
    private final int highlightColor;

    public SpawnEggItem(EntityType<? extends Mob> defaultType, int backgroundColor, int highlightColor, Item.Properties properties) {
        super(properties);
        this.defaultType = defaultType;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }


    /** useOn: spawns the egg's type on the clicked face; the egg is used up unless the player is creative. */
    @Override
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        if (!(context.m_43725_() instanceof net.minecraft.server.level.ServerLevel level)) {
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        // Always the block beside the clicked face; Minecraft also fills spawners and may spawn in
        // the clicked block.
        net.minecraft.core.BlockPos pos = context.m_8083_().m_121945_(context.m_43719_());
        if (getDefaultType().m_262496_(level, pos, net.minecraft.world.entity.MobSpawnType.SPAWN_EGG) != null
                && !(context.m_43723_() != null && context.m_43723_().m_150110_().f_35937_)) {
            context.m_43722_().m_41774_(1);
        }
        return net.minecraft.world.InteractionResult.CONSUME;
    }

    /** The entity type this egg spawns. */
    protected EntityType<? extends Mob> getDefaultType() {
        return defaultType;
    }
}
