/*
 * Checks SaltProtectionScanner.reduceSeverityIfProtected against salt rings drawn on the test
 * server's level. A closed ring lowers MAJOR to MEDIUM and MEDIUM to MINOR, while MINOR stays
 * MINOR. A ring with one gap, or one with extra salt set at the covered focus's neighbour, leaves
 * MAJOR unchanged. A gap filled one block higher still closes the ring. Each test uses its own
 * far-apart focus, at x and z 300, 400, 500 or 600, so no ring reaches another.
 */
package com.nortevia.ritual;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nortevia.IModeTestServer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** A salt line drawn around a ritual focus softens a failure by one step. */
class SaltProtectionScannerTest {
    /** Any block whose registry path holds salt_line counts as salt. */
    private static final BlockState SALT_LINE = ((MappedRegistry<Block>) ForgeRegistries.BLOCKS)
            .register(new ResourceLocation("imode", "test_salt_line"), new Block(BlockBehaviour.Properties.m_284310_())).m_49966_();

    private final IModeTestServer game = IModeTestServer.start();

    /** A square of salt, radius 3, around the focus at the same height; gapAt leaves one cell open. */
    private static void drawSaltSquare(ServerLevel level, BlockPos focus, BlockPos gapAt) {
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // Only cells whose larger offset is exactly 3 are drawn, which gives the 24-cell
                // outline of a 7 by 7 area (49 cells minus the inner 25). For example (3, -1) is
                // drawn and (2, 2) is not.
                if (Math.max(Math.abs(dx), Math.abs(dz)) == 3) {
                    BlockPos pos = focus.m_7918_(dx, 0, dz);
                    // A null gapAt never equals a position, so the ring is closed; otherwise only
                    // that one cell is skipped.
                    if (!pos.equals(gapAt)) {
                        level.m_7731_(pos, SALT_LINE, 3);
                    }
                }
            }
        }
    }

    @Test
    void aClosedSaltLineLowersEachSeverityOneStep() {
        ServerLevel level = game.player.m_284548_();
        BlockPos focus = new BlockPos(300, 70, 300);
        drawSaltSquare(level, focus, null);

        assertEquals(RitualFailureSeverity.MEDIUM, SaltProtectionScanner.reduceSeverityIfProtected(level, focus, RitualFailureSeverity.MAJOR));
        assertEquals(RitualFailureSeverity.MINOR, SaltProtectionScanner.reduceSeverityIfProtected(level, focus, RitualFailureSeverity.MEDIUM));
        // MINOR is the floor: a protected minor failure stays minor.
        assertEquals(RitualFailureSeverity.MINOR, SaltProtectionScanner.reduceSeverityIfProtected(level, focus, RitualFailureSeverity.MINOR));
    }

    @Test
    void anOpenLineOrSaltOnTheFocusProtectsNothing() {
        ServerLevel level = game.player.m_284548_();
        BlockPos open = new BlockPos(400, 70, 400);
        // The gap is the middle cell of the +x side, at offset (3, 0, 0).
        drawSaltSquare(level, open, open.m_7918_(3, 0, 0));
        BlockPos covered = new BlockPos(500, 70, 500);
        drawSaltSquare(level, covered, null);
        // Here the ring itself is closed, so only the extra salt at this position can cause the
        // refusal asserted below.
        level.m_7731_(covered.m_7495_(), SALT_LINE, 3);

        assertEquals(RitualFailureSeverity.MAJOR, SaltProtectionScanner.reduceSeverityIfProtected(level, open, RitualFailureSeverity.MAJOR));
        assertEquals(RitualFailureSeverity.MAJOR, SaltProtectionScanner.reduceSeverityIfProtected(level, covered, RitualFailureSeverity.MAJOR));
    }

    @Test
    void aLineOneBlockHigherStillCloses() {
        ServerLevel level = game.player.m_284548_();
        BlockPos focus = new BlockPos(600, 70, 600);
        // The ring is opened at (0, 0, 3) and that cell is refilled one block up, so the scanner
        // must follow the line over a one-block rise to count it as closed.
        drawSaltSquare(level, focus, focus.m_7918_(0, 0, 3));
        level.m_7731_(focus.m_7918_(0, 1, 3), SALT_LINE, 3);

        assertEquals(RitualFailureSeverity.MEDIUM, SaltProtectionScanner.reduceSeverityIfProtected(level, focus, RitualFailureSeverity.MAJOR));
    }
}
