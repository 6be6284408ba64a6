/*
 * Declares the mod's entity types under the "imode" namespace and supplies the attribute sets for
 * the living ones. Each public field queues a supplier in ENTITY_TYPES. The builder chain inside
 * that supplier runs only when the entity registry event reaches ENTITY_TYPES, which requires
 * register to have attached it to the mod event bus first. register also subscribes
 * registerAttributes. That handler reads the built types back through RegistryObject.get(), so it
 * depends on the entity registry already being filled.
 */
package com.nortevia.registry;

import com.nortevia.entity.AlchemistGnomeEntity;
import com.nortevia.entity.AngelEntity;
import com.nortevia.entity.BarbarianEntity;
import com.nortevia.entity.CelestialHealerEntity;
import com.nortevia.entity.CelestialKnightEntity;
import com.nortevia.entity.ContractCollectorEntity;
import com.nortevia.entity.CorruptedCelestialKnightEntity;
import com.nortevia.entity.CorruptedHolyKnightEntity;
import com.nortevia.entity.CorruptedKnightEntity;
import com.nortevia.entity.CrowEntity;
import com.nortevia.entity.DarkKnightShieldEntity;
import com.nortevia.entity.EnergyBoltEntity;
import com.nortevia.entity.EvilFairyEntity;
import com.nortevia.entity.EvilSpiritEntity;
import com.nortevia.entity.GnomeScaleSupport;
import com.nortevia.entity.GoldenTreeEntity;
import com.nortevia.entity.GoodFairyEntity;
import com.nortevia.entity.HealerGnomeEntity;
import com.nortevia.entity.HollowAngelEntity;
import com.nortevia.entity.KingGnomeEntity;
import com.nortevia.entity.MysteriousMerchantEntity;
import com.nortevia.entity.PlayerCloneEntity;
import com.nortevia.entity.PossessedSwordEntity;
import com.nortevia.entity.PrincessEntity;
import com.nortevia.entity.SacredHolyKnightEntity;
import com.nortevia.entity.SamuraiEntity;
import com.nortevia.entity.SpellEffectProjectileEntity;
import com.nortevia.entity.StabilizedEnderPearlEntity;
import com.nortevia.entity.TinyCuteOwlEntity;
import com.nortevia.entity.WanderingSpiritEntity;
import com.nortevia.entity.WarriorGnomeEntity;
import com.nortevia.entity.WerewolfEntity;
import com.nortevia.entity.WispEntity;
import com.nortevia.entity.WitchChairSeatEntity;
import com.nortevia.entity.WitchGnomeEntity;
import com.nortevia.entity.WitchGolemEntity;
import com.nortevia.entity.WitchyGhostEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static state. ENTITY_TYPES must stay the first field: static initializers run top to
 * bottom, and every RegistryObject field below calls ENTITY_TYPES.register while the class
 * initializes, so a field placed above it would see null and fail class loading. Each register
 * path is joined to the "imode" namespace, so "celestial_knight" becomes imode:celestial_knight.
 */
public final class ModEntities {

   // ─── Registry principal ───────────────────────────────────────────────────

   public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
         DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "imode");

   // ─── Entidades ────────────────────────────────────────────────────────────

   public static final RegistryObject<EntityType<SacredHolyKnightEntity>> SACRED_HOLY_KNIGHT =
         ENTITY_TYPES.register("sacred_holy_knight",
               () -> EntityType.Builder.<SacredHolyKnightEntity>m_20704_(
                           SacredHolyKnightEntity::new, MobCategory.CREATURE)
                     .m_20699_(0.82F, 2.68F)
                     .m_20702_(16)
                     .m_20717_(2)
                     .m_20712_("imode:sacred_holy_knight"));

   /**
    * The lambda given to register is a Supplier, so this builder chain does not run when the class
    * loads but when the registry event reaches ENTITY_TYPES. The string passed to m_20712_ repeats
    * the namespace and the path given to register, and renaming one without the other leaves them
    * out of step.
    */
   public static final RegistryObject<EntityType<CelestialKnightEntity>> CELESTIAL_KNIGHT =
         ENTITY_TYPES.register("celestial_knight",
               () -> EntityType.Builder.<CelestialKnightEntity>m_20704_(
                           CelestialKnightEntity::new, MobCategory.CREATURE)
                     .m_20699_(1.35F, 4.85F)
                     .m_20702_(20)
                     .m_20717_(2)
                     .m_20712_("imode:celestial_knight"));

   /**
    * Built with exactly the same arguments as CELESTIAL_KNIGHT (1.35F, 4.85F, then 20 and 2). The
    * explicit type witness on m_20704_ makes the chain yield EntityType<CelestialHealerEntity>,
    * which must match the field's generic type or the file will not compile.
    */
   public static final RegistryObject<EntityType<CelestialHealerEntity>> CELESTIAL_HEALER =
         ENTITY_TYPES.register("celestial_healer",
               () -> EntityType.Builder.<CelestialHealerEntity>m_20704_(
                           CelestialHealerEntity::new, MobCategory.CREATURE)
                     .m_20699_(1.35F, 4.85F)
                     .m_20702_(20)
                     .m_20717_(2)
                     .m_20712_("imode:celestial_healer"));

   /**
    * Shares every argument with CELESTIAL_KNIGHT and CELESTIAL_HEALER except the category.
    * MobCategory.MONSTER puts it in the hostile group, which vanilla spawn caps and spawn rules
    * count apart from CREATURE types.
    */
   public static final RegistryObject<EntityType<CorruptedCelestialKnightEntity>> CORRUPTED_CELESTIAL_KNIGHT =
         ENTITY_TYPES.register("corrupted_celestial_knight",
               () -> EntityType.Builder.<CorruptedCelestialKnightEntity>m_20704_(
                           CorruptedCelestialKnightEntity::new, MobCategory.MONSTER)
                     .m_20699_(1.35F, 4.85F)
                     .m_20702_(20)
                     .m_20717_(2)
                     .m_20712_("imode:corrupted_celestial_knight"));

   /**
    * Unlike the knights above, this chain has no m_20717_ call, so the builder's own default
    * applies for that setting. The same holds for every later entry that omits the call.
    */
   public static final RegistryObject<EntityType<MysteriousMerchantEntity>> MYSTERIOUS_MERCHANT =
         ENTITY_TYPES.register("mysterious_merchant",
               () -> EntityType.Builder.<MysteriousMerchantEntity>m_20704_(
                           MysteriousMerchantEntity::new, MobCategory.CREATURE)
                     .m_20699_(1.15F, 4.10F)
                     .m_20702_(10)
                     .m_20712_("imode:mysterious_merchant"));

   // Fadas
   public static final RegistryObject<EntityType<EvilFairyEntity>> EVIL_FAIRY =
         ENTITY_TYPES.register("evil_fairy",
               () -> EntityType.Builder.<EvilFairyEntity>m_20704_(
                           EvilFairyEntity::new, MobCategory.MONSTER)
                     .m_20699_(0.18F, 0.28F)
                     .m_20702_(10)
                     .m_20712_("imode:evil_fairy"));

   /**
    * Its float pair (0.20F, 0.34F) sits just above EVIL_FAIRY's (0.18F, 0.28F). Apart from those
    * numbers, the two fairies differ only in category: CREATURE here, MONSTER there.
    */
   public static final RegistryObject<EntityType<GoodFairyEntity>> GOOD_FAIRY =
         ENTITY_TYPES.register("good_fairy",
               () -> EntityType.Builder.<GoodFairyEntity>m_20704_(
                           GoodFairyEntity::new, MobCategory.CREATURE)
                     .m_20699_(0.20F, 0.34F)
                     .m_20702_(10)
                     .m_20712_("imode:good_fairy"));

   /**
    * Mirrors SACRED_HOLY_KNIGHT argument for argument (0.82F, 2.68F, 16, 2) but registers as
    * MONSTER. This is the same sacred/corrupted split the celestial knight entries use.
    */
   public static final RegistryObject<EntityType<CorruptedHolyKnightEntity>> CORRUPTED_HOLY_KNIGHT =
         ENTITY_TYPES.register("corrupted_holy_knight",
               () -> EntityType.Builder.<CorruptedHolyKnightEntity>m_20704_(
                           CorruptedHolyKnightEntity::new, MobCategory.MONSTER)
                     .m_20699_(0.82F, 2.68F)
                     .m_20702_(16)
                     .m_20717_(2)
                     .m_20712_("imode:corrupted_holy_knight"));
   /**
    * Takes the celestial knights' first float (1.35F) but 2.85F second and 14 for m_20702_, and
    * drops m_20717_. It is therefore not a MONSTER copy of any other entry's arguments, and
    * editing the celestial knights does not keep it in step.
    */
   public static final RegistryObject<EntityType<CorruptedKnightEntity>> CORRUPTED_KNIGHT =
         ENTITY_TYPES.register("corrupted_knight",
               () -> EntityType.Builder.<CorruptedKnightEntity>m_20704_(
                           CorruptedKnightEntity::new, MobCategory.MONSTER)
                     .m_20699_(1.35F, 2.85F)
                     .m_20702_(14)
                     .m_20712_("imode:corrupted_knight"));
   /**
    * Shares m_20702_ value 14 with CORRUPTED_KNIGHT. Both are MONSTER types that leave m_20717_ at
    * the builder default.
    */
   public static final RegistryObject<EntityType<SamuraiEntity>> SAMURAI =
         ENTITY_TYPES.register("samurai",
               () -> EntityType.Builder.<SamuraiEntity>m_20704_(
                           SamuraiEntity::new, MobCategory.MONSTER)
                     .m_20699_(0.95F, 2.15F)
                     .m_20702_(14)
                     .m_20712_("imode:samurai"));
   /**
    * Registered as MONSTER and given its own attribute set in registerAttributes. It is therefore
    * handled as a living mob, not like the MISC projectile entries at the end of the class.
    */
   public static final RegistryObject<EntityType<PossessedSwordEntity>> POSSESSED_SWORD =
         ENTITY_TYPES.register("possessed_sword",
               () -> EntityType.Builder.<PossessedSwordEntity>m_20704_(
                           PossessedSwordEntity::new, MobCategory.MONSTER)
                     .m_20699_(0.70F, 1.65F)
                     .m_20702_(10)
                     .m_20712_("imode:possessed_sword"));

   /**
    * A MONSTER with the common m_20702_ value 10 and no m_20717_ call. Its first pair (0.90F,
    * 2.10F) is not shared with any other entry.
    */
   public static final RegistryObject<EntityType<EvilSpiritEntity>> EVIL_SPIRIT =
         ENTITY_TYPES.register("evil_spirit",
               () -> EntityType.Builder.<EvilSpiritEntity>m_20704_(
                           EvilSpiritEntity::new, MobCategory.MONSTER)
                     .m_20699_(0.90F, 2.10F)
                     .m_20702_(10)
                     .m_20712_("imode:evil_spirit"));

   /**
    * Only the path separates "angel" from HOLLOW_ANGEL's "hollow_angel". They are distinct
    * registry entries with different classes, categories and arguments, so changes to one do not
    * carry over to the other.
    */
   public static final RegistryObject<EntityType<AngelEntity>> ANGEL =
         ENTITY_TYPES.register("angel",
               () -> EntityType.Builder.<AngelEntity>m_20704_(
                           AngelEntity::new, MobCategory.CREATURE)
                     .m_20699_(0.85F, 2.00F)
                     .m_20702_(10)
                     .m_20712_("imode:angel"));

   /**
    * Both float arguments pass through GnomeScaleSupport.scale, as in all five gnome entries, so
    * one change there rescales every gnome type together. The call happens when this supplier runs
    * at registration time, so whatever scale depends on must be available by then.
    */
   public static final RegistryObject<EntityType<WitchGnomeEntity>> WITCH_GNOME =
         ENTITY_TYPES.register("witch_gnome",
               () -> EntityType.Builder.<WitchGnomeEntity>m_20704_(
                           WitchGnomeEntity::new, MobCategory.CREATURE)
                     .m_20699_(GnomeScaleSupport.scale(1.15F), GnomeScaleSupport.scale(2.80F))
                     .m_20702_(10)
                     .m_20712_("imode:witch_gnome"));

   /**
    * 0.75F and 1.45F are inputs to scale, not the registered values. The type keeps whatever scale
    * returns for each of them.
    */
   public static final RegistryObject<EntityType<WarriorGnomeEntity>> WARRIOR_GNOME =
         ENTITY_TYPES.register("warrior_gnome",
               () -> EntityType.Builder.<WarriorGnomeEntity>m_20704_(
                           WarriorGnomeEntity::new, MobCategory.CREATURE)
                     .m_20699_(GnomeScaleSupport.scale(0.75F), GnomeScaleSupport.scale(1.45F))
                     .m_20702_(10)
                     .m_20712_("imode:warrior_gnome"));

   /**
    * Has the largest base values among the gnomes (2.00F, 3.30F). It is also the only gnome whose
    * m_20702_ value is above 10.
    */
   public static final RegistryObject<EntityType<KingGnomeEntity>> KING_GNOME =
         ENTITY_TYPES.register("king_gnome",
               () -> EntityType.Builder.<KingGnomeEntity>m_20704_(
                           KingGnomeEntity::new, MobCategory.CREATURE)
                     .m_20699_(GnomeScaleSupport.scale(2.00F), GnomeScaleSupport.scale(3.30F))
                     .m_20702_(12)
                     .m_20712_("imode:king_gnome"));

   /**
    * Its base values (0.74F, 1.42F) sit just under WARRIOR_GNOME's (0.75F, 1.45F). Both go through
    * the same scale call.
    */
   public static final RegistryObject<EntityType<HealerGnomeEntity>> HEALER_GNOME =
         ENTITY_TYPES.register("healer_gnome",
               () -> EntityType.Builder.<HealerGnomeEntity>m_20704_(
                           HealerGnomeEntity::new, MobCategory.CREATURE)
                     .m_20699_(GnomeScaleSupport.scale(0.74F), GnomeScaleSupport.scale(1.42F))
                     .m_20702_(10)
                     .m_20712_("imode:healer_gnome"));

   /**
    * The one gnome registered as MONSTER; the other four are CREATURE. This gnome therefore falls
    * under hostile spawning rules even though it shares the scaled-values path.
    */
   public static final RegistryObject<EntityType<AlchemistGnomeEntity>> ALCHEMIST_GNOME =
         ENTITY_TYPES.register("alchemist_gnome",
               () -> EntityType.Builder.<AlchemistGnomeEntity>m_20704_(
                           AlchemistGnomeEntity::new, MobCategory.MONSTER)
                     .m_20699_(GnomeScaleSupport.scale(0.72F), GnomeScaleSupport.scale(1.35F))
                     .m_20702_(10)
                     .m_20712_("imode:alchemist_gnome"));

   /**
    * A MONSTER with m_20702_ 10 and no m_20717_ call, unlike CONTRACT_COLLECTOR and
    * CORRUPTED_CELESTIAL_KNIGHT, which set it to 2. Its second float, 4.10F, matches
    * MYSTERIOUS_MERCHANT's.
    */
   public static final RegistryObject<EntityType<BarbarianEntity>> BARBARIAN =
         ENTITY_TYPES.register("barbarian",
               () -> EntityType.Builder.<BarbarianEntity>m_20704_(
                           BarbarianEntity::new, MobCategory.MONSTER)
                     .m_20699_(1.40F, 4.10F)
                     .m_20702_(10)
                     .m_20712_("imode:barbarian"));

   /**
    * Despite the shield in its name, this is a MONSTER with an attribute set from
    * registerAttributes. It is spawned and handled as a living mob.
    */
   public static final RegistryObject<EntityType<DarkKnightShieldEntity>> DARK_KNIGHT_SHIELD =
         ENTITY_TYPES.register("dark_knight_shield",
               () -> EntityType.Builder.<DarkKnightShieldEntity>m_20704_(
                           DarkKnightShieldEntity::new, MobCategory.MONSTER)
                     .m_20699_(0.86F, 1.95F)
                     .m_20702_(10)
                     .m_20712_("imode:dark_knight_shield"));

   /**
    * Uses m_20702_ value 8, shared with WISP, CROW and the three MISC projectile entries at the
    * end of the class.
    */
   public static final RegistryObject<EntityType<TinyCuteOwlEntity>> TINY_CUTE_OWL =
         ENTITY_TYPES.register("tiny_cute_owl",
               () -> EntityType.Builder.<TinyCuteOwlEntity>m_20704_(
                           TinyCuteOwlEntity::new, MobCategory.CREATURE)
                     .m_20699_(0.45F, 0.70F)
                     .m_20702_(8)
                     .m_20712_("imode:tiny_cute_owl"));

   /**
    * CREATURE with m_20702_ 10 and no m_20717_ call. Its pair is 1.15F, 2.45F.
    */
   public static final RegistryObject<EntityType<WitchGolemEntity>> WITCH_GOLEM =
         ENTITY_TYPES.register("witch_golem",
               () -> EntityType.Builder.<WitchGolemEntity>m_20704_(
                           WitchGolemEntity::new, MobCategory.CREATURE)
                     .m_20699_(1.15F, 2.45F)
                     .m_20702_(10)
                     .m_20712_("imode:witch_golem"));

   /**
    * MONSTER with m_20702_ 8, the same low value TINY_CUTE_OWL and CROW use.
    */
   public static final RegistryObject<EntityType<WispEntity>> WISP =
         ENTITY_TYPES.register("wisp",
               () -> EntityType.Builder.<WispEntity>m_20704_(
                           WispEntity::new, MobCategory.MONSTER)
                     .m_20699_(0.55F, 0.85F)
                     .m_20702_(8)
                     .m_20712_("imode:wisp"));

   /**
    * MONSTER with the common m_20702_ 10. Its attributes come from
    * WitchyGhostEntity.createAttributes in the last put of registerAttributes.
    */
   public static final RegistryObject<EntityType<WitchyGhostEntity>> WITCHY_GHOST =
         ENTITY_TYPES.register("witchy_ghost",
               () -> EntityType.Builder.<WitchyGhostEntity>m_20704_(
                           WitchyGhostEntity::new, MobCategory.MONSTER)
                     .m_20699_(0.72F, 1.45F)
                     .m_20702_(10)
                     .m_20712_("imode:witchy_ghost"));

   /**
    * Has the same first pair (0.60F, 1.80F) as PRINCESS and PLAYER_CLONE. It is MONSTER, while
    * those two are CREATURE.
    */
   public static final RegistryObject<EntityType<WanderingSpiritEntity>> WANDERING_SPIRIT =
         ENTITY_TYPES.register("wandering_spirit",
               () -> EntityType.Builder.<WanderingSpiritEntity>m_20704_(
                           WanderingSpiritEntity::new, MobCategory.MONSTER)
                     .m_20699_(0.60F, 1.80F)
                     .m_20702_(10)
                     .m_20712_("imode:wandering_spirit"));

   /**
    * MONSTER whose m_20702_ value, 12, is shared only with KING_GNOME.
    */
   public static final RegistryObject<EntityType<WerewolfEntity>> WEREWOLF =
         ENTITY_TYPES.register("werewolf",
               () -> EntityType.Builder.<WerewolfEntity>m_20704_(
                           WerewolfEntity::new, MobCategory.MONSTER)
                     .m_20699_(1.28F, 3.05F)
                     .m_20702_(12)
                     .m_20712_("imode:werewolf"));

   /**
    * CREATURE with m_20702_ 8. Its pair 0.42F, 0.55F is close to TINY_CUTE_OWL's.
    */
   public static final RegistryObject<EntityType<CrowEntity>> CROW =
         ENTITY_TYPES.register("crow",
               () -> EntityType.Builder.<CrowEntity>m_20704_(
                           CrowEntity::new, MobCategory.CREATURE)
                     .m_20699_(0.42F, 0.55F)
                     .m_20702_(8)
                     .m_20712_("imode:crow"));

   /**
    * CREATURE sharing 0.60F, 1.80F and m_20702_ 10 with PLAYER_CLONE. The two entries differ only
    * by path and class.
    */
   public static final RegistryObject<EntityType<PrincessEntity>> PRINCESS =
         ENTITY_TYPES.register("princess",
               () -> EntityType.Builder.<PrincessEntity>m_20704_(
                           PrincessEntity::new, MobCategory.CREATURE)
                     .m_20699_(0.60F, 1.80F)
                     .m_20702_(10)
                     .m_20712_("imode:princess"));

   /**
    * The only non-projectile MISC entry. It has the smallest pair (0.001F, 0.001F), the lowest
    * m_20702_ (4) and the highest m_20717_ (20) in the class. MISC keeps it out of natural
    * spawning, and it has no line in registerAttributes.
    */
   public static final RegistryObject<EntityType<WitchChairSeatEntity>> WITCH_CHAIR_SEAT =
         ENTITY_TYPES.register("witch_chair_seat",
               () -> EntityType.Builder.<WitchChairSeatEntity>m_20704_(
                           WitchChairSeatEntity::new, MobCategory.MISC)
                     .m_20699_(0.001F, 0.001F)
                     .m_20702_(4)
                     .m_20717_(20)
                     .m_20712_("imode:witch_chair_seat"));

   /**
    * CREATURE with the same arguments as PRINCESS, so both types are built identically apart from
    * their factory.
    */
   public static final RegistryObject<EntityType<PlayerCloneEntity>> PLAYER_CLONE =
         ENTITY_TYPES.register("player_clone",
               () -> EntityType.Builder.<PlayerCloneEntity>m_20704_(
                           PlayerCloneEntity::new, MobCategory.CREATURE)
                     .m_20699_(0.60F, 1.80F)
                     .m_20702_(10)
                     .m_20712_("imode:player_clone"));

   /**
    * MONSTER with m_20702_ 16 and m_20717_ 2, the same pair SACRED_HOLY_KNIGHT and
    * CORRUPTED_HOLY_KNIGHT use.
    */
   public static final RegistryObject<EntityType<ContractCollectorEntity>> CONTRACT_COLLECTOR =
         ENTITY_TYPES.register("contract_collector",
               () -> EntityType.Builder.<ContractCollectorEntity>m_20704_(
                           ContractCollectorEntity::new, MobCategory.MONSTER)
                     .m_20699_(1.65F, 4.70F)
                     .m_20702_(16)
                     .m_20717_(2)
                     .m_20712_("imode:contract_collector"));

   /**
    * Its pair (5.20F, 20.25F) is second only to GOLDEN_TREE's. It shares the highest m_20702_
    * value, 24, with that entry.
    */
   public static final RegistryObject<EntityType<HollowAngelEntity>> HOLLOW_ANGEL =
         ENTITY_TYPES.register("hollow_angel",
               () -> EntityType.Builder.<HollowAngelEntity>m_20704_(
                           HollowAngelEntity::new, MobCategory.MONSTER)
                     .m_20699_(5.20F, 20.25F)
                     .m_20702_(24)
                     .m_20717_(2)
                     .m_20712_("imode:hollow_angel"));

   /**
    * A MONSTER given attributes like the other mobs, despite its name; its pair 14.00F, 34.00F is
    * the largest in the class. The three MISC entries after it (energy bolt, spell effect
    * projectile, stabilized ender pearl) all use m_20702_ 8 and m_20717_ 2 and get no attribute
    * set.
    */
   public static final RegistryObject<EntityType<GoldenTreeEntity>> GOLDEN_TREE =
         ENTITY_TYPES.register("golden_tree",
               () -> EntityType.Builder.<GoldenTreeEntity>m_20704_(
                           GoldenTreeEntity::new, MobCategory.MONSTER)
                     .m_20699_(14.00F, 34.00F)
                     .m_20702_(24)
                     .m_20712_("imode:golden_tree"));

   // Projéteis de Energy Bolt
   public static final RegistryObject<EntityType<EnergyBoltEntity>> ENERGY_BOLT =
         ENTITY_TYPES.register("energy_bolt",
               () -> EntityType.Builder.<EnergyBoltEntity>m_20704_(
                           EnergyBoltEntity::new, MobCategory.MISC)
                     .m_20699_(0.25F, 0.25F)
                     .m_20702_(8)
                     .m_20717_(2)
                     .m_20712_("imode:energy_bolt"));

   // Projéteis de Spell Effect
   public static final RegistryObject<EntityType<SpellEffectProjectileEntity>> SPELL_EFFECT_PROJECTILE =
         ENTITY_TYPES.register("spell_effect_projectile",
               () -> EntityType.Builder.<SpellEffectProjectileEntity>m_20704_(
                           SpellEffectProjectileEntity::new, MobCategory.MISC)
                     .m_20699_(0.30F, 0.30F)
                     .m_20702_(8)
                     .m_20717_(2)
                     .m_20712_("imode:spell_effect_projectile"));

   // Ender Pearl estabilizada
   public static final RegistryObject<EntityType<StabilizedEnderPearlEntity>> STABILIZED_ENDER_PEARL =
         ENTITY_TYPES.register("stabilized_ender_pearl",
               () -> EntityType.Builder.<StabilizedEnderPearlEntity>m_20704_(
                           StabilizedEnderPearlEntity::new, MobCategory.MISC)
                     .m_20699_(0.25F, 0.25F)
                     .m_20702_(8)
                     .m_20717_(2)
                     .m_20712_("imode:stabilized_ender_pearl"));

   /**
    * Blocks instantiation. Everything here is reached statically through the fields or through
    * register.
    */
   private ModEntities() {}

   /**
    * Must be called once with the mod event bus while the mod is being constructed, before
    * registry events fire. If it runs late, the queued suppliers never run and get() on these
    * fields fails.
    */
   public static void register(IEventBus modEventBus) {
      // Attaching the deferred register is what makes every supplier above run during the entity
      // registry event. Without this call, none of the types exist.
      ENTITY_TYPES.register(modEventBus);
      // The event type is inferred from registerAttributes' parameter.
      // EntityAttributeCreationEvent is posted on the mod bus, so the listener would never fire if
      // added to the Forge game bus instead.
      modEventBus.addListener(ModEntities::registerAttributes);
   }

   /** Gives every living type its attributes; a living entity without them cannot spawn. */
   private static void registerAttributes(EntityAttributeCreationEvent event) {
      // Each put pairs a type read from its RegistryObject with m_22265_ applied to that class's
      // createAttributes() result. get() is valid here because this event is posted after entity
      // types are registered. The puts cover every type in the class except the four MISC ones.
      event.put(GOLDEN_TREE.get(), GoldenTreeEntity.createAttributes().m_22265_());
      event.put(DARK_KNIGHT_SHIELD.get(), DarkKnightShieldEntity.createAttributes().m_22265_());
      event.put(TINY_CUTE_OWL.get(), TinyCuteOwlEntity.createAttributes().m_22265_());
      event.put(PRINCESS.get(), PrincessEntity.createAttributes().m_22265_());
      event.put(WISP.get(), WispEntity.createAttributes().m_22265_());
      event.put(CROW.get(), CrowEntity.createAttributes().m_22265_());
      event.put(WITCH_GNOME.get(), WitchGnomeEntity.createAttributes().m_22265_());
      event.put(CONTRACT_COLLECTOR.get(), ContractCollectorEntity.createAttributes().m_22265_());
      event.put(KING_GNOME.get(), KingGnomeEntity.createAttributes().m_22265_());
      event.put(SACRED_HOLY_KNIGHT.get(), SacredHolyKnightEntity.createAttributes().m_22265_());
      event.put(POSSESSED_SWORD.get(), PossessedSwordEntity.createAttributes().m_22265_());
      event.put(ALCHEMIST_GNOME.get(), AlchemistGnomeEntity.createAttributes().m_22265_());
      event.put(WARRIOR_GNOME.get(), WarriorGnomeEntity.createAttributes().m_22265_());
      event.put(GOOD_FAIRY.get(), GoodFairyEntity.createAttributes().m_22265_());
      event.put(PLAYER_CLONE.get(), PlayerCloneEntity.createAttributes().m_22265_());
      event.put(EVIL_SPIRIT.get(), EvilSpiritEntity.createAttributes().m_22265_());
      event.put(ANGEL.get(), AngelEntity.createAttributes().m_22265_());
      event.put(SAMURAI.get(), SamuraiEntity.createAttributes().m_22265_());
      event.put(EVIL_FAIRY.get(), EvilFairyEntity.createAttributes().m_22265_());
      event.put(CELESTIAL_HEALER.get(), CelestialHealerEntity.createAttributes().m_22265_());
      event.put(CORRUPTED_HOLY_KNIGHT.get(), CorruptedHolyKnightEntity.createAttributes().m_22265_());
      event.put(WITCH_GOLEM.get(), WitchGolemEntity.createAttributes().m_22265_());
      event.put(BARBARIAN.get(), BarbarianEntity.createAttributes().m_22265_());
      event.put(MYSTERIOUS_MERCHANT.get(), MysteriousMerchantEntity.createAttributes().m_22265_());
      event.put(WANDERING_SPIRIT.get(), WanderingSpiritEntity.createAttributes().m_22265_());
      event.put(HEALER_GNOME.get(), HealerGnomeEntity.createAttributes().m_22265_());
      event.put(CELESTIAL_KNIGHT.get(), CelestialKnightEntity.createAttributes().m_22265_());
      event.put(HOLLOW_ANGEL.get(), HollowAngelEntity.createAttributes().m_22265_());
      event.put(CORRUPTED_CELESTIAL_KNIGHT.get(), CorruptedCelestialKnightEntity.createAttributes().m_22265_());
      event.put(CORRUPTED_KNIGHT.get(), CorruptedKnightEntity.createAttributes().m_22265_());
      event.put(WEREWOLF.get(), WerewolfEntity.createAttributes().m_22265_());
      // The puts are not in field order, so check them against the fields by name, not position,
      // when adding or removing a type. Each new type that needs attributes needs its own put
      // here.
      event.put(WITCHY_GHOST.get(), WitchyGhostEntity.createAttributes().m_22265_());
   }
}
