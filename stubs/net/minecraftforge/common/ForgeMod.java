// Stand-in for Forge: not the real ForgeMod; declares only what the mod uses.
package net.minecraftforge.common;

public class ForgeMod {

    /** The attribute that adds to a living entity's step height. */
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.world.entity.ai.attributes.Attribute> STEP_HEIGHT_ADDITION =
            net.minecraftforge.registries.RegistryObject.ofValue(new net.minecraft.resources.ResourceLocation("forge", "step_height_addition"),
                    new net.minecraft.world.entity.ai.attributes.Attribute("forge.step_height", 0.0, -512.0, 512.0));
}
