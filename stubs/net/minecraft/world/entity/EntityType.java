// Stand-in for Minecraft 1.20.1: not the real EntityType; declares only what the mod uses.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraftforge.registries.ForgeRegistries;

/** A kind of entity: how to make one, its size and category. */
public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private int trackingRange = 5;
        private int updateInterval = 3;
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        /** of */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /** sized */
        public Builder<T> m_20699_(float width, float height) {
            dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        /** clientTrackingRange */
        public Builder<T> m_20702_(int range) {
            trackingRange = range;
            return this;
        }

        /** updateInterval */
        public Builder<T> m_20717_(int interval) {
            updateInterval = interval;
            return this;
        }

        /** fireImmune */
        public Builder<T> m_20719_() {
            fireImmune = true;
            return this;
        }

        /** build */
        public EntityType<T> m_20712_(String id) {
            // Only the factory, category, size and fire immunity reach the built type. The
            // tracking range and update interval set on the builder are dropped here, whereas the
            // game's builder passes both into the EntityType it builds.
            EntityType<T> type = new EntityType<>(factory, category, dimensions, fireImmune);
            type.builtId = id;
            return type;
        }
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    /** A vanilla creature the stand-in gives no class of its own. */
    public static class VanillaMob extends PathfinderMob {
        public VanillaMob(EntityType<? extends VanillaMob> type, Level level) {
            super(type, level);
        }
    }

    /** GLOW_SQUID: no class of its own in the stand-in */
    public static final EntityType<VanillaMob> f_147034_ = vanilla("glow_squid", VanillaMob::new);
    /** GOAT */
    public static final EntityType<net.minecraft.world.entity.animal.goat.Goat> f_147035_ = vanilla("goat", net.minecraft.world.entity.animal.goat.Goat::new);
    /** AXOLOTL */
    public static final EntityType<net.minecraft.world.entity.animal.axolotl.Axolotl> f_147039_ = vanilla("axolotl", net.minecraft.world.entity.animal.axolotl.Axolotl::new);
    /** FOX */
    public static final EntityType<net.minecraft.world.entity.animal.Fox> f_20452_ = vanilla("fox", net.minecraft.world.entity.animal.Fox::new);
    /** GHAST: no class of its own in the stand-in */
    public static final EntityType<VanillaMob> f_20453_ = vanilla("ghast", VanillaMob::new);
    /** GIANT: no class of its own in the stand-in */
    public static final EntityType<VanillaMob> f_20454_ = vanilla("giant", VanillaMob::new);
    /** GUARDIAN */
    public static final EntityType<net.minecraft.world.entity.monster.Guardian> f_20455_ = vanilla("guardian", net.minecraft.world.entity.monster.Guardian::new);
    /** HORSE */
    public static final EntityType<net.minecraft.world.entity.animal.horse.Horse> f_20457_ = vanilla("horse", net.minecraft.world.entity.animal.horse.Horse::new);
    /** HUSK: no class of its own in the stand-in */
    public static final EntityType<VanillaMob> f_20458_ = vanilla("husk", VanillaMob::new);
    /** ILLUSIONER */
    public static final EntityType<net.minecraft.world.entity.monster.Illusioner> f_20459_ = vanilla("illusioner", net.minecraft.world.entity.monster.Illusioner::new);
    /** IRON_GOLEM */
    public static final EntityType<net.minecraft.world.entity.animal.IronGolem> f_20460_ = vanilla("iron_golem", net.minecraft.world.entity.animal.IronGolem::new);
    /** LIGHTNING_BOLT */
    public static final EntityType<net.minecraft.world.entity.LightningBolt> f_20465_ = vanilla("lightning_bolt", net.minecraft.world.entity.LightningBolt::new);
    /** LLAMA */
    public static final EntityType<net.minecraft.world.entity.animal.horse.Llama> f_20466_ = vanilla("llama", net.minecraft.world.entity.animal.horse.Llama::new);
    /** MAGMA_CUBE */
    public static final EntityType<net.minecraft.world.entity.monster.MagmaCube> f_20468_ = vanilla("magma_cube", net.minecraft.world.entity.monster.MagmaCube::new);
    /** SNOWBALL */
    public static final EntityType<net.minecraft.world.entity.projectile.Snowball> f_20477_ = vanilla("snowball", net.minecraft.world.entity.projectile.Snowball::new);
    /** SPIDER */
    public static final EntityType<net.minecraft.world.entity.monster.Spider> f_20479_ = vanilla("spider", net.minecraft.world.entity.monster.Spider::new);
    /** SQUID */
    public static final EntityType<net.minecraft.world.entity.animal.Squid> f_20480_ = vanilla("squid", net.minecraft.world.entity.animal.Squid::new);
    /** STRAY: no class of its own in the stand-in */
    public static final EntityType<VanillaMob> f_20481_ = vanilla("stray", VanillaMob::new);
    /** STRIDER */
    public static final EntityType<net.minecraft.world.entity.monster.Strider> f_20482_ = vanilla("strider", net.minecraft.world.entity.monster.Strider::new);
    /** TRADER_LLAMA */
    public static final EntityType<net.minecraft.world.entity.animal.horse.TraderLlama> f_20488_ = vanilla("trader_llama", net.minecraft.world.entity.animal.horse.TraderLlama::new);
    /** TROPICAL_FISH */
    public static final EntityType<net.minecraft.world.entity.animal.TropicalFish> f_20489_ = vanilla("tropical_fish", net.minecraft.world.entity.animal.TropicalFish::new);
    /** TURTLE */
    public static final EntityType<net.minecraft.world.entity.animal.Turtle> f_20490_ = vanilla("turtle", net.minecraft.world.entity.animal.Turtle::new);
    /** VEX */
    public static final EntityType<net.minecraft.world.entity.monster.Vex> f_20491_ = vanilla("vex", net.minecraft.world.entity.monster.Vex::new);
    /** VILLAGER */
    public static final EntityType<net.minecraft.world.entity.npc.Villager> f_20492_ = vanilla("villager", net.minecraft.world.entity.npc.Villager::new);
    /** VINDICATOR */
    public static final EntityType<net.minecraft.world.entity.monster.Vindicator> f_20493_ = vanilla("vindicator", net.minecraft.world.entity.monster.Vindicator::new);
    /** WANDERING_TRADER */
    public static final EntityType<net.minecraft.world.entity.npc.WanderingTrader> f_20494_ = vanilla("wandering_trader", net.minecraft.world.entity.npc.WanderingTrader::new);
    /** WITCH */
    public static final EntityType<net.minecraft.world.entity.monster.Witch> f_20495_ = vanilla("witch", net.minecraft.world.entity.monster.Witch::new);
    /** WITHER */
    public static final EntityType<net.minecraft.world.entity.boss.wither.WitherBoss> f_20496_ = vanilla("wither", net.minecraft.world.entity.boss.wither.WitherBoss::new);
    /** WITHER_SKELETON: no class of its own in the stand-in */
    public static final EntityType<VanillaMob> f_20497_ = vanilla("wither_skeleton", VanillaMob::new);
    /** WOLF */
    public static final EntityType<net.minecraft.world.entity.animal.Wolf> f_20499_ = vanilla("wolf", net.minecraft.world.entity.animal.Wolf::new);
    /** HOGLIN */
    public static final EntityType<net.minecraft.world.entity.monster.hoglin.Hoglin> f_20500_ = vanilla("hoglin", net.minecraft.world.entity.monster.hoglin.Hoglin::new);
    /** ZOMBIE */
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> f_20501_ = vanilla("zombie", net.minecraft.world.entity.monster.Zombie::new);
    /** ZOMBIE_HORSE: no class of its own in the stand-in */
    public static final EntityType<VanillaMob> f_20502_ = vanilla("zombie_horse", VanillaMob::new);
    /** MULE: no class of its own in the stand-in */
    public static final EntityType<VanillaMob> f_20503_ = vanilla("mule", VanillaMob::new);
    /** MOOSHROOM */
    public static final EntityType<net.minecraft.world.entity.animal.MushroomCow> f_20504_ = vanilla("mooshroom", net.minecraft.world.entity.animal.MushroomCow::new);
    /** OCELOT */
    public static final EntityType<net.minecraft.world.entity.animal.Ocelot> f_20505_ = vanilla("ocelot", net.minecraft.world.entity.animal.Ocelot::new);
    /** PANDA */
    public static final EntityType<net.minecraft.world.entity.animal.Panda> f_20507_ = vanilla("panda", net.minecraft.world.entity.animal.Panda::new);
    /** PARROT */
    public static final EntityType<net.minecraft.world.entity.animal.Parrot> f_20508_ = vanilla("parrot", net.minecraft.world.entity.animal.Parrot::new);
    /** PHANTOM: no class of its own in the stand-in */
    public static final EntityType<VanillaMob> f_20509_ = vanilla("phantom", VanillaMob::new);
    /** PIG */
    public static final EntityType<net.minecraft.world.entity.animal.Pig> f_20510_ = vanilla("pig", net.minecraft.world.entity.animal.Pig::new);
    /** PILLAGER */
    public static final EntityType<net.minecraft.world.entity.monster.Pillager> f_20513_ = vanilla("pillager", net.minecraft.world.entity.monster.Pillager::new);
    /** POLAR_BEAR */
    public static final EntityType<net.minecraft.world.entity.animal.PolarBear> f_20514_ = vanilla("polar_bear", net.minecraft.world.entity.animal.PolarBear::new);
    /** PUFFERFISH */
    public static final EntityType<net.minecraft.world.entity.animal.Pufferfish> f_20516_ = vanilla("pufferfish", net.minecraft.world.entity.animal.Pufferfish::new);
    /** RABBIT */
    public static final EntityType<net.minecraft.world.entity.animal.Rabbit> f_20517_ = vanilla("rabbit", net.minecraft.world.entity.animal.Rabbit::new);
    /** RAVAGER */
    public static final EntityType<net.minecraft.world.entity.monster.Ravager> f_20518_ = vanilla("ravager", net.minecraft.world.entity.monster.Ravager::new);
    /** SALMON */
    public static final EntityType<net.minecraft.world.entity.animal.Salmon> f_20519_ = vanilla("salmon", net.minecraft.world.entity.animal.Salmon::new);
    /** SHEEP */
    public static final EntityType<net.minecraft.world.entity.animal.Sheep> f_20520_ = vanilla("sheep", net.minecraft.world.entity.animal.Sheep::new);
    /** SHULKER */
    public static final EntityType<net.minecraft.world.entity.monster.Shulker> f_20521_ = vanilla("shulker", net.minecraft.world.entity.monster.Shulker::new);
    /** SILVERFISH */
    public static final EntityType<net.minecraft.world.entity.monster.Silverfish> f_20523_ = vanilla("silverfish", net.minecraft.world.entity.monster.Silverfish::new);
    /** SKELETON: no class of its own in the stand-in */
    public static final EntityType<VanillaMob> f_20524_ = vanilla("skeleton", VanillaMob::new);
    /** SKELETON_HORSE: no class of its own in the stand-in */
    public static final EntityType<VanillaMob> f_20525_ = vanilla("skeleton_horse", VanillaMob::new);
    /** SLIME */
    public static final EntityType<net.minecraft.world.entity.monster.Slime> f_20526_ = vanilla("slime", net.minecraft.world.entity.monster.Slime::new);
    /** SNOW_GOLEM */
    public static final EntityType<net.minecraft.world.entity.animal.SnowGolem> f_20528_ = vanilla("snow_golem", net.minecraft.world.entity.animal.SnowGolem::new);
    /** ZOMBIE_VILLAGER */
    public static final EntityType<net.minecraft.world.entity.monster.ZombieVillager> f_20530_ = vanilla("zombie_villager", net.minecraft.world.entity.monster.ZombieVillager::new);
    /** ZOMBIFIED_PIGLIN: no class of its own in the stand-in */
    public static final EntityType<VanillaMob> f_20531_ = vanilla("zombified_piglin", VanillaMob::new);
    /** BAT */
    public static final EntityType<net.minecraft.world.entity.ambient.Bat> f_20549_ = vanilla("bat", net.minecraft.world.entity.ambient.Bat::new);
    /** BEE */
    public static final EntityType<net.minecraft.world.entity.animal.Bee> f_20550_ = vanilla("bee", net.minecraft.world.entity.animal.Bee::new);
    /** BLAZE */
    public static final EntityType<net.minecraft.world.entity.monster.Blaze> f_20551_ = vanilla("blaze", net.minecraft.world.entity.monster.Blaze::new);
    /** CAT */
    public static final EntityType<net.minecraft.world.entity.animal.Cat> f_20553_ = vanilla("cat", net.minecraft.world.entity.animal.Cat::new);
    /** CAVE_SPIDER */
    public static final EntityType<net.minecraft.world.entity.monster.CaveSpider> f_20554_ = vanilla("cave_spider", net.minecraft.world.entity.monster.CaveSpider::new);
    /** CHICKEN */
    public static final EntityType<net.minecraft.world.entity.animal.Chicken> f_20555_ = vanilla("chicken", net.minecraft.world.entity.animal.Chicken::new);
    /** COD */
    public static final EntityType<net.minecraft.world.entity.animal.Cod> f_20556_ = vanilla("cod", net.minecraft.world.entity.animal.Cod::new);
    /** COW */
    public static final EntityType<net.minecraft.world.entity.animal.Cow> f_20557_ = vanilla("cow", net.minecraft.world.entity.animal.Cow::new);
    /** CREEPER */
    public static final EntityType<net.minecraft.world.entity.monster.Creeper> f_20558_ = vanilla("creeper", net.minecraft.world.entity.monster.Creeper::new);
    /** DOLPHIN */
    public static final EntityType<net.minecraft.world.entity.animal.Dolphin> f_20559_ = vanilla("dolphin", net.minecraft.world.entity.animal.Dolphin::new);
    /** DONKEY: no class of its own in the stand-in */
    public static final EntityType<VanillaMob> f_20560_ = vanilla("donkey", VanillaMob::new);
    /** DROWNED: no class of its own in the stand-in */
    public static final EntityType<VanillaMob> f_20562_ = vanilla("drowned", VanillaMob::new);
    /** ELDER_GUARDIAN */
    public static final EntityType<net.minecraft.world.entity.monster.ElderGuardian> f_20563_ = vanilla("elder_guardian", net.minecraft.world.entity.monster.ElderGuardian::new);
    /** ENDER_DRAGON */
    public static final EntityType<net.minecraft.world.entity.boss.enderdragon.EnderDragon> f_20565_ = vanilla("ender_dragon", net.minecraft.world.entity.boss.enderdragon.EnderDragon::new);
    /** ENDERMAN */
    public static final EntityType<net.minecraft.world.entity.monster.EnderMan> f_20566_ = vanilla("enderman", net.minecraft.world.entity.monster.EnderMan::new);
    /** ENDERMITE */
    public static final EntityType<net.minecraft.world.entity.monster.Endermite> f_20567_ = vanilla("endermite", net.minecraft.world.entity.monster.Endermite::new);
    /** EVOKER */
    public static final EntityType<net.minecraft.world.entity.monster.Evoker> f_20568_ = vanilla("evoker", net.minecraft.world.entity.monster.Evoker::new);
    /** FROG */
    public static final EntityType<net.minecraft.world.entity.animal.frog.Frog> f_217012_ = vanilla("frog", net.minecraft.world.entity.animal.frog.Frog::new);
    /** TADPOLE */
    public static final EntityType<net.minecraft.world.entity.animal.frog.Tadpole> f_217013_ = vanilla("tadpole", net.minecraft.world.entity.animal.frog.Tadpole::new);
    /** WARDEN */
    public static final EntityType<net.minecraft.world.entity.monster.warden.Warden> f_217015_ = vanilla("warden", net.minecraft.world.entity.monster.warden.Warden::new);
    /** CAMEL */
    public static final EntityType<net.minecraft.world.entity.animal.camel.Camel> f_243976_ = vanilla("camel", net.minecraft.world.entity.animal.camel.Camel::new);
    /** SNIFFER: no class of its own in the stand-in */
    public static final EntityType<VanillaMob> f_271264_ = vanilla("sniffer", VanillaMob::new);


    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final Set<TagKey<EntityType<?>>> tags = new HashSet<>();
    private String builtId;

    private EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
    }

    /** PLAYER: players join a level through the server, never through this type's factory */
    public static final EntityType<net.minecraft.world.entity.player.Player> f_20532_ = vanilla("player", (type, level) -> null);

    private static <T extends Entity> EntityType<T> vanilla(String name, EntityFactory<T> factory) {
        // Every vanilla type here gets the MONSTER category, the builder's default 0.6 by 1.8 size
        // and no fire immunity, so a cow, a ghast or a blaze differs from the game, where each of
        // these types has its own category, size and fire immunity.
        EntityType<T> type = Builder.m_20704_(factory, MobCategory.MONSTER).m_20712_("minecraft:" + name);
        ((net.minecraft.core.MappedRegistry<EntityType<?>>) ForgeRegistries.ENTITY_TYPES).register(new ResourceLocation("minecraft", name), type);
        return type;
    }

    /** create: a new entity of this type in a level, not yet added to it */
    public T m_20615_(Level level) {
        return factory.create(this, level);
    }

    /** getDimensions */
    public EntityDimensions m_20680_() {
        return dimensions;
    }

    /** getCategory */
    public MobCategory m_20674_() {
        return category;
    }

    /** fireImmune */
    public boolean m_20672_() {
        return fireImmune;
    }

    /** The id this type is registered under, else the one it was built with. */
    public ResourceLocation registryId() {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(this);
        if (key == null && builtId != null) {
            key = new ResourceLocation(builtId.contains(":") ? builtId : "minecraft:" + builtId);
        }
        return key;
    }

    /** getDescriptionId */
    public String m_20675_() {
        ResourceLocation id = registryId();
        return id == null ? "entity.unknown" : "entity." + id.m_135827_() + "." + id.m_135815_();
    }

    /** getDescription: the id's path, words capitalised */
    public Component m_20676_() {
        // Unlike the game, whose description is a translatable component keyed by the description
        // id, this stub gives a literal name built from the id's path. For example,
        // "minecraft:zombie_villager" splits on underscores into "zombie" and "villager" and
        // becomes "Zombie Villager".
        ResourceLocation id = registryId();
        if (id == null) {
            return Component.m_237113_("Unknown");
        }
        StringBuilder name = new StringBuilder();
        for (String word : id.m_135815_().split("_")) {
            if (!word.isEmpty()) {
                if (name.length() > 0) {
                    name.append(' ');
                }
                name.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
            }
        }
        return Component.m_237113_(name.toString());
    }

    /** is: whether the type is in a tag */
    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        // In this stub a type is in a tag only after addTag has put it there, so every check is
        // false until then. In the game the answer comes from the entity-type tags loaded with
        // data packs.
        return tags.contains(tag);
    }

    /** Puts the type in a tag (the stand-in's tag data). */
    public EntityType<T> addTag(TagKey<EntityType<?>> tag) {
        tags.add(tag);
        return this;
    }

    /** byString */
    public static Optional<EntityType<?>> m_20632_(String id) {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        return location == null ? Optional.empty() : Optional.ofNullable(ForgeRegistries.ENTITY_TYPES.getValue(location));
    }

    /** getKey */
    public static ResourceLocation m_20613_(EntityType<?> type) {
        return type.registryId();
    }

    /** FIREBALL: the large fireball */
    public static final EntityType<net.minecraft.world.entity.projectile.LargeFireball> f_20463_ = vanilla("fireball", net.minecraft.world.entity.projectile.LargeFireball::new);

    /** WITHER_SKULL */
    public static final EntityType<net.minecraft.world.entity.projectile.WitherSkull> f_20498_ = vanilla("wither_skull", net.minecraft.world.entity.projectile.WitherSkull::new);

    /* minecraft:piglin and minecraft:piglin_brute: the mod reaches them by id only, so no field holds them */
    static {
        vanilla("piglin", net.minecraft.world.entity.monster.piglin.Piglin::new);
        vanilla("piglin_brute", net.minecraft.world.entity.monster.piglin.PiglinBrute::new);
    }

    /** tryCast: an entity of this type, else null */
    @Override
    @SuppressWarnings("unchecked")
    public T m_141992_(Entity entity) {
        // A null entity gives null in this stub, unlike the game's tryCast, which reads the
        // entity's type without a null check and so throws.
        return entity != null && entity.m_6095_() == this ? (T) entity : null;
    }

    /**
     * spawn: the host's spawning of a new entity of this type at a block (spawn egg, spawner,
     * natural spawn). A mob's spawn fires Forge's MobSpawnEvent.FinalizeSpawn: cancelling the
     * event skips finalizeSpawn, setSpawnCancelled keeps the mob out of the level (null returned).
     */
    public T m_262496_(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.MobSpawnType spawnType) {
        T entity = m_20615_(level);
        if (entity == null) {
            return null;
        }
        // The entity is centred on the block at its floor, with its rotation left as it was made.
        // The game's spawn also gives it a random yaw and adds it to the level together with its
        // passengers.
        entity.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        if (entity instanceof Mob mob) {
            net.minecraftforge.event.entity.living.MobSpawnEvent.FinalizeSpawn event = new net.minecraftforge.event.entity.living.MobSpawnEvent.FinalizeSpawn(
                    mob, level, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), spawnType);
            if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) {
                mob.m_6518_(level, level.m_6436_(pos), spawnType, null, null);
            }
            if (event.isSpawnCancelled()) {
                return null;
            }
        }
        level.m_7967_(entity);
        return entity;
    }
}
