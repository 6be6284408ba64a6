/*
 * Gives raised servants body-specific combat identities: a role, ability text and aura text for
 * display, plus the live effects behind them. tick runs each servant's periodic work. Every 20
 * ticks it stamps allied servants of the same owner with timed aura marks in their persistent
 * data, then rebuilds its own attribute modifiers and effects from the marks it carries. It then
 * runs sniffer, donkey or cat behaviour. The public hooks read the same marks to scale damage,
 * regeneration, attack interval and target range, and targetScore biases target choice by role;
 * marks are expiry times, so auras lapse on their own once no source re-stamps them.
 */
package com.nortevia.necromancy;

import com.nortevia.entity.MobAlignment;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;

public final class NecromancyServantIdentity {
    /**
     * Period, in each entity's own tick count, of aura emission and modifier refresh; it is also
     * the base of the 30-tick effect durations in refreshAuraModifiers.
     */
    private static final int AURA_REFRESH_TICKS = 20;
    /**
     * 20 × 2 + 10 = 50 ticks. A mark outlives two missed refreshes, so an ally that stays in range
     * never sees its aura lapse between emissions. An ally that leaves range keeps the aura for at
     * most 50 more ticks.
     */
    private static final long AURA_LINGER_TICKS = AURA_REFRESH_TICKS * 2L + 10L;

    /**
     * Each AURA_* key names a persistent-data long holding the game time until which the receiving
     * entity has that aura; active() compares it with the current time.
     */
    private static final String AURA_RABBIT = "iModeNecromancyAuraRabbitUntil";
    private static final String AURA_CHICKEN = "iModeNecromancyAuraChickenUntil";
    private static final String AURA_SHEEP = "iModeNecromancyAuraSheepUntil";
    private static final String AURA_PIG = "iModeNecromancyAuraPigUntil";
    private static final String AURA_CAT = "iModeNecromancyAuraCatUntil";
    private static final String AURA_COW = "iModeNecromancyAuraCowUntil";
    private static final String AURA_MOOSHROOM = "iModeNecromancyAuraMooshroomUntil";
    private static final String AURA_MULE = "iModeNecromancyAuraMuleUntil";
    private static final String AURA_HORSE = "iModeNecromancyAuraHorseUntil";
    private static final String AURA_CAMEL = "iModeNecromancyAuraCamelUntil";
    private static final String AURA_AXOLOTL = "iModeNecromancyAuraAxolotlUntil";
    private static final String AURA_DOLPHIN = "iModeNecromancyAuraDolphinUntil";
    private static final String AURA_TURTLE = "iModeNecromancyAuraTurtleUntil";
    private static final String AURA_SQUID = "iModeNecromancyAuraSquidUntil";
    private static final String AURA_STRIDER = "iModeNecromancyAuraStriderUntil";
    private static final String AURA_SNIFFER = "iModeNecromancyAuraSnifferUntil";
    private static final String AURA_SNOW_GOLEM = "iModeNecromancyAuraSnowGolemUntil";
    private static final String AURA_TRADER = "iModeNecromancyAuraTraderUntil";
    private static final String AURA_AQUATIC_SHOAL = "iModeNecromancyAuraAquaticShoalUntil";
    /**
     * Scout expiry time and, under AURA_SCOUT_BONUS, the extra target range in blocks.
     * markScoutNearby writes both, and aggressiveTargetRange deletes the bonus once the expiry has
     * passed.
     */
    private static final String AURA_SCOUT = "iModeNecromancyAuraScoutUntil";
    private static final String AURA_SCOUT_BONUS = "iModeNecromancyAuraScoutBonus";

    /**
     * Sniffer taunt scheduling: the game time when the next taunt window may open, and the end of
     * the current window.
     */
    private static final String SNIFFER_TAUNT_NEXT = "iModeNecromancySnifferTauntNext";
    private static final String SNIFFER_TAUNT_UNTIL = "iModeNecromancySnifferTauntUntil";
    /**
     * Game time before which the donkey cannot kick again.
     */
    private static final String DONKEY_KICK_NEXT = "iModeNecromancyDonkeyKickNext";

    /**
     * Fixed ids let setModifier and removeModifier find, replace or remove exactly the modifier
     * this class added. Each aura has its own id, so auras on the same attribute stack instead of
     * overwriting each other.
     */
    private static final UUID CHICKEN_DAMAGE_UUID = UUID.fromString("9c8c3fb5-98ee-4ae4-a61f-2a3069196f01");
    private static final UUID SHEEP_ARMOR_UUID = UUID.fromString("9c8c3fb5-98ee-4ae4-a61f-2a3069196f02");
    private static final UUID PIG_SPEED_UUID = UUID.fromString("9c8c3fb5-98ee-4ae4-a61f-2a3069196f03");
    private static final UUID MULE_SPEED_UUID = UUID.fromString("9c8c3fb5-98ee-4ae4-a61f-2a3069196f04");
    private static final UUID MULE_STEP_UUID = UUID.fromString("9c8c3fb5-98ee-4ae4-a61f-2a3069196f05");
    private static final UUID HORSE_SPEED_UUID = UUID.fromString("9c8c3fb5-98ee-4ae4-a61f-2a3069196f06");
    private static final UUID SNIFFER_AURA_ARMOR_UUID = UUID.fromString("9c8c3fb5-98ee-4ae4-a61f-2a3069196f07");
    private static final UUID SNIFFER_AURA_KB_UUID = UUID.fromString("9c8c3fb5-98ee-4ae4-a61f-2a3069196f08");
    private static final UUID SNIFFER_SELF_HEALTH_UUID = UUID.fromString("9c8c3fb5-98ee-4ae4-a61f-2a3069196f09");
    private static final UUID SNIFFER_SELF_ARMOR_UUID = UUID.fromString("9c8c3fb5-98ee-4ae4-a61f-2a3069196f0a");
    private static final UUID SNIFFER_SELF_KB_UUID = UUID.fromString("9c8c3fb5-98ee-4ae4-a61f-2a3069196f0b");
    private static final UUID AQUATIC_SPEED_UUID = UUID.fromString("9c8c3fb5-98ee-4ae4-a61f-2a3069196f0c");

    /**
     * Broad fighting category that role() derives from the body type; it drives targetScore's bias
     * and the assassin damage bonus.
     */
    public enum CombatRole {
        INFANTRY("Infantry"),
        BRUISER("Bruiser"),
        TANK("Tank"),
        DEFENDER("Defender"),
        ASSASSIN("Assassin"),
        RANGED("Ranged Soldier"),
        ARTILLERY("Artillery"),
        CONTROLLER("Controller"),
        SUPPORT("Support"),
        SWARM("Swarm"),
        DISRUPTOR("Disruptor"),
        BOSS("Boss");

        /**
         * Human-readable label returned by display(), separate from the constant name.
         */
        private final String display;

        CombatRole(String display) {
            this.display = display;
        }

        public String display() {
            return display;
        }
    }

    /**
     * Descriptive bundle for one body type. For bodies with no aura, aura is an empty string
     * rather than null, and hasAura treats that as none.
     */
    public record Identity(CombatRole role, String ability, String aura) {
        public boolean hasAura() {
            return aura != null && !aura.isBlank();
        }
    }

    private NecromancyServantIdentity() {
    }

    /**
     * Assembles the identity from the three independent switch lookups, so it holds no state of
     * its own.
     */
    public static Identity identity(NecromancyBodyType body) {
        return new Identity(role(body), ability(body), aura(body));
    }

    /**
     * Per-tick entry point for a raised servant. Non-servants and servants flagged feral are
     * ignored entirely, so they neither emit auras nor refresh their own modifiers.
     */
    public static void tick(ServerLevel level, Mob servant) {
        if (!NecromancyServantData.isServant(servant) || servant.getPersistentData().m_128471_("iModeNecromancyFeral")) return;
        NecromancyBodyType body = bodyType(servant);

        // Every 20th tick of this servant: first mark allies with this body's aura, then recompute
        // this servant's own modifiers from whatever marks it currently carries.
        if (servant.f_19797_ % AURA_REFRESH_TICKS == 0) {
            emitAura(level, servant, body);
            refreshAuraModifiers(level, servant);
        }

        // Body behaviours are called every tick; each handler applies its own cadence or cooldown.
        switch (body) {
            case SNIFFER -> tickSniffer(level, servant);
            case DONKEY -> tickDonkeyKick(level, servant);
            case CAT -> tickCatSentinel(level, servant);
            default -> {
            }
        }
    }

    /**
     * Minions only receive aura effects. They refresh modifiers from marks placed on them but
     * never emit an aura or run body behaviours.
     */
    public static void tickMinion(ServerLevel level, LivingEntity minion) {
        if (!NecromancyServantData.isServantMinion(minion)) return;
        if (minion.f_19797_ % AURA_REFRESH_TICKS == 0) refreshAuraModifiers(level, minion);
    }

    /**
     * Turns aura marks into attribute modifiers and effects. Each setModifier call either adds or
     * removes, so an aura whose mark has expired is taken off at the next refresh. With a 20-tick
     * refresh, removal can lag expiry by up to 20 ticks.
     */
    private static void refreshAuraModifiers(ServerLevel level, LivingEntity servant) {
        long now = level.m_46467_();

        // A MULTIPLY_TOTAL of 0.05 scales final attack damage by 1.05; for example, 6.0 becomes
        // 6.3.
        setModifier(servant, Attributes.f_22281_, CHICKEN_DAMAGE_UUID, "Raised chicken flock tempo", 0.05,
                AttributeModifier.Operation.MULTIPLY_TOTAL, active(servant, AURA_CHICKEN, now));
        setModifier(servant, Attributes.f_22284_, SHEEP_ARMOR_UUID, "Raised sheep wool guard", 2.0,
                AttributeModifier.Operation.ADDITION, active(servant, AURA_SHEEP, now));
        setModifier(servant, Attributes.f_22279_, PIG_SPEED_UUID, "Raised pig pursuit", 0.08,
                AttributeModifier.Operation.MULTIPLY_TOTAL, active(servant, AURA_PIG, now));
        // Pig and mule speed use separate ids and are both MULTIPLY_TOTAL, so together they
        // compound: 1.08 × 1.08 ≈ 1.166 of normal speed.
        setModifier(servant, Attributes.f_22279_, MULE_SPEED_UUID, "Raised mule sure-footed formation", 0.08,
                AttributeModifier.Operation.MULTIPLY_TOTAL, active(servant, AURA_MULE, now));
        setModifier(servant, ForgeMod.STEP_HEIGHT_ADDITION.get(), MULE_STEP_UUID,
                "Raised mule sure-footed step", 0.5, AttributeModifier.Operation.ADDITION, active(servant, AURA_MULE, now));
        // An entity that is not a Mob has no target here and always counts as out of combat. A Mob
        // counts as out of combat only while it has no living target.
        boolean outOfCombat = !(servant instanceof Mob mob)
                || mob.m_5448_() == null || !mob.m_5448_().m_6084_();
        // Together with pig and mule, this gives up to 1.08 × 1.08 × 1.12 ≈ 1.306 times speed
        // while idle.
        setModifier(servant, Attributes.f_22279_, HORSE_SPEED_UUID, "Raised horse marching pace", 0.12,
                AttributeModifier.Operation.MULTIPLY_TOTAL, active(servant, AURA_HORSE, now) && outOfCombat);
        setModifier(servant, Attributes.f_22284_, SNIFFER_AURA_ARMOR_UUID, "Raised sniffer ancient stability armor", 2.0,
                AttributeModifier.Operation.ADDITION, active(servant, AURA_SNIFFER, now));
        setModifier(servant, Attributes.f_22278_, SNIFFER_AURA_KB_UUID, "Raised sniffer ancient stability", 0.20,
                AttributeModifier.Operation.ADDITION, active(servant, AURA_SNIFFER, now));
        // Shoal speed needs both a live mark and being in water. Leaving water removes it at the
        // next refresh even if the mark is still fresh.
        setModifier(servant, Attributes.f_22279_, AQUATIC_SPEED_UUID, "Raised aquatic shoal movement", 0.12,
                AttributeModifier.Operation.MULTIPLY_TOTAL, active(servant, AURA_AQUATIC_SHOAL, now) && servant.m_20072_());

        // Effects last 30 ticks and are reapplied every 20, so they overlap by 10 ticks and stay
        // continuous while the aura holds. After the mark expires, the last effect runs out within
        // 30 ticks.
        if (active(servant, AURA_RABBIT, now)) {
            servant.m_7292_(new MobEffectInstance(MobEffects.f_19603_, AURA_REFRESH_TICKS + 10, 0, false, true, true));
        }
        if (active(servant, AURA_STRIDER, now)) {
            servant.m_7292_(new MobEffectInstance(MobEffects.f_19607_, AURA_REFRESH_TICKS + 10, 0, false, true, true));
        }
        // Dolphin's aura is only applied while the receiver is in water, even with a live mark.
        if (active(servant, AURA_DOLPHIN, now) && servant.m_20072_()) {
            servant.m_7292_(new MobEffectInstance(MobEffects.f_19593_, AURA_REFRESH_TICKS + 10, 0, false, true, true));
        }
    }

    /**
     * Maps the source's body to an aura radius and tag; bodies without a case emit nothing. The
     * radius is the horizontal half-width of the search box in alliedServants.
     */
    private static void emitAura(ServerLevel level, Mob source, NecromancyBodyType body) {
        switch (body) {
            case CAT -> markNearby(level, source, 10.0, AURA_CAT);
            case SNIFFER -> markNearby(level, source, 12.0, AURA_SNIFFER);
            case RABBIT -> markNearby(level, source, 12.0, AURA_RABBIT);
            case CHICKEN -> markNearby(level, source, 10.0, AURA_CHICKEN);
            case SHEEP -> markNearby(level, source, 12.0, AURA_SHEEP);
            case PIG -> markNearby(level, source, 12.0, AURA_PIG);
            case COW -> markNearby(level, source, 12.0, AURA_COW);
            case MOOSHROOM -> markNearby(level, source, 12.0, AURA_MOOSHROOM);
            case MULE -> markNearby(level, source, 12.0, AURA_MULE);
            case HORSE -> markNearby(level, source, 14.0, AURA_HORSE);
            case CAMEL -> markNearby(level, source, 12.0, AURA_CAMEL);
            case AXOLOTL -> markNearby(level, source, 12.0, AURA_AXOLOTL);
            case DOLPHIN -> markNearby(level, source, 14.0, AURA_DOLPHIN);
            case TURTLE -> markNearby(level, source, 10.0, AURA_TURTLE);
            case SQUID -> markNearby(level, source, 12.0, AURA_SQUID);
            case STRIDER -> markNearby(level, source, 12.0, AURA_STRIDER);
            case SNOW_GOLEM -> markNearby(level, source, 12.0, AURA_SNOW_GOLEM);
            case WANDERING_TRADER -> markNearby(level, source, 12.0, AURA_TRADER);
            // All four small aquatic bodies share one shoal tag. Several fish sources therefore
            // refresh the same expiry rather than stacking.
            case COD, SALMON, TROPICAL_FISH, TADPOLE -> markNearby(level, source, 10.0, AURA_AQUATIC_SHOAL);
            // Scout sources carry a range bonus instead of a plain tag. The owl's bonus is 12 at
            // night and 7 otherwise.
            case BAT -> markScoutNearby(level, source, 16.0, 8);
            case CROW, PARROT -> markScoutNearby(level, source, 16.0, 6);
            case TINY_CUTE_OWL -> markScoutNearby(level, source, 18.0, level.m_46462_() ? 12 : 7);
            case GLOW_SQUID -> markScoutNearby(level, source, 14.0, 7);
            default -> {
            }
        }
    }

    /**
     * Stamps each allied servant in range with an expiry 50 ticks ahead. Later emissions overwrite
     * it with a later time, so several sources of the same aura never stack.
     */
    private static void markNearby(ServerLevel level, LivingEntity source, double radius, String auraTag) {
        long until = level.m_46467_() + AURA_LINGER_TICKS;
        for (LivingEntity ally : alliedServants(level, source, radius)) {
            ally.getPersistentData().m_128356_(auraTag, until);
        }
    }

    /**
     * Scout bonuses do not stack: the strongest active nearby source wins.
     */
    private static void markScoutNearby(ServerLevel level, LivingEntity source, double radius, int bonus) {
        // A bonus is written when the ally has no live scout mark or the new value is larger. With
        // a bat (8) and a crow (6) nearby, the ally ends up with 8 whichever pulses first.
        long until = level.m_46467_() + AURA_LINGER_TICKS;
        for (LivingEntity ally : alliedServants(level, source, radius)) {
            CompoundTag data = ally.getPersistentData();
            if (!active(ally, AURA_SCOUT, level.m_46467_()) || bonus > data.m_128451_(AURA_SCOUT_BONUS)) {
                data.m_128405_(AURA_SCOUT_BONUS, bonus);
            }
            // The expiry is extended by every scout source, even one whose bonus was not written.
            data.m_128356_(AURA_SCOUT, until);
        }
    }

    /**
     * Box search rather than a sphere: the radius applies horizontally, and max(6, radius / 2)
     * vertically around the source's bounding box. A radius of 12 gives ±6, 16 gives ±8 and 18
     * gives ±9. Only living servant combatants sharing the source's owner qualify.
     */
    private static List<LivingEntity> alliedServants(ServerLevel level, LivingEntity source, double radius) {
        AABB area = source.m_20191_().m_82377_(radius, Math.max(6.0, radius * 0.5), radius);
        return level.m_6443_(LivingEntity.class, area,
                candidate -> candidate.m_6084_() && NecromancyServantData.isServantCombatant(candidate)
                        && NecromancyServantData.haveSameOwner(source, candidate));
    }

    /**
     * Runs every 10 ticks. Each living, non-allied Creeper within 8 blocks loses its target, stops
     * being aggressive and is sent 6 blocks farther from the cat at speed 1.25.
     */
    private static void tickCatSentinel(ServerLevel level, Mob cat) {
        if (cat.f_19797_ % 10 != 0) return;
        for (Creeper creeper : level.m_45976_(Creeper.class, cat.m_20191_().m_82400_(8.0))) {
            if (!creeper.m_6084_() || NecromancyServantData.isNecromancyAlly(cat, creeper)) continue;
            creeper.m_6710_(null);
            creeper.m_21561_(false);
            Vec3 away = creeper.m_20182_().m_82546_(cat.m_20182_());
            // If the creeper stands exactly on the cat, the offset cannot be normalised, so a +X
            // direction is used instead.
            if (away.m_82556_() < 0.001) away = new Vec3(1.0, 0.0, 0.0);
            Vec3 destination = creeper.m_20182_().m_82549_(away.m_82541_().m_82490_(6.0));
            creeper.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 1.25);
            // The 40-tick test only passes on runs that already passed the 10-tick test, so
            // particles show on every fourth pass.
            if (cat.f_19797_ % 40 == 0) {
                level.m_8767_(ParticleTypes.f_123762_, creeper.m_20185_(), creeper.m_20227_(0.6), creeper.m_20189_(),
                        4, 0.2, 0.25, 0.2, 0.01);
            }
        }
    }

    private static void tickDonkeyKick(ServerLevel level, Mob donkey) {
        long now = level.m_46467_();
        CompoundTag data = donkey.getPersistentData();
        // Returns while the stored next-kick time is still in the future.
        if (data.m_128454_(DONKEY_KICK_NEXT) > now) return;

        Vec3 look = donkey.m_20154_();
        Vec3 horizontalLook = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // A look vector pointing straight up or down has no horizontal facing, so no rear can be
        // defined and the kick is skipped.
        if (horizontalLook.m_82556_() < 0.001) return;
        Vec3 kickFacing = horizontalLook.m_82541_();

        // Only the donkey's own target or mobs attacking it, standing behind it, can be kicked.
        LivingEntity victim = level.m_6443_(LivingEntity.class, donkey.m_20191_().m_82400_(2.4),
                candidate -> candidate != donkey && candidate.m_6084_()
                        && NecromancyServantEvents.isValidCommandedServantTarget(donkey, candidate)
                        && (candidate == donkey.m_5448_()
                        || (candidate instanceof Mob hostile && hostile.m_5448_() == donkey)))
                .stream()
                .filter(candidate -> {
                    // The dot product of the unit horizontal offset with the facing is below -0.15
                    // only for candidates behind the donkey. Directly behind gives -1, while
                    // directly beside gives 0 and is rejected, so the rear cone is slightly
                    // narrower than a half-plane.
                    Vec3 offset = candidate.m_20182_().m_82546_(donkey.m_20182_());
                    Vec3 horizontal = new Vec3(offset.f_82479_, 0.0, offset.f_82481_);
                    return horizontal.m_82556_() > 0.001
                            && horizontal.m_82541_().m_82526_(kickFacing) < -0.15;
                })
                .min(Comparator.comparingDouble(donkey::m_20280_))
                .orElse(null);
        if (victim == null) return;
        // The 60-tick cooldown starts only once a victim is found. It is set before the hit, so a
        // hit that fails to land still uses up the kick.
        data.m_128356_(DONKEY_KICK_NEXT, now + 60L);
        double base = donkey.m_21133_(Attributes.f_22281_);
        // Damage is 1.5 × attack damage, but at least 4: attack 2 gives 4, and attack 6 gives 9.
        float damage = (float) Math.max(4.0, base * 1.5);
        if (victim.m_6469_(donkey.m_269291_().m_269333_(donkey), damage)) {
            Vec3 away = victim.m_20182_().m_82546_(donkey.m_20182_());
            // Knockback pushes opposite to the given x and z, so negating the offset sends the
            // victim away from the donkey. Knockback and particles follow only a hit that landed.
            victim.m_147240_(1.35, -away.f_82479_, -away.f_82481_);
            level.m_8767_(ParticleTypes.f_123797_, victim.m_20185_(), victim.m_20227_(0.6), victim.m_20189_(),
                    10, 0.35, 0.35, 0.35, 0.12);
        }
    }

    /**
     * Checks the permanent self modifiers every tick, which changes nothing once they are present.
     * It then runs the taunt cycle unless the stance is passive; while passive, the cycle timers
     * do not advance.
     */
    private static void tickSniffer(ServerLevel level, Mob sniffer) {
        ensureSnifferIdentity(sniffer);
        if (NecromancyCommandState.fromEntity(sniffer).combatStance() == NecromancyCombatStance.PASSIVE) return;

        long now = level.m_46467_();
        CompoundTag data = sniffer.getPersistentData();

        // Every 240 ticks a 120-tick taunt window opens, so the sniffer taunts half the time. The
        // first run starts a window at once, because an unset next time reads as zero.
        if (data.m_128454_(SNIFFER_TAUNT_NEXT) <= now) {
            data.m_128356_(SNIFFER_TAUNT_NEXT, now + 240L);
            data.m_128356_(SNIFFER_TAUNT_UNTIL, now + 120L);
            level.m_8767_(ParticleTypes.f_235902_, sniffer.m_20185_(), sniffer.m_20227_(0.7), sniffer.m_20189_(),
                    1, 0.0, 0.0, 0.0, 0.0);
        }

        // Inside the window, enemies are pulled every 10 ticks from a box reaching 14 blocks
        // horizontally and 7 vertically.
        if (data.m_128454_(SNIFFER_TAUNT_UNTIL) <= now || sniffer.f_19797_ % 10 != 0) return;
        for (Mob enemy : level.m_45976_(Mob.class, sniffer.m_20191_().m_82377_(14.0, 7.0, 14.0))) {
            if (!enemy.m_6084_() || enemy == sniffer || NecromancyServantData.isNecromancyAlly(sniffer, enemy)) continue;
            if (!isTauntableEnemy(enemy, sniffer)) continue;
            // Each taunted enemy gets the sniffer as both its last attacker and its target, and is
            // marked aggressive.
            enemy.m_6703_(sniffer);
            enemy.m_6710_(sniffer);
            enemy.m_21561_(true);
        }
    }

    /**
     * Adds three permanent self modifiers once while keeping the health fraction. At 10 of 20
     * health the ratio is 0.5; the MULTIPLY_TOTAL of 2.0 triples max health to 60, and health is
     * set to 30. The rescale runs only on the call that actually added the health modifier, so
     * later ticks leave health alone.
     */
    private static void ensureSnifferIdentity(Mob sniffer) {
        AttributeInstance maxHealth = sniffer.m_21051_(Attributes.f_22276_);
        float oldMax = sniffer.m_21233_();
        // A non-positive max health gives a ratio of 1, avoiding a division by zero. Otherwise the
        // fraction is clamped to 0..1.
        float ratio = oldMax <= 0.0F ? 1.0F : Mth.m_14036_(sniffer.m_21223_() / oldMax, 0.0F, 1.0F);
        boolean addedHealth = ensurePermanentModifier(maxHealth, SNIFFER_SELF_HEALTH_UUID,
                "Raised sniffer fortress health", 2.0, AttributeModifier.Operation.MULTIPLY_TOTAL);
        ensurePermanentModifier(sniffer.m_21051_(Attributes.f_22284_), SNIFFER_SELF_ARMOR_UUID,
                "Raised sniffer fortress armor", 8.0, AttributeModifier.Operation.ADDITION);
        ensurePermanentModifier(sniffer.m_21051_(Attributes.f_22278_), SNIFFER_SELF_KB_UUID,
                "Raised sniffer fortress stability", 0.75, AttributeModifier.Operation.ADDITION);
        // Health is never set below 1, so the rescale cannot kill the sniffer.
        if (addedHealth) sniffer.m_21153_(Math.max(1.0F, sniffer.m_21233_() * ratio));
    }

    /**
     * Returns true only when it added the modifier. A missing attribute, or an id already present,
     * gives false and no change, so repeated calls are harmless.
     */
    private static boolean ensurePermanentModifier(AttributeInstance instance, UUID uuid, String name,
                                                   double amount, AttributeModifier.Operation operation) {
        if (instance == null || instance.m_22111_(uuid) != null) return false;
        instance.m_22125_(new AttributeModifier(uuid, name, amount, operation));
        return true;
    }

    /**
     * Any mob that is hostile by type or by alignment qualifies. Any other mob qualifies only
     * while it targets an ally of the sniffer or the sniffer's owner.
     */
    private static boolean isTauntableEnemy(Mob enemy, LivingEntity sniffer) {
        if (enemy instanceof Enemy || MobAlignment.isEvil(enemy)) return true;
        LivingEntity target = enemy.m_5448_();
        return target != null && (NecromancyServantData.isNecromancyAlly(sniffer, target)
                || NecromancyServantData.isOwner(sniffer, target));
    }

    /**
     * Multiplies up to three bonuses together; non-positive damage and non-servant attackers pass
     * through unchanged. For example, a swarm attacker counting 5 same-body servants within 6
     * blocks gets 1 + min(0.35, 4 × 0.05) = 1.20, so 10 damage becomes 12. The 0.35 cap is reached
     * at a count of 8.
     */
    public static float modifyOutgoingDamage(LivingEntity attacker, LivingEntity victim, float amount) {
        if (amount <= 0.0F || !NecromancyServantData.isServantCombatant(attacker)) return amount;
        NecromancyBodyType body = bodyType(attacker);
        double multiplier = 1.0;

        // The frog bonus doubles damage against Slime and Magma Cube victims.
        if (body == NecromancyBodyType.FROG && (victim instanceof Slime || victim instanceof MagmaCube)) {
            multiplier *= 2.0;
        }
        if (isSwarmBody(body)) {
            int allies = countNearbySameBody(attacker, body, 6.0);
            multiplier *= 1.0 + Math.min(0.35, Math.max(0, allies - 1) * 0.05);
        }
        // Assassins get ×1.25 against victims at or below 35% of max health, for example 7 of 20.
        if (role(body) == CombatRole.ASSASSIN && victim.m_21223_() <= victim.m_21233_() * 0.35F) {
            multiplier *= 1.25;
        }
        return (float) Math.max(0.0, amount * multiplier);
    }

    /**
     * Applies on-hit effects from the snow golem aura and from the attacker's own body.
     */
    public static void afterSuccessfulHit(LivingEntity attacker, LivingEntity victim) {
        // Only hits by servant combatants on still-living victims apply effects.
        if (!NecromancyServantData.isServantCombatant(attacker) || !victim.m_6084_()) return;
        NecromancyBodyType body = bodyType(attacker);
        // The snow-golem aura adds 40 ticks of amplifier-0 slowness. A snow golem attacker also
        // applies its own 60 ticks at amplifier 1 below, so one hit can carry both.
        if (attacker.m_9236_() instanceof ServerLevel level
                && active(attacker, AURA_SNOW_GOLEM, level.m_46467_())) {
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                    40, 0, false, true, true));
        }
        switch (body) {
            case SNOW_GOLEM -> victim.m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_, 60, 1, false, true, true));
            case SPIDER -> victim.m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_, 40, 0, false, true, true));
            case CAVE_SPIDER -> victim.m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_, 50, 0, false, true, true));
            case GOAT -> {
                Vec3 away = victim.m_20182_().m_82546_(attacker.m_20182_());
                // Negating the offset pushes the victim away from the goat with strength 0.8.
                victim.m_147240_(0.8, -away.f_82479_, -away.f_82481_);
            }
            default -> {
            }
        }
    }

    /**
     * Applies multiplicative reductions by damage tag and live aura, to any entity carrying marks;
     * off a server level the amount is returned unchanged. A projectile with camel, turtle, squid
     * and sniffer auras gives 0.90 × 0.85 × 0.80 × 0.90 = 0.5508, so 10 becomes about 5.5. An
     * explosion with cat and sniffer auras gives 0.70 × 0.90 = 0.63.
     */
    public static float modifyIncomingDamage(LivingEntity servant, DamageSource source, float amount) {
        if (amount <= 0.0F || !(servant.m_9236_() instanceof ServerLevel level)) return amount;
        long now = level.m_46467_();
        double multiplier = 1.0;

        if (source.m_269533_(DamageTypeTags.f_268415_) && active(servant, AURA_CAT, now)) multiplier *= 0.70;
        if (source.m_269533_(DamageTypeTags.f_268524_)) {
            if (active(servant, AURA_CAMEL, now)) multiplier *= 0.90;
            if (active(servant, AURA_TURTLE, now)) multiplier *= 0.85;
            if (active(servant, AURA_SQUID, now)) multiplier *= 0.80;
        }
        // A source carrying both tags is reduced by the sniffer aura only once, not twice.
        if ((source.m_269533_(DamageTypeTags.f_268415_) || source.m_269533_(DamageTypeTags.f_268524_))
                && active(servant, AURA_SNIFFER, now)) {
            multiplier *= 0.90;
        }
        return (float) Math.max(0.0, amount * multiplier);
    }

    /**
     * The rabbit aura quarters the fall multiplier, so 1.0 becomes 0.25.
     */
    public static float modifyFallDamageMultiplier(LivingEntity servant, float multiplier) {
        if (!(servant.m_9236_() instanceof ServerLevel level)) return multiplier;
        return active(servant, AURA_RABBIT, level.m_46467_()) ? multiplier * 0.25F : multiplier;
    }

    /**
     * Multiplies four aura factors and caps the product at 2.0. Cow and mooshroom together give
     * 1.375. All four give about 2.37, which is capped to 2.0.
     */
    public static double regenerationMultiplier(LivingEntity servant) {
        if (!(servant.m_9236_() instanceof ServerLevel level)) return 1.0;
        long now = level.m_46467_();
        double multiplier = 1.0;
        if (active(servant, AURA_COW, now)) multiplier *= 1.10;
        if (active(servant, AURA_MOOSHROOM, now)) multiplier *= 1.25;
        if (active(servant, AURA_AXOLOTL, now)) multiplier *= 1.50;
        if (active(servant, AURA_TRADER, now)) multiplier *= 1.15;
        return Math.min(2.0, multiplier);
    }

    /**
     * The chicken aura shortens the interval by 15%, rounded down, with a floor of 8 ticks. 20
     * becomes 17, while 9 would become 7 and is raised to 8.
     */
    public static int fallbackAttackInterval(LivingEntity servant, int baseTicks) {
        if (!(servant.m_9236_() instanceof ServerLevel level)) return baseTicks;
        return active(servant, AURA_CHICKEN, level.m_46467_())
                ? Math.max(8, Mth.m_14107_(baseTicks * 0.85)) : baseTicks;
    }

    /**
     * While the scout mark is live, adds the stored bonus to the base range: 16 + 8 = 24 blocks.
     * Once the mark expires, the stale bonus is deleted and the base range is returned; a negative
     * stored bonus counts as zero.
     */
    public static double aggressiveTargetRange(LivingEntity servant, double baseRange) {
        if (!(servant.m_9236_() instanceof ServerLevel level)) return baseRange;
        CompoundTag data = servant.getPersistentData();
        if (!active(servant, AURA_SCOUT, level.m_46467_())) {
            data.m_128473_(AURA_SCOUT_BONUS);
            return baseRange;
        }
        return baseRange + Math.max(0, data.m_128451_(AURA_SCOUT_BONUS));
    }

    /**
     * Starts from minus the distance, so nearer candidates score higher, then adds a role bias. An
     * assassin at distance 10 facing a target on 25% health scores -10 + 0.75 × 24 = 8, or 16 if
     * the target is a ranged attacker. Artillery at distance 20 scores -20 + min(8, 7) = -13. A
     * boss against a 100-max-health target adds 4.
     */
    public static double targetScore(Mob servant, LivingEntity candidate, double distanceSqr) {
        NecromancyBodyType body = bodyType(servant);
        CombatRole role = role(body);
        double distance = Math.sqrt(Math.max(0.0, distanceSqr));
        double score = -distance;

        switch (role) {
            case ASSASSIN -> {
                // Zero or negative max health counts as full health, avoiding a division by zero.
                double healthRatio = candidate.m_21233_() <= 0.0F
                        ? 1.0 : candidate.m_21223_() / candidate.m_21233_();
                score += (1.0 - healthRatio) * 24.0;
                if (candidate instanceof RangedAttackMob) score += 8.0;
            }
            case TANK, DEFENDER -> {
                // Tanks and defenders add 20 for a mob whose current target is an allied servant.
                if (candidate instanceof Mob mob && mob.m_5448_() != null
                        && NecromancyServantData.isNecromancyAlly(servant, mob.m_5448_())) score += 20.0;
            }
            case DISRUPTOR -> {
                if (isCaster(candidate)) score += 18.0;
            }
            // Ranged roles soften the distance penalty by 0.35 per block, up to 8, so distant
            // targets lose less.
            case ARTILLERY, RANGED -> score += Math.min(8.0, distance * 0.35);
            case BOSS -> score += candidate.m_21233_() * 0.04;
            case SWARM -> score += sharedTargetBonus(servant, candidate);
            default -> {
            }
        }
        return score;
    }

    /**
     * Classifies by entity type through bodyTypeForEntity rather than stored data, so it also
     * works on non-servant enemies. Unrecognised types are not casters.
     */
    private static boolean isCaster(LivingEntity entity) {
        NecromancyBodyType body = bodyTypeForEntity(entity);
        return body == NecromancyBodyType.WITCH || body == NecromancyBodyType.EVOKER
                || body == NecromancyBodyType.ILLUSIONER || body == NecromancyBodyType.BLAZE
                || body == NecromancyBodyType.SHULKER || body == NecromancyBodyType.WITCH_GNOME;
    }

    /**
     * Adds 3 for each other servant of the same owner within 10 blocks that already targets the
     * candidate, stopping at 15, which is five allies.
     */
    private static double sharedTargetBonus(Mob servant, LivingEntity candidate) {
        double bonus = 0.0;
        for (Mob ally : servant.m_9236_().m_45976_(Mob.class, servant.m_20191_().m_82400_(10.0))) {
            if (ally == servant || !NecromancyServantData.isServant(ally)
                    || !NecromancyServantData.haveSameOwner(servant, ally)
                    || ally.m_5448_() != candidate) continue;
            bonus += 3.0;
            if (bonus >= 15.0) break;
        }
        return bonus;
    }

    /**
     * Counts living combatant servants of the same owner and body inside the box. The caller
     * subtracts one before scaling, so a count of 1 gives no bonus.
     */
    private static int countNearbySameBody(LivingEntity servant, NecromancyBodyType body, double radius) {
        int count = 0;
        for (LivingEntity ally : servant.m_9236_().m_45976_(LivingEntity.class, servant.m_20191_().m_82400_(radius))) {
            if (ally.m_6084_() && NecromancyServantData.isServantCombatant(ally)
                    && NecromancyServantData.haveSameOwner(servant, ally)
                    && bodyType(ally) == body) count++;
        }
        return count;
    }

    /**
     * Bodies eligible for the same-body damage bonus in modifyOutgoingDamage. This list is checked
     * on its own, independently of role().
     */
    private static boolean isSwarmBody(NecromancyBodyType body) {
        return switch (body) {
            case CHICKEN, COD, SALMON, TROPICAL_FISH, TADPOLE, CROW, TINY_CUTE_OWL,
                 BEE, ENDERMITE, SILVERFISH, SLIME, MAGMA_CUBE, VEX -> true;
            default -> false;
        };
    }

    /**
     * Removes the nine aura modifiers by id. The sniffer's permanent self modifiers and any
     * effects are left in place.
     */
    public static void clearAuraModifiers(LivingEntity entity) {
        removeModifier(entity, Attributes.f_22281_, CHICKEN_DAMAGE_UUID);
        removeModifier(entity, Attributes.f_22284_, SHEEP_ARMOR_UUID);
        removeModifier(entity, Attributes.f_22279_, PIG_SPEED_UUID);
        removeModifier(entity, Attributes.f_22279_, MULE_SPEED_UUID);
        removeModifier(entity, ForgeMod.STEP_HEIGHT_ADDITION.get(), MULE_STEP_UUID);
        removeModifier(entity, Attributes.f_22279_, HORSE_SPEED_UUID);
        removeModifier(entity, Attributes.f_22284_, SNIFFER_AURA_ARMOR_UUID);
        removeModifier(entity, Attributes.f_22278_, SNIFFER_AURA_KB_UUID);
        removeModifier(entity, Attributes.f_22279_, AQUATIC_SPEED_UUID);
    }

    private static void removeModifier(LivingEntity entity, Attribute attribute, UUID uuid) {
        AttributeInstance instance = entity.m_21051_(attribute);
        // An entity lacking the attribute is skipped.
        if (instance != null) instance.m_22120_(uuid);
    }

    /**
     * Makes the modifier present exactly when enabled is true. An existing modifier with the same
     * amount (within 1e-6) and operation is left alone, so a steady aura causes no churn. A
     * differing one is replaced.
     */
    private static void setModifier(LivingEntity entity, Attribute attribute,
                                    UUID uuid, String name, double amount, AttributeModifier.Operation operation,
                                    boolean enabled) {
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance == null) return;

        AttributeModifier existing = instance.m_22111_(uuid);
        if (!enabled) {
            if (existing != null) instance.m_22120_(uuid);
            return;
        }
        if (existing != null
                && Math.abs(existing.m_22218_() - amount) < 1.0e-6
                && existing.m_22217_() == operation) {
            return;
        }
        // Removing first is needed because the attribute instance rejects a second modifier with
        // an id already present.
        instance.m_22120_(uuid);
        instance.m_22118_(new AttributeModifier(uuid, name, amount, operation));
    }

    /**
     * The comparison is inclusive: a mark stamped to expire at tick T still counts at T.
     */
    private static boolean active(LivingEntity entity, String auraTag, long now) {
        return entity.getPersistentData().m_128454_(auraTag) >= now;
    }

    /**
     * A stored body id takes precedence over the entity's actual type. Otherwise the type lookup
     * runs, and unknown types fall back to HUMAN.
     */
    public static NecromancyBodyType bodyType(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (data.m_128441_("iModeNecromancyBodyType")) {
            return NecromancyBodyType.byId(data.m_128461_("iModeNecromancyBodyType"));
        }
        NecromancyBodyType resolved = bodyTypeForEntity(entity);
        return resolved == null ? NecromancyBodyType.HUMAN : resolved;
    }

    /**
     * Linear scan of every body type; the first whose raised entity type matches wins, and null
     * means no match.
     */
    private static NecromancyBodyType bodyTypeForEntity(LivingEntity entity) {
        for (NecromancyBodyType candidate : NecromancyBodyType.values()) {
            if (candidate.raisedEntityType() == entity.m_6095_()) return candidate;
        }
        return null;
    }

    /**
     * Bodies not listed in any case default to BRUISER.
     */
    public static CombatRole role(NecromancyBodyType body) {
        return switch (body) {
            case SNIFFER, TURTLE, PANDA, POLAR_BEAR, IRON_GOLEM, RAVAGER,
                 WARDEN, GIANT -> CombatRole.TANK;
            case DONKEY, DARK_KNIGHT_SHIELD, WITCH_GOLEM -> CombatRole.DEFENDER;
            case ENDERMITE, VEX, WOLF, FOX, OCELOT, ENDERMAN,
                 POSSESSED_SWORD, PHANTOM, WEREWOLF -> CombatRole.ASSASSIN;
            case SAMURAI, CORRUPTED_KNIGHT, CORRUPTED_HOLY_KNIGHT,
                 SACRED_HOLY_KNIGHT, KING_GNOME, WITHER, ENDER_DRAGON -> CombatRole.BOSS;
            case SKELETON, STRAY, PILLAGER, LLAMA, TRADER_LLAMA, GUARDIAN -> CombatRole.RANGED;
            case BLAZE, GHAST, SHULKER, ELDER_GUARDIAN, EVOKER, WITCH, ILLUSIONER, WITCH_GNOME -> CombatRole.ARTILLERY;
            case RABBIT, SHEEP, PIG, COW, MOOSHROOM, MULE, HORSE, CAMEL,
                 AXOLOTL, SQUID, STRIDER, WANDERING_TRADER, BAT, PARROT,
                 TINY_CUTE_OWL, GLOW_SQUID, CAT, ANGEL, HEALER_GNOME -> CombatRole.SUPPORT;
            case CHICKEN, COD, SALMON, TROPICAL_FISH, TADPOLE, CROW, BEE,
                 SILVERFISH, SLIME, MAGMA_CUBE -> CombatRole.SWARM;
            case DOLPHIN, FROG -> CombatRole.DISRUPTOR;
            case SNOW_GOLEM, SPIDER, CAVE_SPIDER, GOAT, PUFFERFISH -> CombatRole.CONTROLLER;
            case HUSK, DROWNED, VILLAGER, SKELETON_HORSE, ZOMBIE_HORSE,
                 PIGLIN, WARRIOR_GNOME, ALCHEMIST_GNOME, HUMAN -> CombatRole.INFANTRY;
            default -> CombatRole.BRUISER;
        };
    }

    /**
     * Display text only; the matching behaviour lives in the tick, damage and scoring methods
     * above.
     */
    public static String ability(NecromancyBodyType body) {
        return switch (body) {
            case VEX, WOLF, FOX, OCELOT, ENDERMAN,
                 POSSESSED_SWORD, PHANTOM, WEREWOLF -> "Executioner: prioritizes wounded and vulnerable enemies.";
            case SNIFFER -> "Ancient Taunt: repeatedly draws nearby hostile enemies onto its fortress body.";
            case IRON_GOLEM -> "Bodyguard: prioritizes enemies threatening allied servants.";
            case CAT -> "Creeper Sentinel: drives hostile Creepers away from the formation.";
            case DONKEY -> "Rear Kick: punishes enemies that approach from behind with heavy knockback.";
            case CHICKEN -> "Flock Fighter: gains strength from nearby raised Chickens.";
            case SLIME, MAGMA_CUBE -> "Elastic Vanguard: erratic leaps make it difficult to hold a clean line.";
            case BEE -> "Stinging Swarm: repeated allied bodies amplify pressure on one victim.";
            case RABBIT -> "Bounding Support: stays mobile while enabling vertical army movement.";
            case MULE -> "Sure-Footed Formation: helps nearby troops cross rough terrain.";
            case SPIDER -> "Webbing Bite: successful attacks hinder movement.";
            case CAVE_SPIDER -> "Venomous Webbing: combines poison pressure with movement control.";
            case SNOW_GOLEM -> "Winter Support: turns allied attacks into a source of movement control.";
            case CROW, TINY_CUTE_OWL -> "Aerial Harrier: rapidly concentrates on exposed targets.";
            case GOAT -> "Ram: successful attacks launch enemies away.";
            case ENDERMITE, SILVERFISH -> "Burrowing Swarm: focuses targets already surrounded by allied swarm bodies.";
            case RAVAGER -> "Siege Beast: native charges and knockback break dense enemy formations.";
            case WARDEN -> "Apex Hunter: uses its native sonic and close-range pressure.";
            case SAMURAI -> "Boss Duelist: retains its complete combo and execution kit.";
            case CORRUPTED_KNIGHT -> "Boss Breaker: retains corrupted waves and heavy area pressure.";
            case CORRUPTED_HOLY_KNIGHT -> "Corrupted Champion: retains its native holy-corrupted techniques.";
            case SACRED_HOLY_KNIGHT -> "Sacred Companion: its Angel inherits necromantic ownership.";
            case KING_GNOME -> "Royal Muster: summoned gnomes inherit ownership and expire as minions.";
            case WITHER -> "Cataclysmic Boss: retains its native destructive combat without terrain damage.";
            case ENDER_DRAGON -> "Aerial Cataclysm: retains boss mobility while servant griefing remains disabled.";
            case DARK_KNIGHT_SHIELD -> "Shield Vanguard: holds the line with its native defensive techniques.";
            case WITCH_GOLEM -> "Altar Ward: retains its protective magical construct behavior.";
            case GUARDIAN, ELDER_GUARDIAN -> "Beam Battery: maintains ranged pressure from aquatic positions.";
            case SHULKER -> "Anchored Artillery: controls space with levitating projectiles.";
            case EVOKER -> "Necromantic Summoner: Vexes inherit the necromancer and remain temporary.";
            case ANGEL -> "Sacred Medic: never attacks and uses its native healing behavior to sustain its owner and allied servants.";
            case FROG -> "Slime Eater: deals double damage to Slimes and Magma Cubes.";
            case CREEPER -> "Reusable Detonation: explodes without block damage, then returns normally.";
            default -> "Native Identity: retains its natural attack pattern with role-based target selection.";
        };
    }

    /**
     * Returns an empty string for bodies without an aura, which Identity.hasAura reads as no aura.
     */
    public static String aura(NecromancyBodyType body) {
        return switch (body) {
            case CAT -> "Creeper Ward: nearby troops take 30% less explosion damage.";
            case RABBIT -> "Bounding Spirit: nearby raised troops jump higher and take 75% less fall damage.";
            case CHICKEN -> "Flock Tempo: nearby troops gain 5% damage and faster fallback attacks.";
            case SHEEP -> "Wool Guard: nearby troops gain +2 armor.";
            case PIG -> "Pursuit Instinct: nearby troops move 8% faster.";
            case COW -> "Herd Endurance: nearby troops regenerate 10% faster outside combat.";
            case MOOSHROOM -> "Spore Renewal: nearby troops regenerate 25% faster outside combat.";
            case MULE -> "Sure-Footed Formation: nearby troops gain speed and increased step height.";
            case HORSE -> "Marching Pace: nearby troops move 12% faster while out of combat.";
            case CAMEL -> "High Formation: nearby troops take 10% less projectile damage.";
            case AXOLOTL -> "Restorative Presence: nearby troops regenerate 50% faster outside combat.";
            case DOLPHIN -> "Undertow: nearby troops gain Dolphin's Grace while submerged.";
            case TURTLE -> "Shell Formation: nearby troops take 15% less projectile damage.";
            case SQUID -> "Ink Screen: nearby troops take 20% less projectile damage.";
            case STRIDER -> "Netherhide: nearby troops gain fire resistance.";
            case SNOW_GOLEM -> "Winter Formation: nearby troops slow enemies whenever they deal damage.";
            case WANDERING_TRADER -> "Roadwise Recovery: nearby troops regenerate 15% faster outside combat.";
            case COD, SALMON, TROPICAL_FISH, TADPOLE -> "Shoal Current: nearby aquatic troops move 12% faster in water.";
            case SNIFFER -> "Ancient Stability: nearby troops gain armor, knockback resistance and 10% ranged-area resistance.";
            case BAT -> "Echo Scout: nearby troops detect aggressive targets 8 blocks farther away.";
            case CROW, PARROT -> "Aerial Scout: nearby troops detect aggressive targets 6 blocks farther away.";
            case TINY_CUTE_OWL -> "Night Scout: nearby troops detect targets much farther away at night.";
            case GLOW_SQUID -> "Luminous Scout: nearby troops detect aggressive targets 7 blocks farther away.";
            default -> "";
        };
    }
}
