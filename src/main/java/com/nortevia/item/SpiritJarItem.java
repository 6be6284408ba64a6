/*
 * Lets an empty jar item capture a visible spirit by channelling on it, and places either jar
 * variant as a block. Right-clicking a spirit directly, or using the jar in the air with aim
 * assist choosing a spirit, stores that spirit's UUID in the stack and starts a 20-tick use.
 * During the use the target is rechecked every fourth tick. On completion it is checked once more,
 * saved into a new filled jar stack and removed from the world. The stack tag is the state these
 * calls share, and the stored UUID is removed on every completion path and on early release.
 */
package com.nortevia.item;

import com.nortevia.block.SpiritJarBlock;
import com.nortevia.config.IModeFeatures;
import com.nortevia.entity.EvilSpiritPossessionHooks;
import com.nortevia.entity.SpiritInteractionHelper;
import com.nortevia.spell.SpellWorldEffectManager;
import com.nortevia.spirit.SpiritJarData;
import com.nortevia.spirit.SpiritLevelData;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Spirit Jar item: captures revealed spirits. */
public class SpiritJarItem extends BlockItem {
    /**
     * Stack tag key holding the UUID of the spirit being channelled; it is written when a capture
     * starts and read on each check and at completion.
     */
    private static final String CAPTURE_TARGET_TAG = "iModeSpiritJarCaptureTarget";

    /**
     * Channel length in ticks, which is also the use duration reported for empty jars.
     */
    private static final int CAPTURE_TICKS = 20;
    /**
     * Checks run when the elapsed tick count is a multiple of 4, i.e. at elapsed 0, 4, 8, 12 and
     * 16 of the 20-tick use.
     */
    private static final int CAPTURE_VALIDATION_INTERVAL = 4;
    /**
     * Maximum eye-to-box distance in blocks for any capture, and the length of the aim ray.
     */
    private static final double CAPTURE_RANGE = 12.0D;
    private static final double AIM_ASSIST_RADIUS = 3.25D;
    /**
     * Looser than the 3.25 aim-assist radius, so a target that was locked is not lost to small aim
     * drift while channelling.
     */
    private static final double CHANNEL_LOCK_RADIUS = 4.25D;

    /**
     * Tells apart the empty and filled variants, which are separate item instances of this class.
     */
    private final boolean filled;

    public SpiritJarItem(Block block, boolean filled, Item.Properties properties) {
        super(block, properties);
        this.filled = filled;
    }

    /**
     * The placed block shows as filled only when this is the filled variant and the stack really
     * holds a spirit, so a filled jar whose data is missing places as empty.
     */
    @Override
    protected @Nullable BlockState m_5965_(BlockPlaceContext context) {
        BlockState placed = super.m_5965_(context);
        if (placed != null && placed.m_61138_(SpiritJarBlock.FILLED)) {
            return placed.m_61124_(SpiritJarBlock.FILLED,
                    filled && SpiritJarData.hasStoredSpirit(context.m_43722_()));
        }
        return placed;
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (!IModeFeatures.spiritsEnabled()) {
            if (!player.m_9236_().m_5776_()) {
                player.m_5661_(Component.m_237113_("Spirits are disabled in this world.")
                        .m_130940_(ChatFormatting.RED), true);
            }
            return InteractionResult.FAIL;
        }
        // A filled jar never starts a capture and only reports that it is full.
        if (filled) {
            if (!player.m_9236_().m_5776_()) {
                player.m_5661_(Component.m_237113_("This jar is already full.")
                        .m_130940_(ChatFormatting.RED), true);
            }
            return InteractionResult.CONSUME;
        }
        // The client returns SUCCESS without any checks; the server decides whether the capture
        // starts.
        if (player.m_9236_().m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        if (!(player.m_9236_() instanceof ServerLevel level) || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.CONSUME;
        }
        // The clicked entity itself must pass the capture checks; aim assist is not used on this
        // path.
        if (!canCapture(level, serverPlayer, target)) {
            player.m_5661_(Component.m_237113_("Aim near a revealed spirit.")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }

        startCapture(stack, serverPlayer, target, hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!IModeFeatures.spiritsEnabled()) {
            if (!level.m_5776_()) {
                player.m_5661_(Component.m_237113_("Spirits are disabled in this world.")
                        .m_130940_(ChatFormatting.RED), true);
            }
            return InteractionResultHolder.m_19100_(stack);
        }
        if (filled) {
            if (!level.m_5776_()) {
                player.m_5661_(Component.m_237113_("This jar is already full.")
                        .m_130940_(ChatFormatting.RED), true);
            }
            return InteractionResultHolder.m_19096_(stack);
        }
        if (level.m_5776_()) {
            return InteractionResultHolder.m_19090_(stack);
        }
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19096_(stack);
        }

        // Use in the air relies on aim assist to pick the capturable spirit nearest the look ray.
        LivingEntity target = findAimedSpirit(serverLevel, serverPlayer);
        if (target == null || !canCapture(serverLevel, serverPlayer, target)) {
            player.m_5661_(Component.m_237113_("Aim near a revealed spirit.")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResultHolder.m_19096_(stack);
        }
        startCapture(stack, serverPlayer, target, hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // A use time of zero for filled jars means they cannot be channelled.
        return filled ? 0 : CAPTURE_TICKS;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public void m_5929_(Level level, LivingEntity user, ItemStack stack, int remainingUseDuration) {
        if (!IModeFeatures.spiritsEnabled()) {
            user.m_5810_();
            return;
        }
        // The remaining duration counts down from CAPTURE_TICKS, so remaining 12 gives elapsed 8,
        // which is checked.
        int elapsed = CAPTURE_TICKS - remainingUseDuration;
        if (level.m_5776_() || filled || elapsed % CAPTURE_VALIDATION_INTERVAL != 0) {
            return;
        }
        if (!(level instanceof ServerLevel serverLevel) || !(user instanceof ServerPlayer player)) {
            user.m_5810_();
            return;
        }
        // The target is looked up again by UUID each time, so a spirit that has despawned or left
        // the level gives null and ends the channel.
        LivingEntity target = targetFromStack(serverLevel, stack);
        if (target == null || !canCapture(serverLevel, player, target)) {
            player.m_5661_(Component.m_237113_("The spirit slipped out of range.")
                    .m_130940_(ChatFormatting.RED), true);
            user.m_5810_();
            return;
        }
        // Range and visibility alone are not enough: the target must also stay near the look ray
        // within the wider channel-lock radius.
        if (!isInsideChannelLock(player, target)) {
            player.m_5661_(Component.m_237113_("Keep the spirit roughly in front of you.")
                    .m_130940_(ChatFormatting.RED), true);
            user.m_5810_();
        }
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity user) {
        if (!IModeFeatures.spiritsEnabled()) {
            clearCapture(stack);
            return stack;
        }
        if (filled || level.m_5776_() || !(level instanceof ServerLevel serverLevel)
                || !(user instanceof ServerPlayer player)) {
            clearCapture(stack);
            return stack;
        }

        LivingEntity target = targetFromStack(serverLevel, stack);
        // The tag is cleared before the checks, so neither a failed nor a successful finish leaves
        // a stale target on the stack.
        clearCapture(stack);
        if (target == null || !canCapture(serverLevel, player, target)) {
            player.m_5661_(Component.m_237113_("The spirit slipped out of range.")
                    .m_130940_(ChatFormatting.RED), true);
            return stack;
        }
        if (!isInsideChannelLock(player, target)) {
            player.m_5661_(Component.m_237113_("Keep the spirit roughly in front of you.")
                    .m_130940_(ChatFormatting.RED), true);
            return stack;
        }

        // The spirit's data goes into the new filled jar before the entity is discarded, and the
        // returned stack is what the use yields in place of the held one.
        ItemStack filledJar = SpiritJarData.filledJar(SpiritJarData.capture(target));
        target.m_146870_();
        serverLevel.m_5594_(null, player.m_20183_(), SoundEvents.f_11771_, SoundSource.PLAYERS, 0.9F, 1.25F);
        player.m_5661_(Component.m_237113_("Spirit sealed.").m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        return filledJar;
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity user, int timeCharged) {
        // Stopping early clears the target so a later channel cannot reuse it.
        clearCapture(stack);
        super.m_5551_(stack, level, user, timeCharged);
    }

    /**
     * Returns null when no target is stored, the UUID names no entity in this level, or that
     * entity is not living.
     */
    private static @Nullable LivingEntity targetFromStack(ServerLevel level, ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128403_(CAPTURE_TARGET_TAG)) {
            return null;
        }
        UUID targetId = tag.m_128342_(CAPTURE_TARGET_TAG);
        Entity entity = level.m_8791_(targetId);
        return entity instanceof LivingEntity living ? living : null;
    }

    private static void startCapture(ItemStack stack, ServerPlayer player, LivingEntity target, InteractionHand hand) {
        stack.m_41784_().m_128362_(CAPTURE_TARGET_TAG, target.m_20148_());
        player.m_6672_(hand);
        player.m_5661_(Component.m_237113_("Spirit locked...")
                .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
    }

    private static @Nullable LivingEntity findAimedSpirit(ServerLevel level, ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20252_(1.0F).m_82541_();
        Vec3 max = eye.m_82549_(look.m_82490_(CAPTURE_RANGE));
        // The box from the eye to 12 blocks ahead is widened by 5.75 in every direction, so
        // spirits whose widened capture box reaches the ray are still found.
        AABB search = new AABB(eye, max).m_82400_(5.75D);
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, search, living ->
                living.m_6084_() && living != player && SpiritInteractionHelper.isSpiritOrGhost(living)
                        && !EvilSpiritPossessionHooks.hasPossession(living))) {
            if (!canCapture(level, player, candidate)) {
                continue;
            }
            AABB captureBox = forgivingCaptureBox(candidate);
            Vec3 center = captureBox.m_82399_();
            Vec3 toCenter = center.m_82546_(eye);
            double alongRay = toCenter.m_82526_(look);
            // Skips candidates whose box center lies more than a block behind the eye or more than
            // 13.5 blocks along the ray.
            if (alongRay < -1.0D || alongRay > CAPTURE_RANGE + 1.5D) {
                continue;
            }
            // The projection is clamped to the segment from the eye to 12 blocks ahead, so a
            // target past the end is measured from the ray's end point.
            double projectedDistance = Math.max(0.0D, Math.min(CAPTURE_RANGE, alongRay));
            Vec3 projected = eye.m_82549_(look.m_82490_(projectedDistance));
            Vec3 closest = closestPoint(captureBox, projected);
            double radialDistanceSqr = closest.m_82557_(projected);
            double maxRadius = AIM_ASSIST_RADIUS;
            if (radialDistanceSqr > maxRadius * maxRadius) {
                continue;
            }
            // Offset from the ray dominates the score: a spirit 1 block off the ray at 10 blocks
            // scores 8 + 0.2 = 8.2, while one on the ray at 12 blocks scores 0.24 and wins.
            double score = radialDistanceSqr * 8.0D + Math.max(0.0D, alongRay) * 0.02D;
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Uses the same ray test as aim assist with wider bounds: from 1.5 blocks behind the eye to 14
     * blocks ahead, and 4.25 blocks sideways.
     */
    private static boolean isInsideChannelLock(ServerPlayer player, LivingEntity target) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20252_(1.0F).m_82541_();
        AABB captureBox = forgivingCaptureBox(target);
        Vec3 toCenter = captureBox.m_82399_().m_82546_(eye);
        double alongRay = toCenter.m_82526_(look);
        if (alongRay < -1.5D || alongRay > CAPTURE_RANGE + 2.0D) {
            return false;
        }
        Vec3 projected = eye.m_82549_(look.m_82490_(Math.max(0.0D, Math.min(CAPTURE_RANGE, alongRay))));
        Vec3 closest = closestPoint(captureBox, projected);
        double maxRadius = CHANNEL_LOCK_RADIUS;
        return closest.m_82557_(projected) <= maxRadius * maxRadius;
    }

    /**
     * Shared gate for every capture path: a living spirit or ghost that is not the player, not
     * possessed, has its widened box within 12 blocks of the eye, and is currently visible to this
     * player, with witch sight counted.
     */
    private static boolean canCapture(ServerLevel level, ServerPlayer player, @Nullable LivingEntity target) {
        if (target == null || !target.m_6084_() || target == player
                || EvilSpiritPossessionHooks.hasPossession(target)
                || !SpiritInteractionHelper.isSpiritOrGhost(target)) {
            return false;
        }
        Vec3 eye = player.m_146892_();
        Vec3 targetPosition = closestPoint(forgivingCaptureBox(target), eye);
        // Distance is measured to the nearest point of the widened box rather than the entity's
        // position, so large targets come into range sooner.
        if (targetPosition.m_82557_(eye) > CAPTURE_RANGE * CAPTURE_RANGE) {
            return false;
        }
        boolean witchSight = SpellWorldEffectManager.hasWitchSight(player);
        return SpiritInteractionHelper.isSpiritVisibleToViewer(target, player, witchSight);
    }

    /**
     * Widens the hitbox on each side by at least 1.75 horizontally and 1.25 vertically; a 0.6 by
     * 1.8 target gets 1.75 (0.75 is smaller) and 1.25 (0.81 is smaller).
     */
    private static AABB forgivingCaptureBox(LivingEntity target) {
        double horizontal = Math.max(1.75D, target.m_20205_() * 1.25D);
        double vertical = Math.max(1.25D, target.m_20206_() * 0.45D);
        return target.m_20191_().m_82377_(horizontal, vertical, horizontal);
    }

    /**
     * Clamps each coordinate into the box; a point already inside returns itself, giving a
     * distance of zero.
     */
    private static Vec3 closestPoint(AABB box, Vec3 point) {
        return new Vec3(
                Math.max(box.f_82288_, Math.min(box.f_82291_, point.f_82479_)),
                Math.max(box.f_82289_, Math.min(box.f_82292_, point.f_82480_)),
                Math.max(box.f_82290_, Math.min(box.f_82293_, point.f_82481_)));
    }

    private static void clearCapture(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null) {
            tag.m_128473_(CAPTURE_TARGET_TAG);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Empty jars show only the channelling hint; filled jars describe their stored spirit.
        if (!filled) {
            tooltip.add(Component.m_237113_("Aim near a revealed spirit and channel for 1 second.")
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }
        CompoundTag stored = SpiritJarData.storedSpirit(stack);
        // An empty stored compound in a filled jar is reported as damaged data rather than shown
        // as a spirit.
        if (stored.m_128456_()) {
            tooltip.add(Component.m_237113_("Empty or damaged spirit data.")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        String name = SpiritJarData.storedIdentityDisplay(stored);
        int spiritLevel = SpiritLevelData.clamp(stored.m_128451_("SpiritLevel"));
        tooltip.add(Component.m_237113_("Level " + spiritLevel + " " + name)
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.m_237113_("Place as decoration or right-click placed jar to release.")
                .m_130940_(ChatFormatting.GRAY));
    }
}
