// Stand-in for Minecraft 1.20.1: not the real Minecraft; only what the mod uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/** The client of this process: its level, player and open screen. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** level */
    public ClientLevel f_91073_;
    /** player */
    public LocalPlayer f_91074_;
    /** screen */
    public Screen f_91080_;

    /** getInstance */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** setScreen: the old screen is removed, the new one initialised */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) {
            f_91080_.m_7861_();
        }
        // A null screen stays null here; with no level loaded, Minecraft opens the title screen
        // instead.
        f_91080_ = screen;
        if (screen != null) {
            // Always 854 by 480; Minecraft passes the window's GUI-scaled size.
            screen.m_6575_(this, 854, 480);
        }
    }

    /** options */
    public final Options f_91066_ = new Options();
    /** font */
    public final Font f_91062_ = new Font();
    private final Window window = new Window(854, 480);
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private boolean paused;

    /** getWindow */
    public Window m_91268_() {
        return window;
    }

    /** isPaused */
    public boolean m_91104_() {
        return paused;
    }

    /** Pauses or resumes the client (the stand-in's own switch, as a pause screen would). */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** getSoundManager */
    public SoundManager m_91106_() {
        return soundManager;
    }

    /** getTextureManager */
    public TextureManager m_91097_() {
        return textureManager;
    }

    /** getResourceManager */
    public ResourceManager m_91098_() {
        return resourceManager;
    }

    private final Camera camera = new Camera();

    /**
     * Joins the client to a level as the given player (the stand-in's own step, as logging in
     * would): the level holds the player, and both become the client's.
     */
    public void joinLevel(ClientLevel level, LocalPlayer player) {
        // No ClientPlayerNetworkEvent.LoggingIn is posted here, unlike Forge's client, which fires
        // it on login.
        level.m_7967_(player);
        this.f_91073_ = level;
        this.f_91074_ = player;
        logIn(player);
    }

    /** One client tick: ClientTickEvent START and END on the Forge bus, and the level's clock. */
    public void runClientTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91073_ != null && !paused) {
            f_91073_.tickTime();
        }
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
        soundManager.m_120389_(paused);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** The camera frames are drawn from. */
    public Camera camera() {
        return camera;
    }

    /**
     * Draws one frame: the level stage after translucent blocks, then the HUD. Returns the strings
     * the HUD drew.
     */
    public java.util.List<String> renderFrame(float partialTick) {
        if (f_91074_ != null) {
            camera.setPosition(f_91074_.m_20182_());
        }
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new PoseStack(), camera, partialTick));
        GuiGraphics graphics = new GuiGraphics();
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, partialTick));
        if (f_91080_ != null) {
            f_91080_.m_88315_(graphics, 0, 0, partialTick);
        }
        return graphics.drawnStrings();
    }

    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ClientPacketListener connection = new ClientPacketListener();

    /** getItemRenderer */
    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    /** getEntityRenderDispatcher */
    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    /** getBlockRenderer */
    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    /** getConnection: null until the client has joined a level */
    public ClientPacketListener m_91403_() {
        return f_91073_ == null ? null : connection;
    }

    /**
     * Loads the renderers, as resource loading does: fires the renderer registration on the mod
     * bus and makes a renderer for each registered entity type. Returns the event, which keeps
     * the factories registered.
     */
    public EntityRenderersEvent.RegisterRenderers loadRenderers() {
        EntityRenderersEvent.RegisterRenderers event = new EntityRenderersEvent.RegisterRenderers();
        FMLJavaModLoadingContext.get().getModEventBus().post(event);
        entityRenderDispatcher.createRenderers(event);
        return event;
    }

    private final java.util.List<KeyMapping> keyMappings = new java.util.ArrayList<>();

    /**
     * Fires the key mapping registration on the mod bus, as client start-up does, and keeps the
     * mappings registered alongside the game's own.
     */
    public java.util.List<KeyMapping> registerKeyMappings() {
        RegisterKeyMappingsEvent event = new RegisterKeyMappingsEvent();
        FMLJavaModLoadingContext.get().getModEventBus().post(event);
        keyMappings.clear();
        keyMappings.add(f_91066_.f_92090_);
        keyMappings.add(f_91066_.f_92092_);
        keyMappings.add(f_91066_.f_92095_);
        keyMappings.addAll(event.mappings());
        return java.util.List.copyOf(keyMappings);
    }

    /** A key goes down or up: every mapping bound to it follows, and the open screen hears a press. */
    public void setKey(int keyCode, boolean down) {
        for (KeyMapping mapping : keyMappings) {
            if (mapping.m_90832_(keyCode, 0)) {
                mapping.m_7249_(down);
            }
        }
        if (down && f_91080_ != null) {
            f_91080_.m_7933_(keyCode, 0, 0);
        }
    }

    /**
     * The use key is pressed with the given hand: InteractionKeyMappingTriggered goes to the Forge
     * bus first. Returns false when a subscriber cancelled the use.
     */
    public boolean startUseItem(InteractionHand hand) {
        // Only the event is posted; Minecraft goes on to use the item unless cancelled, and on a
        // cancel may swing the hand.
        return !MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, f_91066_.f_92095_, hand));
    }

    /** Leaves the level, as logging out does: ClientPlayerNetworkEvent.LoggingOut, then no level or player. */
    public void leaveLevel() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        m_91152_(null);
        this.f_91073_ = null;
        this.f_91074_ = null;
    }

    /**
     * The network side of joining: the channel's messages to the server player of the same name
     * reach this client, and what this client sends comes from that player.
     */
    private static void logIn(LocalPlayer player) {
        net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        for (net.minecraft.server.level.ServerPlayer serverPlayer : server.m_6846_().m_11314_()) {
            if (serverPlayer.m_7755_().getString().equals(player.m_7755_().getString())) {
                net.minecraftforge.network.simple.SimpleChannel.clientPlayer = serverPlayer;
            }
        }
    }
}
