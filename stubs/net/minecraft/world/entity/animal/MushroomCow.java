// Stand-in for Minecraft 1.20.1: not the real MushroomCow; declares only what the mod uses.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MushroomCow extends Cow {
    public MushroomCow(EntityType<? extends MushroomCow> type, Level level) {
        super(type, level);
    }
}
