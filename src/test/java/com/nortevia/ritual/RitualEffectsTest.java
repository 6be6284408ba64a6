package com.nortevia.ritual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortevia.IModeTestServer;
import com.nortevia.mana.ManaData;
import com.nortevia.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;

import org.junit.jupiter.api.Test;

/** Rituals laid out around a rite anchor and started by the player's use of it change the level. */
class RitualEffectsTest {
    private final IModeTestServer game = IModeTestServer.start();

    static ItemStack waterBottle() {
        return PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43599_);
    }

    @Test
    void rainIsRecognisedPaidForRolledAndOpensTheSky() {
        RitualSite site = new RitualSite(game, new BlockPos(0, 64, 40))
                .circle("white", 3).circle("white", 5)
                .tray(5, RitualLayoutPoint.NORTH, waterBottle())
                .tray(5, RitualLayoutPoint.SOUTH, new ItemStack(ModItems.RITUAL_ASH.get()))
                .mana(1000).seed(1L);
        site.level.setWeather(false, false);

        List<String> lines = site.use(300);

        assertEquals(List.of("Ritual instability 3.0%: committing 250 overflow mana",
                "Rite committed 500 mana (player 500).",
                "The sky begins to listen.",
                "Rain will start 1.5 seconds before the ritual effect ends."), lines);
        assertEquals(500, ManaData.get(game.player));
        assertFalse(site.trayAt(5, RitualLayoutPoint.NORTH).hasStoredItem());
        assertFalse(site.trayAt(5, RitualLayoutPoint.SOUTH).hasStoredItem());
        assertTrue(site.level.m_46471_());
    }
}
