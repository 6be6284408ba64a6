package com.nortevia.progression;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Applies iMode character-level bonuses through vanilla attributes.
 *
 * <p>
 * Player character levels can improve survivability, melee effectiveness,
 * armor, and movement independently from equipment. Each bonus uses a stable
 * modifier UUID so it can be removed and replaced cleanly when the player's
 * level changes.</p>
 */
public final class PlayerProgressionAttributes {
    // Prevent accidental instantiation of this shared utility class.
    private PlayerProgressionAttributes() {
    }

    // Stable UUIDs let iMode replace its own modifiers without touching equipment
    // bonuses or attribute modifiers from other sources.
    private static final UUID MAX_HEALTH_MODIFIER_ID = UUID.fromString("bd3df74f-624d-40d5-9ccb-cd6847f9f120");
    private static final UUID ATTACK_DAMAGE_MODIFIER_ID = UUID.fromString("2a7a1aac-eefe-4fd8-b7ce-6f759191ac90");
    private static final UUID ARMOR_MODIFIER_ID = UUID.fromString("a9c613cc-f794-47f0-ad1d-9af4a8fd202f");
    private static final UUID MOVEMENT_SPEED_MODIFIER_ID = UUID.fromString("ab2d3760-dd91-49c0-9f03-e36c093f17e8");

    /**
     * Applies level-based health, attack damage, armor, and movement modifiers.
     *
     * @param player server player whose progression attributes should be refreshed
     */
    public static void apply(ServerPlayer player) {
        // Goes through PlayerProgressionApi, so with progression off the bonuses follow the fixed
        // level.
        int level = PlayerProgressionApi.getLevel(player);

        // ADDITION adds flat amounts. Level 20 gives +5 max health, +1 attack damage and +2 armor.
        applyModifier(player.m_21051_(Attributes.f_22276_), MAX_HEALTH_MODIFIER_ID, "iMode level max health", PlayerProgressionBalance.maxHealthBonus(level), AttributeModifier.Operation.ADDITION);
        applyModifier(player.m_21051_(Attributes.f_22281_), ATTACK_DAMAGE_MODIFIER_ID, "iMode level attack damage", PlayerProgressionBalance.attackDamageBonus(level), AttributeModifier.Operation.ADDITION);
        applyModifier(player.m_21051_(Attributes.f_22284_), ARMOR_MODIFIER_ID, "iMode level armor", PlayerProgressionBalance.armorBonus(level), AttributeModifier.Operation.ADDITION);
        // MULTIPLY_BASE scales the base value. Level 40 gives 0.1, which is +10% of base movement
        // speed.
        applyModifier(player.m_21051_(Attributes.f_22279_), MOVEMENT_SPEED_MODIFIER_ID, "iMode level movement speed", PlayerProgressionBalance.movementSpeedMultiplier(level), AttributeModifier.Operation.MULTIPLY_BASE);

        // If the maximum health dropped, clamp any current health above the new maximum.
        if (player.m_21223_() > player.m_21233_()) {
            // This check must follow the modifiers, since the maximum only changes once the new
            // health modifier is in place.
            player.m_21153_(player.m_21233_());
        }
    }

    /**
     * Removes level-based progression attribute modifiers.
     *
     * @param player server player whose iMode attribute modifiers should be cleared
     */
    public static void remove(ServerPlayer player) {
        // Only the four iMode IDs are removed, so modifiers from equipment and other sources stay.
        removeModifier(player.m_21051_(Attributes.f_22276_), MAX_HEALTH_MODIFIER_ID);
        removeModifier(player.m_21051_(Attributes.f_22281_), ATTACK_DAMAGE_MODIFIER_ID);
        removeModifier(player.m_21051_(Attributes.f_22284_), ARMOR_MODIFIER_ID);
        removeModifier(player.m_21051_(Attributes.f_22279_), MOVEMENT_SPEED_MODIFIER_ID);
    }

    // Replaces this iMode-owned modifier deterministically so repeated refresh calls
    // never stack old bonuses with new bonuses.
    private static void applyModifier(
            AttributeInstance attribute,
            UUID id,
            String name,
            double amount,
            AttributeModifier.Operation operation
    ) {
        // Missing attributes are skipped without error.
        if (attribute == null) {
            return;
        }

        // Removal happens before the zero check, so a zero bonus still clears the old modifier.
        attribute.m_22120_(id);
        // Near-zero amounts, such as at level 0, leave no modifier at all rather than a zero one.
        if (Math.abs(amount) < 1.0E-6D) {
            return;
        }

        attribute.m_22125_(new AttributeModifier(id, name, amount, operation));
    }

    private static void removeModifier(AttributeInstance attribute, UUID id) {
        if (attribute != null) {
            attribute.m_22120_(id);
        }
    }
}
