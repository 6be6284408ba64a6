/*
 * Drives GeckoLib animation and server-side behaviour for many ritual and witch blocks through one
 * block entity type. getCurrentAnimation chooses a base clip, first by subclass type and then by
 * the block's registry path. One-shot clips are registered as triggerable animations on the single
 * "main" controller. The static tick runs only when m_5776_ is false and sends work by registry
 * path to rite anchor expiry, cauldron brewing or censer burning. Cauldron, censer and anchor
 * state live in fields that are written to and read back from a CompoundTag. Methods that change
 * this state finish with syncBlockEntityState, and onDataPacket passes the received tag through
 * the same reader m_142466_.
 */
package com.nortevia.block.entity;

import com.nortevia.block.WitchCauldronBlock;
import com.nortevia.block.WitchCenserBlock;
import com.nortevia.block.WitchCoffinBlock;
import com.nortevia.block.WitchWindowBlock;
import com.nortevia.entity.MobAlignment;
import com.nortevia.entity.SpiritInteractionHelper;
import com.nortevia.potioncraft.PotioncraftingManager;
import com.nortevia.registry.ModBlockEntities;
import com.nortevia.registry.ModSounds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Subclass types such as RitualBrazierBlockEntity and HerbDryingRackBlockEntity get their clips
 * from the instanceof chain in getCurrentAnimation. Every other block using this entity is matched
 * by the path of its registry key.
 */
public class IModeGeoBlockEntity extends BlockEntity implements GeoBlockEntity {
    private static final RawAnimation BRAZIER_IDLE = loop("animation.brazier.idle");
    private static final RawAnimation BRAZIER_IGNITE = play("animation.brazier.ignite");
    private static final RawAnimation BRAZIER_ACTIVE = loop("animation.brazier.active");
    private static final RawAnimation BRAZIER_EXTINGUISH = play("animation.brazier.extinguish");
    private static final RawAnimation OFFERING_IDLE = loop("animation.divine_offering_tray.idle");
    private static final RawAnimation TROPHY_IDLE = loop("animation.trophy_pedestal.idle");
    private static final RawAnimation TROPHY_ACTIVE = loop("animation.trophy_pedestal.channel");
    private static final RawAnimation TROPHY_ACTIVATE = play("animation.trophy_pedestal.activate");
    private static final RawAnimation COFFIN_CLOSED_IDLE = loop("animation.gothic_coffin.idle");
    /**
     * Uses the same clip name as COFFIN_OPEN but holds its last frame, so an open coffin stays in
     * the open pose instead of replaying.
     */
    private static final RawAnimation COFFIN_OPEN_IDLE = hold("animation.gothic_coffin.open");
    private static final RawAnimation COFFIN_OPEN = play("animation.gothic_coffin.open");
    private static final RawAnimation COFFIN_CLOSE = play("animation.gothic_coffin.closed");
    private static final RawAnimation DOME_IDLE = loop("animation.imode.defense_dome_core.idle");
    private static final RawAnimation DOME_ACTIVATE = play("animation.imode.defense_dome_core.activate");
    private static final RawAnimation RITE_ANCHOR_IDLE = loop("animation.rite_anchor.idle");
    private static final RawAnimation RITE_ANCHOR_ACTIVATE = play("animation.rite_anchor.activate");
    private static final RawAnimation RITE_ANCHOR_ACTIVE_LOOP = loop("animation.rite_anchor.active_loop");
    private static final RawAnimation CHAIR_IDLE = loop("animation.witchy_chair.idle");
    private static final RawAnimation CHAIR_ACTIVATE = play("animation.witchy_chair.creak");
    private static final RawAnimation WITCH_CAGE_IDLE = loop("animation.witchy_cage.idle");
    private static final RawAnimation CAULDRON_IDLE = loop("animation.witch_cauldron.water");
    private static final RawAnimation CAULDRON_DORMANT = loop("animation.witch_cauldron.innactive");
    private static final RawAnimation CAULDRON_BREW = loop("animation.witch_cauldron.brewing");
    private static final RawAnimation CAULDRON_SUCCESS = loop("animation.witch_cauldron.success");
    private static final RawAnimation CAULDRON_FAILURE = loop("animation.witch_cauldron.failure");
    private static final RawAnimation CRYSTAL_BALL_IDLE = loop("animation.imode.crystal_ball.idle");
    private static final RawAnimation CRYSTAL_BALL_ACTIVATE = play("animation.imode.crystal_ball.activate");
    private static final RawAnimation SALT_PILE_IDLE = loop("animation.salt_pile.idle");
    private static final RawAnimation MAGIC_MIRROR_IDLE = loop("animation.ornate_mirror_bbmodel_animated.idle_shimmer");
    private static final RawAnimation MAGIC_LECTERN_IDLE = loop("animation.magic_lectern.idle");
    private static final RawAnimation ALTAR_IDLE = loop("animation.imode.ritual_altar_400.active");
    private static final RawAnimation MAGIC_MIRROR_REVEAL = play("animation.ornate_mirror_bbmodel_animated.reveal_flash");
    private static final RawAnimation MYSTICAL_WITCH_DOOR_IDLE = loop("animation.mystical_witch_door_v5.inactive");
    private static final RawAnimation MYSTICAL_WITCH_DOOR_OPEN = play("animation.mystical_witch_door_v5.opening");
    private static final RawAnimation MYSTICAL_WITCH_DOOR_CLOSE = play("animation.mystical_witch_door_v5.closing");
    private static final RawAnimation MYSTICAL_WITCH_DOOR_LOCKED = play("animation.mystical_witch_door_v5.locked");
    private static final RawAnimation WITCH_WINDOW_IDLE = loop("animation.witch_window.idle");
    private static final RawAnimation WITCH_WINDOW_OPEN = play("animation.witch_window.open");
    private static final RawAnimation WITCH_WINDOW_CLOSE = play("animation.witch_window.close");
    private static final RawAnimation WITCH_WINDOW_OPEN_IDLE = loop("animation.witch_window.opened_idle");
    private static final RawAnimation CENSER_IDLE = loop("animation.witch_censer.idle");
    private static final RawAnimation CENSER_ACTIVE = loop("animation.witch_censer.active");
    private static final RawAnimation ESSENCE_EXTRACTOR_IDLE = loop("animation.essence_extractor.idle");
    private static final RawAnimation OSSUARY_WORKBENCH_IDLE = loop("animation.ossuary_workbench.idle");
    private static final RawAnimation OSSUARY_WORKBENCH_CRAFT = loop("animation.ossuary_workbench.craft");
    private static final RawAnimation HERB_DRYING_RACK_IDLE = loop("animation.herb_drying_rack.idle");
    private static final RawAnimation HERB_DRYING_RACK_DRYING = loop("animation.herb_drying_rack.drying");
    private static final RawAnimation HERB_DRYING_RACK_FINISHED = loop("animation.herb_drying_rack.finished");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Active flag for the rite anchor; tick clears it once the game time reaches
     * riteAnchorActiveUntil.
     */
    private boolean riteAnchorActive;
    private long riteAnchorActiveUntil;
    /**
     * Maps each herb to its summed concentration. LinkedHashMap keeps first-insertion order, which
     * fixes the order of the saved NBT list and of the map handed to
     * PotioncraftingManager.calculate.
     */
    private final Map<PotioncraftingManager.Herb, Integer> cauldronIngredients = new LinkedHashMap<>();
    /**
     * Display labels in the order they were added, duplicates kept; blank or null labels are never
     * stored.
     */
    private final List<String> cauldronIngredientNames = new ArrayList<>();
    /**
     * -1 means no brew has started; the first accepted ingredient sets it to that call's game
     * time.
     */
    private long cauldronBrewStart = -1L;
    private boolean cauldronBrewed;
    private boolean cauldronRuined;
    private int cauldronServings;
    /**
     * Same default colour that resetCauldronBrew and the NBT reader restore.
     */
    private int cauldronColor = 0x4B286E;
    /**
     * Effects, overdoses and primary are filled only by finishCauldronBrew or when read from NBT,
     * and takeCauldronPotion copies them into each potion.
     */
    private List<PotioncraftingManager.Herb> cauldronEffects = new ArrayList<>();
    private List<PotioncraftingManager.Herb> cauldronOverdoses = new ArrayList<>();
    private PotioncraftingManager.Herb cauldronPrimary;
    /**
     * Game-time deadline; the censer counts as burning while this is strictly greater than the
     * current time, so -1 reads as unlit for any non-negative time.
     */
    private long censerBurnUntil = -1L;
    private PotioncraftingManager.Herb censerHerb;
    private String censerHerbName = "herbs";
    private int censerHerbColor = 0x9B74C8;
    private PotioncraftingManager.CenserForm censerForm = PotioncraftingManager.CenserForm.FRESH;
    /**
     * Radii and power label are cached from the form when a burn starts, so values read from older
     * saves can differ from the form's current numbers.
     */
    private int censerEffectRadius = PotioncraftingManager.CenserForm.FRESH.effectRadius();
    private int censerAttractionRadius = PotioncraftingManager.CenserForm.FRESH.monsterAttractionRadius();
    private String censerPowerLabel = PotioncraftingManager.CenserForm.FRESH.powerLabel();

    public IModeGeoBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlockEntities.IMODE_GEO_BLOCK_ENTITY.get(), pos, state);
    }

    public IModeGeoBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller named "main" with a 2-tick transition. Triggered clips play over the base
        // clip, and each name here must match the string passed to triggerAnim, such as
        // "rite_anchor_activate" below.
        controllers.add(new AnimationController<>(this, "main", 2, this::animationController)
                .triggerableAnim("brazier_ignite", BRAZIER_IGNITE)
                .triggerableAnim("brazier_extinguish", BRAZIER_EXTINGUISH)
                .triggerableAnim("coffin_open", COFFIN_OPEN)
                .triggerableAnim("coffin_close", COFFIN_CLOSE)
                .triggerableAnim("rite_anchor_activate", RITE_ANCHOR_ACTIVATE)
                .triggerableAnim("trophy_activate", TROPHY_ACTIVATE)
                .triggerableAnim("dome_activate", DOME_ACTIVATE)
                .triggerableAnim("chair_activate", CHAIR_ACTIVATE)
                .triggerableAnim("crystal_ball_activate", CRYSTAL_BALL_ACTIVATE)
                .triggerableAnim("mirror_reveal", MAGIC_MIRROR_REVEAL)
                .triggerableAnim("door_open", MYSTICAL_WITCH_DOOR_OPEN)
                .triggerableAnim("door_close", MYSTICAL_WITCH_DOOR_CLOSE)
                .triggerableAnim("door_locked", MYSTICAL_WITCH_DOOR_LOCKED)
                .triggerableAnim("window_open", WITCH_WINDOW_OPEN)
                .triggerableAnim("window_close", WITCH_WINDOW_CLOSE)
                .triggerableAnim("window_active", WITCH_WINDOW_IDLE));
    }

    /**
     * A null clip resets and stops the controller, so blocks without a matching case and an empty
     * offering tray show no animation.
     */
    private PlayState animationController(AnimationState<IModeGeoBlockEntity> state) {
        RawAnimation animation = getCurrentAnimation();
        if (animation == null) {
            state.resetCurrentAnimation();
            return PlayState.STOP;
        }
        return state.setAndContinue(animation);
    }

    private RawAnimation getCurrentAnimation() {
        // Subclass checks run before the registry lookup, so a matched subclass never reaches the
        // switch. Their order matters only if one subclass extends another.
        if (this instanceof RitualBrazierBlockEntity brazier) {
            return brazier.isBurning() ? BRAZIER_ACTIVE : BRAZIER_IDLE;
        }
        if (this instanceof OfferingTrayBlockEntity tray) {
            // An offering tray with nothing stored gets null, which stops its animation entirely.
            return tray.hasStoredItem() ? OFFERING_IDLE : null;
        }
        if (this instanceof TrophyPedestalBlockEntity pedestal) {
            return pedestal.hasStoredItem() ? TROPHY_ACTIVE : TROPHY_IDLE;
        }
        if (this instanceof DefenseDomeCoreBlockEntity) {
            return DOME_IDLE;
        }
        if (this instanceof EssenceExtractorBlockEntity) {
            return ESSENCE_EXTRACTOR_IDLE;
        }
        if (this instanceof OssuaryWorkbenchBlockEntity workbench) {
            return workbench.isWorking() ? OSSUARY_WORKBENCH_CRAFT : OSSUARY_WORKBENCH_IDLE;
        }
        if (this instanceof HerbDryingRackBlockEntity rack) {
            // Drying takes priority; finished herbs are only shown once processing has stopped.
            if (rack.isProcessing()) return HERB_DRYING_RACK_DRYING;
            return rack.hasFinishedHerbs() ? HERB_DRYING_RACK_FINISHED : HERB_DRYING_RACK_IDLE;
        }

        // A block without a registry key gets no clip. The switch below compares only the path
        // part of the key, so two namespaces with the same path would share a case.
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(m_58900_().m_60734_());
        if (key == null) {
            return null;
        }
        return switch (key.m_135815_()) {
            case "rite_anchor" -> riteAnchorActive ? RITE_ANCHOR_ACTIVE_LOOP : RITE_ANCHOR_IDLE;
            case "witch_chair" -> CHAIR_IDLE;
            case "witch_cage" -> WITCH_CAGE_IDLE;
            // The held open clip is used only when the state carries OPEN and its value is TRUE; a
            // state lacking the property falls back to the closed loop.
            case "witch_coffin" -> m_58900_().m_61138_(WitchCoffinBlock.OPEN)
                    && Boolean.TRUE.equals(m_58900_().m_61143_(WitchCoffinBlock.OPEN))
                    ? COFFIN_OPEN_IDLE : COFFIN_CLOSED_IDLE;
            // Without water the cauldron is dormant. With water it goes brewed (failure if ruined,
            // else success), then brewing, then plain water. Brewed also needs servings above
            // zero, so a finished brew with no servings left would read as plain water.
            case "witch_cauldron" -> m_58900_().m_61138_(WitchCauldronBlock.HAS_WATER)
                    && Boolean.TRUE.equals(m_58900_().m_61143_(WitchCauldronBlock.HAS_WATER))
                    ? isCauldronBrewed()
                    ? cauldronRuined ? CAULDRON_FAILURE : CAULDRON_SUCCESS
                    : isCauldronBrewing() ? CAULDRON_BREW : CAULDRON_IDLE
                    : CAULDRON_DORMANT;
            case "witch_crystal_ball" -> CRYSTAL_BALL_IDLE;
            case "salt_pile" -> SALT_PILE_IDLE;
            case "magic_mirror" -> MAGIC_MIRROR_IDLE;
            case "magic_lectern" -> MAGIC_LECTERN_IDLE;
            case "altar" -> ALTAR_IDLE;
            case "mystical_witch_door" -> MYSTICAL_WITCH_DOOR_IDLE;
            case "witch_window" -> m_58900_().m_61138_(WitchWindowBlock.OPEN)
                    && Boolean.TRUE.equals(m_58900_().m_61143_(WitchWindowBlock.OPEN))
                    ? WITCH_WINDOW_OPEN_IDLE : WITCH_WINDOW_IDLE;
            // Uses time 0 when f_58857_ is null, so a censer whose deadline is still -1 shows
            // idle.
            case "witch_censer" -> isCenserBurning(f_58857_ == null ? 0L : f_58857_.m_46467_()) ? CENSER_ACTIVE : CENSER_IDLE;
            default -> null;
        };
    }

    /**
     * Convenience overload that always burns in the FRESH form.
     */
    public void startCenserBurn(PotioncraftingManager.Herb herb, String label, long gameTime) {
        startCenserBurn(herb, label, PotioncraftingManager.CenserForm.FRESH, gameTime);
    }

    public void startCenserBurn(PotioncraftingManager.Herb herb, String label, PotioncraftingManager.CenserForm form,
                                long gameTime) {
        // A null form is treated as FRESH. herb must be non-null because its color is read
        // unconditionally. Example: gameTime 1000 and a form lasting 600 ticks set censerBurnUntil
        // to 1600.
        PotioncraftingManager.CenserForm resolvedForm = form == null ? PotioncraftingManager.CenserForm.FRESH : form;
        censerHerb = herb;
        censerBurnUntil = gameTime + resolvedForm.durationTicks();
        // A null or blank label falls back to the herb's own label.
        censerHerbName = label == null || label.isBlank() ? herb.label() : label;
        censerHerbColor = herb.color();
        censerForm = resolvedForm;
        censerEffectRadius = resolvedForm.effectRadius();
        censerAttractionRadius = resolvedForm.monsterAttractionRadius();
        censerPowerLabel = resolvedForm.powerLabel();
        syncBlockEntityState();
    }

    /**
     * Strict comparison: at the exact tick equal to censerBurnUntil the censer already counts as
     * out.
     */
    public boolean isCenserBurning(long gameTime) {
        return censerBurnUntil > gameTime;
    }

    public String getCenserHerbName() {
        // Returns "herbs" for a null or blank name, matching the field's default.
        return censerHerbName == null || censerHerbName.isBlank() ? "herbs" : censerHerbName;
    }

    public Optional<PotioncraftingManager.Herb> getCenserHerb() {
        return Optional.ofNullable(censerHerb);
    }

    public PotioncraftingManager.CenserForm getCenserForm() {
        return censerForm;
    }

    public int getCenserEffectRadius() {
        // Never reports less than the current form's radius. Example: a stored radius of 3 with a
        // form radius of 8 returns 8. The particle and attraction code read the raw fields, not
        // these getters.
        return Math.max(censerEffectRadius, censerForm.effectRadius());
    }

    public int getCenserAttractionRadius() {
        return Math.max(censerAttractionRadius, censerForm.monsterAttractionRadius());
    }

    public String getCenserPowerLabel() {
        return censerPowerLabel;
    }

    /**
     * Copies the burning result into the BURNING property only when it differs, which avoids a
     * block update every tick. While burning, smoke is spawned on game times divisible by 5 and
     * monsters are steered on those divisible by 20.
     */
    private void tickCenser(ServerLevel level, BlockPos pos, BlockState state) {
        long now = level.m_46467_();
        boolean burning = isCenserBurning(now);

        if (state.m_61138_(WitchCenserBlock.BURNING)
                && state.m_61143_(WitchCenserBlock.BURNING) != burning) {
            level.m_7731_(pos, state.m_61124_(WitchCenserBlock.BURNING, burning), 3);
        }

        if (!burning) {
            return;
        }

        if (now % 5L == 0L) {
            spawnCenserSmokeParticles(level, pos);
        }

        if (now % 20L == 0L) {
            attractMonstersToCenser(level, pos);
        }
    }

    private void spawnCenserSmokeParticles(ServerLevel level, BlockPos pos) {
        // Unpacks the 0xRRGGBB colour into 0–1 channels. Example: 0xFF8000 gives r 1.0, g about
        // 0.502, b 0.0.
        float r = ((censerHerbColor >> 16) & 0xFF) / 255.0F;
        float g = ((censerHerbColor >> 8) & 0xFF) / 255.0F;
        float b = (censerHerbColor & 0xFF) / 255.0F;
        // Stronger forms give larger dust and more particles: FRESH 5 smoke and 2 magic, DRIED 8
        // and 4, EXTRACT 13 and 8.
        float dustScale = switch (censerForm) {
            case FRESH -> 0.62F;
            case DRIED -> 0.76F;
            case EXTRACT -> 1.00F;
        };
        int smokeCount = switch (censerForm) {
            case FRESH -> 5;
            case DRIED -> 8;
            case EXTRACT -> 13;
        };
        int magicCount = switch (censerForm) {
            case FRESH -> 2;
            case DRIED -> 4;
            case EXTRACT -> 8;
        };
        // Spread scales with the effect radius and is clamped to 0.12–0.55. Radius 8 gives 0.36,
        // radius 2 gives 0.09, raised to 0.12, and radius 16 gives 0.72, capped at 0.55.
        double spread = Math.min(0.55D, Math.max(0.12D, censerEffectRadius * 0.045D));

        DustParticleOptions dust = new DustParticleOptions(new Vector3f(r, g, b), dustScale);
        double x = pos.m_123341_() + 0.5D;
        double y = pos.m_123342_() + 0.86D;
        double z = pos.m_123343_() + 0.5D;
        level.m_8767_(ParticleTypes.f_123762_, x, y, z,
                smokeCount, spread * 0.35D, 0.12D, spread * 0.35D, 0.026D);
        level.m_8767_(ParticleTypes.f_123777_, x, y + 0.10D, z,
                Math.max(1, smokeCount / 4), spread * 0.18D, 0.08D, spread * 0.18D, 0.018D);
        level.m_8767_(dust, x, y + 0.04D, z,
                magicCount, spread, 0.10D, spread, 0.008D);
        level.m_8767_(ParticleTypes.f_123771_, x, y - 0.03D, z,
                Math.max(1, magicCount / 2), spread * 0.35D, 0.08D, spread * 0.35D, 0.006D);
    }

    private void attractMonstersToCenser(ServerLevel level, BlockPos pos) {
        // A zero or negative radius disables attraction entirely.
        if (censerAttractionRadius <= 0) {
            return;
        }

        double centerX = pos.m_123341_() + 0.5D;
        double centerY = pos.m_123342_() + 0.25D;
        double centerZ = pos.m_123343_() + 0.5D;
        // The search box is a cube inflated by the radius. The squared-distance check below trims
        // it to a sphere around a centre 0.25 above the block's base, so cube corners are ignored.
        double radiusSqr = (double) censerAttractionRadius * censerAttractionRadius;
        double speed = switch (censerForm) {
            case FRESH -> 0.92D;
            case DRIED -> 1.05D;
            case EXTRACT -> 1.22D;
        };
        AABB searchBox = new AABB(pos).m_82400_(censerAttractionRadius);
        for (Monster monster : level.m_6443_(
                Monster.class,
                searchBox,
                candidate -> candidate.m_6084_() && !candidate.m_21525_())) {
            if (monster.m_20275_(centerX, centerY, centerZ) <= radiusSqr) {
                // Monsters that MobAlignment does not report as evil are left alone even inside
                // the radius.
                if (!MobAlignment.isEvil(monster)) {
                    continue;
                }

                // Re-path every 40 ticks or whenever the current path has finished
                if (monster.f_19797_ % 40 == 0 || monster.m_21573_().m_26571_()) {
                    // Each re-path picks an orbit point between 6 and 10 blocks out, 6 plus a
                    // random fraction of 4, and moves there at the form's speed: 0.92, 1.05 or
                    // 1.22.
                    Vec3 orbit = SpiritInteractionHelper.orbitPointAround(
                            pos, monster, 6.0D + level.f_46441_.m_188500_() * 4.0D);
                    monster.m_21573_().m_26519_(orbit.f_82479_, orbit.f_82480_, orbit.f_82481_, speed);
                }
            }
        }
    }

    /**
     * Active time is at least 20 ticks: activeTicks 5 still gives 20. The deadline counts from
     * time 0 when f_58857_ is null. tick clears the flag once the deadline is reached.
     */
    public void startRiteAnchorActivation(long activeTicks) {
        riteAnchorActive = true;
        riteAnchorActiveUntil = (f_58857_ == null ? 0L : f_58857_.m_46467_()) + Math.max(20L, activeTicks);
        triggerAnim("main", "rite_anchor_activate");
        syncBlockEntityState();
    }

    /**
     * Replays the activation clip only; the active flag and deadline are untouched and nothing is
     * synced.
     */
    public void pulseRiteAnchor() {
        triggerAnim("main", "rite_anchor_activate");
    }

    /** Legacy alias of {@link #startRiteAnchorActivation(long)}. */
    @Deprecated(forRemoval = true)
    public void startRiteFocusActivation(long activeTicks) {
        startRiteAnchorActivation(activeTicks);
    }

    @Deprecated(forRemoval = true)
    public void pulseRiteFocus() {
        pulseRiteAnchor();
    }

    public String getCauldronVisualAssetName() {
        // Names follow the same order as the cauldron animation case: no water gives empty, then
        // brewed (fail or success), brewing, and plain water.
        if (m_58900_().m_61138_(WitchCauldronBlock.HAS_WATER)
                && Boolean.TRUE.equals(m_58900_().m_61143_(WitchCauldronBlock.HAS_WATER))) {
            if (isCauldronBrewed()) return cauldronRuined ? "witch_cauldron_fail" : "witch_cauldron_success";
            if (isCauldronBrewing()) return "witch_cauldron_brewing";
            return "witch_cauldron_water";
        }
        return "witch_cauldron_empty";
    }

    /**
     * Marks the entity as changed. When f_58857_ is non-null and m_5776_ is false, it also calls
     * m_7260_ with the current state passed as both states, so the block itself does not change.
     */
    private void syncBlockEntityState() {
        m_6596_();
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    /**
     * Restores every cauldron field to its default and creates new effect and overdose lists, so
     * potions already made keep their own copies.
     */
    public void resetCauldronBrew() {
        cauldronIngredients.clear();
        cauldronIngredientNames.clear();
        cauldronBrewStart = -1L;
        cauldronBrewed = false;
        cauldronRuined = false;
        cauldronServings = 0;
        cauldronColor = 0x4B286E;
        cauldronEffects = new ArrayList<>();
        cauldronOverdoses = new ArrayList<>();
        cauldronPrimary = null;
        syncBlockEntityState();
    }

    /**
     * Rejected once a brew has finished, until resetCauldronBrew clears it. Concentration is
     * floored at 1 and merged into any existing entry: adding a herb with 2 and then 3 stores 5.
     * Only the first ingredient starts the timer, and later additions neither restart nor extend
     * it. The colour is recalculated from the whole map each time.
     */
    public boolean addCauldronIngredient(PotioncraftingManager.Herb herb, int concentration, String ingredientName, long gameTime) {
        if (cauldronBrewed) {
            return false;
        }
        cauldronIngredients.merge(herb, Math.max(1, concentration), Integer::sum);
        if (ingredientName != null && !ingredientName.isBlank()) {
            cauldronIngredientNames.add(ingredientName);
        }
        if (cauldronBrewStart < 0L) {
            cauldronBrewStart = gameTime;
        }
        cauldronColor = PotioncraftingManager.calculate(cauldronIngredients).color();
        syncBlockEntityState();
        return true;
    }

    /**
     * Adds one unit of the herb, using the herb's label as the ingredient name.
     */
    public boolean addCauldronIngredient(PotioncraftingManager.Herb herb, long gameTime) {
        return addCauldronIngredient(herb, 1, herb.label(), gameTime);
    }

    public boolean isCauldronBrewing() {
        return cauldronBrewStart >= 0L && !cauldronBrewed;
    }

    /**
     * A finished brew counts only while servings remain.
     */
    public boolean isCauldronBrewed() {
        return cauldronBrewed && cauldronServings > 0;
    }

    /**
     * Sums concentrations rather than counting distinct herbs: herb A at 5 and herb B at 1 give 6.
     */
    public int getCauldronIngredientCount() {
        return cauldronIngredients.values().stream().mapToInt(Integer::intValue).sum();
    }

    public int getCauldronServings() {
        return cauldronServings;
    }

    public ItemStack takeCauldronPotion() {
        // Returns ItemStack.f_41583_ when nothing is brewed, and leaves all state unchanged.
        if (!isCauldronBrewed()) {
            return ItemStack.f_41583_;
        }
        // Builds the potion from the stored result, not a fresh calculation, and passes copies so
        // later resets cannot alter the stack. An ingredient total of 0 is raised to 1.
        ItemStack stack = PotioncraftingManager.createPotionStack(
                new PotioncraftingManager.BrewResult(
                        cauldronRuined,
                        List.copyOf(cauldronEffects),
                        List.copyOf(cauldronOverdoses),
                        cauldronPrimary,
                        Math.max(1, getCauldronIngredientCount()),
                        cauldronColor),
                new LinkedHashMap<>(cauldronIngredients),
                List.copyOf(cauldronIngredientNames));
        // Starting from 20 servings, the twentieth take reaches zero. The brew is then reset and
        // the water removed, otherwise only a sync is sent.
        cauldronServings--;
        if (cauldronServings <= 0) {
            resetCauldronBrew();
            // Water is cleared only when f_58857_ is non-null and the state still carries
            // HAS_WATER as TRUE.
            if (f_58857_ != null && m_58900_().m_61138_(WitchCauldronBlock.HAS_WATER)
                    && Boolean.TRUE.equals(m_58900_().m_61143_(WitchCauldronBlock.HAS_WATER))) {
                f_58857_.m_7731_(f_58858_,
                        m_58900_().m_61124_(WitchCauldronBlock.HAS_WATER, false),
                        3);
            }
        } else {
            syncBlockEntityState();
        }
        return stack;
    }

    private void finishCauldronBrew() {
        // Recomputes the result from the ingredient map at finish time and fixes it to 20
        // servings. The success sound plays only for an unruined brew on a ServerLevel.
        PotioncraftingManager.BrewResult result = PotioncraftingManager.calculate(cauldronIngredients);
        cauldronRuined = result.ruined();
        cauldronEffects = new ArrayList<>(result.effects());
        cauldronOverdoses = new ArrayList<>(result.overdoses());
        cauldronPrimary = result.primary();
        cauldronColor = result.color();
        cauldronServings = 20;
        cauldronBrewed = true;
        if (!cauldronRuined && f_58857_ instanceof ServerLevel serverLevel) {
            serverLevel.m_5594_(null, f_58858_, ModSounds.POTION_BREW_SUCCESS.get(),
                    SoundSource.BLOCKS, 1.0F, 1.0F);
        }
        syncBlockEntityState();
    }

    /**
     * Does nothing when m_5776_ is true or the block has no registry key. The rite anchor branch
     * returns early, so the cauldron and censer checks never run for it.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, IModeGeoBlockEntity blockEntity) {
        if (level.m_5776_()) {
            return;
        }

        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        if (key == null) {
            return;
        }

        if ("rite_anchor".equals(key.m_135815_())) {
            // Clears the flag on the first tick at or after the deadline and syncs, which moves
            // the anchor's clip back to idle.
            if (blockEntity.riteAnchorActive && level.m_46467_() >= blockEntity.riteAnchorActiveUntil) {
                blockEntity.riteAnchorActive = false;
                blockEntity.syncBlockEntityState();
            }
            return;
        }

        if ("witch_cauldron".equals(key.m_135815_()) && level instanceof ServerLevel serverLevel) {
            blockEntity.tickCauldron(serverLevel, pos, state);
        }

        if ("witch_censer".equals(key.m_135815_()) && level instanceof ServerLevel serverLevel) {
            blockEntity.tickCenser(serverLevel, pos, state);
        }
    }

    private void tickCauldron(ServerLevel level, BlockPos pos, BlockState state) {
        // Without water nothing happens, but cauldronBrewStart is kept. If the brew's time has
        // passed when water returns, it finishes on the next tick.
        if (!state.m_61138_(WitchCauldronBlock.HAS_WATER)
                || !Boolean.TRUE.equals(state.m_61143_(WitchCauldronBlock.HAS_WATER))) {
            return;
        }

        long now = level.m_46467_();
        // A brew takes 60 × 20 = 1200 ticks. Example: started at 5000, it finishes on the first
        // watered tick at or after 6200. After that isCauldronBrewing is false, so it finishes
        // only once.
        if (isCauldronBrewing() && now - cauldronBrewStart >= 60L * 20L) {
            finishCauldronBrew();
            spawnCauldronFinishParticles(level, pos);
        }

        // Ambient particles run every 20 ticks while brewing or brewed, and can fall on the same
        // tick as the finishing burst.
        if ((isCauldronBrewing() || isCauldronBrewed()) && now % 20L == 0L) {
            spawnCauldronParticles(level, pos);
        }
    }

    private void spawnCauldronParticles(ServerLevel level, BlockPos pos) {
        int concentration = getCauldronIngredientCount();
        // count grows by 2 per unit of concentration from a base of 4, capped at 36. Concentration
        // 3 gives 10, and 16 or more gives 36.
        int count = Math.min(36, 4 + concentration * 2);
        double x = pos.m_123341_() + 0.5D;
        double y = pos.m_123342_() + 1.10D;
        double z = pos.m_123343_() + 0.5D;

        // Branches run in order brewing, success, failure, and each returns, so only one effect
        // set is spawned per call.
        if (isCauldronBrewing()) {
            DustParticleOptions brewDust = new DustParticleOptions(new Vector3f(0.24F, 0.92F, 0.38F), 1.2F);
            level.m_8767_(brewDust, x, y, z, count, 0.30D, 0.07D, 0.30D, 0.008D);
            level.m_8767_(ParticleTypes.f_123771_, x, y + 0.08D, z, Math.max(2, count / 6), 0.26D, 0.10D, 0.26D, 0.016D);
            level.m_8767_(ParticleTypes.f_123809_, x, y + 0.02D, z, Math.max(3, count / 5), 0.30D, 0.08D, 0.30D, 0.012D);
            level.m_8767_(ParticleTypes.f_123810_, x, y + 0.12D, z, Math.max(1, count / 12), 0.18D, 0.10D, 0.18D, 0.004D);
            return;
        }

        if (isCauldronBrewed() && !cauldronRuined) {
            DustParticleOptions successDust = new DustParticleOptions(new Vector3f(0.72F, 0.28F, 0.96F), 1.35F);
            level.m_8767_(successDust, x, y, z, Math.max(6, count), 0.30D, 0.09D, 0.30D, 0.007D);
            level.m_8767_(ParticleTypes.f_123771_, x, y + 0.08D, z, Math.max(2, count / 6), 0.28D, 0.10D, 0.28D, 0.016D);
            level.m_8767_(ParticleTypes.f_123809_, x, y + 0.02D, z, Math.max(3, count / 5), 0.34D, 0.10D, 0.34D, 0.012D);
            level.m_8767_(ParticleTypes.f_123810_, x, y + 0.14D, z, Math.max(1, count / 10), 0.20D, 0.10D, 0.20D, 0.005D);
            return;
        }

        if (isCauldronBrewed()) {
            DustParticleOptions failDust = new DustParticleOptions(new Vector3f(0.45F, 0.26F, 0.1F), 1.15F);
            level.m_8767_(failDust, x, y, z, Math.max(5, count - 4), 0.28D, 0.07D, 0.28D, 0.005D);
            level.m_8767_(ParticleTypes.f_123762_, x, y + 0.06D, z, Math.max(3, count / 5), 0.28D, 0.10D, 0.28D, 0.014D);
            level.m_8767_(ParticleTypes.f_123783_, x, y + 0.04D, z, Math.max(2, count / 8), 0.25D, 0.08D, 0.25D, 0.007D);
        }
    }

    /**
     * One-off burst spawned on the tick a brew finishes, with fixed counts that do not depend on
     * concentration.
     */
    private void spawnCauldronFinishParticles(ServerLevel level, BlockPos pos) {
        double x = pos.m_123341_() + 0.5D;
        double y = pos.m_123342_() + 1.12D;
        double z = pos.m_123343_() + 0.5D;
        if (cauldronRuined) {
            DustParticleOptions failDust = new DustParticleOptions(new Vector3f(0.45F, 0.26F, 0.1F), 1.30F);
            level.m_8767_(failDust, x, y, z, 10, 0.30D, 0.12D, 0.30D, 0.008D);
            level.m_8767_(ParticleTypes.f_123759_, x, y, z, 14, 0.38D, 0.15D, 0.38D, 0.025D);
            level.m_8767_(ParticleTypes.f_123762_, x, y + 0.02D, z, 12, 0.36D, 0.14D, 0.36D, 0.018D);
            level.m_8767_(ParticleTypes.f_123783_, x, y + 0.06D, z, 7, 0.28D, 0.10D, 0.28D, 0.009D);
            return;
        }

        DustParticleOptions successDust = new DustParticleOptions(new Vector3f(0.72F, 0.28F, 0.96F), 1.55F);
        level.m_8767_(successDust, x, y, z, 12, 0.32D, 0.14D, 0.32D, 0.009D);
        level.m_8767_(ParticleTypes.f_123810_, x, y, z, 14, 0.34D, 0.15D, 0.34D, 0.014D);
        level.m_8767_(ParticleTypes.f_123809_, x, y + 0.04D, z, 18, 0.40D, 0.16D, 0.40D, 0.012D);
        level.m_8767_(ParticleTypes.f_123771_, x, y + 0.06D, z, 10, 0.30D, 0.13D, 0.30D, 0.014D);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        // When neither the RiteAnchor keys nor the RiteFocus keys are present, the anchor reads
        // whatever the tag getters return for missing keys.
        super.m_142466_(tag);
        // Falls back to the older RiteFocus keys when the RiteAnchor ones are absent
        riteAnchorActive = tag.m_128441_("RiteAnchorActive") ? tag.m_128471_("RiteAnchorActive") : tag.m_128471_("RiteFocusActive");
        riteAnchorActiveUntil = tag.m_128441_("RiteAnchorActiveUntil") ? tag.m_128454_("RiteAnchorActiveUntil") : tag.m_128454_("RiteFocusActiveUntil");
        // The maps and lists are cleared first because the same instance rereads tags from update
        // packets; without this, ingredients and names would pile up.
        cauldronIngredients.clear();
        cauldronIngredientNames.clear();
        // Type 10 is the NBT compound tag id. Entries whose herb id herbById does not resolve are
        // dropped, so their concentration is lost.
        ListTag ingredients = tag.m_128437_("CauldronIngredients", 10);
        for (int i = 0; i < ingredients.size(); i++) {
            CompoundTag ingredient = ingredients.m_128728_(i);
            PotioncraftingManager.herbById(ingredient.m_128461_("Herb"))
                    .ifPresent(herb -> cauldronIngredients.put(herb, ingredient.m_128451_("Count")));
        }
        // Older tags lacking the key fall back to -1, meaning no brew started.
        cauldronBrewStart = tag.m_128441_("CauldronBrewStart") ? tag.m_128454_("CauldronBrewStart") : -1L;
        cauldronBrewed = tag.m_128471_("CauldronBrewed");
        cauldronRuined = tag.m_128471_("CauldronRuined");
        cauldronServings = tag.m_128451_("CauldronServings");
        cauldronColor = tag.m_128441_("CauldronColor") ? tag.m_128451_("CauldronColor") : 0x4B286E;
        cauldronPrimary = PotioncraftingManager.herbById(tag.m_128461_("CauldronPrimary")).orElse(null);
        // Type 8 is the NBT string tag id; readHerbList skips ids it cannot resolve.
        cauldronEffects = readHerbList(tag.m_128437_("CauldronEffects", 8));
        cauldronOverdoses = readHerbList(tag.m_128437_("CauldronOverdoses", 8));
        ListTag names = tag.m_128437_("CauldronIngredientNames", 8);
        for (int i = 0; i < names.size(); i++) {
            cauldronIngredientNames.add(names.m_128778_(i));
        }
        censerBurnUntil = tag.m_128441_("CenserBurnUntil") ? tag.m_128454_("CenserBurnUntil") : -1L;
        censerHerbName = tag.m_128441_("CenserHerbName") ? tag.m_128461_("CenserHerbName") : "herbs";
        censerHerb = PotioncraftingManager.herbById(tag.m_128461_("CenserHerb")).orElse(null);
        censerHerbColor = tag.m_128441_("CenserHerbColor") ? tag.m_128451_("CenserHerbColor") : 0x9B74C8;
        // A missing or unrecognised form name falls back to FRESH instead of failing the whole
        // read.
        if (tag.m_128441_("CenserForm")) {
            try {
                censerForm = PotioncraftingManager.CenserForm.valueOf(tag.m_128461_("CenserForm"));
            } catch (IllegalArgumentException ignored) {
                censerForm = PotioncraftingManager.CenserForm.FRESH;
            }
        } else {
            censerForm = PotioncraftingManager.CenserForm.FRESH;
        }
        // Missing radii and power label are taken from the form that was just read, so the form
        // must be resolved before these lines.
        censerEffectRadius = tag.m_128441_("CenserEffectRadius") ? tag.m_128451_("CenserEffectRadius") : censerForm.effectRadius();
        censerAttractionRadius = tag.m_128441_("CenserAttractionRadius") ? tag.m_128451_("CenserAttractionRadius") : censerForm.monsterAttractionRadius();
        censerPowerLabel = tag.m_128441_("CenserPowerLabel") ? tag.m_128461_("CenserPowerLabel") : censerForm.powerLabel();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        // Writes every field on each save, including -1 brew start and censer deadline values, so
        // a later read restores them exactly.
        super.m_183515_(tag);
        tag.m_128379_("RiteAnchorActive", riteAnchorActive);
        tag.m_128356_("RiteAnchorActiveUntil", riteAnchorActiveUntil);
        ListTag ingredients = new ListTag();
        for (Map.Entry<PotioncraftingManager.Herb, Integer> entry : cauldronIngredients.entrySet()) {
            CompoundTag ingredient = new CompoundTag();
            ingredient.m_128359_("Herb", entry.getKey().id());
            ingredient.m_128405_("Count", entry.getValue());
            ingredients.add(ingredient);
        }
        tag.m_128365_("CauldronIngredients", ingredients);
        ListTag ingredientNames = new ListTag();
        for (String name : cauldronIngredientNames) {
            ingredientNames.add(StringTag.m_129297_(name));
        }
        tag.m_128365_("CauldronIngredientNames", ingredientNames);
        tag.m_128356_("CauldronBrewStart", cauldronBrewStart);
        tag.m_128379_("CauldronBrewed", cauldronBrewed);
        tag.m_128379_("CauldronRuined", cauldronRuined);
        tag.m_128405_("CauldronServings", cauldronServings);
        tag.m_128405_("CauldronColor", cauldronColor);
        tag.m_128359_("CauldronPrimary", cauldronPrimary == null ? "" : cauldronPrimary.id());
        tag.m_128365_("CauldronEffects", writeHerbList(cauldronEffects));
        tag.m_128365_("CauldronOverdoses", writeHerbList(cauldronOverdoses));
        tag.m_128356_("CenserBurnUntil", censerBurnUntil);
        tag.m_128359_("CenserHerb", censerHerb == null ? "" : censerHerb.id());
        // Writes through the getter, so a blank name is saved as "herbs".
        tag.m_128359_("CenserHerbName", getCenserHerbName());
        tag.m_128405_("CenserHerbColor", censerHerbColor);
        tag.m_128359_("CenserForm", censerForm.name());
        tag.m_128405_("CenserEffectRadius", censerEffectRadius);
        tag.m_128405_("CenserAttractionRadius", censerAttractionRadius);
        tag.m_128359_("CenserPowerLabel", censerPowerLabel);
    }

    @Override
    public CompoundTag m_5995_() {
        return m_187482_();
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket packet) {
        // A packet without a tag is ignored. Otherwise the client runs the same reader as a save
        // load, so it mirrors the server's fields.
        CompoundTag tag = packet.m_131708_();
        if (tag != null) {
            m_142466_(tag);
        }
    }

    /**
     * Keeps list order and silently skips ids that herbById does not resolve.
     */
    private static List<PotioncraftingManager.Herb> readHerbList(ListTag list) {
        List<PotioncraftingManager.Herb> herbs = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            PotioncraftingManager.herbById(list.m_128778_(i)).ifPresent(herbs::add);
        }
        return herbs;
    }

    private static ListTag writeHerbList(List<PotioncraftingManager.Herb> herbs) {
        ListTag list = new ListTag();
        for (PotioncraftingManager.Herb herb : herbs) {
            list.add(StringTag.m_129297_(herb.id()));
        }
        return list;
    }

    /**
     * loop repeats a clip, play runs it once, and hold runs it once then stays on its final frame.
     */
    private static RawAnimation loop(String name) {
        return RawAnimation.begin().thenLoop(name);
    }

    private static RawAnimation play(String name) {
        return RawAnimation.begin().thenPlay(name);
    }

    private static RawAnimation hold(String name) {
        return RawAnimation.begin().thenPlayAndHold(name);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
