/*
 * Two sweeps over the mod's registries on the test server, each collecting problems and reporting
 * them all in one failure. The first makes one of each ModEntities type 300 blocks apart along x,
 * ticks the server 60 times, and then checks that living types have default attributes, lived the
 * whole time, and that mobs have goals. The second uses every ModItems spawn egg on a freshly
 * placed floor block and expects exactly the matching creature above it and the egg used up.
 */
package com.nortevia.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.nortevia.IModeTestServer;
import com.nortevia.registry.ModEntities;
import com.nortevia.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.junit.jupiter.api.Test;

/** Every creature ModEntities names spawns with its attributes and lives through its goals and ticks. */
class CreatureSpawnTest {
    private final IModeTestServer game = IModeTestServer.start();

    @Test
    void everyCreatureSpawnsWithItsAttributesAndTicks() {
        ServerLevel level = game.player.m_284548_();
        List<String> problems = new ArrayList<>();
        List<Entity> spawned = new ArrayList<>();
        int x = 0;
        for (RegistryObject<EntityType<?>> entry : ModEntities.ENTITY_TYPES.getEntries()) {
            EntityType<?> type = entry.get();
            Entity entity = type.m_20615_(level);
            // Only living entities need registered default attributes; other types skip this
            // check.
            if (entity instanceof LivingEntity && !DefaultAttributes.m_22301_(type)) {
                problems.add(entry.getId() + " has no attributes");
            }
            // x grows by 300 before it is used, so entities stand at x 340, 640 and so on, each in
            // its own area.
            entity.m_6034_(40 + (x += 300), 64, 40);
            assertTrue(level.m_7967_(entity), entry.getId().toString());
            spawned.add(entity);
        }
        // 60 ticks, which the age check below expects each living entity to have lived through.
        for (int i = 0; i < 60; i++) {
            game.server.tick();
        }
        for (Entity entity : spawned) {
            String id = String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()));
            // Dead, removed, or with an age counter under 60 counts as not having lived through
            // the ticks.
            if (entity instanceof LivingEntity living && (living.m_21224_() || living.m_213877_() || living.f_19797_ < 60)) {
                problems.add(id + " did not live through 60 ticks");
            }
            if (entity instanceof Mob mob && mob.f_21345_.m_148105_().isEmpty()) {
                problems.add(id + " has no goals");
            }
        }
        assertTrue(problems.isEmpty(), problems.toString());
    }

    @Test
    void everySpawnEggSpawnsItsCreatureOnTheClickedFaceAndIsUsedUp() {
        ServerLevel level = game.player.m_284548_();
        List<String> problems = new ArrayList<>();
        int x = 0;
        for (RegistryObject<Item> entry : ModItems.ITEMS.getEntries()) {
            if (!(entry.get() instanceof SpawnEggItem)) {
                continue;
            }
            // A z of -300 keeps this row apart from the first test's row at z 40.
            BlockPos floor = new BlockPos(40 + (x += 300), 63, -300);
            level.m_7731_(floor, Blocks.f_50069_.m_49966_(), 3);
            ItemStack egg = new ItemStack(entry.get());
            game.player.m_21008_(InteractionHand.MAIN_HAND, egg);
            game.player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(floor), Direction.UP, floor, false));
            // Each mob found on the block above the floor is mapped to its id's path plus
            // "_spawn_egg", so an egg with path X_spawn_egg must yield a list holding exactly
            // X_spawn_egg.
            List<String> there = level.m_45976_(Mob.class, new AABB(floor.m_7494_())).stream()
                    .map(mob -> ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_()).m_135815_() + "_spawn_egg").toList();
            if (!there.equals(List.of(entry.getId().m_135815_())) || !egg.m_41619_()) {
                problems.add(entry.getId() + " gave " + there + ", " + egg.m_41613_() + " left");
            }
        }
        // Empties the hand for later tests.
        game.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // x / 300 is the number of eggs used: exactly 30.
        assertEquals(30, x / 300);
        assertTrue(problems.isEmpty(), problems.toString());
    }
}
