/*
 * Composes flux spell programs on a lesser grimoire draft, registers each one as a custom unified
 * spell, equips it in a grimoire and casts it at husks and blocks near the origin. damaging,
 * atTheMob, projectileCasting and onEntity fill in forms, events and actions by index.
 * grimoireWith registers, learns, equips and hands over the grimoire. castAtBlock and castProgram
 * set mana to 50 and assert it fell to 45, which proves the cast went off. With the player's yaw
 * at 0, husks stand at positive z in front of the player; castAtBlock turns the yaw to 180 so its
 * block at (0, 65, -4) is four blocks ahead. Because the world is shared, tests remove the husks
 * and blocks they placed.
 */
package com.nortevia.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevia.IModeTestServer;
import com.nortevia.entity.PlayerCloneEntity;
import com.nortevia.block.MysticalWitchDoorBlock;
import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.registry.ModBlocks;
import com.nortevia.mana.ManaData;
import com.nortevia.registry.ModItems;
import com.nortevia.registry.ModSounds;
import com.nortevia.effect.FluxScanArea.FluxScanAreaEffect;
import com.nortevia.effect.FluxSelf.FluxSelfEffect;
import com.nortevia.effect.FluxWave.FluxWaveEffect;
import com.nortevia.spell.unified.SpellSlotType;
import com.nortevia.spell.unified.SpellIconRegistry;
import com.nortevia.spell.unified.UnifiedSpellDefinition;
import com.nortevia.spell.unified.UnifiedSpellRegistry;
import com.nortevia.spell.v2.FluxAction;
import com.nortevia.spell.v2.FluxBlockHitMaterial;
import com.nortevia.spell.v2.FluxForm;
import com.nortevia.spell.v2.FluxCloneTarget;
import com.nortevia.spell.v2.FluxHitType;
import com.nortevia.spell.v2.FluxProjectileType;
import com.nortevia.spell.v2.FluxRayMode;
import com.nortevia.spell.v2.FluxReplaceTarget;
import com.nortevia.spell.v2.FluxSeekOrder;
import com.nortevia.spell.v2.FluxSelfLightManager;
import com.nortevia.spell.v2.FluxSelfPosition;
import com.nortevia.spell.v2.FluxRotation;
import com.nortevia.spell.v2.FluxSpellEffect;
import com.nortevia.spell.v2.FluxTargetGroup;
import com.nortevia.spell.v2.FluxTemporaryBlock;
import com.nortevia.spell.v2.FluxToolUse;
import com.nortevia.spell.v2.LesserGrimoireFluxData;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** A composed flux spell, learned, set in a grimoire and cast by the player at a mob. */
class FluxSpellCastTest {
    /** On the client side, so what the runtime sends the players nearby reaches the in-process client. */
    private final IModeTestServer game = IModeTestServer.startClient();

    /** A form that casts Damage of the given strength on any entity it hits. */
    private UnifiedSpellDefinition damaging(FluxForm form, int strength, int mana, long cooldownMillis) {
        // The program is built on a throwaway stack, and only its ROOT compound is handed to the
        // definition below; the stack itself is never used again.
        ItemStack draft = new ItemStack(ModItems.LESSER_GRIMOIRE.get());
        LesserGrimoireFluxData.appendForm(draft, form);
        // appendMainEvent creates event 0, and the first action under it is action 0; the setters
        // below address those indices.
        LesserGrimoireFluxData.appendMainEvent(draft, FluxHitType.ENTITY_HIT);
        LesserGrimoireFluxData.setEventTarget(draft, 0, FluxTargetGroup.ANY);
        LesserGrimoireFluxData.setActionType(draft, 0, FluxAction.CAST);
        LesserGrimoireFluxData.setActionSpell(draft, 0, FluxSpellEffect.DAMAGE);
        LesserGrimoireFluxData.setSpellStrength(draft, 0, strength);
        // A fresh random UUID gives each call its own custom id, so repeated registrations in one
        // run do not clash.
        return UnifiedSpellDefinition.custom(UnifiedSpellDefinition.customId(UUID.randomUUID()), "Zap",
                SpellIconRegistry.defaultIconId(), mana, cooldownMillis, SpellSlotType.ANY,
                draft.m_41784_().m_128469_(LesserGrimoireFluxData.ROOT));
    }

    private ItemStack grimoireWith(UnifiedSpellDefinition spell) {
        ServerPlayer player = game.player;
        // orElseThrow fails the test at once if the server refuses the custom spell; learn and
        // equip must then both succeed before the grimoire is put in the main hand.
        UnifiedSpellDefinition registered = UnifiedSpellRegistry.registerCustom(game.server, spell).orElseThrow();
        assertTrue(GrimoireSpellData.learn(player, registered));
        ItemStack grimoire = new ItemStack(ModItems.GRIMOIRE.get());
        assertTrue(GrimoireSpellData.equip(player, grimoire, registered));
        player.m_21008_(InteractionHand.MAIN_HAND, grimoire);
        return grimoire;
    }

    private LivingEntity husk(double z) {
        // Husks spawn at x 0.5, y 64, straight ahead of the player at yaw 0; callers move them
        // with m_6034_ when they need another spot.
        LivingEntity husk = EntityType.f_20458_.m_20615_(game.player.m_284548_());
        husk.m_6034_(0.5D, 64.0D, z);
        game.player.m_284548_().m_7967_(husk);
        return husk;
    }

    @Test
    void theCastCostsManaItsProjectileDamagesTheMobAndThenTheSpellCoolsDown() {
        ServerPlayer player = game.player;
        grimoireWith(damaging(FluxForm.PROJECTILE, 3, 10, 60_000L));
        LivingEntity husk = husk(4.5D);
        float health = husk.m_21223_();
        // Mana set to 50 with a cost of 10 means exactly 40 must remain after one paid cast.
        ManaData.set(player, 50);

        player.useItem(InteractionHand.MAIN_HAND);
        // 80 ticks gives the projectile time to reach the husk 4.5 blocks away and hit it.
        for (int i = 0; i < 80; i++) {
            game.server.tick();
        }

        assertEquals(40, ManaData.get(player));
        float dealt = health - husk.m_21223_();
        // The damage dealt must equal what SpellDamageScaling makes of a base of 6.0 for this
        // player, within 0.0001.
        assertEquals(SpellDamageScaling.scaleBaseDamage(player, 6.0F), dealt, 1.0E-4F);

        // Cooling down: neither mana nor the mob's health change.
        player.useItem(InteractionHand.MAIN_HAND);
        for (int i = 0; i < 10; i++) {
            game.server.tick();
        }
        assertEquals(40, ManaData.get(player));
        assertEquals(health - dealt, husk.m_21223_(), 1.0E-4F);
    }

    @Test
    void aChanneledWaveHitsWhileHeldPaysEachSecondAndCoolsDownOnRelease() {
        ServerPlayer player = game.player;
        grimoireWith(damaging(FluxForm.WAVE, 1, 5, 60_000L));
        LivingEntity husk = husk(2.5D);
        float health = husk.m_21223_();
        ManaData.set(player, 50);

        player.useItem(InteractionHand.MAIN_HAND);
        // The wave is channelled: after useItem the player must still be using the item, and the
        // first 5 mana is paid at once, leaving 45.
        assertTrue(player.m_6117_(), "the wave is held");
        assertEquals(45, ManaData.get(player));
        // 41 ticks covers two more one-second payments of 5 each: 45 - 10 = 35.
        for (int i = 0; i < 41; i++) {
            game.server.tick();
        }
        assertEquals(35, ManaData.get(player), "two more seconds paid");
        float afterHold = husk.m_21223_();
        // Strength 1 but more than 2 health lost proves the held wave hit the husk more than once.
        assertTrue(afterHold < health - 2.0F, "pulsed more than once: " + afterHold);

        // After m_21253_ ends the channel, one tick with no further damage shows the pulses
        // stopped; the new useItem is then refused because the 60 s cooldown has started.
        player.m_21253_();
        game.server.tick();
        assertEquals(afterHold, husk.m_21223_(), 1.0E-4F);
        player.useItem(InteractionHand.MAIN_HAND);
        assertEquals(35, ManaData.get(player), "cooling down after the release");
        husk.m_146870_();
    }

    @Test
    void aProjectileThatHitsABlockDeletesTheSquareAroundIt() {
        ServerPlayer player = game.player;
        ItemStack draft = new ItemStack(ModItems.LESSER_GRIMOIRE.get());
        LesserGrimoireFluxData.appendForm(draft, FluxForm.PROJECTILE);
        LesserGrimoireFluxData.appendMainEvent(draft, FluxHitType.BLOCK_HIT);
        LesserGrimoireFluxData.setActionType(draft, 0, FluxAction.CAST);
        LesserGrimoireFluxData.setActionSpell(draft, 0, FluxSpellEffect.DELETE);
        // Delete with size 1 on the block the projectile hits; the stone wall at (0, 65, -6) sits
        // six blocks ahead once the yaw is 180.
        LesserGrimoireFluxData.setSpellSize(draft, 0, 1);
        grimoireWith(UnifiedSpellDefinition.custom(UnifiedSpellDefinition.customId(UUID.randomUUID()), "Dig",
                SpellIconRegistry.defaultIconId(), 5, 0L, SpellSlotType.ANY, draft.m_41784_().m_128469_(LesserGrimoireFluxData.ROOT)));
        BlockPos wall = new BlockPos(0, 65, -6);
        player.m_284548_().m_7731_(wall, Blocks.f_50069_.m_49966_(), 3);
        player.m_146922_(180.0F);
        ManaData.set(player, 50);

        player.useItem(InteractionHand.MAIN_HAND);
        // 140 ticks for the projectile to fly the six blocks to the wall; the default speed is not
        // set here.
        for (int i = 0; i < 140; i++) {
            game.server.tick();
        }
        player.m_146922_(0.0F);

        assertTrue(player.m_284548_().m_8055_(wall).m_60795_(), "the stone was deleted");
        // Only the cast's 5 mana is spent; the deletion on impact costs nothing more.
        assertEquals(45, ManaData.get(player));
    }

    @Test
    void anAimedAreaHitsTheMobAimedAtAndTheOnesAroundIt() {
        ServerPlayer player = game.player;
        UnifiedSpellDefinition blast = damaging(FluxForm.AIMED_AREA, 2, 5, 0L);
        ItemStack carrier = new ItemStack(ModItems.LESSER_GRIMOIRE.get());
        // The blast's stored program is copied onto a carrier stack so the aimed size of form 0
        // can be set to 2; the spell is registered again under the same id.
        carrier.m_41784_().m_128365_(LesserGrimoireFluxData.ROOT, blast.fluxogram());
        LesserGrimoireFluxData.setAimedSize(carrier, 0, 2);
        grimoireWith(UnifiedSpellDefinition.custom(blast.id(), "Blast", blast.iconId(), 5, 0L, SpellSlotType.ANY,
                carrier.m_41784_().m_128469_(LesserGrimoireFluxData.ROOT)));
        // Yaw 90 points the aim at negative x, where all three husks stand at x -6.5: aimed at z
        // 0.5, beside 1.5 blocks from it at z 2.0, and far 7.5 blocks from it at z 8.0.
        player.m_146922_(90.0F);
        LivingEntity aimed = husk(0.5D);
        aimed.m_6034_(-6.5D, 64.0D, 0.5D);
        LivingEntity beside = husk(2.0D);
        beside.m_6034_(-6.5D, 64.0D, 2.0D);
        LivingEntity far = husk(8.0D);
        far.m_6034_(-6.5D, 64.0D, 8.0D);
        ManaData.set(player, 50);

        // No ticks follow the use, so the aimed area must hit during useItem itself.
        player.useItem(InteractionHand.MAIN_HAND);
        player.m_146922_(0.0F);

        assertTrue(aimed.m_21223_() < aimed.m_21233_());
        assertTrue(beside.m_21223_() < beside.m_21233_());
        // The far husk must keep full health, showing the area of size 2 does not reach 7.5 blocks
        // out.
        assertEquals(far.m_21233_(), far.m_21223_());
        for (LivingEntity husk : new LivingEntity[] {aimed, beside, far}) {
            husk.m_146870_();
        }
    }

    /** Casts an aimed area whose Block Hit event runs the given action on the block four ahead. */
    private void castAtBlock(FluxAction action, Consumer<ItemStack> configure, BlockState block) {
        ServerPlayer player = game.player;
        ItemStack draft = new ItemStack(ModItems.LESSER_GRIMOIRE.get());
        LesserGrimoireFluxData.appendForm(draft, FluxForm.AIMED_AREA);
        LesserGrimoireFluxData.appendMainEvent(draft, FluxHitType.BLOCK_HIT);
        LesserGrimoireFluxData.setActionType(draft, 0, action);
        configure.accept(draft);
        grimoireWith(UnifiedSpellDefinition.custom(UnifiedSpellDefinition.customId(UUID.randomUUID()), "Touch",
                SpellIconRegistry.defaultIconId(), 5, 0L, SpellSlotType.ANY, draft.m_41784_().m_128469_(LesserGrimoireFluxData.ROOT)));
        // The target block is placed only after the spell is equipped, at (0, 65, -4), replacing
        // whatever an earlier call left there.
        player.m_284548_().m_7731_(new BlockPos(0, 65, -4), block, 3);
        // Mana is reset to 50 on every call and the cooldown is 0, so a test can call this many
        // times; the 45 assertion proves each cast went off.
        ManaData.set(player, 50);
        player.m_146922_(180.0F);
        player.useItem(InteractionHand.MAIN_HAND);
        player.m_146922_(0.0F);
        assertEquals(45, ManaData.get(player), action + " was cast");
    }

    @Test
    void blockActionsTillReplaceAndRightClickTheBlockAimedAt() {
        var level = game.player.m_284548_();
        BlockPos aimed = new BlockPos(0, 65, -4);

        // Each castAtBlock call places its own block, so the tilled block from this step is
        // replaced by fresh dirt for the pickaxe step.
        castAtBlock(FluxAction.USE_TOOL, draft -> LesserGrimoireFluxData.setToolUse(draft, 0, FluxToolUse.HOE), Blocks.f_50493_.m_49966_());
        assertTrue(level.m_8055_(aimed).m_60713_(Blocks.f_50093_), "the hoe tilled the dirt");

        castAtBlock(FluxAction.USE_TOOL, draft -> LesserGrimoireFluxData.setToolUse(draft, 0, FluxToolUse.PICKAXE), Blocks.f_50493_.m_49966_());
        List<ItemEntity> drops = level.m_45976_(ItemEntity.class, new AABB(aimed).m_82400_(2.0D));
        // Exactly one item entity near the aimed block, and it must be the dirt's item; it is
        // removed so later counts start clean.
        assertTrue(drops.size() == 1 && drops.get(0).m_32055_().m_41720_() == Blocks.f_50493_.m_5456_(), "the pickaxe dropped the dirt");
        drops.get(0).m_146870_();

        BlockPos pool = new BlockPos(2, 65, -4);
        // Water at (2, 65, -4), two blocks aside; the Replace with a LIQUID target must swap it
        // with the stone that is hit.
        level.m_7731_(pool, Blocks.f_49990_.m_49966_(), 3);
        castAtBlock(FluxAction.REPLACE, draft -> LesserGrimoireFluxData.setReplaceTarget(draft, 0, FluxReplaceTarget.LIQUID), Blocks.f_50069_.m_49966_());
        assertTrue(level.m_8055_(aimed).m_60713_(Blocks.f_49990_), "the water took the stone's place");
        assertTrue(level.m_8055_(pool).m_60713_(Blocks.f_50069_), "and the stone the water's");
        // The stone left at the pool's spot is cleared to keep the level as it was.
        level.m_7731_(pool, Blocks.f_50016_.m_49966_(), 3);

        // An empty configure leaves action 0 as a plain right click on the block hit.
        castAtBlock(FluxAction.RIGHT_CLICK, draft -> { }, ModBlocks.MYSTICAL_WITCH_DOOR.get().m_49966_());
        assertTrue(level.m_8055_(aimed).m_61143_(MysticalWitchDoorBlock.OPEN), "the door was opened");

        level.m_7731_(aimed, ModBlocks.OFFERING_TRAY.get().m_49966_(), 3);
        OfferingTrayBlockEntity tray = (OfferingTrayBlockEntity) level.m_7702_(aimed);
        // The tray is set and filled after placement; castAtBlock then places the tray state again
        // at the same spot, and the test relies on the stored item still being there.
        tray.setStoredItem(new ItemStack(Items.f_42500_));
        castAtBlock(FluxAction.RIGHT_CLICK, draft -> { }, ModBlocks.OFFERING_TRAY.get().m_49966_());
        // The bone must leave the tray and show up in the player's main inventory list while the
        // grimoire stays in the main hand, so the right click acts as if with an empty hand.
        assertTrue(!tray.hasStoredItem() && game.player.m_150109_().f_35974_.stream().anyMatch(stack -> stack.m_150930_(Items.f_42500_)),
                "the empty hand took the bone back");
        assertTrue(game.player.m_21205_().m_150930_(ModItems.GRIMOIRE.get()), "and the grimoire stayed in hand");
        level.m_7731_(aimed, Blocks.f_50016_.m_49966_(), 3);
    }

    /**
     * Counts living husks in the box; husks removed by earlier steps no longer count.
     */
    private long husks(AABB around) {
        return game.player.m_284548_().m_45976_(LivingEntity.class, around).stream()
                .filter(living -> living.m_6095_() == EntityType.f_20458_ && living.m_6084_()).count();
    }

    @Test
    void cloneMakesTemporaryCopiesOfTheBlockTheMobAndTheCaster() {
        var level = game.player.m_284548_();
        // A box grown 12 blocks around (0, 64, -4) holds the aimed block, the husk and any clones.
        AABB around = new AABB(new BlockPos(0, 64, -4)).m_82400_(12.0D);
        castAtBlock(FluxAction.CAST, draft -> {
            LesserGrimoireFluxData.setActionSpell(draft, 0, FluxSpellEffect.CLONE);
            LesserGrimoireFluxData.setCloneTarget(draft, 0, FluxCloneTarget.BLOCK_HIT);
            // Two copies of the block hit, each lasting 40 ticks; they must show up as two dirt
            // item entities.
            LesserGrimoireFluxData.setCloneAmount(draft, 0, 2);
            LesserGrimoireFluxData.setSpellDuration(draft, 0, 40);
        }, Blocks.f_50493_.m_49966_());
        assertEquals(2, level.m_45976_(ItemEntity.class, around).stream()
                .filter(drop -> drop.m_32055_().m_41720_() == Blocks.f_50493_.m_5456_()).count(), "two dirt copies");

        LivingEntity husk = husk(-4.0D);
        // Moved to (3.5, 64, -4), beside the aimed stone, so an ANY clone can find it.
        husk.m_6034_(3.5D, 64.0D, -4.0D);
        castAtBlock(FluxAction.CAST, draft -> {
            LesserGrimoireFluxData.setActionSpell(draft, 0, FluxSpellEffect.CLONE);
            LesserGrimoireFluxData.setCloneTarget(draft, 0, FluxCloneTarget.ANY);
            LesserGrimoireFluxData.setCloneAmount(draft, 0, 1);
            LesserGrimoireFluxData.setSpellDuration(draft, 0, 40);
        }, Blocks.f_50069_.m_49966_());
        assertEquals(2, husks(around), "the husk and its copy");

        castAtBlock(FluxAction.CAST, draft -> {
            LesserGrimoireFluxData.setActionSpell(draft, 0, FluxSpellEffect.CLONE);
            LesserGrimoireFluxData.setCloneTarget(draft, 0, FluxCloneTarget.CASTER);
            LesserGrimoireFluxData.setCloneAmount(draft, 0, 1);
            LesserGrimoireFluxData.setSpellDuration(draft, 0, 40);
        }, Blocks.f_50069_.m_49966_());
        assertEquals(1, level.m_45976_(PlayerCloneEntity.class, around).size(), "a clone of the caster");

        // 60 ticks is past the 40-tick duration set on all three casts, so every copy must be gone
        // while the original husk stays.
        for (int i = 0; i < 60; i++) {
            game.server.tick();
        }
        assertEquals(0, level.m_45976_(ItemEntity.class, around).size(), "the copies vanished");
        assertEquals(1, husks(around));
        assertEquals(0, level.m_45976_(PlayerCloneEntity.class, around).size());
        husk.m_146870_();
        level.m_7731_(new BlockPos(0, 65, -4), Blocks.f_50016_.m_49966_(), 3);
    }

    /** Composes a program on a draft, equips it as a spell and casts it at full mana. */
    private void castProgram(Consumer<ItemStack> compose) {
        ItemStack draft = new ItemStack(ModItems.LESSER_GRIMOIRE.get());
        // The caller composes the whole program; this helper only registers, equips and casts it
        // with cost 5 and no cooldown.
        compose.accept(draft);
        grimoireWith(UnifiedSpellDefinition.custom(UnifiedSpellDefinition.customId(UUID.randomUUID()), "Flux",
                SpellIconRegistry.defaultIconId(), 5, 0L, SpellSlotType.ANY, draft.m_41784_().m_128469_(LesserGrimoireFluxData.ROOT)));
        ManaData.set(game.player, 50);
        game.player.useItem(InteractionHand.MAIN_HAND);
        assertEquals(45, ManaData.get(game.player), "cast");
    }

    /** Makes the event an Entity Hit on any target that casts the spell (strength 2, 5 seconds). */
    private static void onEntity(ItemStack draft, int event, int action, FluxSpellEffect spell) {
        // The event and action indices are passed apart, because a continuation event and its
        // action can have different numbers.
        LesserGrimoireFluxData.setNestedEventType(draft, event, FluxHitType.ENTITY_HIT);
        LesserGrimoireFluxData.setEventTarget(draft, event, FluxTargetGroup.ANY);
        LesserGrimoireFluxData.setActionType(draft, action, FluxAction.CAST);
        LesserGrimoireFluxData.setActionSpell(draft, action, spell);
        LesserGrimoireFluxData.setSpellStrength(draft, action, 2);
        // 100 ticks is the five seconds named above, at 20 ticks a second.
        LesserGrimoireFluxData.setSpellDuration(draft, action, 100);
        LesserGrimoireFluxData.setSpellProjectileSpeed(draft, action, 20.0D);
    }

    /** A 20 blocks/s projectile form whose Entity Hit casts the spell, whose own event then deals damage. */
    private static Consumer<ItemStack> projectileCasting(FluxSpellEffect spell) {
        return draft -> {
            LesserGrimoireFluxData.appendForm(draft, FluxForm.PROJECTILE);
            LesserGrimoireFluxData.setProjectileSpeed(draft, 0, 20.0D);
            // addProjectileType then setProjectileType on form 0 makes it a LIGHT projectile,
            // which the snowball test checks by the item it carries.
            LesserGrimoireFluxData.addProjectileType(draft, 0);
            LesserGrimoireFluxData.setProjectileType(draft, 0, FluxProjectileType.LIGHT);
            LesserGrimoireFluxData.appendMainEvent(draft, FluxHitType.ENTITY_HIT);
            onEntity(draft, 0, 0, spell);
            // A continuation event under action 0 becomes event 1, and its first action is action
            // 1, so the spell cast on the hit carries its own damage event.
            LesserGrimoireFluxData.appendContinuationEvent(draft, 0);
            onEntity(draft, 1, 1, FluxSpellEffect.DAMAGE);
        };
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            game.server.tick();
        }
    }

    @Test
    void aSnowballCarriesTheProjectileWitherSkullsOrbitsAndParticlesHitWhatTheyReach() {
        var level = game.player.m_284548_();
        AABB around = new AABB(new BlockPos(0, 64, 0)).m_82400_(16.0D);
        // Every living entity but the player within 16 blocks is removed first, so earlier husks
        // cannot catch the skull.
        level.m_45976_(LivingEntity.class, around).stream().filter(living -> living != game.player).forEach(LivingEntity::m_146870_);
        LivingEntity first = husk(4.5D);
        LivingEntity second = husk(9.5D);
        castProgram(projectileCasting(FluxSpellEffect.WITHER_SKULL));
        ItemStack carried = level.m_45976_(Snowball.class, around).get(0).m_7846_();
        // The snowball must carry FLUX_LIGHT_PROJECTILE with FluxLightBody set to true, which
        // follows from the LIGHT type chosen in projectileCasting.
        assertTrue(carried.m_41720_() == ModItems.FLUX_LIGHT_PROJECTILE.get() && carried.m_41783_().m_128471_("FluxLightBody"));
        // At 20 blocks a second, one block a tick, six ticks is enough to cross the 4.5 blocks to
        // the first husk and launch the skull.
        tick(6);
        assertEquals(1, level.m_45976_(WitherSkull.class, around).size(), "the hit launched a skull");
        tick(10);
        // The first husk must stay at full health: the skull must skip the mob its cast started
        // from and strike the one at z 9.5.
        assertEquals(first.m_21233_(), first.m_21223_(), "the skull leaves the mob it started from");
        assertTrue(second.m_21223_() < second.m_21233_(), "and hits the next one");
        assertTrue(level.m_45976_(Snowball.class, around).isEmpty() && level.m_45976_(WitherSkull.class, around).isEmpty());
        second.m_146870_();

        // The particle left on the first mob goes off only once it has walked away and back.
        castProgram(projectileCasting(FluxSpellEffect.PARTICLE));
        tick(10);
        assertEquals(first.m_21233_(), first.m_21223_());
        // The husk is moved to z 8 and back to z 4.5, two ticks apart; only this return makes the
        // particle go off.
        first.m_6034_(0.5D, 64.0D, 8.0D);
        tick(2);
        first.m_6034_(0.5D, 64.0D, 4.5D);
        tick(2);
        assertTrue(first.m_21223_() < first.m_21233_(), "the particle hit the returning mob");
        first.m_146870_();

        // A direct Orbit takes the projectile round its caster; its event runs once on the mob it passes.
        LivingEntity beside = husk(0.5D);
        beside.m_6034_(2.5D, 64.0D, 0.5D);
        castProgram(draft -> {
            LesserGrimoireFluxData.appendForm(draft, FluxForm.PROJECTILE);
            // appendFormAction adds a form action that is set to ORBIT, so the event 0 built next
            // has action 1 under it instead of action 0.
            LesserGrimoireFluxData.appendFormAction(draft, 0);
            LesserGrimoireFluxData.setActionType(draft, 0, FluxAction.ORBIT);
            LesserGrimoireFluxData.appendMainEvent(draft, FluxHitType.ENTITY_HIT);
            onEntity(draft, 0, 1, FluxSpellEffect.DAMAGE);
        });
        tick(5);
        // Five ticks in, the snowball must be exactly 2.0 from (0.5, 64.9, 0.5), within 1e-6.
        assertEquals(2.0D, level.m_45976_(Snowball.class, around).get(0).m_20182_().m_82554_(new net.minecraft.world.phys.Vec3(0.5D, 64.9D, 0.5D)), 1.0E-6D);
        tick(15);
        float hit = beside.m_21223_();
        assertTrue(hit < beside.m_21233_());
        // A further 20 ticks must bring no new damage and must end the snowball, since its event
        // ran only once.
        tick(20);
        assertEquals(hit, beside.m_21223_(), "its event was spent");
        assertTrue(level.m_45976_(Snowball.class, around).isEmpty());
        beside.m_146870_();
    }

    @Test
    void aBlockPlacedInALitProjectileCellStaysWhenTheCellIsLitAgain() {
        var level = game.player.m_284548_();
        BlockPos cell = new BlockPos(40, 70, 40);
        net.minecraft.world.phys.Vec3 at = net.minecraft.world.phys.Vec3.m_82512_(cell);
        // The null and the two flags are passed as they stand; the call must place the light block
        // in the cell at (40, 70, 40).
        FluxSelfLightManager.illuminateProjectile(level, at, null, true, false);
        assertTrue(level.m_8055_(cell).m_60713_(Blocks.f_152480_), "the projectile lit its cell");
        level.m_7731_(cell, Blocks.f_50069_.m_49966_(), 3);
        // Lighting the same cell again after stone was placed there must leave the stone alone,
        // even ten ticks later.
        FluxSelfLightManager.illuminateProjectile(level, at, null, true, false);
        tick(10);
        assertTrue(level.m_8055_(cell).m_60713_(Blocks.f_50069_), "the placed stone is kept");
        level.m_7731_(cell, Blocks.f_50016_.m_49966_(), 3);
    }

    @Test
    void createdBlocksGoBeforeTheWallTemporaryOnesVanishAndRotateTurnsTheMobTenDegreesATick() {
        var level = game.player.m_284548_();
        castAtBlock(FluxAction.CAST, draft -> {
            LesserGrimoireFluxData.setActionSpell(draft, 0, FluxSpellEffect.CREATE_WATER);
            LesserGrimoireFluxData.setSpellSize(draft, 0, 1);
        }, Blocks.f_50069_.m_49966_());
        // The water must appear at (0, 65, -3), the cell in front of the stone on the caster's
        // side, not in the stone's own cell.
        assertTrue(level.m_8055_(new BlockPos(0, 65, -3)).m_60713_(Blocks.f_49990_), "water in the cell the form came from");
        level.m_7731_(new BlockPos(0, 65, -3), Blocks.f_50016_.m_49966_(), 3);
        castAtBlock(FluxAction.CAST, draft -> {
            LesserGrimoireFluxData.setActionSpell(draft, 0, FluxSpellEffect.CREATE_TEMPORARY_BLOCK);
            // Size 3 around the aimed stone puts obsidian at (1, 65, -4) beside it, and the
            // 20-tick duration must then clear it.
            LesserGrimoireFluxData.setSpellSize(draft, 0, 3);
            LesserGrimoireFluxData.setSpellDuration(draft, 0, 20);
            LesserGrimoireFluxData.setTemporaryBlock(draft, 0, FluxTemporaryBlock.OBSIDIAN);
        }, Blocks.f_50069_.m_49966_());
        BlockPos beside = new BlockPos(1, 65, -4);
        assertTrue(level.m_8055_(beside).m_60713_(Blocks.f_50080_), "obsidian beside the aimed stone");
        tick(20);
        assertTrue(level.m_8055_(beside).m_60795_(), "and gone after the duration");
        level.m_7731_(new BlockPos(0, 65, -4), Blocks.f_50016_.m_49966_(), 3);

        LivingEntity husk = husk(4.5D);
        castProgram(draft -> {
            LesserGrimoireFluxData.appendForm(draft, FluxForm.PROJECTILE);
            LesserGrimoireFluxData.setProjectileSpeed(draft, 0, 20.0D);
            LesserGrimoireFluxData.appendMainEvent(draft, FluxHitType.ENTITY_HIT);
            onEntity(draft, 0, 0, FluxSpellEffect.ROTATE);
            // The rotation is set on action 0 after onEntity, so it adds to the ROTATE spell that
            // onEntity set up.
            LesserGrimoireFluxData.setSpellRotation(draft, 0, FluxRotation.PLUS_90);
        });
        tick(5);
        // Five ticks after the cast the yaw must lie strictly between 0 and 90, so the turn is
        // spread over ticks.
        assertTrue(husk.m_146908_() > 0.0F && husk.m_146908_() < 90.0F, "turning: " + husk.m_146908_());
        tick(20);
        // After 20 more ticks the yaw must be exactly 90 and go no further.
        assertEquals(90.0F, husk.m_146908_(), 1.0E-4F, "turned to the configured angle and no further");
        husk.m_146870_();
    }

    @Test
    void aRayBouncesBackOntoItsCasterAndPassesThroughTheFirstMobToTheNext() {
        var level = game.player.m_284548_();
        BlockPos wall = new BlockPos(0, 65, -4);
        level.m_7731_(wall, Blocks.f_50069_.m_49966_(), 3);
        game.player.m_146922_(180.0F);
        castProgram(draft -> {
            LesserGrimoireFluxData.appendForm(draft, FluxForm.RAY);
            // A 12-block ray at yaw 180 meets the stone at (0, 65, -4); the one bounce allowed
            // must send it back toward the caster.
            LesserGrimoireFluxData.setRayLength(draft, 0, 12);
            LesserGrimoireFluxData.appendMainEvent(draft, FluxHitType.BLOCK_HIT);
            LesserGrimoireFluxData.setActionType(draft, 0, FluxAction.BOUNCE);
            LesserGrimoireFluxData.setActionBounceLimit(draft, 0, 1);
            LesserGrimoireFluxData.appendContinuationEvent(draft, 0);
            onEntity(draft, 1, 1, FluxSpellEffect.POISON);
            // The event target is set to CASTER after onEntity, replacing its ANY, so the poison
            // can only land on the player.
            LesserGrimoireFluxData.setEventTarget(draft, 1, FluxTargetGroup.CASTER);
        });
        assertTrue(game.player.m_21023_(MobEffects.f_19614_), "the ray came back off the wall onto its caster");
        level.m_7731_(wall, Blocks.f_50016_.m_49966_(), 3);

        LivingEntity first = husk(-3.5D);
        LivingEntity second = husk(-6.5D);
        // The second husk stands one block higher, at y 65 and z -6.5, behind the first at z -3.5,
        // both in line with the ray at yaw 180.
        second.m_6034_(0.5D, 65.0D, -6.5D);
        castProgram(draft -> {
            LesserGrimoireFluxData.appendForm(draft, FluxForm.RAY);
            LesserGrimoireFluxData.appendMainEvent(draft, FluxHitType.ENTITY_HIT);
            LesserGrimoireFluxData.setEventTarget(draft, 0, FluxTargetGroup.ANY);
            LesserGrimoireFluxData.setActionType(draft, 0, FluxAction.PENETRATE);
            // Penetrate depth 1 lets the ray go through one mob; the continuation event 1 then
            // damages the next one instead of the first.
            LesserGrimoireFluxData.setActionPenetrateDepth(draft, 0, 1);
            LesserGrimoireFluxData.appendContinuationEvent(draft, 0);
            onEntity(draft, 1, 1, FluxSpellEffect.DAMAGE);
        });
        // The yaw is reset only after this second cast, so both rays here are fired at yaw 180.
        game.player.m_146922_(0.0F);
        assertEquals(first.m_21233_(), first.m_21223_(), "passed through");
        assertTrue(second.m_21223_() < second.m_21233_(), "and its Event took over for the next mob, a block up, along its line");
        first.m_146870_();
        second.m_146870_();
    }

    /** A 20 blocks/s projectile whose Entity Hit casts the spell at the given strength, size 1, for a second. */
    private static Consumer<ItemStack> atTheMob(FluxSpellEffect spell, int strength) {
        return draft -> {
            LesserGrimoireFluxData.appendForm(draft, FluxForm.PROJECTILE);
            LesserGrimoireFluxData.setProjectileSpeed(draft, 0, 20.0D);
            LesserGrimoireFluxData.appendMainEvent(draft, FluxHitType.ENTITY_HIT);
            onEntity(draft, 0, 0, spell);
            // The strength is set after onEntity, replacing its default of 2 with the caller's
            // value.
            LesserGrimoireFluxData.setSpellStrength(draft, 0, strength);
            LesserGrimoireFluxData.setSpellSize(draft, 0, 1);
            // 20 ticks, one second, replacing the 100 from onEntity.
            LesserGrimoireFluxData.setSpellDuration(draft, 0, 20);
        };
    }

    @Test
    void gravityAndTimeKeepZeroAndNegativeStrengthsAndTheLiftedMobGetsItsGravityBack() {
        LivingEntity husk = husk(4.5D);
        // A strength of -10 must be kept as is: ten ticks later the husk must report m_20068_ true
        // and move upward.
        castProgram(atTheMob(FluxSpellEffect.GRAVITY, -10));
        tick(10);
        assertTrue(husk.m_20068_() && husk.m_20184_().f_82480_ > 0.0D, "lifted without gravity");
        tick(20);
        // After 20 more ticks the one-second field is over, and the husk's gravity flag must be
        // cleared again.
        assertFalse(husk.m_20068_(), "its gravity came back when the field ended");

        // The husk is put back at z 4.5, since the lift moved it, so the next projectile can reach
        // it.
        husk.m_6034_(0.5D, 64.0D, 4.5D);
        // A strength of 0 must still have an effect; the test checks it through Mob.m_21525_.
        castProgram(atTheMob(FluxSpellEffect.TIME, 0));
        tick(10);
        assertTrue(((Mob) husk).m_21525_(), "time stood still for it");
        tick(20);
        husk.m_146870_();
    }

    @Test
    void aRewindCastAgainWhileItRunsStillGivesTheMobItsGravityBack() {
        LivingEntity husk = husk(4.5D);
        // 30 ticks pass before the first rewind, so the husk has some time behind it.
        tick(30);
        castProgram(atTheMob(FluxSpellEffect.REWIND, 1));
        tick(6);
        assertTrue(husk.m_20068_(), "rewinding without gravity");
        // A second rewind is cast while the first still runs; the check is on the gravity flag
        // once the newer one has ended.
        castProgram(atTheMob(FluxSpellEffect.REWIND, 1));
        tick(40);
        // The flag is read before the husk is removed, and asserted after, so the husk is cleared
        // even when the assertion fails.
        boolean weightless = husk.m_20068_();
        husk.m_146870_();
        assertFalse(weightless, "its gravity came back when the newer rewind ended");
    }

    @Test
    void theLastCastOfALongChainOfActionsStillCostsMana() {
        ItemStack draft = new ItemStack(ModItems.LESSER_GRIMOIRE.get());
        atTheMob(FluxSpellEffect.DAMAGE, 1).accept(draft);
        int cost = 0;
        // Eighteen actions are chained after the first. For each one, cost is read after its type
        // is set but before its spell is chosen.
        for (int action = 1; action <= 18; action++) {
            assertTrue(LesserGrimoireFluxData.appendNextAction(draft, action - 1));
            LesserGrimoireFluxData.setActionType(draft, action, FluxAction.CAST);
            cost = LesserGrimoireFluxData.conditionalManaCost(draft);
            // Each cast in the chain takes a spell of its own.
            for (FluxSpellEffect spell : LesserGrimoireFluxData.availableActionSpells(draft, action)) {
                LesserGrimoireFluxData.setActionSpell(draft, action, spell);
                LesserGrimoireFluxData.setSpellStrength(draft, action, 1);
                LesserGrimoireFluxData.setSpellSize(draft, action, 1);
                LesserGrimoireFluxData.setSpellDuration(draft, action, 20);
                if (LesserGrimoireFluxData.canAppendNextAction(draft, action)) break;
            }
        }
        // cost still holds the value from before the eighteenth spell, so the final cost must be
        // higher than that value.
        assertTrue(LesserGrimoireFluxData.conditionalManaCost(draft) > cost, "the eighteenth cast adds to the cost");
    }

    @Test
    void lightningStrikesABoltAtTheMobAndAntiMagicEndsTheStayOnItsPath() {
        var level = game.player.m_284548_();
        LivingEntity husk = husk(4.5D);
        castProgram(atTheMob(FluxSpellEffect.LIGHTNING, 2));
        tick(5);
        // Only bolts within one block of the husk's box count; there must be one, and m_20870_
        // must return the caster.
        List<LightningBolt> bolts = level.m_45976_(LightningBolt.class, husk.m_20191_().m_82400_(1.0D));
        assertTrue(bolts.size() == 1 && bolts.get(0).m_20870_() == game.player, "a bolt of the caster's");
        float health = husk.m_21223_();
        assertTrue(health < husk.m_21233_());
        bolts.get(0).m_146870_();

        // A Stay on the stone waits for an Entity Hit with its own damage event; the ray cast next
        // is aimed at the same block with Anti Magic.
        castAtBlock(FluxAction.STAY, draft -> {
            LesserGrimoireFluxData.setActionTriggerEventType(draft, 0, FluxHitType.ENTITY_HIT);
            onEntity(draft, 1, 1, FluxSpellEffect.DAMAGE);
        }, Blocks.f_50069_.m_49966_());
        game.player.m_146922_(180.0F);
        castProgram(draft -> {
            LesserGrimoireFluxData.appendForm(draft, FluxForm.RAY);
            LesserGrimoireFluxData.appendMainEvent(draft, FluxHitType.BLOCK_HIT);
            LesserGrimoireFluxData.setActionType(draft, 0, FluxAction.CAST);
            LesserGrimoireFluxData.setActionSpell(draft, 0, FluxSpellEffect.ANTI_MAGIC);
        });
        game.player.m_146922_(0.0F);
        // The husk is moved to (0.5, 64, -3.5), beside the stone where the Stay was left, only
        // after the Anti Magic cast.
        husk.m_6034_(0.5D, 64.0D, -3.5D);
        tick(3);
        // The health recorded after the lightning must still hold after three ticks, so the Stay
        // must be gone.
        assertEquals(health, husk.m_21223_(), "the Stay was ended before the mob stepped in");
        husk.m_146870_();
        level.m_7731_(new BlockPos(0, 65, -4), Blocks.f_50016_.m_49966_(), 3);
    }

    @Test
    void aTimedRayTurnedIntoAtAWallRepeatsFromWhereItStartedAfterTheCasterTurns() {
        LivingEntity beyond = husk(-6.5D);
        LivingEntity behind = husk(4.5D);
        // The Turn Into on the stone makes a ray lasting two seconds with its own Entity Hit
        // damage event; castAtBlock resets the yaw to 0 right after, pointing the caster at the
        // husk behind.
        castAtBlock(FluxAction.TURN_INTO, draft -> {
            LesserGrimoireFluxData.setRainFormType(draft, 0, FluxForm.RAY);
            LesserGrimoireFluxData.setRainRayMode(draft, 0, FluxRayMode.SECONDS_2);
            LesserGrimoireFluxData.appendRainFormEvent(draft, 0, FluxHitType.ENTITY_HIT);
            onEntity(draft, 1, 1, FluxSpellEffect.DAMAGE);
        }, Blocks.f_50069_.m_49966_());
        // 40 ticks covers the two seconds of repeats.
        tick(40);
        assertTrue(beyond.m_21223_() < beyond.m_21233_(), "the ray went on through the wall");
        // The husk behind, at z 4.5, must stay untouched: the repeats keep their first origin and
        // direction instead of following the caster's new yaw.
        assertEquals(behind.m_21233_(), behind.m_21223_(), "its repeats did not come from the turned caster");
        beyond.m_146870_();
        behind.m_146870_();
        game.player.m_284548_().m_7731_(new BlockPos(0, 65, -4), Blocks.f_50016_.m_49966_(), 3);
    }

    @Test
    void unselectedMaterialsAreTransparentAndASeekEventTurnsTheProjectileToAnotherMob() {
        var level = game.player.m_284548_();
        BlockPos pool = new BlockPos(0, 65, -2);
        // Water at (0, 65, -2) lies between the player and the stone at (0, 65, -4).
        level.m_7731_(pool, Blocks.f_49990_.m_49966_(), 3);
        castAtBlock(FluxAction.CAST, draft -> {
            LesserGrimoireFluxData.setActionSpell(draft, 0, FluxSpellEffect.DELETE);
            LesserGrimoireFluxData.setSpellSize(draft, 0, 1);
        }, Blocks.f_50069_.m_49966_());
        // The default Block Hit must pass the water and delete the stone, which shows unselected
        // materials do not stop the form.
        assertTrue(level.m_8055_(new BlockPos(0, 65, -4)).m_60795_(), "a Solid Block Hit went through the water to the stone");
        assertTrue(level.m_8055_(pool).m_60713_(Blocks.f_49990_));
        level.m_7731_(pool, Blocks.f_50016_.m_49966_(), 3);

        LivingEntity aimed = husk(4.5D);
        LivingEntity aside = husk(4.5D);
        // Both husks stand at z 4.5; the aimed one is straight ahead at x 0.5 and the other three
        // blocks aside at x 3.5.
        aside.m_6034_(3.5D, 64.0D, 4.5D);
        castProgram(draft -> {
            LesserGrimoireFluxData.appendForm(draft, FluxForm.PROJECTILE);
            LesserGrimoireFluxData.setProjectileSpeed(draft, 0, 20.0D);
            LesserGrimoireFluxData.appendMainEvent(draft, FluxHitType.ENTITY_HIT);
            LesserGrimoireFluxData.setEventTarget(draft, 0, FluxTargetGroup.ANY);
            LesserGrimoireFluxData.setActionType(draft, 0, FluxAction.SEEK);
            LesserGrimoireFluxData.setActionTarget(draft, 0, FluxTargetGroup.ANY);
            // NEAREST seek on a hit sends the projectile to another mob; the damage is only in
            // continuation event 1, so the first husk takes none.
            LesserGrimoireFluxData.setSeekOrder(draft, 0, FluxSeekOrder.NEAREST);
            LesserGrimoireFluxData.appendContinuationEvent(draft, 0);
            onEntity(draft, 1, 1, FluxSpellEffect.DAMAGE);
        });
        tick(20);
        assertEquals(aimed.m_21233_(), aimed.m_21223_(), "the Seek turned the projectile away from the mob it hit");
        assertTrue(aside.m_21223_() < aside.m_21233_(), "to the other one");
        aimed.m_146870_();
        aside.m_146870_();
    }

    @Test
    void aScanAreaRunsItsEntityHitOnTheMobsInsideAndItsSolidBlockHitOnTheBlocksInside() {
        var level = game.player.m_284548_();
        LivingEntity inside = husk(-3.5D);
        inside.m_6034_(3.0D, 64.0D, -3.5D);
        LivingEntity outside = husk(-10.5D);
        // Distances from the aimed stone at (0, 65, -4): near is about 2.8 blocks off, far 7 and
        // pool about 2.2, against a radius of 5; the outside husk at z -10.5 is 6.5 along z.
        BlockPos near = new BlockPos(-2, 65, -6);
        BlockPos far = new BlockPos(0, 65, -11);
        BlockPos pool = new BlockPos(2, 65, -5);
        level.m_7731_(near, Blocks.f_50493_.m_49966_(), 3);
        level.m_7731_(pool, Blocks.f_49990_.m_49966_(), 3);
        level.m_7731_(far, Blocks.f_50069_.m_49966_(), 3);
        float casterHealth = game.player.m_21223_();
        castAtBlock(FluxAction.AREA, draft -> {
            LesserGrimoireFluxData.setActionAreaRadius(draft, 0, 5);
            LesserGrimoireFluxData.appendContinuationEvent(draft, 0);
            onEntity(draft, 1, 1, FluxSpellEffect.DAMAGE);
            LesserGrimoireFluxData.appendContinuationEvent(draft, 0);
            // Event 2, also a continuation of action 0, is turned into a Block Hit on SOLID
            // material with a size 1 Delete in action 2.
            LesserGrimoireFluxData.setNestedEventType(draft, 2, FluxHitType.BLOCK_HIT);
            LesserGrimoireFluxData.setEventBlockHitMaterial(draft, 2, FluxBlockHitMaterial.SOLID);
            LesserGrimoireFluxData.setActionType(draft, 2, FluxAction.CAST);
            LesserGrimoireFluxData.setActionSpell(draft, 2, FluxSpellEffect.DELETE);
            LesserGrimoireFluxData.setSpellSize(draft, 2, 1);
        }, Blocks.f_50069_.m_49966_());
        assertTrue(inside.m_21223_() < inside.m_21233_(), "the Entity Hit damaged the mob inside the radius");
        assertEquals(outside.m_21233_(), outside.m_21223_(), "not the one outside");
        // The player lies within the radius, yet must keep its health, so the area's Entity Hit
        // skips its caster.
        assertEquals(casterHealth, game.player.m_21223_(), "nor the caster inside it");
        assertTrue(level.m_8055_(new BlockPos(0, 65, -4)).m_60795_() && level.m_8055_(near).m_60795_(), "the solid blocks inside were deleted");
        // The water within the radius must stay, because the block event only takes solid blocks.
        assertTrue(level.m_8055_(far).m_60713_(Blocks.f_50069_) && level.m_8055_(pool).m_60713_(Blocks.f_49990_), "not the one outside nor the water");
        level.m_7731_(far, Blocks.f_50016_.m_49966_(), 3);
        level.m_7731_(pool, Blocks.f_50016_.m_49966_(), 3);
        inside.m_146870_();
        outside.m_146870_();
    }

    /** The sound events the client has played since it had played the given number. */
    private static List<Object> soundsSince(int from) {
        // played() is the client sound manager's list of everything played so far; subList from
        // the earlier size returns only the sounds that came after.
        List<?> played = Minecraft.m_91087_().m_91106_().played();
        return played.subList(from, played.size()).stream().map(sound -> (Object) ((AbstractSoundInstance) sound).sound()).toList();
    }

    @Test
    void eachFormsWaveSelfScanAreaAndLaunchAndImpactSoundsReachTheClient() {
        // 20 client ticks run before the sound count is taken, so sounds left from earlier work
        // are already in the list.
        game.clientTicks(20);
        LivingEntity husk = husk(4.5D);
        int sounds = Minecraft.m_91087_().m_91106_().played().size();
        castProgram(draft -> {
            LesserGrimoireFluxData.appendForm(draft, FluxForm.PROJECTILE);
            LesserGrimoireFluxData.setProjectileSpeed(draft, 0, 20.0D);
            LesserGrimoireFluxData.appendMainEvent(draft, FluxHitType.ENTITY_HIT);
            onEntity(draft, 0, 0, FluxSpellEffect.DAMAGE);
        });
        tick(5);
        husk.m_146870_();
        // The projectile must give exactly its launch sound and then its impact sound, in that
        // order, and no other sound.
        assertEquals(List.of(ModSounds.SPELL_FORM_PROJECTILE_LAUNCH.get(), ModSounds.SPELL_FORM_PROJECTILE_IMPACT.get()), soundsSince(sounds));

        sounds = Minecraft.m_91087_().m_91106_().played().size();
        castAtBlock(FluxAction.AREA, draft -> {
            LesserGrimoireFluxData.setActionAreaRadius(draft, 0, 6);
            LesserGrimoireFluxData.appendContinuationEvent(draft, 0);
            onEntity(draft, 1, 1, FluxSpellEffect.DAMAGE);
        }, Blocks.f_50069_.m_49966_());
        game.player.m_284548_().m_7731_(new BlockPos(0, 65, -4), Blocks.f_50016_.m_49966_(), 3);
        assertEquals(List.of(ModSounds.SPELL_FORM_AIMED_AREA_LAUNCH.get(), ModSounds.SPELL_FORM_AIMED_AREA_IMPACT.get()), soundsSince(sounds));
        // After the area, the scan effect must hold one frame for the stone at (0, 65, -4) with
        // radius 6; the other two arguments are compared as they stand.
        assertEquals(List.of(new FluxScanAreaEffect.ScanFrame(new BlockPos(0, 65, -4), 6, 0, 7)), FluxScanAreaEffect.activeFrames());

        castProgram(draft -> {
            LesserGrimoireFluxData.appendForm(draft, FluxForm.SELF);
            LesserGrimoireFluxData.setSelfPosition(draft, 0, FluxSelfPosition.OMNI);
            LesserGrimoireFluxData.setSelfLength(draft, 0, 3);
        });
        FluxSelfEffect.SelfFrame self = FluxSelfEffect.activeFrames().get(0);
        // An OMNI self form of length 3 must show as a sphere of radius 3 centred on the player's
        // position.
        assertTrue(self.sphere() && self.radius() == 3.0D && self.origin().equals(game.player.m_20182_()), self.toString());

        castProgram(draft -> LesserGrimoireFluxData.appendForm(draft, FluxForm.WAVE));
        // The wave is released at once; it must still be listed with its origin at the position
        // m_146892_ returns and with both its distances at 10.
        game.player.m_21253_();
        FluxWaveEffect.Wave wave = FluxWaveEffect.active().get(0);
        assertEquals(game.player.m_146892_(), wave.origin());
        assertTrue(wave.maxDistance() == 10.0D && wave.currentDistance() == 10.0D && wave.frequency() == 2 && wave.periodTicks() == 20, wave.toString());
    }
}
