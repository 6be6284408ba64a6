/*
 * Wires the mod's client-side visuals into Forge during client startup: renderers for block
 * entities and entities, render layers for blocks, item model properties, and screens for menus.
 * Forge calls the three static handlers when their events fire: one renderer registration event
 * and one client setup event that reaches both setup handlers. The handlers share no state. Each
 * hands factories, lambdas or layer choices to game-wide lookup tables that rendering and screen
 * code read later. Some objects appear in several tables: the essence extractor and herb drying
 * rack each get a block entity renderer, a block render layer and a menu screen here.
 */
package com.nortevia.client;

import com.nortevia.client.renderer.block.AltarBlockRenderer;
import com.nortevia.client.renderer.block.ContractBlockRenderer;
import com.nortevia.client.renderer.block.DefenseDomeCoreBlockRenderer;
import com.nortevia.client.renderer.block.IModeGeoBlockRenderer;
import com.nortevia.client.renderer.block.OfferingTrayBlockRenderer;
import com.nortevia.client.renderer.block.TrophyPedestalBlockRenderer;
import com.nortevia.client.renderer.block.WitchCageBlockRenderer;
import com.nortevia.client.renderer.entity.EmptyEntityRenderer;
import com.nortevia.client.renderer.entity.FluxSnowballRenderer;
import com.nortevia.client.renderer.entity.IModeGeoEntityRenderer;
import com.nortevia.client.renderer.entity.PlayerCloneRenderer;
import com.nortevia.client.renderer.entity.WanderingSpiritRenderer;
import com.nortevia.client.screen.EssenceExtractorScreen;
import com.nortevia.client.screen.FamiliarStorageScreen;
import com.nortevia.client.screen.GrimoireScreen;
import com.nortevia.client.screen.HerbDryingRackScreen;
import com.nortevia.client.screen.LesserGrimoireV2Screen;
import com.nortevia.client.screen.MagicLecternScreen;
import com.nortevia.client.screen.OssuaryWorkbenchScreen;
import com.nortevia.client.screen.RitualBrazierScreen;
import com.nortevia.client.screen.WitchCraftingScreen;
import com.nortevia.contract.ContractData;
import com.nortevia.entity.GnomeScaleSupport;
import com.nortevia.item.InfiniteHammerItem;
import com.nortevia.item.OccultHamItem;
import com.nortevia.registry.ModBlockEntities;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModEntities;
import com.nortevia.registry.ModItems;
import com.nortevia.registry.ModMenus;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Registers the handlers automatically on the mod bus, not the game bus, and only on the physical
 * client, so the client-only renderer and screen classes imported here are never loaded on a
 * dedicated server. The modid string must match the mod's id for Forge to attach these handlers.
 */
@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientModEvents {

    /**
     * Maps each registry type to a renderer factory. The game calls each factory with a renderer
     * context when it builds its renderers, so constructors should not assume they run only once.
     * Entries that pass IModeGeoBlockRenderer::new or the IModeGeoEntityRenderer lambda share one
     * generic renderer class; the rest use dedicated classes. The last entry binds a vanilla
     * entity type rather than one of this mod's, so every entity of that type in the game is drawn
     * with FluxSnowballRenderer, not only ones this mod creates.
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // ── 方块实体 ─────────────────────────────────────────────────────────────
        event.registerBlockEntityRenderer(ModBlockEntities.IMODE_GEO_BLOCK_ENTITY.get(), IModeGeoBlockRenderer::new);
        // The altar, offering tray, defense dome core, trophy pedestal, contract and witch cage
        // have their own renderer classes. The list's other eight entries, including the generic
        // one just above, reuse IModeGeoBlockRenderer, so a change to that class affects all eight
        // block entity types at once.
        event.registerBlockEntityRenderer(ModBlockEntities.ALTAR_BLOCK_ENTITY.get(), AltarBlockRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.OFFERING_TRAY_BLOCK_ENTITY.get(), OfferingTrayBlockRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.RITUAL_BRAZIER_BLOCK_ENTITY.get(), IModeGeoBlockRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.DEFENSE_DOME_CORE_BLOCK_ENTITY.get(), DefenseDomeCoreBlockRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.TROPHY_PEDESTAL_BLOCK_ENTITY.get(), TrophyPedestalBlockRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.CONTRACT_BLOCK_ENTITY.get(), ContractBlockRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.WITCH_CHEST_BLOCK_ENTITY.get(), IModeGeoBlockRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.WITCH_BELL_BLOCK_ENTITY.get(), IModeGeoBlockRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.WITCH_CAGE_BLOCK_ENTITY.get(), WitchCageBlockRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.MAGIC_LECTERN_BLOCK_ENTITY.get(), IModeGeoBlockRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.ESSENCE_EXTRACTOR_BLOCK_ENTITY.get(), IModeGeoBlockRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.OSSUARY_WORKBENCH_BLOCK_ENTITY.get(), IModeGeoBlockRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.HERB_DRYING_RACK_BLOCK_ENTITY.get(), IModeGeoBlockRenderer::new);
        // ── GeckoLib 实体：统一走 IModeGeoEntityRenderer ────────────────────────
        event.registerEntityRenderer(ModEntities.SACRED_HOLY_KNIGHT.get(),         c -> new IModeGeoEntityRenderer<>(c, 0.62f));
        // Every GeckoLib entity gets a fresh IModeGeoEntityRenderer with a fixed float as its
        // second argument. The value is set per entity type when the renderer is built, not per
        // entity, and the three celestial knight variants share 1.3f.
        event.registerEntityRenderer(ModEntities.CELESTIAL_KNIGHT.get(),           c -> new IModeGeoEntityRenderer<>(c, 1.3f));
        event.registerEntityRenderer(ModEntities.CELESTIAL_HEALER.get(),           c -> new IModeGeoEntityRenderer<>(c, 1.3f));
        event.registerEntityRenderer(ModEntities.CORRUPTED_CELESTIAL_KNIGHT.get(), c -> new IModeGeoEntityRenderer<>(c, 1.3f));
        event.registerEntityRenderer(ModEntities.MYSTERIOUS_MERCHANT.get(),        c -> new IModeGeoEntityRenderer<>(c, 0.75f));
        event.registerEntityRenderer(ModEntities.EVIL_FAIRY.get(),                 c -> new IModeGeoEntityRenderer<>(c, 0.42f));
        event.registerEntityRenderer(ModEntities.GOOD_FAIRY.get(),                 c -> new IModeGeoEntityRenderer<>(c, 0.42f));
        event.registerEntityRenderer(ModEntities.CORRUPTED_HOLY_KNIGHT.get(),      c -> new IModeGeoEntityRenderer<>(c, 0.62f));
        event.registerEntityRenderer(ModEntities.CORRUPTED_KNIGHT.get(),           c -> new IModeGeoEntityRenderer<>(c, 0.85f));
        event.registerEntityRenderer(ModEntities.SAMURAI.get(),                    c -> new IModeGeoEntityRenderer<>(c, 0.72f));
        event.registerEntityRenderer(ModEntities.POSSESSED_SWORD.get(),            c -> new IModeGeoEntityRenderer<>(c, 0.35f));
        event.registerEntityRenderer(ModEntities.EVIL_SPIRIT.get(),                c -> new IModeGeoEntityRenderer<>(c, 0.55f));
        event.registerEntityRenderer(ModEntities.ANGEL.get(),                      c -> new IModeGeoEntityRenderer<>(c, 0.5f));
        // For the five gnome types the float is not written directly. GnomeScaleSupport.scale
        // computes it from a base value: 0.42f for most, 0.5f for the king, 0.40f for the
        // alchemist. The call sits inside the lambda, so it is evaluated each time the factory
        // runs, and changing that helper changes all five gnomes together.
        event.registerEntityRenderer(ModEntities.WITCH_GNOME.get(),               c -> new IModeGeoEntityRenderer<>(c, GnomeScaleSupport.scale(0.42f)));
        event.registerEntityRenderer(ModEntities.WARRIOR_GNOME.get(),             c -> new IModeGeoEntityRenderer<>(c, GnomeScaleSupport.scale(0.42f)));
        event.registerEntityRenderer(ModEntities.KING_GNOME.get(),                c -> new IModeGeoEntityRenderer<>(c, GnomeScaleSupport.scale(0.5f)));
        event.registerEntityRenderer(ModEntities.HEALER_GNOME.get(),              c -> new IModeGeoEntityRenderer<>(c, GnomeScaleSupport.scale(0.42f)));
        event.registerEntityRenderer(ModEntities.ALCHEMIST_GNOME.get(),           c -> new IModeGeoEntityRenderer<>(c, GnomeScaleSupport.scale(0.40f)));
        event.registerEntityRenderer(ModEntities.BARBARIAN.get(),                      c -> new IModeGeoEntityRenderer<>(c, 1.1f));
        event.registerEntityRenderer(ModEntities.DARK_KNIGHT_SHIELD.get(),          c -> new IModeGeoEntityRenderer<>(c, 0.68f));
        event.registerEntityRenderer(ModEntities.WITCH_GOLEM.get(),                c -> new IModeGeoEntityRenderer<>(c, 0.7f));
        event.registerEntityRenderer(ModEntities.TINY_CUTE_OWL.get(),              c -> new IModeGeoEntityRenderer<>(c, 0.25f));
        event.registerEntityRenderer(ModEntities.WISP.get(),                       c -> new IModeGeoEntityRenderer<>(c, 0.22f));
        event.registerEntityRenderer(ModEntities.WITCHY_GHOST.get(),               c -> new IModeGeoEntityRenderer<>(c, 0.30f));
        // The wandering spirit uses a dedicated renderer built from the context alone, so no
        // per-type float is supplied for it.
        event.registerEntityRenderer(ModEntities.WANDERING_SPIRIT.get(),           WanderingSpiritRenderer::new);
        event.registerEntityRenderer(ModEntities.CONTRACT_COLLECTOR.get(),         c -> new IModeGeoEntityRenderer<>(c, 1.4f));
        event.registerEntityRenderer(ModEntities.HOLLOW_ANGEL.get(),               c -> new IModeGeoEntityRenderer<>(c, 3.28f));
        // The floats in this list range from 0.18f for the crow to 14.0f for the golden tree. Each
        // is passed unchanged to the renderer constructor, so any rescaling has to happen inside
        // IModeGeoEntityRenderer.
        event.registerEntityRenderer(ModEntities.GOLDEN_TREE.get(),                c -> new IModeGeoEntityRenderer<>(c, 14.0f));
        event.registerEntityRenderer(ModEntities.WEREWOLF.get(),                   c -> new IModeGeoEntityRenderer<>(c, 0.62f));
        event.registerEntityRenderer(ModEntities.CROW.get(),                       c -> new IModeGeoEntityRenderer<>(c, 0.18f));
        event.registerEntityRenderer(ModEntities.PRINCESS.get(),                   c -> new IModeGeoEntityRenderer<>(c, 0.45f));
        // 女巫椅实体：不可见占位体
        event.registerEntityRenderer(ModEntities.WITCH_CHAIR_SEAT.get(),          EmptyEntityRenderer::new);
        // The player clone is drawn by its own renderer class rather than the shared GeckoLib
        // renderer.
        event.registerEntityRenderer(ModEntities.PLAYER_CLONE.get(),                   PlayerCloneRenderer::new);
        // 投射物用物品渲染（全亮度）
        event.registerEntityRenderer(ModEntities.ENERGY_BOLT.get(),               c -> new ThrownItemRenderer<>(c, 1.0f, true));
        // These projectiles are drawn as flat item sprites by the vanilla ThrownItemRenderer. In
        // its constructor 1.0f is the scale, so sprites keep their normal size. The generic bound
        // of ThrownItemRenderer requires each of these entity classes to implement ItemSupplier,
        // which provides the item that is drawn.
        event.registerEntityRenderer(ModEntities.SPELL_EFFECT_PROJECTILE.get(),   c -> new ThrownItemRenderer<>(c, 1.0f, true));
        event.registerEntityRenderer(ModEntities.STABILIZED_ENDER_PEARL.get(),    c -> new ThrownItemRenderer<>(c, 1.0f, true));
        // 原版雪球实体使用自定义渲染器
        event.registerEntityRenderer(EntityType.f_20477_, FluxSnowballRenderer::new);
    }

    /**
     * Does two jobs once during client setup: it sets render layers for the listed blocks and
     * registers three item model properties. Each property lambda returns a float that item model
     * overrides compare against their predicate thresholds. It reads only the stack, so null level
     * or entity arguments cannot break it. The contract yields 1.0f while
     * ContractData.isActive(stack) holds and 0.0f otherwise. The ham's property lives under the
     * relics namespace, so its model overrides must name relics:pieces. The hammer's value comes
     * straight from InfiniteHammerItem.stages.
     */
    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers this block to the main thread after the parallel setup phase, so the
        // shared layer and property tables are written from one thread. Worked example for the
        // properties: a hammer stack whose stages value is 2 matches a model override with
        // predicate 2 but not one with predicate 3, and the last matching override in the model's
        // list wins.
        event.enqueueWork(() -> {
            // 白色粉笔圆
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.WHITE_CHALK_GLYPH_1.get(), RenderType.m_110463_());
            // Every block in this block gets the same RenderType. A block left out keeps its
            // default layer, so a new glyph, herb or decorative block that should match the others
            // needs its own line here.
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.WHITE_CHALK_GLYPH_2.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.WHITE_CHALK_GLYPH_3.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.WHITE_CHALK_GLYPH_4.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.WHITE_CHALK_GLYPH_5.get(), RenderType.m_110463_());
            // 紫色粉笔圆
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.PURPLE_CHALK_GLYPH_1.get(), RenderType.m_110463_());
            // Each chalk colour comes in five numbered variants, all given the same layer. A new
            // colour or a sixth variant means repeating that pattern for every entry.
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.PURPLE_CHALK_GLYPH_2.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.PURPLE_CHALK_GLYPH_3.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.PURPLE_CHALK_GLYPH_4.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.PURPLE_CHALK_GLYPH_5.get(), RenderType.m_110463_());
            // 黄色粉笔圆
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.YELLOW_CHALK_GLYPH_1.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.YELLOW_CHALK_GLYPH_2.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.YELLOW_CHALK_GLYPH_3.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.YELLOW_CHALK_GLYPH_4.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.YELLOW_CHALK_GLYPH_5.get(), RenderType.m_110463_());
            // 青色粉笔圆
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.CYAN_CHALK_GLYPH_1.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.CYAN_CHALK_GLYPH_2.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.CYAN_CHALK_GLYPH_3.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.CYAN_CHALK_GLYPH_4.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.CYAN_CHALK_GLYPH_5.get(), RenderType.m_110463_());
            // 黑色粉笔圆
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.BLACK_CHALK_GLYPH_1.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.BLACK_CHALK_GLYPH_2.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.BLACK_CHALK_GLYPH_3.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.BLACK_CHALK_GLYPH_4.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.BLACK_CHALK_GLYPH_5.get(), RenderType.m_110463_());
            // 红色粉笔圆
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.RED_CHALK_GLYPH_1.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.RED_CHALK_GLYPH_2.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.RED_CHALK_GLYPH_3.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.RED_CHALK_GLYPH_4.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.RED_CHALK_GLYPH_5.get(), RenderType.m_110463_());
            // 盐线
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.SALT_LINE.get(), RenderType.m_110463_());
            // 方块（魔镜、魔女窗口、精华提取器、草药晾晒架）
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.MAGIC_MIRROR.get(), RenderType.m_110463_());
            // The essence extractor and herb drying rack also appear in the block entity renderer
            // list and the menu screen list. Renaming or removing either one touches three places
            // in this class.
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.WITCH_WINDOW.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.ESSENCE_EXTRACTOR.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.HERB_DRYING_RACK.get(), RenderType.m_110463_());
            // 魂灵瓶
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.SPIRIT_JAR.get(), RenderType.m_110463_());
            // 夜影花
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.NIGHTSHADE.get(), RenderType.m_110463_());
            // Each herb is listed in three forms: the wild plant, the crop and the potted block.
            // All three must be listed to share the layer, because leaving one out draws only that
            // form with the default layer.
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.NIGHTSHADE_CROP.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.POTTED_NIGHTSHADE.get(), RenderType.m_110463_());
            // 曼陀罗草
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.MANDRAKE.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.MANDRAKE_CROP.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.POTTED_MANDRAKE.get(), RenderType.m_110463_());
            // 蒿
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.MUGWORT.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.MUGWORT_CROP.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.POTTED_MUGWORT.get(), RenderType.m_110463_());
            // 血荨麻
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.BLOOD_NETTLE.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.BLOOD_NETTLE_CROP.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.POTTED_BLOOD_NETTLE.get(), RenderType.m_110463_());
            // 银鼠尾草
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.SILVER_SAGE.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.SILVER_SAGE_CROP.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.POTTED_SILVER_SAGE.get(), RenderType.m_110463_());
            // 月光花
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.MOONFLOWER.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.MOONFLOWER_CROP.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.POTTED_MOONFLOWER.get(), RenderType.m_110463_());
            // 马鞭草
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.VERVAIN.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.VERVAIN_CROP.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.POTTED_VERVAIN.get(), RenderType.m_110463_());
            // 蓍草
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.YARROW.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.YARROW_CROP.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.POTTED_YARROW.get(), RenderType.m_110463_());
            // 乌头
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.WOLFSBANE.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.WOLFSBANE_CROP.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.POTTED_WOLFSBANE.get(), RenderType.m_110463_());

            // ── 物品模型属性 ─────────────────────────────────────────────────
            // 契约：生效时切换到签名贴图模型（0=默认, 1=签名）
            ItemProperties.register(ModItems.CONTRACT.get(),
                new ResourceLocation("imode", "contract_signed"),
                (stack, level, entity, seed) -> ContractData.isActive(stack) ? 1.0f : 0.0f);

            // 恶事火腿：已恢复的碎片数
            ItemProperties.register(ModItems.OCCULT_HAM.get(),
                new ResourceLocation("relics", "pieces"),
                (stack, level, entity, seed) -> OccultHamItem.pieces(stack));

            // 无限之槌：阶段
            ItemProperties.register(ModItems.INFINITE_HAMMER.get(),
                new ResourceLocation("imode", "hammer_stage"),
                (stack, level, entity, seed) -> InfiniteHammerItem.stages(stack));
        });
    }

    // ── Menu 屏幕注册（MenuType → Screen）────────────
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Second handler for the same client setup event. Forge calls it as well as clientSetup,
        // and the two write separate tables, so the order between them does not matter. The work
        // is again deferred with enqueueWork so the screen table is written on the main thread.
        event.enqueueWork(() -> {
            // Each lambda passes its three arguments unchanged to the screen constructor. The
            // client uses the matching entry when a menu of that type is opened, so a menu type
            // missing from this list has no screen to show.
            MenuScreens.m_96206_(ModMenus.RITUAL_BRAZIER_MENU.get(),
                (m, inv, t) -> new RitualBrazierScreen(m, inv, t));

            // Like the herb drying rack at the end of this list, the essence extractor also has a
            // block entity renderer and a render layer set above.
            MenuScreens.m_96206_(ModMenus.ESSENCE_EXTRACTOR_MENU.get(),
                (m, inv, t) -> new EssenceExtractorScreen(m, inv, t));

            MenuScreens.m_96206_(ModMenus.OSSUARY_WORKBENCH_MENU.get(),
                (m, inv, t) -> new OssuaryWorkbenchScreen(m, inv, t));

            MenuScreens.m_96206_(ModMenus.MAGIC_LECTERN_MENU.get(),
                (m, inv, t) -> new MagicLecternScreen(m, inv, t));

            // The grimoire and the lesser grimoire V2 have separate menu types, and each maps to
            // its own screen class.
            MenuScreens.m_96206_(ModMenus.GRIMOIRE_MENU.get(),
                (m, inv, t) -> new GrimoireScreen(m, inv, t));

            MenuScreens.m_96206_(ModMenus.LESSER_GRIMOIRE_V2_MENU.get(),
                (m, inv, t) -> new LesserGrimoireV2Screen(m, inv, t));

            MenuScreens.m_96206_(ModMenus.WITCH_CRAFTING_MENU.get(),
                (m, inv, t) -> new WitchCraftingScreen(m, inv, t));

            MenuScreens.m_96206_(ModMenus.FAMILIAR_STORAGE_MENU.get(),
                (m, inv, t) -> new FamiliarStorageScreen(m, inv, t));

            // Any new menu type needs a matching line in this block with its screen class.
            MenuScreens.m_96206_(ModMenus.HERB_DRYING_RACK_MENU.get(),
                (m, inv, t) -> new HerbDryingRackScreen(m, inv, t));
        });
    }
}
