/*
 * Declares every custom sound event of the "imode" namespace and hands them to Forge for
 * registration. Each public constant calls one of two private helpers, which build a
 * ResourceLocation from the given path and queue a supplier on the shared SOUND_EVENTS deferred
 * register; the suppliers run later, when Forge fires its registry event, not while the class
 * loads. Java runs static initialisers in textual order, so SOUND_EVENTS must stay above every
 * constant that uses it. The mod must call register(IEventBus) with its mod event bus so the
 * queued entries reach the game registry. Until that has happened, the constants hold handles with
 * no SoundEvent behind them yet.
 */
package com.nortevia.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Static-only holder: other code reads the RegistryObject constants and never creates an instance.
 */
public final class ModSounds {
    /**
     * The private constructor means the class can never be instantiated; everything it offers is
     * static.
     */
    private ModSounds() {
    }

    /**
     * Must be declared before all the RegistryObject fields, because each of them calls variable()
     * or fixed(), which dereference this field during class initialisation; placed lower, it would
     * still be null at that point and class loading would fail with an
     * ExceptionInInitializerError. Its namespace literal is repeated in both helpers, and the two
     * must stay identical. Forge's DeferredRegister rejects a second entry with the same name, so
     * every path string below has to be unique.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "imode");

    /**
     * Each path is used twice: as the entry name in the deferred register and as the path of the
     * event's id. For example, "entity.corrupted_knight.attack" becomes
     * imode:entity.corrupted_knight.attack, the key the client looks up in the namespace's
     * sounds.json. Changing the string changes the id, while renaming the Java field has no effect
     * on it.
     */
    public static final RegistryObject<SoundEvent> CORRUPTED_KNIGHT_ATTACK = variable("entity.corrupted_knight.attack");
    public static final RegistryObject<SoundEvent> CORRUPTED_KNIGHT_AMBIENT = variable("entity.corrupted_knight.ambient");
    public static final RegistryObject<SoundEvent> CORRUPTED_KNIGHT_STEP = variable("entity.corrupted_knight.step");
    public static final RegistryObject<SoundEvent> CORRUPTED_KNIGHT_HURT = variable("entity.corrupted_knight.hurt");
    public static final RegistryObject<SoundEvent> CORRUPTED_KNIGHT_DEATH = variable("entity.corrupted_knight.death");

    /**
     * Built the same way as the group above: each entry goes through variable(), so none of these
     * events is given a fixed range.
     */
    public static final RegistryObject<SoundEvent> SAMURAI_ATTACK = variable("entity.samurai.attack");
    public static final RegistryObject<SoundEvent> SAMURAI_STEP = variable("entity.samurai.step");
    public static final RegistryObject<SoundEvent> SAMURAI_HURT = variable("entity.samurai.hurt");
    public static final RegistryObject<SoundEvent> SAMURAI_SPAWN = variable("entity.samurai.spawn");
    public static final RegistryObject<SoundEvent> SAMURAI_DEATH = variable("entity.samurai.death");

    /**
     * Several of these paths name individual attacks, such as the supernova charge and its
     * detonation, so each gets its own event and its own sounds.json key.
     */
    public static final RegistryObject<SoundEvent> HOLLOW_ANGEL_AMBIENT = variable("entity.hollow_angel.ambient");
    public static final RegistryObject<SoundEvent> HOLLOW_ANGEL_WING = variable("entity.hollow_angel.wing");
    public static final RegistryObject<SoundEvent> HOLLOW_ANGEL_HURT = variable("entity.hollow_angel.hurt");
    public static final RegistryObject<SoundEvent> HOLLOW_ANGEL_SPAWN = variable("entity.hollow_angel.spawn");
    public static final RegistryObject<SoundEvent> HOLLOW_ANGEL_DEATH = variable("entity.hollow_angel.death");
    public static final RegistryObject<SoundEvent> HOLLOW_ANGEL_MELEE_WING_SLAM = variable("entity.hollow_angel.melee_wing_slam");
    public static final RegistryObject<SoundEvent> HOLLOW_ANGEL_HOLLOW_SHOCKWAVE = variable("entity.hollow_angel.hollow_shockwave");
    public static final RegistryObject<SoundEvent> HOLLOW_ANGEL_HOLLOW_FEATHERS = variable("entity.hollow_angel.hollow_feathers");
    public static final RegistryObject<SoundEvent> HOLLOW_ANGEL_HOLLOW_TEARS = variable("entity.hollow_angel.hollow_tears");
    public static final RegistryObject<SoundEvent> HOLLOW_ANGEL_HOLLOW_GAZE = variable("entity.hollow_angel.hollow_gaze");
    public static final RegistryObject<SoundEvent> HOLLOW_ANGEL_HOLLOW_SUPERNOVA_CHARGE = variable("entity.hollow_angel.hollow_supernova_charge");
    public static final RegistryObject<SoundEvent> HOLLOW_ANGEL_HOLLOW_SUPERNOVA_DETONATE = variable("entity.hollow_angel.hollow_supernova_detonate");

    /**
     * In this group, field names and paths do not always match word for word.
     * CONTRACT_COLLECTOR_TRAP_DETONATE maps to "contract_trap_detonate" and
     * CONTRACT_COLLECTOR_VORTEX maps to "contract_vortex"; only the string decides the registered
     * id.
     */
    public static final RegistryObject<SoundEvent> CONTRACT_COLLECTOR_AMBIENT = variable("entity.contract_collector.ambient");
    public static final RegistryObject<SoundEvent> CONTRACT_COLLECTOR_STEP = variable("entity.contract_collector.step");
    public static final RegistryObject<SoundEvent> CONTRACT_COLLECTOR_MELEE_ATTACK = variable("entity.contract_collector.melee_attack");
    public static final RegistryObject<SoundEvent> CONTRACT_COLLECTOR_HURT = variable("entity.contract_collector.hurt");
    public static final RegistryObject<SoundEvent> CONTRACT_COLLECTOR_SPAWN = variable("entity.contract_collector.spawn");
    public static final RegistryObject<SoundEvent> CONTRACT_COLLECTOR_DEATH = variable("entity.contract_collector.death");
    public static final RegistryObject<SoundEvent> CONTRACT_COLLECTOR_CONTRACT_THROW = variable("entity.contract_collector.contract_throw");
    public static final RegistryObject<SoundEvent> CONTRACT_COLLECTOR_TRAP_DETONATE = variable("entity.contract_collector.contract_trap_detonate");
    public static final RegistryObject<SoundEvent> CONTRACT_COLLECTOR_STAMP_OF_DENIAL = variable("entity.contract_collector.stamp_of_denial");
    public static final RegistryObject<SoundEvent> CONTRACT_COLLECTOR_VORTEX = variable("entity.contract_collector.contract_vortex");
    public static final RegistryObject<SoundEvent> CONTRACT_COLLECTOR_DEBT_BINDING = variable("entity.contract_collector.debt_binding");

    /**
     * The gnome groups from here down follow the same "entity.<name>.<event>" pattern, with extra
     * events only where a creature has its own ability sounds.
     */
    public static final RegistryObject<SoundEvent> WARRIOR_GNOME_AMBIENT = variable("entity.warrior_gnome.ambient");
    public static final RegistryObject<SoundEvent> WARRIOR_GNOME_STEP = variable("entity.warrior_gnome.step");
    public static final RegistryObject<SoundEvent> WARRIOR_GNOME_ATTACK = variable("entity.warrior_gnome.attack");
    public static final RegistryObject<SoundEvent> WARRIOR_GNOME_HURT = variable("entity.warrior_gnome.hurt");
    public static final RegistryObject<SoundEvent> WARRIOR_GNOME_SPAWN = variable("entity.warrior_gnome.spawn");
    public static final RegistryObject<SoundEvent> WARRIOR_GNOME_DEATH = variable("entity.warrior_gnome.death");

    public static final RegistryObject<SoundEvent> WITCH_GNOME_AMBIENT = variable("entity.witch_gnome.ambient");
    public static final RegistryObject<SoundEvent> WITCH_GNOME_STEP = variable("entity.witch_gnome.step");
    public static final RegistryObject<SoundEvent> WITCH_GNOME_STAFF_ATTACK = variable("entity.witch_gnome.staff_attack");
    public static final RegistryObject<SoundEvent> WITCH_GNOME_HURT = variable("entity.witch_gnome.hurt");
    public static final RegistryObject<SoundEvent> WITCH_GNOME_SPAWN = variable("entity.witch_gnome.spawn");
    public static final RegistryObject<SoundEvent> WITCH_GNOME_DEATH = variable("entity.witch_gnome.death");
    public static final RegistryObject<SoundEvent> WITCH_GNOME_HEX_CAST = variable("entity.witch_gnome.hex_cast");
    public static final RegistryObject<SoundEvent> WITCH_GNOME_HEX_DETONATE = variable("entity.witch_gnome.hex_detonate");
    public static final RegistryObject<SoundEvent> WITCH_GNOME_HEX_LOOP = variable("entity.witch_gnome.hex_loop");

    public static final RegistryObject<SoundEvent> HEALER_GNOME_AMBIENT = variable("entity.healer_gnome.ambient");
    public static final RegistryObject<SoundEvent> HEALER_GNOME_STEP = variable("entity.healer_gnome.step");
    public static final RegistryObject<SoundEvent> HEALER_GNOME_HURT = variable("entity.healer_gnome.hurt");
    public static final RegistryObject<SoundEvent> HEALER_GNOME_SPAWN = variable("entity.healer_gnome.spawn");
    public static final RegistryObject<SoundEvent> HEALER_GNOME_DEATH = variable("entity.healer_gnome.death");
    public static final RegistryObject<SoundEvent> HEALER_GNOME_HEAL = variable("entity.healer_gnome.heal");

    public static final RegistryObject<SoundEvent> ALCHEMIST_GNOME_AMBIENT = variable("entity.alchemist_gnome.ambient");
    public static final RegistryObject<SoundEvent> ALCHEMIST_GNOME_STEP = variable("entity.alchemist_gnome.step");
    public static final RegistryObject<SoundEvent> ALCHEMIST_GNOME_STAB = variable("entity.alchemist_gnome.stab");
    public static final RegistryObject<SoundEvent> ALCHEMIST_GNOME_HURT = variable("entity.alchemist_gnome.hurt");
    public static final RegistryObject<SoundEvent> ALCHEMIST_GNOME_SPAWN = variable("entity.alchemist_gnome.spawn");
    public static final RegistryObject<SoundEvent> ALCHEMIST_GNOME_DEATH = variable("entity.alchemist_gnome.death");
    public static final RegistryObject<SoundEvent> ALCHEMIST_GNOME_SHRAPNEL_THROW = variable("entity.alchemist_gnome.shrapnel_throw");
    public static final RegistryObject<SoundEvent> ALCHEMIST_GNOME_SHRAPNEL_DETONATE = variable("entity.alchemist_gnome.shrapnel_detonate");

    /**
     * A mixed block of single events for several creatures. The "entity." prefix is part of the id
     * string only, and nothing in this class treats it specially.
     */
    public static final RegistryObject<SoundEvent> GOOD_FAIRY_AMBIENT = variable("entity.good_fairy.ambient");
    public static final RegistryObject<SoundEvent> GOOD_FAIRY_SKILL = variable("entity.good_fairy.skill");
    public static final RegistryObject<SoundEvent> EVIL_FAIRY_AMBIENT = variable("entity.evil_fairy.ambient");
    public static final RegistryObject<SoundEvent> EVIL_FAIRY_SKILL = variable("entity.evil_fairy.skill");
    public static final RegistryObject<SoundEvent> CROW_SCREAM = variable("entity.crow.scream");
    public static final RegistryObject<SoundEvent> WANDERING_SPIRIT_AMBIENT = variable("entity.wandering_spirit.ambient");
    public static final RegistryObject<SoundEvent> WANDERING_SPIRIT_HURT = variable("entity.wandering_spirit.hurt");
    public static final RegistryObject<SoundEvent> EVIL_SPIRIT_AMBIENT = variable("entity.evil_spirit.ambient");
    public static final RegistryObject<SoundEvent> WITCHY_GHOST_AMBIENT = variable("entity.witchy_ghost.ambient");
    /**
     * These two ids start with "effect." rather than "entity.", which shows that the path prefix
     * is free text. Both still go through variable(), exactly like the entity sounds.
     */
    public static final RegistryObject<SoundEvent> KNIGHT_WAVE_HOLY = variable("effect.knight_wave.holy");
    public static final RegistryObject<SoundEvent> KNIGHT_WAVE_CORRUPTED = variable("effect.knight_wave.corrupted");

    /**
     * Each knight group from here on registers the same five events: ambient, step, attack, hurt
     * and death. The dark knight group is the exception, with separate slash, bash and guard
     * events in place of a single attack event.
     */
    public static final RegistryObject<SoundEvent> SACRED_HOLY_KNIGHT_AMBIENT = variable("entity.sacred_holy_knight.ambient");
    public static final RegistryObject<SoundEvent> SACRED_HOLY_KNIGHT_STEP = variable("entity.sacred_holy_knight.step");
    public static final RegistryObject<SoundEvent> SACRED_HOLY_KNIGHT_ATTACK = variable("entity.sacred_holy_knight.attack");
    public static final RegistryObject<SoundEvent> SACRED_HOLY_KNIGHT_HURT = variable("entity.sacred_holy_knight.hurt");
    public static final RegistryObject<SoundEvent> SACRED_HOLY_KNIGHT_DEATH = variable("entity.sacred_holy_knight.death");

    public static final RegistryObject<SoundEvent> CORRUPTED_HOLY_KNIGHT_AMBIENT = variable("entity.corrupted_holy_knight.ambient");
    public static final RegistryObject<SoundEvent> CORRUPTED_HOLY_KNIGHT_STEP = variable("entity.corrupted_holy_knight.step");
    public static final RegistryObject<SoundEvent> CORRUPTED_HOLY_KNIGHT_ATTACK = variable("entity.corrupted_holy_knight.attack");
    public static final RegistryObject<SoundEvent> CORRUPTED_HOLY_KNIGHT_HURT = variable("entity.corrupted_holy_knight.hurt");
    public static final RegistryObject<SoundEvent> CORRUPTED_HOLY_KNIGHT_DEATH = variable("entity.corrupted_holy_knight.death");

    public static final RegistryObject<SoundEvent> DARK_KNIGHT_AMBIENT = variable("entity.dark_knight.ambient");
    public static final RegistryObject<SoundEvent> DARK_KNIGHT_STEP = variable("entity.dark_knight.step");
    public static final RegistryObject<SoundEvent> DARK_KNIGHT_SLASH = variable("entity.dark_knight.slash");
    public static final RegistryObject<SoundEvent> DARK_KNIGHT_BASH = variable("entity.dark_knight.bash");
    public static final RegistryObject<SoundEvent> DARK_KNIGHT_GUARD = variable("entity.dark_knight.guard");
    public static final RegistryObject<SoundEvent> DARK_KNIGHT_HURT = variable("entity.dark_knight.hurt");
    public static final RegistryObject<SoundEvent> DARK_KNIGHT_DEATH = variable("entity.dark_knight.death");

    public static final RegistryObject<SoundEvent> CELESTIAL_KNIGHT_AMBIENT = variable("entity.celestial_knight.ambient");
    public static final RegistryObject<SoundEvent> CELESTIAL_KNIGHT_STEP = variable("entity.celestial_knight.step");
    public static final RegistryObject<SoundEvent> CELESTIAL_KNIGHT_ATTACK = variable("entity.celestial_knight.attack");
    public static final RegistryObject<SoundEvent> CELESTIAL_KNIGHT_HURT = variable("entity.celestial_knight.hurt");
    public static final RegistryObject<SoundEvent> CELESTIAL_KNIGHT_DEATH = variable("entity.celestial_knight.death");

    public static final RegistryObject<SoundEvent> CORRUPTED_CELESTIAL_KNIGHT_AMBIENT = variable("entity.corrupted_celestial_knight.ambient");
    public static final RegistryObject<SoundEvent> CORRUPTED_CELESTIAL_KNIGHT_STEP = variable("entity.corrupted_celestial_knight.step");
    public static final RegistryObject<SoundEvent> CORRUPTED_CELESTIAL_KNIGHT_ATTACK = variable("entity.corrupted_celestial_knight.attack");
    public static final RegistryObject<SoundEvent> CORRUPTED_CELESTIAL_KNIGHT_HURT = variable("entity.corrupted_celestial_knight.hurt");
    public static final RegistryObject<SoundEvent> CORRUPTED_CELESTIAL_KNIGHT_DEATH = variable("entity.corrupted_celestial_knight.death");

    public static final RegistryObject<SoundEvent> CELESTIAL_HEALER_AMBIENT = variable("entity.celestial_healer.ambient");
    public static final RegistryObject<SoundEvent> CELESTIAL_HEALER_HURT = variable("entity.celestial_healer.hurt");
    public static final RegistryObject<SoundEvent> CELESTIAL_HEALER_SPAWN = variable("entity.celestial_healer.spawn");
    public static final RegistryObject<SoundEvent> CELESTIAL_HEALER_DEATH = variable("entity.celestial_healer.death");
    public static final RegistryObject<SoundEvent> CELESTIAL_HEALER_HEAL = variable("entity.celestial_healer.heal");

    public static final RegistryObject<SoundEvent> ANGEL_AMBIENT = variable("entity.angel.ambient");
    public static final RegistryObject<SoundEvent> ANGEL_HURT = variable("entity.angel.hurt");
    public static final RegistryObject<SoundEvent> ANGEL_DEATH = variable("entity.angel.death");
    public static final RegistryObject<SoundEvent> ANGEL_HEAL = variable("entity.angel.heal");

    /**
     * Unlike most groups, the werewolf has no ambient, step or death entry here; its spawn sound
     * is keyed "spawn_howl".
     */
    public static final RegistryObject<SoundEvent> WEREWOLF_SPAWN_HOWL = variable("entity.werewolf.spawn_howl");
    public static final RegistryObject<SoundEvent> WEREWOLF_RUN = variable("entity.werewolf.run");
    public static final RegistryObject<SoundEvent> WEREWOLF_SNIFF = variable("entity.werewolf.sniff");
    public static final RegistryObject<SoundEvent> WEREWOLF_ATTACK = variable("entity.werewolf.attack");
    public static final RegistryObject<SoundEvent> WEREWOLF_HURT = variable("entity.werewolf.hurt");

    public static final RegistryObject<SoundEvent> KING_GNOME_AMBIENT = variable("entity.king_gnome.ambient");
    public static final RegistryObject<SoundEvent> KING_GNOME_STEP = variable("entity.king_gnome.step");
    public static final RegistryObject<SoundEvent> KING_GNOME_HAMMER_ATTACK = variable("entity.king_gnome.hammer_attack");
    public static final RegistryObject<SoundEvent> KING_GNOME_HURT = variable("entity.king_gnome.hurt");
    public static final RegistryObject<SoundEvent> KING_GNOME_SPAWN = variable("entity.king_gnome.spawn");
    public static final RegistryObject<SoundEvent> KING_GNOME_DEATH = variable("entity.king_gnome.death");
    public static final RegistryObject<SoundEvent> KING_GNOME_ROYAL_MUSTER = variable("entity.king_gnome.royal_muster");

    /**
     * As in the contract collector group, field names drop words that the paths keep.
     * GOLDEN_TREE_CLEAVE maps to "golden_cleave", and ACCORD, SEED and POLLEN likewise carry a
     * "golden_" prefix in their ids.
     */
    public static final RegistryObject<SoundEvent> GOLDEN_TREE_HURT = variable("entity.golden_tree.hurt");
    public static final RegistryObject<SoundEvent> GOLDEN_TREE_SPAWN = variable("entity.golden_tree.spawn");
    public static final RegistryObject<SoundEvent> GOLDEN_TREE_DEATH = variable("entity.golden_tree.death");
    public static final RegistryObject<SoundEvent> GOLDEN_TREE_GOLDEN_PULSE = variable("entity.golden_tree.golden_pulse");
    public static final RegistryObject<SoundEvent> GOLDEN_TREE_CLEAVE = variable("entity.golden_tree.golden_cleave");
    public static final RegistryObject<SoundEvent> GOLDEN_TREE_ACCORD = variable("entity.golden_tree.golden_accord");
    public static final RegistryObject<SoundEvent> GOLDEN_TREE_SEED = variable("entity.golden_tree.golden_seed");
    public static final RegistryObject<SoundEvent> GOLDEN_TREE_POLLEN = variable("entity.golden_tree.golden_pollen");
    public static final RegistryObject<SoundEvent> GOLDEN_TREE_SOLAR_PRISM = variable("entity.golden_tree.solar_prism");

    /**
     * Ritual sounds use a "ritual.invocation." prefix. There are separate ids for locking a shape
     * and for locking the final one, and a success and a failure outcome.
     */
    public static final RegistryObject<SoundEvent> RITUAL_SHAPE_LOCK = variable("ritual.invocation.shape_lock");
    public static final RegistryObject<SoundEvent> RITUAL_SHAPE_LOCK_FINAL = variable("ritual.invocation.shape_lock_final");
    public static final RegistryObject<SoundEvent> RITUAL_ENERGY_RISE = variable("ritual.invocation.energy_rise");
    public static final RegistryObject<SoundEvent> RITUAL_ENERGY_SPIN = variable("ritual.invocation.energy_spin");
    public static final RegistryObject<SoundEvent> RITUAL_SUCCESS = variable("ritual.invocation.success");
    public static final RegistryObject<SoundEvent> RITUAL_FAILURE = variable("ritual.invocation.failure");

    /**
     * Two standalone events, each with its own prefix outside the "entity." family.
     */
    public static final RegistryObject<SoundEvent> POTION_BREW_SUCCESS = variable("potioncraft.brew_success");
    public static final RegistryObject<SoundEvent> CONTRACT_BREAK_COUNTED = variable("contract.break_counted");

    /**
     * This is the first constant to use fixed(), with a range of 40.0F. The spell sounds below
     * pass 128.0F, so their range is 3.2 times as far as this one.
     */
    public static final RegistryObject<SoundEvent> MAGIC_LECTERN_CREATE_SUCCESS = fixed("ui.magic_lectern.create_success", 40.0F);

    /**
     * UI click sounds for "fluxogram", registered through variable() like the gameplay sounds.
     */
    public static final RegistryObject<SoundEvent> FLUXOGRAM_CLICK = variable("ui.fluxogram.click");
    public static final RegistryObject<SoundEvent> FLUXOGRAM_DELETE_CLICK = variable("ui.fluxogram.delete_click");

    /**
     * One generic level-up event plus three distinct events whose ids name levels 50, 100 and 150.
     * Choosing which one to play happens outside this class.
     */
    public static final RegistryObject<SoundEvent> PLAYER_LEVEL_UP = variable("progression.level_up");
    public static final RegistryObject<SoundEvent> PLAYER_LEVEL_50 = variable("progression.level_50");
    public static final RegistryObject<SoundEvent> PLAYER_LEVEL_100 = variable("progression.level_100");
    public static final RegistryObject<SoundEvent> PLAYER_LEVEL_150 = variable("progression.level_150");

    /**
     * Every spell-form sound uses fixed() with the same 128.0F range. An id ending in "_legacy" is
     * a separate event: the ray form has only legacy ids, while the aimed area form registers both
     * "launch" and "launch_legacy" side by side.
     */
    public static final RegistryObject<SoundEvent> SPELL_FORM_RAY_LOOP_LEGACY = fixed("spell.form.ray.loop_legacy", 128.0F);
    public static final RegistryObject<SoundEvent> SPELL_FORM_RAY_END_LEGACY = fixed("spell.form.ray.end_legacy", 128.0F);
    public static final RegistryObject<SoundEvent> SPELL_FORM_WAVE_LOOP = fixed("spell.form.wave.loop", 128.0F);
    public static final RegistryObject<SoundEvent> SPELL_FORM_WAVE_END = fixed("spell.form.wave.end", 128.0F);
    public static final RegistryObject<SoundEvent> SPELL_FORM_SELF_ACTIVATE = fixed("spell.form.self.activate", 128.0F);
    public static final RegistryObject<SoundEvent> SPELL_FORM_PROJECTILE_LAUNCH = fixed("spell.form.projectile.launch", 128.0F);
    public static final RegistryObject<SoundEvent> SPELL_FORM_PROJECTILE_IMPACT = fixed("spell.form.projectile.impact", 128.0F);
    public static final RegistryObject<SoundEvent> SPELL_FORM_AIMED_AREA_LAUNCH = fixed("spell.form.aimed_area.launch", 128.0F);
    public static final RegistryObject<SoundEvent> SPELL_FORM_AIMED_AREA_LAUNCH_LEGACY = fixed("spell.form.aimed_area.launch_legacy", 128.0F);
    public static final RegistryObject<SoundEvent> SPELL_FORM_AIMED_AREA_IMPACT = fixed("spell.form.aimed_area.impact", 128.0F);

    // Sound whose audible range scales with the played volume
    private static RegistryObject<SoundEvent> variable(String path) {
        // The id is built eagerly, while the class initialises. If a path contains characters that
        // ResourceLocation rejects, such as an uppercase letter, class loading fails right here
        // rather than later, when the registry event fires.
        ResourceLocation id = new ResourceLocation("imode", path);
        // The lambda captures the prebuilt id, and Forge calls it only when it populates the sound
        // registry. The registry name passed here is the same path, so the event's own id and its
        // registry key stay equal as long as the namespace literals match. The returned
        // RegistryObject is a lazy handle that later code resolves.
        return SOUND_EVENTS.register(path, () -> SoundEvent.m_262824_(id));
    }

    // Sound with a fixed audible range in blocks
    private static RegistryObject<SoundEvent> fixed(String path, float range) {
        // Same eager id construction as in variable(), so the same path rules and the same failure
        // point apply.
        ResourceLocation id = new ResourceLocation("imode", path);
        // The range float is captured by the lambda along with the id. This factory call takes the
        // range as a second argument, whereas variable() passes only the id.
        return SOUND_EVENTS.register(path, () -> SoundEvent.m_262856_(id, range));
    }

    /**
     * Calling this static method first forces ModSounds to initialise, so every constant above has
     * already queued its supplier before the register is attached. It must receive the mod event
     * bus early in mod construction, before Forge fires the registry event; otherwise none of the
     * queued sound events is created.
     */
    public static void register(IEventBus eventBus) {
        // Subscribes the deferred register to the bus. From then on, Forge invokes the stored
        // suppliers and fills each RegistryObject during registration.
        SOUND_EVENTS.register(eventBus);
    }
}
