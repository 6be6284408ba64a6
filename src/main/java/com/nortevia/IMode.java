package com.nortevia;

import com.nortevia.config.IModeServerConfig;
import com.nortevia.config.IModeServerConfigBootstrap;
import com.nortevia.registry.ModSounds;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's entry point: registers the server config and every registry with the mod event bus.
 */
@Mod("imode")
public class IMode {
    public static final Logger LOGGER = LoggerFactory.getLogger("imode");

    public IMode() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, IModeServerConfig.SPEC);
        IModeServerConfigBootstrap.installBundledDefaults();

        ModSounds.register(modEventBus);
    }
}
