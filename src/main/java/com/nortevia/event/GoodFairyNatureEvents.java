/*
 * Links how players treat nature to nearby good fairies on the server. Breaking a block accepted
 * by isFire, placing certain tagged blocks or crops, feeding an animal that passes its checks,
 * tilling, putting out a campfire with a shovel, or starting to hit an isFire block all call
 * blessNearbyFairy. That method rewards the player through the single fairy nearest to them and
 * starts a per-player cooldown. Breaking certain tagged non-crop blocks, or a player hurting
 * livestock, calls provokeNearbyFairies, which turns every living fairy in range against the
 * player.
 */
package com.nortevia.event;

import com.nortevia.entity.GoodFairyEntity;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GoodFairyNatureEvents {
    /**
     * Size passed to m_82400_ when building the fairy search box; blessing and provoking share it,
     * so both reach the same fairies.
     */
    private static final double FAIRY_REACTION_RADIUS = 32.0;
    /**
     * Stored as game time plus this value: a blessing at time 1000 stores 1060, and further
     * blessings are refused while the time is below 1060.
     */
    private static final long BLESSING_COOLDOWN_TICKS = 60L;
    private static final String BLESSING_COOLDOWN_TAG = "iModeGoodFairyNatureBlessingCooldown";

    private GoodFairyNatureEvents() {
    }

    @SubscribeEvent
    public static void onNatureBlockBroken(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }

        BlockState state = event.getState();
        // The isFire check returns early, so such a block never reaches the provoke branch.
        if (isFire(state)) {
            blessNearbyFairy(level, player, event.getPos());
            return;
        }

        // Broken crops neither provoke nor bless, even if a tag below would match.
        if (state.m_60734_() instanceof CropBlock) {
            return;
        }

        // The f_13041_ tag is also in the placement check, so breaking such a block provokes
        // fairies while placing one blesses.
        if (state.m_60713_(Blocks.f_50440_) || state.m_204336_(BlockTags.f_13106_) || state.m_204336_(BlockTags.f_13035_) || state.m_204336_(BlockTags.f_13041_)) {
            provokeNearbyFairies(level, player, event.getPos());
        }
    }

    @SubscribeEvent
    public static void onNatureBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        BlockState state = event.getPlacedBlock();
        if (state.m_204336_(BlockTags.f_13104_) || state.m_204336_(BlockTags.f_13041_) || state.m_60734_() instanceof CropBlock) {
            blessNearbyFairy(level, player, event.getPos());
        }
    }

    @SubscribeEvent
    public static void onAnimalFed(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != InteractionHand.MAIN_HAND
            || !(event.getEntity() instanceof ServerPlayer player)
            || !(event.getTarget() instanceof Animal animal)) {
            return;
        }

        ItemStack held = player.m_21120_(event.getHand());
        // Because && binds tighter, this reads !m_6898_ || (!m_6162_ && !m_5957_): the held stack
        // must pass m_6898_ and the animal must pass at least one of the other two.
        if (!animal.m_6898_(held) || !animal.m_6162_() && !animal.m_5957_()) {
            return;
        }

        blessNearbyFairy(player.m_284548_(), player, animal.m_20183_());
    }

    @SubscribeEvent
    public static void onLivestockHurt(LivingHurtEvent event) {
        // Only damage whose causing entity is a server player counts, and only against the
        // livestock types listed in isLivestock.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)
            || !(event.getEntity() instanceof Animal animal)
            || !isLivestock(animal)) {
            return;
        }

        provokeNearbyFairies(player.m_284548_(), player, animal.m_20183_());
    }

    @SubscribeEvent
    public static void onFarmlandTilled(BlockEvent.BlockToolModificationEvent event) {
        // Simulated events only ask what would happen, so they are skipped; the final state must
        // also be Blocks.f_50093_.
        if (event.isSimulated()
            || event.getToolAction() != ToolActions.HOE_TILL
            || !(event.getPlayer() instanceof ServerPlayer player)
            || !(event.getLevel() instanceof ServerLevel level)
            || !event.getFinalState().m_60713_(Blocks.f_50093_)) {
            return;
        }

        blessNearbyFairy(level, player, event.getPos());
    }

    @SubscribeEvent
    public static void onCampfireExtinguished(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        ServerLevel level = player.m_284548_();
        // The state is read at the clicked position before the click resolves, so f_61443_ must
        // still be true then.
        BlockState state = level.m_8055_(event.getPos());
        ItemStack held = player.m_21120_(event.getHand());
        if (!(held.m_41720_() instanceof ShovelItem)
            || !(state.m_60734_() instanceof CampfireBlock)
            || !state.m_61138_(BlockStateProperties.f_61443_)
            || !state.m_61143_(BlockStateProperties.f_61443_)) {
            return;
        }

        blessNearbyFairy(level, player, event.getPos());
    }

    @SubscribeEvent
    public static void onFireExtinguished(PlayerInteractEvent.LeftClickBlock event) {
        // Only the START action counts, so one left click gives at most one blessing attempt.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) {
            return;
        }

        ServerLevel level = player.m_284548_();
        if (isFire(level.m_8055_(event.getPos()))) {
            blessNearbyFairy(level, player, event.getPos());
        }
    }

    private static void provokeNearbyFairies(ServerLevel level, ServerPlayer player, BlockPos center) {
        // Players passing m_7500_ or m_5833_ never provoke fairies; blessing has no such check.
        if (player.m_7500_() || player.m_5833_()) {
            return;
        }
        AABB area = new AABB(center).m_82400_(FAIRY_REACTION_RADIUS);
        for (GoodFairyEntity fairy : level.m_6443_(GoodFairyEntity.class, area, fairy -> fairy.m_6084_() && !fairy.m_213877_())) {
            fairy.provokeForNatureDamage(player);
        }
    }

    private static void blessNearbyFairy(ServerLevel level, ServerPlayer player, BlockPos center) {
        long now = level.m_46467_();
        // The cooldown is per player and checked before the entity search, so a player on cooldown
        // causes no lookup.
        if (player.getPersistentData().m_128454_(BLESSING_COOLDOWN_TAG) > now) {
            return;
        }

        AABB area = new AABB(center).m_82400_(FAIRY_REACTION_RADIUS);
        List<GoodFairyEntity> fairies = level.m_6443_(GoodFairyEntity.class, area, fairy -> fairy.m_6084_() && !fairy.m_213877_());
        // The nearest fairy is chosen by distance to the player, not to the event block, so of two
        // fairies around the block the one closer to the player wins.
        GoodFairyEntity nearest = fairies.stream()
            .min(Comparator.comparingDouble(fairy -> fairy.m_20280_(player)))
            .orElse(null);
        if (nearest == null) {
            return;
        }

        // The cooldown starts only when a fairy was found, so events with no fairy in range do not
        // use it up.
        player.getPersistentData().m_128356_(BLESSING_COOLDOWN_TAG, now + BLESSING_COOLDOWN_TICKS);
        nearest.blessNatureCaretaker(player);
        // Particles appear at the event block, offset by 0.5, 0.7 and 0.5 from its coordinates,
        // not at the fairy.
        level.m_8767_(ParticleTypes.f_123748_, center.m_123341_() + 0.5, center.m_123342_() + 0.7, center.m_123343_() + 0.5, 8, 0.35, 0.35, 0.35, 0.02);
    }

    private static boolean isLivestock(Animal animal) {
        EntityType<?> type = animal.m_6095_();
        // Exact type comparison against 13 entity types, so an Animal with any other type is never
        // treated as livestock.
        return type == EntityType.f_20557_
            || type == EntityType.f_20504_
            || type == EntityType.f_20520_
            || type == EntityType.f_20510_
            || type == EntityType.f_20555_
            || type == EntityType.f_20457_
            || type == EntityType.f_20560_
            || type == EntityType.f_20503_
            || type == EntityType.f_20466_
            || type == EntityType.f_20488_
            || type == EntityType.f_147035_
            || type == EntityType.f_20517_
            || type == EntityType.f_243976_;
    }

    private static boolean isFire(BlockState state) {
        // Either of the two listed blocks counts.
        return state.m_60713_(Blocks.f_50083_) || state.m_60713_(Blocks.f_50084_);
    }
}
