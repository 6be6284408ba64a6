package com.nortevia;

import com.nortevia.config.IModeServerConfig;
import com.nortevia.config.IModeServerConfigBootstrap;
import com.nortevia.network.IModeNetworking;
import com.nortevia.registry.ModBlockEntities;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModCreativeTabs;
import com.nortevia.registry.ModEntities;
import com.nortevia.registry.ModItems;
import com.nortevia.registry.ModMenus;
import com.nortevia.registry.ModRecipeSerializers;
import com.nortevia.registry.ModSounds;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's entry point: registers the server config, every registry with the mod event bus,
 * the network channel and the common setup that puts the herbs in the flower pot.
 */
@Mod("imode")
public class IMode {
    public static final Logger LOGGER = LoggerFactory.getLogger("imode");

    public IMode() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, IModeServerConfig.SPEC);
        IModeServerConfigBootstrap.installBundledDefaults();

        ModBlocks.register(modEventBus);
        ModItems.register(modEventBus);
        ModBlockEntities.register(modEventBus);
        ModEntities.register(modEventBus);
        ModMenus.register(modEventBus);
        ModRecipeSerializers.register(modEventBus);
        ModCreativeTabs.register(modEventBus);
        ModSounds.register(modEventBus);
        IModeNetworking.register();
        modEventBus.addListener(this::commonSetup);
    }

    /** The vanilla flower pot learns the nine herbs it takes, each with its potted block. */
    private void commonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            FlowerPotBlock pot = (FlowerPotBlock) Blocks.f_50276_;
            pot.addPlant(ModBlocks.NIGHTSHADE.getId(), ModBlocks.POTTED_NIGHTSHADE);
            pot.addPlant(ModBlocks.MANDRAKE.getId(), ModBlocks.POTTED_MANDRAKE);
            pot.addPlant(ModBlocks.MUGWORT.getId(), ModBlocks.POTTED_MUGWORT);
            pot.addPlant(ModBlocks.SILVER_SAGE.getId(), ModBlocks.POTTED_SILVER_SAGE);
            pot.addPlant(ModBlocks.BLOOD_NETTLE.getId(), ModBlocks.POTTED_BLOOD_NETTLE);
            pot.addPlant(ModBlocks.MOONFLOWER.getId(), ModBlocks.POTTED_MOONFLOWER);
            pot.addPlant(ModBlocks.VERVAIN.getId(), ModBlocks.POTTED_VERVAIN);
            pot.addPlant(ModBlocks.YARROW.getId(), ModBlocks.POTTED_YARROW);
            pot.addPlant(ModBlocks.WOLFSBANE.getId(), ModBlocks.POTTED_WOLFSBANE);
        });
    }
}
