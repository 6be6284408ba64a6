/*
 * Registers the /imode command tree when Forge raises its command-registration event. Each of the
 * four subcommands resolves the calling player from the command source and hands off to a private
 * helper. combat builds, enchants and equips a fixed armor-and-sword kit, then reapplies
 * progression attributes and refills health. books hands out a rite book, and damagelog echoes
 * DamageLogEvents' chat lines back to the caller. status reads zone, level, mana and attribute
 * values from the difficulty, progression and mana managers and sends them to that player's client
 * in one packet.
 */
package com.nortevia.debug;

import com.nortevia.difficulty.DifficultyZoneManager;
import com.nortevia.event.DamageLogEvents;
import com.nortevia.mana.AltarManaManager;
import com.nortevia.mana.ManaData;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.OpenStatusScreenS2CPacket;
import com.nortevia.progression.PlayerProgressionAttributes;
import com.nortevia.progression.PlayerProgressionBalance;
import com.nortevia.progression.PlayerProgressionData;
import com.nortevia.registry.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The annotation subscribes the static handler to the Forge event bus for mod id imode, so
 * onRegisterCommands runs without being registered by hand.
 */
@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IModeDebugCommands {
    private IModeDebugCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Only the combat and books subcommands are permission-gated (level 2); status and damagelog
        // are open to any player.
        event.getDispatcher().register(Commands.m_82127_("imode")
                .then(Commands.m_82127_("combat")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> {
                            // Every branch acts on the player behind the command source and
                            // returns 1 as its success count.
                            ServerPlayer player = context.getSource().m_81375_();
                            giveCombatDebugKit(player);
                            context.getSource().m_288197_(() -> Component.m_237113_("Granted iMode combat debug kit to " + player.m_36316_().getName())
                                    .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
                            return 1;
                        }))
                .then(Commands.m_82127_("status")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().m_81375_();
                            openStatusScreen(player);
                            return 1;
                        }))
                .then(Commands.m_82127_("books")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> {
                            ServerPlayer player = context.getSource().m_81375_();
                            giveRiteBooks(player);
                            context.getSource().m_288197_(() -> Component.m_237113_("Received iMode rite books 0 to 4.")
                                    .m_130940_(ChatFormatting.LIGHT_PURPLE), false);
                            return 1;
                        }))
                .then(Commands.m_82127_("damagelog")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().m_81375_();
                            // Each line goes out as its own message in list order; an empty list
                            // sends nothing but the command still returns 1.
                            for (Component line : DamageLogEvents.chatLines(player)) {
                                player.m_213846_(line);
                            }
                            return 1;
                        })));
    }

    /**
     * Hands over one RITE_BOOK_0 stack through giveOrDrop.
     */
    private static void giveRiteBooks(ServerPlayer player) {
        giveOrDrop(player, new ItemStack(ModItems.RITE_BOOK_0.get()));
    }

    /**
     * Every piece is enchanted before it is placed, and each of the five equipment slots is
     * overwritten with the new item rather than merged with what was there.
     */
    private static void giveCombatDebugKit(ServerPlayer player) {
        ItemStack helmet = new ItemStack(ModItems.CORRUPTED_HELMET.get());
        ItemStack chestplate = new ItemStack(ModItems.CORRUPTED_CHESTPLATE.get());
        ItemStack leggings = new ItemStack(ModItems.CORRUPTED_LEGGINGS.get());
        ItemStack boots = new ItemStack(ModItems.CORRUPTED_BOOTS.get());
        ItemStack sword = new ItemStack(ModItems.WITCH_SWORD.get());
        ItemStack food = new ItemStack(Items.f_42437_, 64);

        enchantBestArmor(helmet, EquipmentSlot.HEAD);
        enchantBestArmor(chestplate, EquipmentSlot.CHEST);
        enchantBestArmor(leggings, EquipmentSlot.LEGS);
        enchantBestArmor(boots, EquipmentSlot.FEET);
        enchantBestSword(sword);

        player.m_8061_(EquipmentSlot.HEAD, helmet);
        player.m_8061_(EquipmentSlot.CHEST, chestplate);
        player.m_8061_(EquipmentSlot.LEGS, leggings);
        player.m_8061_(EquipmentSlot.FEET, boots);
        player.m_8061_(EquipmentSlot.MAINHAND, sword);
        giveOrDrop(player, food);
        // Attributes are reapplied before the health refill, so health is set to the maximum that
        // includes the progression bonuses.
        PlayerProgressionAttributes.apply(player);
        player.m_21153_(player.m_21233_());
    }

    /**
     * Every armor piece gets the same four base enchantments; head adds two more and feet add
     * three more, while chest and legs keep only the base four.
     */
    private static void enchantBestArmor(ItemStack stack, EquipmentSlot slot) {
        stack.m_41663_(Enchantments.f_44965_, 4);
        stack.m_41663_(Enchantments.f_44986_, 3);
        stack.m_41663_(Enchantments.f_44962_, 1);
        stack.m_41663_(Enchantments.f_44972_, 3);
        if (slot == EquipmentSlot.HEAD) {
            stack.m_41663_(Enchantments.f_44970_, 3);
            stack.m_41663_(Enchantments.f_44971_, 1);
        }
        if (slot == EquipmentSlot.FEET) {
            stack.m_41663_(Enchantments.f_44967_, 4);
            stack.m_41663_(Enchantments.f_44973_, 3);
            stack.m_41663_(Enchantments.f_44976_, 3);
        }
    }

    private static void enchantBestSword(ItemStack stack) {
        stack.m_41663_(Enchantments.f_44977_, 5);
        stack.m_41663_(Enchantments.f_44983_, 3);
        stack.m_41663_(Enchantments.f_44981_, 2);
        stack.m_41663_(Enchantments.f_44982_, 3);
        stack.m_41663_(Enchantments.f_44980_, 2);
        stack.m_41663_(Enchantments.f_44986_, 3);
        stack.m_41663_(Enchantments.f_44962_, 1);
    }

    /**
     * If the inventory insert returns false, the same stack is passed to the drop call so the item
     * ends up at the player instead of being discarded.
     */
    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        if (!player.m_150109_().m_36054_(stack)) {
            player.m_36176_(stack, false);
        }
    }

    /**
     * Zone, level cap and nearest altar mana all come from the player's current block position, so
     * the cap shown belongs to where they stand, not to their own level.
     */
    private static void openStatusScreen(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        int zone = DifficultyZoneManager.getZone(level, player.m_20183_());
        int playerLevel = PlayerProgressionData.getLevel(player);
        int experience = PlayerProgressionData.getExperience(player);
        int experienceNeeded = PlayerProgressionData.getExperienceNeeded(player);
        int levelCap = PlayerProgressionBalance.levelCapForZone(zone);
        int mana = ManaData.get(player);
        int maxMana = ManaData.getMax(player);
        int nearestAltarMana = AltarManaManager.nearestStoredMana(level, player.m_20183_());

        // Arguments must stay in the order of the packet's constructor. The second-to-last
        // attribute is multiplied by 100 before sending, so 0.1 reaches the screen as 10.0. Values
        // are a snapshot taken when the command runs.
        IModeNetworking.sendToPlayer(player, new OpenStatusScreenS2CPacket(
                player.m_36316_().getName(),
                playerLevel,
                experience,
                experienceNeeded,
                zone,
                levelCap,
                PlayerProgressionBalance.xpPerInterval(zone),
                mana,
                maxMana,
                nearestAltarMana,
                player.m_21223_(),
                player.m_21133_(Attributes.f_22276_),
                player.m_21133_(Attributes.f_22284_),
                player.m_21133_(Attributes.f_22285_),
                player.m_21133_(Attributes.f_22281_),
                player.m_21133_(Attributes.f_22279_) * 100.0D,
                player.m_21133_(Attributes.f_22286_)));
    }
}
