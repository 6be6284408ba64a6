/*
 * Types the combat, books, damagelog, level, zone and dungeon commands as the operator player,
 * then checks the replies, the granted equipment and the progression they change. It also runs the
 * gated commands from a plain source to show they are hidden from it, and checks the bounds on the
 * numeric arguments. The tests share nothing beyond the game field's world and player.
 */
package com.nortevia.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.nortevia.IModeTestServer;
import com.nortevia.progression.PlayerProgressionData;
import com.nortevia.registry.ModItems;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/** The debug, level, zone and dungeon commands, typed as the operator player on the stand-in server. */
class WorldCommandsTest {
    private final IModeTestServer game = IModeTestServer.start();

    @Test
    void debugCommandsGiveTheKitAndTheBookAndReadTheDamageLog() {
        assertEquals(List.of("Granted iMode combat debug kit to Player"), game.run("/imode combat"));
        // The kit is checked by what lands in the head and main hand slots, not only by the reply
        // text.
        assertEquals(ModItems.CORRUPTED_HELMET.get(), game.player.m_6844_(EquipmentSlot.HEAD).m_41720_());
        assertEquals(ModItems.WITCH_SWORD.get(), game.player.m_6844_(EquipmentSlot.MAINHAND).m_41720_());

        assertEquals(List.of("Received iMode rite books 0 to 4."), game.run("/imode books"));
        assertTrue(game.player.m_150109_().f_35974_.stream().anyMatch(stack -> stack.m_41720_() == ModItems.RITE_BOOK_0.get()));

        // The log is empty because nothing has damaged the player in this test.
        assertEquals(List.of("No damage taken yet."), game.run("/imode damagelog"));
    }

    @Test
    void levelCommandsSetAddAndShowProgression() {
        assertEquals(List.of("Set Player to iMode Level 5"), game.run("/imodelevel set Player 5"));
        assertEquals(5, PlayerProgressionData.getLevel(game.player));
        // At spawn the player stands in zone 0, whose cap keeps the level where it is.
        assertEquals(List.of("Player is now Level 5 with 0 XP. Zone cap: 0"), game.run("/imodelevel addxp Player 100"));
        List<String> status = game.run("/imodelevel get Player");
        // Index 1 is the first line after the heading.
        assertEquals("Level: 5", status.get(1));
        assertEquals(List.of("Set Player to debug iMode Level 100"), game.run("/imodelevel max"));
        assertEquals(100, PlayerProgressionData.getLevel(game.player));
    }

    @Test
    void zoneCommandsDescribeTheZoneAndTheNearestMob() {
        List<String> zone = game.run("/imodezone");
        assertEquals("=== iMode Danger Zone 0 ===", zone.get(0));
        // Zone 0 reports the next ore it unlocks, coal at zone 1.
        assertTrue(zone.contains("Next ore: Coal at zone 1"));

        Zombie zombie = new Zombie(EntityType.f_20501_, game.player.m_284548_());
        // The zombie stands three blocks east of the player so /imode zone mob finds it, and it is
        // discarded afterwards so other tests never see it.
        zombie.m_6034_(3.5, 64, 0.5);
        game.player.m_284548_().m_7967_(zombie);
        List<String> mob = game.run("/imodezone mob");
        assertTrue(mob.get(0).startsWith("=== iMode Zone Scaling: "), mob.toString());
        zombie.m_146870_();
    }

    @Test
    void permissionGatesAndBadArgumentsAnswerAsTheDispatcherSays() {
        List<String> told = new ArrayList<>();
        // Messages from this source land in told; it stands where the player stands but is built
        // with 0, which the test expects to fail every gate below.
        CommandSourceStack plain = new CommandSourceStack(message -> told.add(message.getString()),
                game.player.m_20182_(), game.player.m_284548_(), 0, "Player", game.server, game.player);
        for (String gated : List.of("/imodelevel set Player 3", "/imodelevel max", "/imodezone mob",
                "/imodedungeon locate", "/imode combat", "/imode books", "/imode ambience place ruin")) {
            told.clear();
            // Brigadier hides nodes whose requirement fails, so a gated command reads as unknown
            // or as a bad argument depending on how much of it stays visible; either way
            // runCommand returns 0.
            assertEquals(0, game.server.runCommand(plain, gated), gated);
            assertTrue(told.get(0).startsWith("Unknown command") || told.get(0).startsWith("Incorrect argument"), gated + " " + told);
        }
        // Open subcommands run for any player.
        told.clear();
        // damagelog returns 1 even from the plain source.
        assertEquals(1, game.server.runCommand(plain, "/imode damagelog"));

        // Each bound comes from the integer argument itself: the level set must be at least 0, the
        // locate argument at least 128, and addxp at most 1000000; the message names both the
        // bound and the value found.
        assertEquals("Integer must not be less than 0, found -1", game.run("/imodelevel set Player -1").get(0));
        assertEquals("Integer must not be less than 128, found 5", game.run("/imodedungeon locate 5").get(0));
        assertEquals("Integer must not be more than 1000000, found 1000001", game.run("/imodelevel addxp Player 1000001").get(0));
    }
}
