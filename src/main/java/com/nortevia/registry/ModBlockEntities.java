/*
 * Declares every block entity type in the imode namespace in one DeferredRegister and attaches it
 * to an event bus through register. Each entry pairs a block entity constructor with the blocks
 * allowed to host it. Its supplier runs only when the registry fires, so the ModBlocks lookups
 * inside need those blocks registered first. One shared type serves eleven blocks, and each of the
 * other fourteen types serves exactly one block.
 */
package com.nortevia.registry;

import com.nortevia.block.entity.AltarBlockEntity;
import com.nortevia.block.entity.ContractBlockEntity;
import com.nortevia.block.entity.DefenseDomeCoreBlockEntity;
import com.nortevia.block.entity.EssenceExtractorBlockEntity;
import com.nortevia.block.entity.HerbDryingRackBlockEntity;
import com.nortevia.block.entity.IModeGeoBlockEntity;
import com.nortevia.block.entity.MagicLecternBlockEntity;
import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.block.entity.OssuaryWorkbenchBlockEntity;
import com.nortevia.block.entity.RitualBrazierBlockEntity;
import com.nortevia.block.entity.SpiritJarBlockEntity;
import com.nortevia.block.entity.TrophyPedestalBlockEntity;
import com.nortevia.block.entity.WitchBellBlockEntity;
import com.nortevia.block.entity.WitchCageBlockEntity;
import com.nortevia.block.entity.WitchChestBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModBlockEntities {

    /**
     * Entries use the registry path given to register, such as imode:altar_block_entity. Renaming
     * one changes the saved id, and LegacyRegistryRemaps remaps only blocks, items and entities,
     * not block entity types.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "imode");

    /**
     * One type backs eleven blocks. Adding a block that should use IModeGeoBlockEntity means
     * listing it here, or a block entity of this type will not be valid on it.
     */
    public static final RegistryObject<BlockEntityType<IModeGeoBlockEntity>> IMODE_GEO_BLOCK_ENTITY = BLOCK_ENTITIES.register("imode_geo_block_entity", () ->
            BlockEntityType.Builder.m_155273_(IModeGeoBlockEntity::new,
                    ModBlocks.RITE_ANCHOR.get(),
                    ModBlocks.WITCH_CHAIR.get(),
                    ModBlocks.WITCH_COFFIN.get(),
                    ModBlocks.WITCH_WINDOW.get(),
                    ModBlocks.WITCH_CAULDRON.get(),
                    ModBlocks.WITCH_CRYSTAL_BALL.get(),
                    ModBlocks.WITCH_CENSER.get(),
                    ModBlocks.SALT_PILE.get(),
                    ModBlocks.MAGIC_MIRROR.get(),
                    ModBlocks.MYSTICAL_WITCH_DOOR.get(),
                    ModBlocks.CRAFTING_WORKBENCH.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<AltarBlockEntity>> ALTAR_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("altar_block_entity", () ->
                    BlockEntityType.Builder.m_155273_(AltarBlockEntity::new, ModBlocks.ALTAR.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<MagicLecternBlockEntity>> MAGIC_LECTERN_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("magic_lectern_block_entity", () ->
                    BlockEntityType.Builder.m_155273_(MagicLecternBlockEntity::new, ModBlocks.MAGIC_LECTERN.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<OssuaryWorkbenchBlockEntity>> OSSUARY_WORKBENCH_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("ossuary_workbench_block_entity", () ->
                    BlockEntityType.Builder.m_155273_(OssuaryWorkbenchBlockEntity::new, ModBlocks.OSSUARY_WORKBENCH.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<EssenceExtractorBlockEntity>> ESSENCE_EXTRACTOR_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("essence_extractor_block_entity", () ->
                    BlockEntityType.Builder.m_155273_(EssenceExtractorBlockEntity::new, ModBlocks.ESSENCE_EXTRACTOR.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<HerbDryingRackBlockEntity>> HERB_DRYING_RACK_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("herb_drying_rack_block_entity", () ->
                    BlockEntityType.Builder.m_155273_(HerbDryingRackBlockEntity::new, ModBlocks.HERB_DRYING_RACK.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<OfferingTrayBlockEntity>> OFFERING_TRAY_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("offering_tray_block_entity", () ->
                    BlockEntityType.Builder.m_155273_(OfferingTrayBlockEntity::new, ModBlocks.OFFERING_TRAY.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<RitualBrazierBlockEntity>> RITUAL_BRAZIER_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("ritual_brazier_block_entity", () ->
                    BlockEntityType.Builder.m_155273_(RitualBrazierBlockEntity::new, ModBlocks.RITUAL_BRAZIER.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<DefenseDomeCoreBlockEntity>> DEFENSE_DOME_CORE_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("defense_dome_core_block_entity", () ->
                    BlockEntityType.Builder.m_155273_(DefenseDomeCoreBlockEntity::new, ModBlocks.DEFENSE_DOME_CORE.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<ContractBlockEntity>> CONTRACT_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("contract_block_entity", () ->
                    BlockEntityType.Builder.m_155273_(ContractBlockEntity::new, ModBlocks.CONTRACT_BLOCK.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<TrophyPedestalBlockEntity>> TROPHY_PEDESTAL_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("trophy_pedestal_block_entity", () ->
                    BlockEntityType.Builder.m_155273_(TrophyPedestalBlockEntity::new, ModBlocks.TROPHY_PEDESTAL.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<WitchChestBlockEntity>> WITCH_CHEST_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("witch_chest_block_entity", () ->
                    BlockEntityType.Builder.m_155273_(WitchChestBlockEntity::new, ModBlocks.WITCH_CHEST.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<WitchBellBlockEntity>> WITCH_BELL_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("witch_bell_block_entity", () ->
                    BlockEntityType.Builder.m_155273_(WitchBellBlockEntity::new, ModBlocks.WITCH_BELL.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<WitchCageBlockEntity>> WITCH_CAGE_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("witch_cage_block_entity", () ->
                    BlockEntityType.Builder.m_155273_(WitchCageBlockEntity::new, ModBlocks.WITCH_CAGE.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<SpiritJarBlockEntity>> SPIRIT_JAR_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("spirit_jar_block_entity", () ->
                    BlockEntityType.Builder.m_155273_(SpiritJarBlockEntity::new, ModBlocks.SPIRIT_JAR.get()).m_58966_(null));

    /**
     * Must be passed the mod event bus before registration runs. Without this call none of these
     * types exist, and get on any of these RegistryObjects fails.
     */
    public static void register(IEventBus eventBus) {
        BLOCK_ENTITIES.register(eventBus);
    }
}
