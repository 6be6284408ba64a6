/*
 * Plays a player's uses of the mod's blocks on a test server, then checks what each use leaves
 * behind: block state properties, block entity contents, inventory counts, spawned or dropped
 * entities, or the lines sent to the player. Every test goes through the same helpers. place puts
 * a block on the z 80 row, floor lays a stone block at z 90 for items that place themselves on top
 * of it, use aims a main-hand use at a block, and carried totals an item across the inventory
 * list. Each test works at its own x column, and many remove the entities and blocks they made
 * before returning.
 */
package com.nortevia.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortevia.IModeTestServer;
import com.nortevia.block.entity.HerbDryingRackBlockEntity;
import com.nortevia.block.entity.TrophyPedestalBlockEntity;
import com.nortevia.block.entity.WitchBellBlockEntity;
import com.nortevia.block.entity.WitchChestBlockEntity;
import com.nortevia.entity.WitchChairSeatEntity;
import com.nortevia.block.entity.DefenseDomeCoreBlockEntity;
import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.block.entity.WitchCageBlockEntity;
import com.nortevia.contract.ReworkedContractData;
import com.nortevia.entity.WerewolfEntity;
import com.nortevia.block.entity.MagicLecternBlockEntity;
import com.nortevia.menu.MagicLecternMenu;
import com.nortevia.menu.RitualBrazierMenu;
import net.minecraft.server.level.ServerPlayer;
import com.nortevia.item.BloodIdentityData;
import com.nortevia.registry.ModDimensions;
import com.nortevia.registry.ModEntities;
import com.nortevia.spirit.SpiritJarData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.EntityType;
import com.nortevia.potioncraft.PotioncraftingManager;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;

/** Blocks placed in the world and used by the player as the game does it. */
class UsableBlocksTest {
    /**
     * JUnit builds a fresh test instance for each test method by default, so start() runs once per
     * test; every helper reads the player and the server from this handle.
     */
    private final IModeTestServer game = IModeTestServer.start();

    /**
     * Puts the block at (x, 64, 80) in whatever level the player is in at the time of the call,
     * and returns that position for the later uses and lookups.
     */
    private BlockPos place(Block block, int x) {
        BlockPos pos = new BlockPos(x, 64, 80);
        game.player.m_284548_().m_7731_(pos, block.m_49966_(), 3);
        return pos;
    }

    /**
     * Sums the counts of every matching stack in the player's inventory list, so two partial
     * stacks of 3 and 2 give 5, and no match gives 0.
     */
    private int carried(Item item) {
        return game.player.m_150109_().f_35974_.stream().filter(stack -> stack.m_41720_() == item).mapToInt(ItemStack::m_41613_).sum();
    }

    /**
     * held replaces whatever the main hand had, and the use is a click on the top face at the
     * block's centre. Because the same stack object is passed in, tests can read its count
     * afterwards to see how much the block took.
     */
    private void use(BlockPos pos, ItemStack held) {
        game.player.m_21008_(InteractionHand.MAIN_HAND, held);
        game.player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    /** What a controller of the client's copy plays in one frame, once the server's update packet reached it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static RawAnimation playedOnTheClient(BlockEntity server, GeoBlockEntity client, String controller) {
        ((BlockEntity) client).onDataPacket(null, (ClientboundBlockEntityDataPacket) server.m_58483_());
        // The controller is looked up in the client copy's cache under a key derived from the
        // server block entity's position, so the client copy must be built at that same position
        // for the lookup to find it.
        AnimationController played = client.getAnimatableInstanceCache().getManagerForId(server.m_58899_().m_121878_())
                .getAnimationControllers().get(controller);
        // A single frame with zero limb swing and partial tick, and no movement, makes the
        // controller pick its animation from the data the packet applied.
        played.process(new AnimationState<>(client, 0.0F, 0.0F, 0.0F, false));
        return played.getCurrentRawAnimation();
    }

    @Test
    void theChairSeatsThePlayer() {
        BlockPos chair = place(ModBlocks.WITCH_CHAIR.get(), 100);

        use(chair, ItemStack.f_41583_);

        // An empty-hand use of the chair must leave the player riding a WitchChairSeatEntity.
        assertInstanceOf(WitchChairSeatEntity.class, game.player.m_20202_());
        game.player.m_8127_();
    }

    @Test
    void theWitchChestOpensAChestMenuThatTakesItemsAndSpillsThemWhenBroken() {
        BlockPos chest = place(ModBlocks.WITCH_CHEST.get(), 104);

        use(chest, ItemStack.f_41583_);

        ChestMenu menu = assertInstanceOf(ChestMenu.class, game.player.f_36096_);
        // In a ChestMenu the player's hotbar takes the last nine slots, so this is the first
        // hotbar slot. For a three-row chest that is 27 + 27 + 9 = 63 slots, and 63 - 9 = 54.
        int playerSlot = menu.f_38839_.size() - 9;
        // Five diamonds go into that hotbar slot, and the menu then moves them from the player's
        // slot into the chest. They must all land in the chest's first slot as a single stack of
        // 5.
        menu.m_38853_(playerSlot).m_5852_(new ItemStack(Items.f_42415_, 5));
        menu.m_7648_(game.player, playerSlot);
        assertEquals(5, menu.m_39261_().m_8020_(0).m_41613_());
        game.player.m_6915_();

        game.player.destroyBlock(chest);
        // Drops are searched within one block of the chest's box. Requiring a drop with exactly 5
        // shows that the whole stored stack spilled as one item entity.
        List<ItemEntity> spilled = game.player.m_284548_().m_45976_(ItemEntity.class, new AABB(chest).m_82400_(1.0));
        assertTrue(spilled.stream().anyMatch(drop -> drop.m_32055_().m_41720_() == Items.f_42415_ && drop.m_32055_().m_41613_() == 5));
    }

    @Test
    void anOpenWitchChestLoopsItsOpenPoseOnTheClient() {
        BlockPos pos = place(ModBlocks.WITCH_CHEST.get(), 172);
        WitchChestBlockEntity chest = (WitchChestBlockEntity) game.player.m_284548_().m_7702_(pos);
        // A second WitchChestBlockEntity with the same position and state is the client's copy. It
        // gets the server's data only through the update packet in playedOnTheClient.
        WitchChestBlockEntity client = new WitchChestBlockEntity(pos, chest.m_58900_());

        use(pos, ItemStack.f_41583_);
        // The pose is read while the menu is still open, so the packet describes an opened chest.
        // The menu is closed only after that.
        RawAnimation pose = playedOnTheClient(chest, client, "main");
        game.player.m_6915_();
        assertEquals("animation.witch_reliquary_chest.open_idle", pose.getAnimationStages().get(0).animationName());
    }

    @Test
    void theDryingRackTurnsAFreshHerbIntoADriedOne() {
        BlockPos rack = place(ModBlocks.HERB_DRYING_RACK.get(), 108);

        // Using the rack with a fresh nightshade herb puts the herb on the rack, and the rack must
        // then hold a HerbDryingRackBlockEntity.
        use(rack, new ItemStack(ModItems.NIGHTSHADE_HERB.get()));
        assertInstanceOf(HerbDryingRackBlockEntity.class, game.player.m_284548_().m_7702_(rack));
        // Ticking the server exactly PROCESS_TICKS times follows the drying time the block entity
        // declares. The empty-hand use afterwards takes the result, which must add exactly one
        // dried nightshade to the inventory.
        for (int i = 0; i < HerbDryingRackBlockEntity.PROCESS_TICKS; i++) {
            game.server.tick();
        }
        use(rack, ItemStack.f_41583_);

        assertEquals(1, carried(ModItems.DRIED_NIGHTSHADE.get()));
    }

    @Test
    void thePedestalHoldsOneOfTheHeldItemAndGivesBackTheLastOnASwap() {
        BlockPos pedestal = place(ModBlocks.TROPHY_PEDESTAL.get(), 112);
        ItemStack diamonds = new ItemStack(Items.f_42415_, 3);

        // Only one of the three diamonds goes onto the pedestal, as the stored count of 1 shows.
        use(pedestal, diamonds);
        TrophyPedestalBlockEntity stand = (TrophyPedestalBlockEntity) game.player.m_284548_().m_7702_(pedestal);
        assertSame(Items.f_42415_, stand.getStoredItem().m_41720_());
        assertEquals(1, stand.getStoredItem().m_41613_());

        // Using the pedestal with a different item swaps the two: the new item is stored and the
        // diamond is handed back. The check is at least 1 so that diamonds the inventory may
        // already hold don't fail it.
        use(pedestal, new ItemStack(Items.f_42416_));
        assertSame(Items.f_42416_, stand.getStoredItem().m_41720_());
        assertTrue(carried(Items.f_42415_) >= 1);
    }

    @Test
    void theCauldronBrewsAHerbInWaterAndBottlesItInAFlask() {
        BlockPos cauldron = place(ModBlocks.WITCH_CAULDRON.get(), 116);

        // The first use, with the item the next test counts as water buckets, must set HAS_WATER
        // before the herb goes in.
        use(cauldron, new ItemStack(Items.f_42447_));
        assertTrue(game.player.m_284548_().m_8055_(cauldron).m_61143_(WitchCauldronBlock.HAS_WATER));
        use(cauldron, new ItemStack(ModItems.DRIED_NIGHTSHADE.get()));
        // The test waits 1200 ticks because the flasks are used only once after this wait, and a
        // finished brew is expected to bottle on that single use.
        for (int i = 0; i < 1200; i++) {
            game.server.tick();
        }
        ItemStack flasks = new ItemStack(ModItems.GLASS_FLASK_EMPTY.get(), 2);
        // Two empty flasks go in so that bottling shows up on this same stack: a count of 1
        // afterwards means exactly one flask was used.
        use(cauldron, flasks);

        assertEquals(1, flasks.m_41613_());
        // The potion is any inventory stack whose tag holds PRIMARY_TAG, and that key must name
        // the herb, here nightshade. orElseThrow fails the test when no such stack exists.
        ItemStack potion = game.player.m_150109_().f_35974_.stream()
                .filter(stack -> stack.m_41782_() && stack.m_41783_().m_128441_(PotioncraftingManager.PRIMARY_TAG)).findFirst().orElseThrow();
        assertEquals("nightshade", potion.m_41783_().m_128461_(PotioncraftingManager.PRIMARY_TAG));
    }

    @Test
    void aStackOfEmptyBucketsTakesTheWaterIntoOneAndKeepsTheRest() {
        BlockPos cauldron = place(ModBlocks.WITCH_CAULDRON.get(), 164);
        // waterBuckets is read after the fill, so it includes whatever the filling use left in the
        // inventory. The final check compares against it rather than against a fixed number.
        use(cauldron, new ItemStack(Items.f_42447_));
        int waterBuckets = carried(Items.f_42447_);

        // With three empty buckets in hand, only one takes the water. HAS_WATER clears, the held
        // stack keeps 2, and the carried count grows by exactly 1, for example from 0 to 1.
        use(cauldron, new ItemStack(Items.f_42446_, 3));

        assertFalse(game.player.m_284548_().m_8055_(cauldron).m_61143_(WitchCauldronBlock.HAS_WATER));
        assertEquals(2, game.player.m_21205_().m_41613_());
        assertEquals(waterBuckets + 1, carried(Items.f_42447_));
    }

    @Test
    void theBellCallsBatsAndTheDoorOpensAndCloses() {
        BlockPos bell = place(ModBlocks.WITCH_BELL.get(), 120);
        use(bell, ItemStack.f_41583_);
        // Bats are searched within 64 blocks of the bell. They are then removed, so entity
        // searches near other blocks in this class don't pick them up.
        List<Bat> bats = game.player.m_284548_().m_45976_(Bat.class, new AABB(bell).m_82400_(64.0));
        assertFalse(bats.isEmpty());
        bats.forEach(Bat::m_146870_);

        BlockPos door = place(ModBlocks.MYSTICAL_WITCH_DOOR.get(), 124);
        // An empty-hand use must set OPEN on the door.
        use(door, ItemStack.f_41583_);
        assertTrue(game.player.m_284548_().m_8055_(door).m_61143_(MysticalWitchDoorBlock.OPEN));
        // A block changing beside the unpowered door leaves it as the hand left it.
        BlockState open = game.player.m_284548_().m_8055_(door);
        open.m_60734_().m_6861_(open, game.player.m_284548_(), door, Blocks.f_50069_, door.m_7494_(), false);
        assertTrue(game.player.m_284548_().m_8055_(door).m_61143_(MysticalWitchDoorBlock.OPEN));
        // A second use clears OPEN, so the hand toggles the door both ways.
        use(door, ItemStack.f_41583_);
        assertFalse(game.player.m_284548_().m_8055_(door).m_61143_(MysticalWitchDoorBlock.OPEN));
    }

    @Test
    void aRungBellPulsesOnTheClientToo() {
        BlockPos pos = place(ModBlocks.WITCH_BELL.get(), 168);
        WitchBellBlockEntity bell = (WitchBellBlockEntity) game.player.m_284548_().m_7702_(pos);
        WitchBellBlockEntity client = new WitchBellBlockEntity(pos, bell.m_58900_());

        use(pos, ItemStack.f_41583_);
        // Only that the pulse controller picked some animation is checked. The bats the ring
        // called are removed afterwards, as in the bell test above.
        assertNotNull(playedOnTheClient(bell, client, "pulse"));
        game.player.m_284548_().m_45976_(Bat.class, new AABB(pos).m_82400_(64.0)).forEach(Bat::m_146870_);
    }

    @Test
    void theCenserBurnsOneHerbAtATimeAndItsSmokeReachesThePlayer() {
        // The player stands at x 128.5, z 81.5, one block from the censer's centre at z 80.5,
        // inside the range its smoke must reach.
        game.player.m_6034_(128.5, 64.0, 81.5);
        BlockPos censer = place(ModBlocks.WITCH_CENSER.get(), 128);
        ItemStack herbs = new ItemStack(ModItems.DRIED_MUGWORT.get(), 2);

        // The same two-herb stack is used twice. The second use must be refused while the first
        // herb burns, which leaves a count of 1 and BURNING set.
        use(censer, herbs);
        use(censer, herbs);
        assertEquals(1, herbs.m_41613_());
        assertTrue(game.player.m_284548_().m_8055_(censer).m_61143_(WitchCenserBlock.BURNING));
        // Within 40 ticks the smoke must put its effect on the player. The censer's block is then
        // replaced, so it stops burning for later tests.
        for (int i = 0; i < 40; i++) {
            game.server.tick();
        }
        assertNotNull(game.player.m_21124_(MobEffects.f_19611_));
        game.player.m_284548_().m_7731_(censer, Blocks.f_50016_.m_49966_(), 3);
    }

    @Test
    void aSneakingUseOpensAndClosesTheCoffin() {
        BlockPos coffin = place(ModBlocks.WITCH_COFFIN.get(), 132);
        // Sneaking is switched on for both uses and switched off in finally, so a failed assertion
        // can't leave the player sneaking in a later test.
        game.player.m_20260_(true);
        try {
            use(coffin, ItemStack.f_41583_);
            // The first sneaking use must set OPEN and the second must clear it.
            assertTrue(game.player.m_284548_().m_8055_(coffin).m_61143_(WitchCoffinBlock.OPEN));
            use(coffin, ItemStack.f_41583_);
            assertFalse(game.player.m_284548_().m_8055_(coffin).m_61143_(WitchCoffinBlock.OPEN));
        } finally {
            game.player.m_20260_(false);
        }
    }

    /** A stone floor at y 63 under the given column; returns the floor block. */
    private BlockPos floor(int x) {
        // Floors sit on the z 90 row, apart from the z 80 row that place uses.
        BlockPos floor = new BlockPos(x, 63, 90);
        game.player.m_284548_().m_7731_(floor, Blocks.f_50069_.m_49966_(), 3);
        return floor;
    }

    @Test
    void aCagePlacedFromAFilledCageItemKeepsItsCaptureAndDropsItAgain() {
        BlockPos floor = floor(100);
        ItemStack filled = new ItemStack(ModBlocks.WITCH_CAGE.get());
        // The item carries a CapturedEntity compound holding only an id, stored under
        // BlockEntityTag, which the placed cage reads its capture from.
        CompoundTag bat = new CompoundTag();
        bat.m_128359_("id", "minecraft:bat");
        filled.m_41698_("BlockEntityTag").m_128365_("CapturedEntity", bat);

        // Using the item on the floor places the cage on top of it, and must consume the single
        // item, leaving a count of 0.
        use(floor, filled);
        BlockPos cage = floor.m_7494_();
        assertTrue(((WitchCageBlockEntity) game.player.m_284548_().m_7702_(cage)).hasCapturedEntity());
        assertEquals(0, filled.m_41613_());

        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        game.player.destroyBlock(cage);
        // get(0) takes the first drop within one block and fails the test if nothing dropped. Its
        // tag must carry the same id back under BlockEntityTag and CapturedEntity.
        ItemEntity drop = game.player.m_284548_().m_45976_(ItemEntity.class, new AABB(cage).m_82400_(1.0)).get(0);
        assertEquals("minecraft:bat", drop.m_32055_().m_41783_().m_128469_("BlockEntityTag").m_128469_("CapturedEntity").m_128461_("id"));
        drop.m_146870_();
    }

    @Test
    void theCrystalBallSpeaksOnlyToAnEmptyHand() {
        BlockPos ball = place(ModBlocks.WITCH_CRYSTAL_BALL.get(), 136);

        // game.act returns the lines the player receives while the action runs. An empty hand must
        // get exactly one line, and a hand holding diamonds none.
        assertEquals(1, game.act(() -> use(ball, ItemStack.f_41583_), 0).size());
        assertTrue(game.act(() -> use(ball, new ItemStack(Items.f_42415_)), 0).isEmpty());
    }

    @Test
    void eightClicksOnTheMirrorOpenTheDungeonAndItsMirrorLeadsBack() {
        // The player stands at x 140.5, z 82.5, so the return trip is expected to land on block
        // (140, 64, 82), the position they left from.
        game.player.m_6034_(140.5, 64.0, 82.5);
        BlockPos mirror = place(ModBlocks.MAGIC_MIRROR.get(), 140);
        // Clicks 1 to 7 only report progress as click/8. The eighth use, outside the loop, moves
        // the player into a dungeon level.
        for (int click = 1; click < 8; click++) {
            assertEquals(List.of("The mirror opens: " + click + "/8"), game.act(() -> use(mirror, ItemStack.f_41583_), 0));
        }
        use(mirror, ItemStack.f_41583_);
        // The player's level is read again after the eighth click, because the move changes which
        // level the player is in.
        ServerLevel dungeon = game.player.m_284548_();
        assertTrue(ModDimensions.isDungeon(dungeon));

        // A mirror is set two blocks along x from where the player arrived in the dungeon. One use
        // of it must take the player out of the dungeon, back to the block they left from.
        BlockPos inside = game.player.m_20183_().m_7918_(2, 0, 0);
        dungeon.m_7731_(inside, ModBlocks.MAGIC_MIRROR.get().m_49966_(), 3);
        use(inside, ItemStack.f_41583_);
        assertFalse(ModDimensions.isDungeon(game.player.m_284548_()));
        assertEquals(new BlockPos(140, 64, 82), game.player.m_20183_());
    }

    @Test
    void theOfferingTrayTakesOneOfTheHeldItemsAndGivesItBackToAnEmptyHand() {
        BlockPos tray = place(ModBlocks.OFFERING_TRAY.get(), 144);
        ItemStack diamonds = new ItemStack(Items.f_42415_, 3);

        // One of the three diamonds goes onto the tray, leaving 2 in the stack that was passed in.
        use(tray, diamonds);
        OfferingTrayBlockEntity offering = (OfferingTrayBlockEntity) game.player.m_284548_().m_7702_(tray);
        assertEquals(1, offering.getStoredItem().m_41613_());
        assertEquals(2, diamonds.m_41613_());

        // The hand is emptied before counting. Otherwise the 2 diamonds still held would be in the
        // before count but gone once use replaces the hand, and the plus-one check would fail.
        game.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        int carried = carried(Items.f_42415_);
        use(tray, ItemStack.f_41583_);
        assertFalse(offering.hasStoredItem());
        assertEquals(carried + 1, carried(Items.f_42415_));
    }

    @Test
    void aSpiritJarPlacedFullReleasesItsSpiritWhenUsed() {
        ServerLevel level = game.player.m_284548_();
        BlockPos floor = floor(104);
        // The bat is created but never added to the level. SpiritJarData builds the filled jar
        // item from it, so any bat found later must have come out of the jar.
        Bat spirit = EntityType.f_20549_.m_20615_(level);
        ItemStack jar = SpiritJarData.filledJar(SpiritJarData.capture(spirit));

        // Used on the floor, the jar places itself above it with FILLED set. An empty-hand use
        // must clear FILLED and release exactly one bat within two blocks.
        use(floor, jar);
        BlockPos placed = floor.m_7494_();
        assertTrue(level.m_8055_(placed).m_61143_(SpiritJarBlock.FILLED));
        use(placed, ItemStack.f_41583_);

        assertFalse(level.m_8055_(placed).m_61143_(SpiritJarBlock.FILLED));
        List<Bat> released = level.m_45976_(Bat.class, new AABB(placed).m_82400_(2.0));
        assertEquals(1, released.size());
        released.forEach(Bat::m_146870_);
    }

    @Test
    void aBloodSignedContractOnTheFloorBurnsAndASneakingEmptyHandTakesOneBack() {
        ServerLevel level = game.player.m_284548_();
        BlockPos floor = floor(108);
        BlockPos plate = floor.m_7494_();
        ItemStack contract = new ItemStack(ModItems.CONTRACT.get());
        // The contract gets terms 2 and max_health. Each placement below uses a copy of it, so the
        // same prepared contract serves both rounds.
        ReworkedContractData.prepareSetTerms(contract, 2, "max_health");
        ItemStack blood = new ItemStack(ModItems.PLAYER_BLOOD.get());
        // The blood is bound to this player, so using it on the placed contract signs with the
        // player's own blood.
        BloodIdentityData.bindToPlayer(blood, game.player);

        use(floor, contract.m_41777_());
        assertSame(ModBlocks.CONTRACT_BLOCK.get(), level.m_8055_(plate).m_60734_());
        use(plate, blood);
        // Signing must leave the position empty and drop the contract within a block, marked
        // broken. The drop is then removed so the second round's search doesn't see it.
        assertTrue(level.m_8055_(plate).m_60795_());
        ItemEntity burnt = level.m_45976_(ItemEntity.class, new AABB(plate).m_82400_(1.0)).get(0);
        assertTrue(ReworkedContractData.isBroken(burnt.m_32055_()));
        burnt.m_146870_();

        // A second copy goes down on the same floor. A sneaking empty-hand use takes it back,
        // leaving the position empty and exactly one contract in the inventory.
        use(floor, contract.m_41777_());
        game.player.m_20260_(true);
        try {
            use(plate, ItemStack.f_41583_);
        } finally {
            game.player.m_20260_(false);
        }
        assertTrue(level.m_8055_(plate).m_60795_());
        assertEquals(1, carried(ModItems.CONTRACT.get()));
    }

    @Test
    void theDomeCoreReportsItsStateAndASneakingEmptyHandShutsItDown() {
        BlockPos core = place(ModBlocks.DEFENSE_DOME_CORE.get(), 148);
        DefenseDomeCoreBlockEntity dome = (DefenseDomeCoreBlockEntity) game.player.m_284548_().m_7702_(core);

        assertEquals(List.of("The dome core is dormant."), game.act(() -> use(core, ItemStack.f_41583_), 0));
        // Once activate(100) turns the core on, the empty-hand report must start with the time
        // remaining; the number itself is left unchecked.
        dome.activate(100);
        assertTrue(game.act(() -> use(core, ItemStack.f_41583_), 0).get(0).startsWith("Dome time remaining: "));
        game.player.m_20260_(true);
        try {
            // With sneaking on, the same use shuts the core down with its own line, and isActive
            // must then be false.
            assertEquals(List.of("The dome falls silent."), game.act(() -> use(core, ItemStack.f_41583_), 0));
        } finally {
            game.player.m_20260_(false);
        }
        assertFalse(dome.isActive());
    }

    @Test
    void saltBurnsAWerewolfStandingInItAndGlowsAWhileAndTurnsBackTheUndead() {
        ServerLevel level = game.player.m_284548_();
        // The salt line sits on a stone floor at x 112, z 90, and the werewolf stands at its
        // centre, (112.5, 64, 90.5).
        BlockPos salt = floor(112).m_7494_();
        level.m_7731_(salt, ModBlocks.SALT_LINE.get().m_49966_(), 3);
        WerewolfEntity werewolf = ModEntities.WEREWOLF.get().m_20615_(level);
        werewolf.m_6034_(112.5, 64.0, 90.5);
        level.m_7967_(werewolf);
        float health = werewolf.m_21223_();

        // A single tick must take exactly 4 health off the werewolf and set ACTIVE on the line.
        game.server.tick();
        assertEquals(health - 4.0F, werewolf.m_21223_(), 0.001F);
        assertTrue(level.m_8055_(salt).m_61143_(SaltLineBlock.ACTIVE));
        // Once the werewolf is removed, ACTIVE must have cleared within 40 ticks.
        werewolf.m_146870_();
        for (int i = 0; i < 40; i++) {
            game.server.tick();
        }
        assertFalse(level.m_8055_(salt).m_61143_(SaltLineBlock.ACTIVE));

        // A zombie starts one block short of the line, at x 111.5, pushed by 1 along x toward it.
        // After one tick its x must still be 111.5 within 1e-6, so the salt kept it out.
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        zombie.m_6034_(111.5, 64.0, 90.5);
        zombie.m_20256_(new Vec3(1.0, 0.0, 0.0));
        level.m_7967_(zombie);
        game.server.tick();
        assertEquals(111.5, zombie.m_20185_(), 1.0E-6);
        zombie.m_146870_();
    }

    @Test
    void aSaltPileGoesWithTheBlockBeneathIt() {
        ServerLevel level = game.player.m_284548_();
        BlockPos floor = floor(116);
        level.m_7731_(floor.m_7494_(), ModBlocks.SALT_PILE.get().m_49966_(), 3);

        // Only the block under the pile is replaced, yet the pile's position must then be empty,
        // so the pile goes once its support does.
        level.m_7731_(floor, Blocks.f_50016_.m_49966_(), 3);

        assertTrue(level.m_8055_(floor.m_7494_()).m_60795_());
    }

    @Test
    void burningGrassAgesADayAtATimeAndSmoldersOutButThePurpleOneNeverDoes() {
        ServerLevel level = game.player.m_284548_();
        // A row left to the level's random ticks for 1000 ticks keeps its age: only the day-long
        // scheduled ticks age it.
        for (int z = 0; z < 32; z++) {
            level.m_7731_(new BlockPos(200, 64, z), ModBlocks.BURNING_GRASS.get().m_49966_(), 3);
        }
        for (int i = 0; i < 1000; i++) {
            game.server.tick();
        }
        for (int z = 0; z < 32; z++) {
            // Each of the 32 blocks must still equal the state it was placed with, and is then
            // removed.
            assertEquals(ModBlocks.BURNING_GRASS.get().m_49966_(), level.m_8055_(new BlockPos(200, 64, z)));
            level.m_7731_(new BlockPos(200, 64, z), Blocks.f_50016_.m_49966_(), 3);
        }

        BlockPos grass = new BlockPos(152, 64, 80);
        level.m_7731_(grass, ModBlocks.BURNING_GRASS.get().m_49966_(), 3);
        // Placing the grass must schedule a tick at its position, due 24000 ticks, one day, after
        // the level time read just after placing.
        long due = level.m_46467_() + 24000L;
        assertTrue(level.scheduledTicks().stream().anyMatch(tick -> tick.pos().equals(grass) && tick.dueTime() == due));

        // The scheduled tick is run by hand three times, each call reading the state the previous
        // one left. After three days the block must be BURNT_GRASS_VARIANT_4.
        for (int day = 1; day <= 3; day++) {
            BlockState state = level.m_8055_(grass);
            state.m_60734_().m_213897_(state, level, grass, level.m_213780_());
        }
        assertSame(ModBlocks.BURNT_GRASS_VARIANT_4.get(), level.m_8055_(grass).m_60734_());

        // The purple variant is set with AGE_DAYS 2 and ticked once. Its age must then read 0, so
        // it never advances toward burning out.
        BlockState purple = ModBlocks.BURNT_GRASS_BLOCK_PURPLE.get().m_49966_().m_61124_(BurningGrassBlock.AGE_DAYS, 2);
        level.m_7731_(grass, purple, 3);
        purple.m_60734_().m_213897_(purple, level, grass, level.m_213780_());
        assertEquals(0, level.m_8055_(grass).m_61143_(BurningGrassBlock.AGE_DAYS));
    }

    @Test
    void theBrazierTakesFuelThroughItsMenuThenBurnsWhatStandsInIt() {
        ServerLevel level = game.player.m_284548_();
        BlockPos brazier = place(ModBlocks.RITUAL_BRAZIER.get(), 156);

        use(brazier, ItemStack.f_41583_);
        RitualBrazierMenu menu = assertInstanceOf(RitualBrazierMenu.class, game.player.f_36096_);
        // playerSlot is the first of the menu's last nine slots, the same arithmetic as the chest
        // test.
        int playerSlot = menu.f_38839_.size() - 9;
        menu.m_38853_(playerSlot).m_5852_(new ItemStack(Items.f_42413_, 8));
        // The stack of 8 is moved from that slot into the brazier. After the menu closes and one
        // tick runs, the brazier must be LIT.
        menu.m_7648_(game.player, playerSlot);
        game.player.m_6915_();
        game.server.tick();
        assertTrue(level.m_8055_(brazier).m_61143_(RitualBrazierBlock.LIT));

        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        // The zombie stands at the brazier block's own centre, (156.5, 64, 80.5). Within 20 ticks
        // it must have lost health and be on fire.
        zombie.m_6034_(156.5, 64.0, 80.5);
        level.m_7967_(zombie);
        float health = zombie.m_21223_();
        for (int i = 0; i < 20; i++) {
            game.server.tick();
        }
        assertTrue(zombie.m_21223_() < health);
        assertTrue(zombie.m_6060_());
        zombie.m_146870_();
        level.m_7731_(brazier, Blocks.f_50016_.m_49966_(), 3);
    }

    @Test
    void theMagicLecternServesOneWitchAtATimeAndSpillsItsScrollWhenBroken() {
        BlockPos lectern = place(ModBlocks.MAGIC_LECTERN.get(), 160);
        // A second player named Rival opens the lectern first. While Rival's MagicLecternMenu is
        // open, the test player's use must be refused with the busy line.
        ServerPlayer rival = game.server.addPlayer("Rival", 0);
        rival.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(lectern), Direction.UP, lectern, false));
        assertInstanceOf(MagicLecternMenu.class, rival.f_36096_);

        assertEquals(List.of("Another witch is already using this Magic Lectern."), game.act(() -> use(lectern, ItemStack.f_41583_), 0));
        rival.m_6915_();

        ((MagicLecternBlockEntity) game.player.m_284548_().m_7702_(lectern)).m_6836_(MagicLecternBlockEntity.OUTPUT_SLOT, new ItemStack(Items.f_42415_));
        // A stack placed straight into OUTPUT_SLOT must spill within a block when the lectern is
        // broken. All drops found are then removed.
        game.player.destroyBlock(lectern);
        List<ItemEntity> spilled = game.player.m_284548_().m_45976_(ItemEntity.class, new AABB(lectern).m_82400_(1.0));
        assertTrue(spilled.stream().anyMatch(drop -> drop.m_32055_().m_41720_() == Items.f_42415_));
        spilled.forEach(ItemEntity::m_146870_);
    }
}
