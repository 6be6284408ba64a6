/*
 * Declares the mod's blocks in a Forge DeferredRegister under the "imode" namespace and, for most
 * of them, registers an item of the same name in ModItems.ITEMS. Each field goes through one of
 * four helpers: registerBlock, registerGeoBlock, registerFossilBlock or registerBlockOnly. A few
 * fields call BLOCKS.register directly. The first three helpers pick which item class the block
 * gets, and registerBlockOnly gives it none. A static block generates the purple burnt biome
 * family into a name-keyed map, and purpleBurntBiomeBlock reads from that map. Nothing is created
 * until register(bus) attaches BLOCKS to the event bus, so no entry's get() is usable before
 * registration has run.
 */
package com.nortevia.registry;

import com.nortevia.IMode;
import com.nortevia.block.AltarBlock;
import com.nortevia.block.BloodNettleCropBlock;
import com.nortevia.block.BurningGrassBlock;
import com.nortevia.block.ChalkGlyphBlock;
import com.nortevia.block.ContractBlock;
import com.nortevia.block.CraftingWorkbenchBlock;
import com.nortevia.block.DefenseDomeCoreBlock;
import com.nortevia.block.EssenceExtractorBlock;
import com.nortevia.block.FossilDepositBlock;
import com.nortevia.block.GraveMossCropBlock;
import com.nortevia.block.HerbDryingRackBlock;
import com.nortevia.block.HerbHarvesting;
import com.nortevia.block.MagicLecternBlock;
import com.nortevia.block.MagicMirrorBlock;
import com.nortevia.block.MandrakeCropBlock;
import com.nortevia.block.MugwortCropBlock;
import com.nortevia.block.MysticalWitchDoorBlock;
import com.nortevia.block.NightshadeCropBlock;
import com.nortevia.block.OfferingTrayBlock;
import com.nortevia.block.OssuaryWorkbenchBlock;
import com.nortevia.block.PurpleBurntGrassDamageBlock;
import com.nortevia.block.RiteAnchorBlock;
import com.nortevia.block.RitualBrazierBlock;
import com.nortevia.block.SaltLineBlock;
import com.nortevia.block.SaltPileBlock;
import com.nortevia.block.SilverSageCropBlock;
import com.nortevia.block.SpiritJarBlock;
import com.nortevia.block.TrophyPedestalBlock;
import com.nortevia.block.WitchBellBlock;
import com.nortevia.block.WitchCageBlock;
import com.nortevia.block.WitchCauldronBlock;
import com.nortevia.block.WitchCenserBlock;
import com.nortevia.block.WitchChairBlock;
import com.nortevia.block.WitchChestBlock;
import com.nortevia.block.WitchCoffinBlock;
import com.nortevia.block.WitchCrystalBallBlock;
import com.nortevia.block.WitchHerbCropBlock;
import com.nortevia.block.WitchWindowBlock;
import com.nortevia.block.WolfsbaneFlowerBlock;
import com.nortevia.item.FossilDepositBlockItem;
import com.nortevia.item.IModeGeoBlockItem;
import com.nortevia.item.WitchCageItem;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Static fields and the static block run in textual order. A field may only refer to a
 * RegistryObject declared above it, as the potted plants do with their flowers. Helper state used
 * during class initialization must also be declared above its first use, or it is still null at
 * that point.
 */
public class ModBlocks {

    /**
     * Every block below is queued here under the "imode" namespace; the suppliers are not called
     * until this register is attached to the bus in register(bus) and Forge fires block
     * registration.
     */
    public static final DeferredRegister<Block> BLOCKS =
        DeferredRegister.create(ForgeRegistries.BLOCKS, "imode");

    /**
     * Thirty chalk glyph fields follow: six colours with five numbered glyphs each. They share one
     * identical property chain and differ only in name and in the MapColor field passed to
     * m_284180_. Each goes through registerBlock, so each also gets a plain BlockItem.
     */
    public static final RegistryObject<ChalkGlyphBlock> WHITE_CHALK_GLYPH_1 =
        registerBlock("white_chalk_glyph_1", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283811_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> WHITE_CHALK_GLYPH_2 =
        registerBlock("white_chalk_glyph_2", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283811_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> WHITE_CHALK_GLYPH_3 =
        registerBlock("white_chalk_glyph_3", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283811_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> WHITE_CHALK_GLYPH_4 =
        registerBlock("white_chalk_glyph_4", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283811_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> WHITE_CHALK_GLYPH_5 =
        registerBlock("white_chalk_glyph_5", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283811_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    /**
     * Same chain as the white glyphs with a different MapColor field; all five glyphs of a colour
     * share that field, so changing one colour means editing five entries.
     */
    public static final RegistryObject<ChalkGlyphBlock> PURPLE_CHALK_GLYPH_1 =
        registerBlock("purple_chalk_glyph_1", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283889_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> PURPLE_CHALK_GLYPH_2 =
        registerBlock("purple_chalk_glyph_2", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283889_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> PURPLE_CHALK_GLYPH_3 =
        registerBlock("purple_chalk_glyph_3", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283889_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> PURPLE_CHALK_GLYPH_4 =
        registerBlock("purple_chalk_glyph_4", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283889_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> PURPLE_CHALK_GLYPH_5 =
        registerBlock("purple_chalk_glyph_5", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283889_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> YELLOW_CHALK_GLYPH_1 =
        registerBlock("yellow_chalk_glyph_1", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283832_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> YELLOW_CHALK_GLYPH_2 =
        registerBlock("yellow_chalk_glyph_2", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283832_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> YELLOW_CHALK_GLYPH_3 =
        registerBlock("yellow_chalk_glyph_3", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283832_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> YELLOW_CHALK_GLYPH_4 =
        registerBlock("yellow_chalk_glyph_4", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283832_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> YELLOW_CHALK_GLYPH_5 =
        registerBlock("yellow_chalk_glyph_5", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283832_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> CYAN_CHALK_GLYPH_1 =
        registerBlock("cyan_chalk_glyph_1", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283772_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> CYAN_CHALK_GLYPH_2 =
        registerBlock("cyan_chalk_glyph_2", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283772_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> CYAN_CHALK_GLYPH_3 =
        registerBlock("cyan_chalk_glyph_3", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283772_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> CYAN_CHALK_GLYPH_4 =
        registerBlock("cyan_chalk_glyph_4", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283772_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> CYAN_CHALK_GLYPH_5 =
        registerBlock("cyan_chalk_glyph_5", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283772_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> BLACK_CHALK_GLYPH_1 =
        registerBlock("black_chalk_glyph_1", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283927_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> BLACK_CHALK_GLYPH_2 =
        registerBlock("black_chalk_glyph_2", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283927_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> BLACK_CHALK_GLYPH_3 =
        registerBlock("black_chalk_glyph_3", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283927_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> BLACK_CHALK_GLYPH_4 =
        registerBlock("black_chalk_glyph_4", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283927_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> BLACK_CHALK_GLYPH_5 =
        registerBlock("black_chalk_glyph_5", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283927_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> RED_CHALK_GLYPH_1 =
        registerBlock("red_chalk_glyph_1", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283913_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> RED_CHALK_GLYPH_2 =
        registerBlock("red_chalk_glyph_2", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283913_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> RED_CHALK_GLYPH_3 =
        registerBlock("red_chalk_glyph_3", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283913_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> RED_CHALK_GLYPH_4 =
        registerBlock("red_chalk_glyph_4", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283913_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    public static final RegistryObject<ChalkGlyphBlock> RED_CHALK_GLYPH_5 =
        registerBlock("red_chalk_glyph_5", () -> new ChalkGlyphBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283913_).m_60913_(0.1f, 0.1f).m_60918_(SoundType.f_56745_).m_60910_().m_60955_()));

    /**
     * Goes through registerGeoBlock, so its item is an IModeGeoBlockItem built from the name
     * "offering_tray" and the string "animation.divine_offering_tray.idle". The animation key is
     * passed as written and need not match the registry name.
     */
    public static final RegistryObject<OfferingTrayBlock> OFFERING_TRAY =
        registerGeoBlock("offering_tray", () -> new OfferingTrayBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60913_(2.0f, 6.0f).m_60918_(SoundType.f_56743_).m_60999_()), "animation.divine_offering_tray.idle");

    /**
     * The lambda given to m_60953_ reads the block's own LIT property from each state, yielding 10
     * when LIT is true and 0 otherwise. RitualBrazierBlock must therefore declare LIT in its state
     * definition.
     */
    public static final RegistryObject<RitualBrazierBlock> RITUAL_BRAZIER =
        registerBlock("ritual_brazier", () -> new RitualBrazierBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60913_(3.0f, 8.0f).m_60918_(SoundType.f_56743_).m_60953_(state -> state.m_61143_(RitualBrazierBlock.LIT) ? 10 : 0).m_60999_()));

    /**
     * Registered through registerBlock rather than registerGeoBlock, so its item is a plain
     * BlockItem with no animation key.
     */
    public static final RegistryObject<TrophyPedestalBlock> TROPHY_PEDESTAL =
        registerBlock("trophy_pedestal", () -> new TrophyPedestalBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283947_).m_60913_(3.0f, 9.0f).m_60918_(SoundType.f_56742_).m_60999_()));

    /**
     * Unlike the brazier, the function passed to m_60953_ ignores the state and always yields 12.
     */
    public static final RegistryObject<DefenseDomeCoreBlock> DEFENSE_DOME_CORE =
        registerBlock("defense_dome_core", () -> new DefenseDomeCoreBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283772_).m_60913_(5.0f, 12.0f).m_60918_(SoundType.f_56743_).m_60953_(state -> 12).m_60999_()));

    /**
     * RiteAnchorBlock takes a second constructor argument, built by Block.m_49796_ from six
     * numbers. The animation key goes to an IModeGeoBlockItem because "rite_anchor" is not among
     * the names registerGeoBlock special-cases.
     */
    public static final RegistryObject<RiteAnchorBlock> RITE_ANCHOR =
        registerGeoBlock("rite_anchor", () -> new RiteAnchorBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283947_).m_60913_(3.0f, 9.0f).m_60918_(SoundType.f_56742_).m_60953_(state -> 8).m_60955_().m_60999_(), Block.m_49796_(0, 0, 0, 16, 16, 16)), "animation.rite_anchor.idle");

    /**
     * This chain has no trailing m_60955_ or m_60999_, unlike most geo blocks here; the item is an
     * IModeGeoBlockItem with the "witch_reliquary_chest" key.
     */
    public static final RegistryObject<WitchChestBlock> WITCH_CHEST =
        registerGeoBlock("witch_chest", () -> new WitchChestBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283889_).m_60913_(2.5f, 6.0f).m_60918_(SoundType.f_56736_)), "animation.witch_reliquary_chest.idle");

    public static final RegistryObject<WitchBellBlock> WITCH_BELL =
        registerGeoBlock("witch_bell", () -> new WitchBellBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60913_(3.0f, 8.0f).m_60918_(SoundType.f_56743_).m_60953_(state -> 7)), "animation.imode.witch_bell.idle");

    /**
     * Uses the single-argument m_60978_ with 2.0f where its neighbours use the two-argument
     * m_60913_.
     */
    public static final RegistryObject<WitchChairBlock> WITCH_CHAIR =
        registerGeoBlock("witch_chair", () -> new WitchChairBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_).m_60978_(2.0f).m_60918_(SoundType.f_56736_).m_60955_()), "animation.witch_chair.idle");

    /**
     * "witch_coffin" is one of the five names registerGeoBlock gives a plain BlockItem, so the
     * "animation.gothic_coffin.idle" string passed here never reaches an item.
     */
    public static final RegistryObject<WitchCoffinBlock> WITCH_COFFIN =
        registerGeoBlock("witch_coffin", () -> new WitchCoffinBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283927_).m_60913_(3.0f, 6.0f).m_60918_(SoundType.f_56736_).m_60955_()), "animation.gothic_coffin.idle");

    public static final RegistryObject<WitchWindowBlock> WITCH_WINDOW =
        registerGeoBlock("witch_window", () -> new WitchWindowBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283889_).m_60913_(1.5f, 4.0f).m_60918_(SoundType.f_56736_).m_60955_()), "animation.witch_window.idle");

    /**
     * The empty animation string is passed on because "witch_cage" is routed to WitchCageItem,
     * which receives both the name and this empty string.
     */
    public static final RegistryObject<WitchCageBlock> WITCH_CAGE =
        registerGeoBlock("witch_cage", () -> new WitchCageBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60913_(4.0f, 10.0f).m_60918_(SoundType.f_56743_).m_60955_()), "");

    public static final RegistryObject<WitchCauldronBlock> WITCH_CAULDRON =
        registerGeoBlock("witch_cauldron", () -> new WitchCauldronBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283889_).m_60913_(2.0f, 6.0f).m_60918_(SoundType.f_56743_).m_60955_()), "animation.witch_cauldron.idle");

    public static final RegistryObject<WitchCrystalBallBlock> WITCH_CRYSTAL_BALL =
        registerGeoBlock("witch_crystal_ball", () -> new WitchCrystalBallBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283889_).m_60913_(1.5f, 4.0f).m_60918_(SoundType.f_56744_).m_60953_(state -> 5).m_60955_()), "animation.imode.crystal_ball.idle");

    /**
     * The function passed to m_60953_ yields 6 only when both m_61138_ and m_61143_ on BURNING
     * return true, and 0 otherwise.
     */
    public static final RegistryObject<WitchCenserBlock> WITCH_CENSER =
        registerGeoBlock("witch_censer", () -> new WitchCenserBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60913_(2.0f, 6.0f).m_60918_(SoundType.f_56728_).m_60953_(state -> state.m_61138_(WitchCenserBlock.BURNING) && state.m_61143_(WitchCenserBlock.BURNING) ? 6 : 0).m_60955_()), "animation.witch_censer.idle");

    public static final RegistryObject<OssuaryWorkbenchBlock> OSSUARY_WORKBENCH =
        registerGeoBlock("ossuary_workbench", () -> new OssuaryWorkbenchBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_).m_60913_(3.0f, 8.0f).m_60918_(SoundType.f_56736_).m_60953_(state -> 5).m_60955_()), "animation.ossuary_workbench.idle");

    public static final RegistryObject<EssenceExtractorBlock> ESSENCE_EXTRACTOR =
        registerGeoBlock("essence_extractor", () -> new EssenceExtractorBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283913_).m_60913_(3.0f, 8.0f).m_60918_(SoundType.f_56743_).m_60953_(state -> 6).m_60955_()), "animation.essence_extractor.idle");

    /**
     * Opens the witch crafting menu (two crafting grids).
     */
    public static final RegistryObject<CraftingWorkbenchBlock> CRAFTING_WORKBENCH =
        registerGeoBlock("crafting_workbench", () -> new CraftingWorkbenchBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_).m_60913_(2.5f, 6.0f).m_60918_(SoundType.f_56736_).m_60955_()), "animation.crafting_workbench.idle");

    public static final RegistryObject<HerbDryingRackBlock> HERB_DRYING_RACK =
        registerGeoBlock("herb_drying_rack", () -> new HerbDryingRackBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_).m_60913_(2.0f, 5.0f).m_60918_(SoundType.f_56736_).m_60955_()), "animation.herb_drying_rack.idle");

    /**
     * MagicLecternBlock takes a second argument from Block.m_49796_, like the rite anchor but with
     * different numbers. "magic_lectern" gets a plain BlockItem, so the lectern's animation key is
     * not passed to any item.
     */
    public static final RegistryObject<MagicLecternBlock> MAGIC_LECTERN =
        registerGeoBlock("magic_lectern", () -> new MagicLecternBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283889_).m_60913_(3.0f, 8.0f).m_60918_(SoundType.f_56736_).m_60953_(state -> 7).m_60955_(), Block.m_49796_(1, 0, 1, 15, 16, 15)), "animation.magic_lectern.idle");

    /**
     * Both the empty animation string and the geo item path go unused, because "altar" is on
     * registerGeoBlock's plain-BlockItem list.
     */
    public static final RegistryObject<AltarBlock> ALTAR =
        registerGeoBlock("altar", () -> new AltarBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283927_).m_60913_(4.0f, 10.0f).m_60918_(SoundType.f_56742_).m_60953_(state -> 5).m_60955_()), "");

    /**
     * Also on the plain-BlockItem list, so the "idle_shimmer" key stops here; the block class
     * itself still receives its properties as usual.
     */
    public static final RegistryObject<MagicMirrorBlock> MAGIC_MIRROR =
        registerGeoBlock("magic_mirror", () -> new MagicMirrorBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283889_).m_60913_(2.0f, 6.0f).m_60918_(SoundType.f_56744_).m_60953_(state -> 4).m_60955_()), "animation.ornate_mirror_bbmodel_animated.idle_shimmer");

    /**
     * Another plain-BlockItem name. The "opening" key is passed to registerGeoBlock, but that
     * method drops it for this name.
     */
    public static final RegistryObject<MysticalWitchDoorBlock> MYSTICAL_WITCH_DOOR =
        registerGeoBlock("mystical_witch_door", () -> new MysticalWitchDoorBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283927_).m_60913_(5.0f, 6.0f).m_60918_(SoundType.f_56743_).m_60955_()), "animation.mystical_witch_door_v5.opening");

    /**
     * Registered straight on BLOCKS with no helper, so this class creates no item for it. Any item
     * that places it has to be registered elsewhere in ModItems.
     */
    public static final RegistryObject<ContractBlock> CONTRACT_BLOCK =
        BLOCKS.register("contract_block", () -> new ContractBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283761_)
            .m_60913_(0.1f, 0.1f)
            .m_60918_(SoundType.f_56745_)
            .m_60910_()
            .m_60955_()));

    /**
     * Like the contract block, this bypasses the helpers and gets no item from this class.
     */
    public static final RegistryObject<SaltPileBlock> SALT_PILE =
        BLOCKS.register("salt_pile", () -> new SaltPileBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283811_)
            .m_60913_(0.12f, 0.12f)
            .m_60918_(SoundType.f_56746_)
            .m_60955_()));

    /**
     * Registered without an item here, like the salt pile.
     */
    public static final RegistryObject<SpiritJarBlock> SPIRIT_JAR =
        BLOCKS.register("spirit_jar", () -> new SpiritJarBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283869_)
            .m_60913_(0.35f, 0.35f)
            .m_60918_(SoundType.f_56744_)
            .m_60955_()));

    /**
     * registerFossilBlock pairs this block with a FossilDepositBlockItem. The first three fossil
     * blocks use the single-argument m_60978_ with rising values 0.65f, 0.75f and 0.8f.
     */
    public static final RegistryObject<FossilDepositBlock> FOSSILIZED_SOIL =
        registerFossilBlock("fossilized_soil", () -> new FossilDepositBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283762_)
            .m_60978_(0.65f)
            .m_60918_(SoundType.f_56739_)));

    public static final RegistryObject<FossilDepositBlock> FOSSILIZED_GRAVEL =
        registerFossilBlock("fossilized_gravel", () -> new FossilDepositBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283947_)
            .m_60978_(0.75f)
            .m_60918_(SoundType.f_56739_)));

    public static final RegistryObject<FossilDepositBlock> FOSSILIZED_SEDIMENT =
        registerFossilBlock("fossilized_sediment", () -> new FossilDepositBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283744_)
            .m_60978_(0.8f)
            .m_60918_(SoundType.f_56739_)));

    /**
     * From here the fossil deposits add m_60999_ to the chain, and the deep and end deposits
     * switch to the two-argument m_60913_.
     */
    public static final RegistryObject<FossilDepositBlock> NETHER_FOSSIL_DEPOSIT =
        registerFossilBlock("nether_fossil_deposit", () -> new FossilDepositBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283820_)
            .m_60978_(1.5f)
            .m_60918_(SoundType.f_56720_)
            .m_60999_()));

    public static final RegistryObject<FossilDepositBlock> DEEP_FOSSIL_DEPOSIT =
        registerFossilBlock("deep_fossil_deposit", () -> new FossilDepositBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283875_)
            .m_60913_(3.0f, 6.0f)
            .m_60918_(SoundType.f_154677_)
            .m_60999_()));

    public static final RegistryObject<FossilDepositBlock> END_FOSSIL_DEPOSIT =
        registerFossilBlock("end_fossil_deposit", () -> new FossilDepositBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283761_)
            .m_60913_(3.0f, 9.0f)
            .m_60918_(SoundType.f_56742_)
            .m_60999_()));

    /**
     * A plain FlowerBlock that takes a MobEffects field and the number 7 ahead of its properties.
     * registerBlock gives it a BlockItem, while the matching crop below gets none.
     */
    public static final RegistryObject<Block> NIGHTSHADE =
        registerBlock("nightshade", () -> new FlowerBlock(MobEffects.f_19614_, 7, BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283915_)
            .m_60910_()
            .m_60966_()
            .m_60918_(SoundType.f_56740_)
            .m_222979_(BlockBehaviour.OffsetType.XZ)
            .m_60955_()));

    /**
     * registerBlockOnly creates no item, so this crop block can only enter the world through code
     * that places it. It has no item of its own.
     */
    public static final RegistryObject<NightshadeCropBlock> NIGHTSHADE_CROP =
        registerBlockOnly("nightshade_crop", () -> new NightshadeCropBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283915_)
            .m_60910_()
            .m_60977_()
            .m_60966_()
            .m_60918_(SoundType.f_56758_)
            .m_60955_()));

    /**
     * The first argument is a supplier that resolves Blocks.f_50276_ only when called. The second
     * is the NIGHTSHADE RegistryObject declared above, which must already be assigned when this
     * initializer runs. The pot block gets no item.
     */
    public static final RegistryObject<FlowerPotBlock> POTTED_NIGHTSHADE =
        registerBlockOnly("potted_nightshade", () -> new FlowerPotBlock(() -> (FlowerPotBlock)(Object) Blocks.f_50276_, NIGHTSHADE, BlockBehaviour.Properties.m_284310_()
            .m_60966_()
            .m_60955_()));

    public static final RegistryObject<Block> MANDRAKE =
        registerBlock("mandrake", () -> new FlowerBlock(MobEffects.f_19604_, 5, BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283915_)
            .m_60910_()
            .m_60966_()
            .m_60918_(SoundType.f_56740_)
            .m_222979_(BlockBehaviour.OffsetType.XZ)
            .m_60955_()));

    public static final RegistryObject<MandrakeCropBlock> MANDRAKE_CROP =
        registerBlockOnly("mandrake_crop", () -> new MandrakeCropBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283915_)
            .m_60910_()
            .m_60977_()
            .m_60966_()
            .m_60918_(SoundType.f_56758_)
            .m_60955_()));

    public static final RegistryObject<FlowerPotBlock> POTTED_MANDRAKE =
        registerBlockOnly("potted_mandrake", () -> new FlowerPotBlock(() -> (FlowerPotBlock)(Object) Blocks.f_50276_, MANDRAKE, BlockBehaviour.Properties.m_284310_()
            .m_60966_()
            .m_60955_()));

    public static final RegistryObject<Block> MUGWORT =
        registerBlock("mugwort", () -> new FlowerBlock(MobEffects.f_19621_, 5, BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283915_)
            .m_60910_()
            .m_60966_()
            .m_60918_(SoundType.f_56740_)
            .m_222979_(BlockBehaviour.OffsetType.XZ)
            .m_60955_()));

    public static final RegistryObject<MugwortCropBlock> MUGWORT_CROP =
        registerBlockOnly("mugwort_crop", () -> new MugwortCropBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283915_)
            .m_60910_()
            .m_60977_()
            .m_60966_()
            .m_60918_(SoundType.f_56758_)
            .m_60955_()));

    public static final RegistryObject<FlowerPotBlock> POTTED_MUGWORT =
        registerBlockOnly("potted_mugwort", () -> new FlowerPotBlock(() -> (FlowerPotBlock)(Object) Blocks.f_50276_, MUGWORT, BlockBehaviour.Properties.m_284310_()
            .m_60966_()
            .m_60955_()));

    public static final RegistryObject<Block> SILVER_SAGE =
        registerBlock("silver_sage", () -> new FlowerBlock(MobEffects.f_19605_, 5, BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283915_)
            .m_60910_()
            .m_60966_()
            .m_60918_(SoundType.f_56740_)
            .m_222979_(BlockBehaviour.OffsetType.XZ)
            .m_60955_()));

    public static final RegistryObject<SilverSageCropBlock> SILVER_SAGE_CROP =
        registerBlockOnly("silver_sage_crop", () -> new SilverSageCropBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283915_)
            .m_60910_()
            .m_60977_()
            .m_60966_()
            .m_60918_(SoundType.f_56758_)
            .m_60955_()));

    public static final RegistryObject<FlowerPotBlock> POTTED_SILVER_SAGE =
        registerBlockOnly("potted_silver_sage", () -> new FlowerPotBlock(() -> (FlowerPotBlock)(Object) Blocks.f_50276_, SILVER_SAGE, BlockBehaviour.Properties.m_284310_()
            .m_60966_()
            .m_60955_()));

    public static final RegistryObject<Block> BLOOD_NETTLE =
        registerBlock("blood_nettle", () -> new FlowerBlock(MobEffects.f_19602_, 5, BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283913_)
            .m_60910_()
            .m_60966_()
            .m_60918_(SoundType.f_56740_)
            .m_222979_(BlockBehaviour.OffsetType.XZ)
            .m_60955_()));

    public static final RegistryObject<BloodNettleCropBlock> BLOOD_NETTLE_CROP =
        registerBlockOnly("blood_nettle_crop", () -> new BloodNettleCropBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283913_)
            .m_60910_()
            .m_60977_()
            .m_60966_()
            .m_60918_(SoundType.f_56758_)
            .m_60955_()));

    /**
     * Grave moss grows from its spores and ripens in the dark; nothing registered it before.
     */
    public static final RegistryObject<GraveMossCropBlock> GRAVE_MOSS_CROP =
        registerBlockOnly("grave_moss_crop", () -> new GraveMossCropBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283915_)
            .m_60910_()
            .m_60977_()
            .m_60966_()
            .m_60918_(SoundType.f_56758_)
            .m_60955_()));

    /**
     * This pot is declared after GRAVE_MOSS_CROP, which does not matter because it refers only to
     * BLOOD_NETTLE, declared further up.
     */
    public static final RegistryObject<FlowerPotBlock> POTTED_BLOOD_NETTLE =
        registerBlockOnly("potted_blood_nettle", () -> new FlowerPotBlock(() -> (FlowerPotBlock)(Object) Blocks.f_50276_, BLOOD_NETTLE, BlockBehaviour.Properties.m_284310_()
            .m_60966_()
            .m_60955_()));

    /**
     * Same flower pattern, with the number 6; the crop after it is a generic WitchHerbCropBlock
     * instead of a dedicated class.
     */
    public static final RegistryObject<Block> MOONFLOWER =
        registerBlock("moonflower", () -> new FlowerBlock(MobEffects.f_19611_, 6, BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283915_)
            .m_60910_()
            .m_60966_()
            .m_60918_(SoundType.f_56740_)
            .m_222979_(BlockBehaviour.OffsetType.XZ)
            .m_60955_()));

    /** Moonflower crop — harvested at night, drops its own seeds. */
    public static final RegistryObject<WitchHerbCropBlock> MOONFLOWER_CROP =
        registerBlockOnly("moonflower_crop", () -> new WitchHerbCropBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283915_)
            .m_60910_()
            .m_60977_()
            .m_60966_()
            .m_60918_(SoundType.f_56758_)
            .m_60955_(), () -> ModItems.MOONFLOWER_SEEDS.get(), HerbHarvesting.HarvestWindow.NIGHT));

    public static final RegistryObject<FlowerPotBlock> POTTED_MOONFLOWER =
        registerBlockOnly("potted_moonflower", () -> new FlowerPotBlock(() -> (FlowerPotBlock)(Object) Blocks.f_50276_, MOONFLOWER, BlockBehaviour.Properties.m_284310_()
            .m_60966_()
            .m_60955_()));

    /**
     * Vervain's crop passes a supplier of ModItems.VERVAIN_SEEDS. The lambda defers reading that
     * ModItems field until the crop calls it, rather than during this class's static
     * initialization.
     */
    public static final RegistryObject<Block> VERVAIN =
        registerBlock("vervain", () -> new FlowerBlock(MobEffects.f_19606_, 5, BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283915_)
            .m_60910_()
            .m_60966_()
            .m_60918_(SoundType.f_56740_)
            .m_222979_(BlockBehaviour.OffsetType.XZ)
            .m_60955_()));

    /** Vervain crop — harvested by day, drops its own seeds. */
    public static final RegistryObject<WitchHerbCropBlock> VERVAIN_CROP =
        registerBlockOnly("vervain_crop", () -> new WitchHerbCropBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283915_)
            .m_60910_()
            .m_60977_()
            .m_60966_()
            .m_60918_(SoundType.f_56758_)
            .m_60955_(), () -> ModItems.VERVAIN_SEEDS.get(), HerbHarvesting.HarvestWindow.DAY));

    public static final RegistryObject<FlowerPotBlock> POTTED_VERVAIN =
        registerBlockOnly("potted_vervain", () -> new FlowerPotBlock(() -> (FlowerPotBlock)(Object) Blocks.f_50276_, VERVAIN, BlockBehaviour.Properties.m_284310_()
            .m_60966_()
            .m_60955_()));

    /**
     * Uses the same MobEffects field and number as SILVER_SAGE; only the name differs.
     */
    public static final RegistryObject<Block> YARROW =
        registerBlock("yarrow", () -> new FlowerBlock(MobEffects.f_19605_, 5, BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283915_)
            .m_60910_()
            .m_60966_()
            .m_60918_(SoundType.f_56740_)
            .m_222979_(BlockBehaviour.OffsetType.XZ)
            .m_60955_()));

    /** Yarrow crop — harvested by day, drops its own seeds. */
    public static final RegistryObject<WitchHerbCropBlock> YARROW_CROP =
        registerBlockOnly("yarrow_crop", () -> new WitchHerbCropBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283915_)
            .m_60910_()
            .m_60977_()
            .m_60966_()
            .m_60918_(SoundType.f_56758_)
            .m_60955_(), () -> ModItems.YARROW_SEEDS.get(), HerbHarvesting.HarvestWindow.DAY));

    public static final RegistryObject<FlowerPotBlock> POTTED_YARROW =
        registerBlockOnly("potted_yarrow", () -> new FlowerPotBlock(() -> (FlowerPotBlock)(Object) Blocks.f_50276_, YARROW, BlockBehaviour.Properties.m_284310_()
            .m_60966_()
            .m_60955_()));

    /**
     * Uses the WolfsbaneFlowerBlock subclass with the number 8. Its chain omits m_60910_, which
     * the other flowers and the crops include, and the crop below omits it as well.
     */
    public static final RegistryObject<Block> WOLFSBANE =
        registerBlock("wolfsbane", () -> new WolfsbaneFlowerBlock(MobEffects.f_19614_, 8, BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283915_)
            .m_60966_()
            .m_60918_(SoundType.f_56740_)
            .m_222979_(BlockBehaviour.OffsetType.XZ)
            .m_60955_()));

    /** Wolfsbane crop — harvested at night, drops its own seeds. */
    public static final RegistryObject<WitchHerbCropBlock> WOLFSBANE_CROP =
        registerBlockOnly("wolfsbane_crop", () -> new WitchHerbCropBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283915_)
            .m_60977_()
            .m_60966_()
            .m_60918_(SoundType.f_56758_)
            .m_60955_(), () -> ModItems.WOLFSBANE_SEEDS.get(), HerbHarvesting.HarvestWindow.NIGHT));

    /**
     * WOLFSBANE is typed RegistryObject<Block> even though it holds a WolfsbaneFlowerBlock, and
     * the pot constructor accepts it as the flower reference like the others.
     */
    public static final RegistryObject<FlowerPotBlock> POTTED_WOLFSBANE =
        registerBlockOnly("potted_wolfsbane", () -> new FlowerPotBlock(() -> (FlowerPotBlock)(Object) Blocks.f_50276_, WOLFSBANE, BlockBehaviour.Properties.m_284310_()
            .m_60966_()
            .m_60955_()));

    /**
     * Registered directly with no item. The function passed to m_60953_ reads
     * SaltLineBlock.ACTIVE, giving 7 when it is set and 0 otherwise.
     */
    public static final RegistryObject<SaltLineBlock> SALT_LINE =
        BLOCKS.register("salt_line", () -> new SaltLineBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283811_)
            .m_60913_(0.05f, 0.05f)
            .m_60918_(SoundType.f_56746_)
            .m_60953_(state -> state.m_61143_(SaltLineBlock.ACTIVE) ? 7 : 0)
            .m_60955_()));

    /**
     * Burning grass ages for days and then smolders into BURNT_GRASS_VARIANT_4; the purple one
     * never burns out.
     */
    public static final RegistryObject<BurningGrassBlock> BURNING_GRASS =
        registerBlock("burning_grass", () -> new BurningGrassBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283762_)
            .m_60978_(0.6f)
            .m_60918_(SoundType.f_56740_)));

    /**
     * The same BurningGrassBlock class as BURNING_GRASS; the two differ here only in the MapColor
     * field. Any difference in how they age is decided inside BurningGrassBlock.
     */
    public static final RegistryObject<BurningGrassBlock> BURNT_GRASS_BLOCK_PURPLE =
        registerBlock("burnt_grass_block_purple", () -> new BurningGrassBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283889_)
            .m_60978_(0.6f)
            .m_60918_(SoundType.f_56740_)));

    /**
     * A plain Block with the same soil-style properties as BURNING_GRASS, registered with a plain
     * BlockItem.
     */
    public static final RegistryObject<Block> BURNT_GRASS_VARIANT_4 =
        registerBlock("burnt_grass_variant_4", () -> new Block(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283762_)
            .m_60978_(0.6f)
            .m_60918_(SoundType.f_56740_)));

    /**
     * The burnt wooden shapes Zone 6 turns wooden stairs, fences, gates, doors, plates, buttons
     * and trapdoors into.
     */
    public static final RegistryObject<Block> PURPLE_BURNT_WOOD_STAIRS = registerBlock("purple_burnt_wood_stairs", ModBlocks::purpleBurntWood);
    /**
     * Each of these seven names passes the same method reference, and each call of purpleBurntWood
     * builds a fresh plain Block. Every one is therefore a separate instance of the base Block
     * class with the shared wood properties.
     */
    public static final RegistryObject<Block> PURPLE_BURNT_WOOD_FENCE = registerBlock("purple_burnt_wood_fence", ModBlocks::purpleBurntWood);
    public static final RegistryObject<Block> PURPLE_BURNT_WOOD_FENCE_GATE = registerBlock("purple_burnt_wood_fence_gate", ModBlocks::purpleBurntWood);
    public static final RegistryObject<Block> PURPLE_BURNT_WOOD_DOOR = registerBlock("purple_burnt_wood_door", ModBlocks::purpleBurntWood);
    public static final RegistryObject<Block> PURPLE_BURNT_WOOD_PRESSURE_PLATE = registerBlock("purple_burnt_wood_pressure_plate", ModBlocks::purpleBurntWood);
    public static final RegistryObject<Block> PURPLE_BURNT_WOOD_BUTTON = registerBlock("purple_burnt_wood_button", ModBlocks::purpleBurntWood);
    public static final RegistryObject<Block> PURPLE_BURNT_WOOD_TRAPDOOR = registerBlock("purple_burnt_wood_trapdoor", ModBlocks::purpleBurntWood);

    /**
     * The purple burnt biome blocks of Zone 6, imode:<base>_<variant>, by base name and variant.
     * Single-variant bases have variant 1 only; the others 1 to 4.
     */
    private static final Set<String> SINGLE_VARIANT_PURPLE_BURNT_BASES = Set.of(
        "purple_burnt_granite", "purple_burnt_andesite", "purple_burnt_moss_block",
        "purple_burnt_lapis_ore", "purple_burnt_deepslate_lapis_ore", "purple_burnt_redstone_ore",
        "purple_burnt_deepslate_redstone_ore", "purple_burnt_diamond_ore", "purple_burnt_deepslate_diamond_ore",
        "purple_burnt_emerald_ore", "purple_burnt_deepslate_emerald_ore", "purple_burnt_cobblestone",
        "purple_burnt_wood_planks");

    /**
     * Filled only by registerPurpleBurntBiomeBlock during the static block below and keyed by full
     * registry name such as "purple_burnt_stone_3". It must be declared above the static block, or
     * put() would hit null. The LinkedHashMap keeps registration order.
     */
    private static final Map<String, RegistryObject<Block>> PURPLE_BURNT_BIOME_BLOCKS = new LinkedHashMap<>();

    static {
        // Produces a stone and a deepslate ore base for each of the eight ores. Lapis, redstone,
        // diamond and emerald are in the single-variant set in both forms, so they get only _1.
        // Coal, iron, copper and gold get _1 to _4. For example, "coal" yields
        // purple_burnt_coal_ore_1 to _4 and purple_burnt_deepslate_coal_ore_1 to _4.
        for (String ore : new String[]{"coal", "iron", "copper", "gold", "lapis", "redstone", "diamond", "emerald"}) {
            registerPurpleBurntBiomeBlock("purple_burnt_" + ore + "_ore", () -> new Block(purpleBurntStone(3.0f, SoundType.f_56742_)));
            registerPurpleBurntBiomeBlock("purple_burnt_deepslate_" + ore + "_ore", () -> new Block(purpleBurntStone(4.5f, SoundType.f_154677_)));
        }
        // Of these six, cobblestone, andesite and granite are single-variant. For example,
        // purple_burnt_stone gets variants 1 to 4 while purple_burnt_granite gets only
        // purple_burnt_granite_1; every stone here shares strength 1.5f.
        for (String stone : new String[]{"stone", "cobblestone", "andesite", "granite", "diorite", "calcite"}) {
            registerPurpleBurntBiomeBlock("purple_burnt_" + stone, () -> new Block(purpleBurntStone(1.5f, SoundType.f_56742_)));
        }
        registerPurpleBurntBiomeBlock("purple_burnt_deepslate", () -> new Block(purpleBurntStone(3.0f, SoundType.f_154677_)));
        // Only the grass entry uses PurpleBurntGrassDamageBlock; its four variants are each a
        // separate instance of that class.
        registerPurpleBurntBiomeBlock("purple_burnt_grass", () -> new PurpleBurntGrassDamageBlock(purpleBurntSoil(0.6f, SoundType.f_56740_)));
        registerPurpleBurntBiomeBlock("purple_burnt_moss_block", () -> new Block(purpleBurntSoil(0.1f, SoundType.f_56740_)));
        registerPurpleBurntBiomeBlock("purple_burnt_dirt", () -> new Block(purpleBurntSoil(0.5f, SoundType.f_56739_)));
        registerPurpleBurntBiomeBlock("purple_burnt_clay", () -> new Block(purpleBurntSoil(0.6f, SoundType.f_56739_)));
        registerPurpleBurntBiomeBlock("purple_burnt_sand", () -> new Block(purpleBurntSoil(0.5f, SoundType.f_56746_)));
        registerPurpleBurntBiomeBlock("purple_burnt_gravel", () -> new Block(purpleBurntSoil(0.6f, SoundType.f_56739_)));
        // Planks are single-variant, so they register only purple_burnt_wood_planks_1. The log
        // below, which uses the same supplier, gets four variants.
        registerPurpleBurntBiomeBlock("purple_burnt_wood_planks", ModBlocks::purpleBurntWood);
        registerPurpleBurntBiomeBlock("purple_burnt_log", ModBlocks::purpleBurntWood);
        // Leaves build their own property chain inline instead of using purpleBurntSoil; not being
        // in the single-variant set, they get variants 1 to 4.
        registerPurpleBurntBiomeBlock("purple_burnt_leaves", () -> new LeavesBlock(BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283889_)
            .m_60978_(0.2f)
            .m_60977_()
            .m_60918_(SoundType.f_56740_)
            .m_60955_()));
    }

    /** The purple burnt biome block of a base name and variant, for example ("purple_burnt_stone", 2). */
    public static RegistryObject<Block> purpleBurntBiomeBlock(String baseName, int variant) {
        // The key is the base name and variant joined by an underscore, exactly as
        // registerPurpleBurntBiomeBlock built it.
        RegistryObject<Block> block = PURPLE_BURNT_BIOME_BLOCKS.get(baseName + "_" + variant);
        // An unknown base or an out-of-range variant fails loudly rather than returning null. For
        // example, ("purple_burnt_granite", 2) throws because granite was registered with variant
        // 1 only, and ("purple_burnt_stone", 5) throws because variants stop at 4.
        if (block == null) {
            throw new IllegalArgumentException("No purple burnt block " + baseName + " variant " + variant);
        }
        return block;
    }

    /**
     * Must only run during static initialization, since every call registers new entries on BLOCKS
     * and ModItems.ITEMS, and a DeferredRegister accepts entries only before it is attached to the
     * bus.
     */
    private static void registerPurpleBurntBiomeBlock(String baseName, Supplier<Block> blockSupplier) {
        // Membership is checked on the exact base string, so a base must be spelled the same here
        // and in the set. For example, "purple_burnt_cobblestone" gives 1 and
        // "purple_burnt_diorite" gives 4.
        int variants = SINGLE_VARIANT_PURPLE_BURNT_BASES.contains(baseName) ? 1 : 4;
        for (int variant = 1; variant <= variants; variant++) {
            String name = baseName + "_" + variant;
            // The same supplier is registered under each variant name. This works because every
            // supplier here constructs a new block on each call. A supplier that returned one
            // shared instance would hand the same object to several registry names.
            PURPLE_BURNT_BIOME_BLOCKS.put(name, registerBlock(name, blockSupplier));
        }
    }

    /**
     * Stone-type properties: the caller picks the first value passed to m_60913_ (1.5f, 3.0f or
     * 4.5f in the static block), the second is fixed at 6.0f, and m_60999_ is always appended.
     */
    private static BlockBehaviour.Properties purpleBurntStone(float strength, SoundType sound) {
        return BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283889_).m_60913_(strength, 6.0f).m_60918_(sound).m_60999_();
    }

    /**
     * Soil-type properties use the single-argument m_60978_ and, unlike purpleBurntStone, add no
     * m_60999_.
     */
    private static BlockBehaviour.Properties purpleBurntSoil(float strength, SoundType sound) {
        return BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283889_).m_60978_(strength).m_60918_(sound);
    }

    /**
     * Returns a new Block on every call, which is what lets it serve as the supplier for several
     * registry names at once.
     */
    private static Block purpleBurntWood() {
        return new Block(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283889_).m_60913_(2.0f, 3.0f).m_60918_(SoundType.f_56736_));
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    /** Register a geo block with an animated item; a few blocks get a plain BlockItem instead. */
    private static <T extends Block> RegistryObject<T> registerGeoBlock(
        String name, Supplier<T> blockSupplier, String idleAnim
    ) {
        // The block is queued first so the item lambda below can capture its RegistryObject; the
        // item is registered under the same name.
        RegistryObject<T> block = BLOCKS.register(name, blockSupplier);
        // The item type is chosen by name inside the lambda, so it is decided when the item is
        // constructed. Five names get a plain BlockItem and drop idleAnim, "witch_cage" gets a
        // WitchCageItem, and every other name gets an IModeGeoBlockItem with the name and
        // idleAnim. Renaming one of these blocks silently moves it to another branch.
        ModItems.ITEMS.register(name, () ->
            ("magic_mirror".equals(name) || "mystical_witch_door".equals(name)
                || "witch_coffin".equals(name) || "altar".equals(name) || "magic_lectern".equals(name))
                ? new BlockItem(block.get(), new Item.Properties())
                : "witch_cage".equals(name)
                    ? new WitchCageItem(block.get(), new Item.Properties(), name, idleAnim)
                    : new IModeGeoBlockItem(block.get(), new Item.Properties(), name, idleAnim)
        );
        // The caller gets the block's RegistryObject; the item's RegistryObject from
        // ModItems.ITEMS.register is not kept.
        return block;
    }

    /** Register a block without creating a BlockItem (crops, pot blocks). */
    private static <T extends Block> RegistryObject<T> registerBlockOnly(String name, Supplier<T> blockSupplier) {
        // No item is registered, so nothing in ModItems refers to these names through this class.
        return BLOCKS.register(name, blockSupplier);
    }

    /** Register a simple block + BlockItem pair. */
    private static <T extends Block> RegistryObject<T> registerBlock(String name, Supplier<T> blockSupplier) {
        // The block is queued under the name first, and the item under the same name is built
        // lazily from it.
        RegistryObject<T> block = BLOCKS.register(name, blockSupplier);
        // The block is looked up through resolveBlockForItem rather than block.get() directly, so
        // a block that is not yet available makes the item fall back instead of failing item
        // creation.
        ModItems.ITEMS.register(name, () -> new BlockItem(
            resolveBlockForItem(name, block),
            new Item.Properties()
        ));
        return block;
    }

    private static <T extends FossilDepositBlock> RegistryObject<T> registerFossilBlock(
        String name, Supplier<T> blockSupplier
    ) {
        // Same pattern as registerBlock, but the item is a FossilDepositBlockItem, and the type
        // bound limits callers to FossilDepositBlock subclasses.
        RegistryObject<T> block = BLOCKS.register(name, blockSupplier);
        ModItems.ITEMS.register(name, () -> new FossilDepositBlockItem(
            resolveBlockForItem(name, block),
            new Item.Properties()
        ));
        return block;
    }

    /**
     * Forge fills the block registry before the item registry, so get() normally succeeds. The
     * fallback only matters when an item supplier runs before its block is bound.
     */
    private static Block resolveBlockForItem(String name, RegistryObject<? extends Block> block) {
        // The catch targets the NullPointerException that get() raises when the RegistryObject
        // holds no value yet; other exceptions propagate.
        try {
            return block.get();
        } catch (NullPointerException ignored) {
            // The registry object is not bound yet: try the registry directly, else fall back to AIR.
            Block resolved = ForgeRegistries.BLOCKS.getValue(block.getId());
            // A registry hit counts only if it is non-null and not Blocks.f_50016_. A lookup that
            // comes back as that block is treated as a miss, like a null result, and falls through
            // to the warning.
            if (resolved != null && resolved != Blocks.f_50016_) return resolved;
            // The warning names the registry entry, so a log line identifies which item was bound
            // to the placeholder.
            IMode.LOGGER.warn("Block item '{}' was requested before its block registry object was ready; using AIR placeholder to avoid a load crash.", name);
            // The item is then built around Blocks.f_50016_ instead of its real block. Loading
            // continues, but that item stays tied to the placeholder for the rest of the session.
            return Blocks.f_50016_;
        }
    }

    /**
     * Call once during mod construction with the mod event bus. It attaches only BLOCKS; the items
     * queued on ModItems.ITEMS by the helpers above appear only if that register is attached as
     * well.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
    }
}
