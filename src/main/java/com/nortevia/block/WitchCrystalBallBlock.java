/*
 * Runs a crystal ball block that reacts only to an empty hand. On the server it plays the ball's
 * activation animation and sends the player a message flagged for the overlay, picked at random
 * from 30 options. The first six options report facts about the world at the ball's position: time
 * of day, biome, distance to spawn, world age, weather and the difficulty zone. The rest are fixed
 * flavour lines. The client just reports success, so all the work and all randomness come from the
 * server level.
 */
package com.nortevia.block;

import com.nortevia.block.entity.IModeGeoBlockEntity;
import com.nortevia.difficulty.DifficultyZoneManager;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WitchCrystalBallBlock extends DirectionalGeoBlock {

    private static final VoxelShape SHAPE = Block.m_49796_(3.0D, 0.0D, 3.0D, 13.0D, 13.0D, 13.0D);

    public WitchCrystalBallBlock(BlockBehaviour.Properties properties) { super(properties, SHAPE); }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // A held item makes the block PASS, so that item's own use can run instead.
        if (!player.m_21120_(hand).m_41619_()) return InteractionResult.PASS;

        if (!level.m_5776_()) {
            if (level.m_7702_(pos) instanceof IModeGeoBlockEntity ball) ball.triggerAnim("main", "crystal_ball_activate");
            // The cast to ServerLevel holds because this branch only runs when the level is not
            // client side.
            player.m_5661_(randomInfo((ServerLevel) level, pos, player), true);
        }

        // Gives SUCCESS on the client and CONSUME on the server, matching which side does the
        // work.
        return InteractionResult.m_19078_(level.m_5776_());
    }

    private Component randomInfo(ServerLevel level, BlockPos pos, Player player) {
        // Draws from 0 to 29. Cases 0–28 are listed, so only 29 reaches default, and each message
        // has a 1 in 30 chance.
        int choice = level.f_46441_.m_188503_(30);

        MutableComponent component = switch (choice) {
            // The remainder gives the time within the current 24000-tick day. A day-time value of
            // 30500 prints 6500.
            case 0 -> Component.m_237113_("Moon omen: local time is " + (level.m_46468_() % 24000L) + " ticks.").m_130940_(ChatFormatting.LIGHT_PURPLE);

            // Prints the biome's registry key as text, or "unknown" when the biome holder has no
            // key.
            case 1 -> Component.m_237113_("Biome vision: " + level.m_204166_(pos).m_203543_().map(k -> k.m_135782_().toString()).orElse("unknown")).m_130940_(ChatFormatting.AQUA);

            // Takes the square root of the squared distance to the shared spawn and rounds it. An
            // offset of 30 and 40 blocks gives 2500, then 50.
            case 2 -> Component.m_237113_("Spawn lies " + Math.round(Math.sqrt(pos.m_123331_(level.m_220360_()))) + " blocks from here.").m_130940_(ChatFormatting.GRAY);

            // Prints total game time, which keeps counting even when the time of day is changed.
            case 3 -> Component.m_237113_("World age: " + level.m_46467_() + " ticks. The ball insists that is very old.").m_130940_(ChatFormatting.DARK_PURPLE);

            case 4 -> Component.m_237113_("Weather: " + (level.m_46471_() ? "rain. The ball wants soup." : "clear skies. Suspiciously clear.")).m_130940_(ChatFormatting.BLUE);

            // Concatenates the zone returned for this exact position using its string form.
            case 5 -> Component.m_237113_("Nearest danger zone: " + DifficultyZoneManager.getZone(level, pos) + ".").m_130940_(ChatFormatting.GOLD);

            // This case and every one after it, including default, is fixed text that reads no
            // world state.
            case 6 -> Component.m_237113_("The orb sees your inventory. It is judging the dirt stack.").m_130940_(ChatFormatting.LIGHT_PURPLE);

            case 7 -> Component.m_237113_("Prophecy: a skeleton will miss a shot and pretend it meant to do that.").m_130940_(ChatFormatting.GRAY);

            case 8 -> Component.m_237113_("The spirits whisper: 'bring snacks to the ritual next time.'").m_130940_(ChatFormatting.DARK_PURPLE);

            case 9 -> Component.m_237113_("A bat somewhere has accepted you as its weird tall cousin.").m_130940_(ChatFormatting.AQUA);

            case 10 -> Component.m_237113_("The ball predicts danger. Also laundry. Mostly danger.").m_130940_(ChatFormatting.RED);

            case 11 -> Component.m_237113_("It shows a future where you finally label your chests. Impossible.").m_130940_(ChatFormatting.GOLD);

            case 12 -> Component.m_237113_("The orb fogs up and writes: 'skill issue?' Then apologizes.").m_130940_(ChatFormatting.LIGHT_PURPLE);

            case 13 -> Component.m_237113_("A tiny moon inside the glass bonks against the edge.").m_130940_(ChatFormatting.BLUE);

            case 14 -> Component.m_237113_("The ball says this chunk has vibes. It refuses to elaborate.").m_130940_(ChatFormatting.DARK_AQUA);

            case 15 -> Component.m_237113_("You see a witch door. It is also looking at you.").m_130940_(ChatFormatting.DARK_PURPLE);

            case 16 -> Component.m_237113_("Today's lucky offering: whatever you forgot to bring.").m_130940_(ChatFormatting.YELLOW);

            case 17 -> Component.m_237113_("The orb displays a cow wearing a wizard hat. No explanation follows.").m_130940_(ChatFormatting.WHITE);

            case 18 -> Component.m_237113_("A future mob is about to make a terrible decision near you.").m_130940_(ChatFormatting.RED);

            case 19 -> Component.m_237113_("The crystal ball briefly becomes a potato. Very magical.").m_130940_(ChatFormatting.GOLD);

            case 20 -> Component.m_237113_("It hums ominously, but slightly off-key.").m_130940_(ChatFormatting.DARK_PURPLE);

            case 21 -> Component.m_237113_("The spirits recommend more candles. They always recommend more candles.").m_130940_(ChatFormatting.YELLOW);

            case 22 -> Component.m_237113_("The ball found one cursed entity: your sleep schedule.").m_130940_(ChatFormatting.LIGHT_PURPLE);

            case 23 -> Component.m_237113_("Prophecy: water will continue being wet until patched.").m_130940_(ChatFormatting.AQUA);

            case 24 -> Component.m_237113_("You see five bats arguing over who gets to be dramatic first.").m_130940_(ChatFormatting.GRAY);

            case 25 -> Component.m_237113_("The orb says: 'do not lick the ritual ash.' Good advice.").m_130940_(ChatFormatting.DARK_GRAY);

            case 26 -> Component.m_237113_("A vision appears: you, surviving. The orb is impressed.").m_130940_(ChatFormatting.GREEN);

            case 27 -> Component.m_237113_("The ball detects 0 nearby responsible adults.").m_130940_(ChatFormatting.RED);

            case 28 -> Component.m_237113_("It whispers your coordinates, then giggles because you already have F3.").m_130940_(ChatFormatting.AQUA);

            default -> Component.m_237113_("The future is purple, blocky, and probably on fire.").m_130940_(ChatFormatting.LIGHT_PURPLE);
        };

        return component;
    }
}
