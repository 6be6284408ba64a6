// Stand-in for Minecraft 1.20.1: not the real BlockBehaviour; declares only what the mod uses.
package net.minecraft.world.level.block.state;

import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Item;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionHand;
import net.minecraft.util.RandomSource;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.core.Direction;
import net.minecraft.core.BlockPos;
import java.util.List;
import java.util.ArrayList;
import java.util.function.ToIntFunction;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;

public abstract class BlockBehaviour {
    /** The settings the block was made with. */
    protected final Properties properties;

    public BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public static class Properties {
        public float destroyTime;
        public float explosionResistance;
        public boolean hasCollision = true;
        public boolean canOcclude = true;
        public boolean isRandomlyTicking;
        public boolean requiresCorrectToolForDrops;
        public SoundType soundType = SoundType.f_56742_;
        public MapColor mapColor;
        public OffsetType offsetType;
        public ToIntFunction<BlockState> lightEmission = state -> 0;

        /** of */
        public static Properties m_284310_() {
            return new Properties();
        }

        /** sound */
        public Properties m_60918_(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        /** mapColor */
        public Properties m_284180_(MapColor mapColor) {
            this.mapColor = mapColor;
            return this;
        }

        /** noOcclusion */
        public Properties m_60955_() {
            this.canOcclude = false;
            return this;
        }

        /** strength */
        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        /** strength */
        public Properties m_60978_(float strength) {
            return m_60913_(strength, strength);
        }

        /** noCollission */
        public Properties m_60910_() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        /** instabreak */
        public Properties m_60966_() {
            return m_60913_(0.0F, 0.0F);
        }

        /** lightLevel */
        public Properties m_60953_(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        /** randomTicks */
        public Properties m_60977_() {
            this.isRandomlyTicking = true;
            return this;
        }

        /** offsetType */
        public Properties m_222979_(OffsetType offsetType) {
            this.offsetType = offsetType;
            return this;
        }

        /** requiresCorrectToolForDrops */
        public Properties m_60999_() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }
    }

    public enum OffsetType {
        XZ
    }

    public abstract static class BlockStateBase {
    }

    /** use: what a player's click on the block does; nothing by default. */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** onRemove: a block with a block entity loses it when the block changes to another. */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (this instanceof EntityBlock && state.m_60734_() != newState.m_60734_()) {
            level.m_46747_(pos);
        }
    }

    /** onPlace */
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    /** getShape: a full block by default. */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83144_();
    }

    /** getCollisionShape: the outline, or nothing for blocks without collision. */
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision ? m_5940_(state, level, pos, context) : Shapes.m_83040_();
    }

    /** getRenderShape */
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /** canSurvive */
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /** updateShape */
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    /** entityInside */
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    /** neighborChanged */
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean movedByPiston) {
    }

    /** isPathfindable */
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // This stub ignores the path type and only asks whether the block has collision, while the
        // game checks whether the collision shape is a full block, or, for water paths, whether
        // the fluid there is water.
        return !properties.hasCollision;
    }

    /** randomTick: only blocks made with randomTicks get these; as in the game, the default runs tick. */
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        this.m_213897_(state, level, pos, random);
    }

    /** tick: a scheduled tick. */
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    /** Whether the block was made with randomTicks. */
    public boolean isRandomlyTicking(BlockState state) {
        return properties.isRandomlyTicking;
    }

    /** hasAnalogOutputSignal */
    public boolean m_7278_(BlockState state) {
        return false;
    }

    /** getAnalogOutputSignal */
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        return 0;
    }

    /** propagatesSkylightDown */
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        // This stub goes by occlusion alone, while the game lets skylight through only when the
        // block's shape is not a full cube and it holds no fluid.
        return !properties.canOcclude;
    }

    /** getDrops: the rolls of the block's loot table; without a table, a block drops its own item. */
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        List<ItemStack> rolled = lootTableDrops(state, builder.m_287258_() == null ? RandomSource.m_216327_() : builder.m_287258_().m_213780_());
        if (rolled != null) {
            return rolled;
        }
        // Falling back to the block's own item happens only in this stub; in the game a block with
        // no loot table drops nothing.
        Item item = state.m_60734_().m_5456_();
        return item == Items.f_41852_ ? new ArrayList<>() : new ArrayList<>(List.of(new ItemStack(item)));
    }

    /** onProjectileHit */
    public void m_5581_(Level level, BlockState state, BlockHitResult hit, Projectile projectile) {
    }

    /** getMenuProvider */
    public MenuProvider m_7246_(BlockState state, Level level, BlockPos pos) {
        return null;
    }

    /** The time to break the block. */
    public float destroyTime() {
        return properties.destroyTime;
    }

    /** Whether only the right tool gets drops. */
    public boolean requiresCorrectTool() {
        return properties.requiresCorrectToolForDrops;
    }

    /** The block's sounds. */
    public SoundType soundType() {
        return properties.soundType;
    }
    /**
     * Rolls the block's loot table, data/NAMESPACE/loot_tables/blocks/NAME.json on the class path,
     * as the server's data packs give it; null when the block has none. Reads pools with rolls,
     * conditions (block_state_property, random_chance) and item entries with a set_count.
     */
    @SuppressWarnings("unchecked")
    protected static List<ItemStack> lootTableDrops(BlockState state, RandomSource random) {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        if (id == null) {
            return null;
        }
        String path = "data/" + id.m_135827_() + "/loot_tables/blocks/" + id.m_135815_() + ".json";
        java.util.Map<String, Object> table;
        // Only tables on the class path are found here, so a data pack cannot add or replace a
        // table as it can in the game.
        try (java.io.InputStream in = BlockBehaviour.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            table = (java.util.Map<String, Object>) new LootJson(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).value();
        } catch (java.io.IOException exception) {
            throw new java.io.UncheckedIOException(exception);
        }
        List<ItemStack> drops = new ArrayList<>();
        for (Object poolObject : (List<Object>) table.getOrDefault("pools", List.of())) {
            java.util.Map<String, Object> pool = (java.util.Map<String, Object>) poolObject;
            if (!lootConditionsHold(pool, state, random)) {
                continue;
            }
            List<java.util.Map<String, Object>> entries = new ArrayList<>();
            for (Object entry : (List<Object>) pool.getOrDefault("entries", List.of())) {
                // Entry conditions are tested once per pool here, before any roll, while the game
                // tests them afresh on each roll.
                if (lootConditionsHold((java.util.Map<String, Object>) entry, state, random)) {
                    entries.add((java.util.Map<String, Object>) entry);
                }
            }
            int total = entries.stream().mapToInt(entry -> ((Number) entry.getOrDefault("weight", 1)).intValue()).sum();
            // Rolls must be a plain number in this stub, which also ignores bonus_rolls; the game
            // also takes a number provider such as a uniform range.
            int rolls = ((Number) pool.getOrDefault("rolls", 1)).intValue();
            for (int i = 0; i < rolls && total > 0; i++) {
                int pick = random.m_188503_(total);
                for (java.util.Map<String, Object> entry : entries) {
                    pick -= ((Number) entry.getOrDefault("weight", 1)).intValue();
                    if (pick < 0) {
                        // Each entry is read as a plain item by its name here, whatever its type,
                        // while the game also has tag, loot table, alternatives and other entry
                        // types.
                        Item item = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation((String) entry.get("name")));
                        int count = 1;
                        for (Object function : (List<Object>) entry.getOrDefault("functions", List.of())) {
                            java.util.Map<String, Object> set = (java.util.Map<String, Object>) function;
                            // set_count is the only function applied here, and its count must be a
                            // plain number; the game applies every function listed on the entry.
                            if ("minecraft:set_count".equals(set.get("function"))) {
                                count = ((Number) set.get("count")).intValue();
                            }
                        }
                        if (item != null && item != Items.f_41852_ && count > 0) {
                            drops.add(new ItemStack(item, count));
                        }
                        break;
                    }
                }
            }
        }
        return drops;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean lootConditionsHold(java.util.Map<String, Object> owner, BlockState state, RandomSource random) {
        for (Object conditionObject : (List<Object>) owner.getOrDefault("conditions", List.of())) {
            java.util.Map<String, Object> condition = (java.util.Map<String, Object>) conditionObject;
            // A condition of any other kind counts as met in this stub, while the game tests it,
            // for example match_tool or survives_explosion.
            Object kind = condition.get("condition");
            if ("minecraft:block_state_property".equals(kind)) {
                java.util.Map<String, Object> wanted = (java.util.Map<String, Object>) condition.getOrDefault("properties", java.util.Map.of());
                for (net.minecraft.world.level.block.state.properties.Property<?> property : state.m_61147_()) {
                    Object value = wanted.get(property.m_61708_());
                    if (value != null && !String.valueOf(value).equals(String.valueOf(state.m_61143_((net.minecraft.world.level.block.state.properties.Property) property)).toLowerCase(java.util.Locale.ROOT))) {
                        return false;
                    }
                }
            } else if ("minecraft:random_chance".equals(kind)) {
                if (random.m_188501_() >= ((Number) condition.get("chance")).floatValue()) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A JSON reader for the data files: objects, arrays, strings, numbers, true, false, null. */
    private static final class LootJson {
        private final String text;
        private int at;

        LootJson(String text) {
            this.text = text;
        }

        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                java.util.Map<String, Object> object = new java.util.LinkedHashMap<>();
                at++;
                skip();
                if (text.charAt(at) == '}') {
                    at++;
                    return object;
                }
                do {
                    skip();
                    String key = (String) value();
                    skip();
                    at++; // ':'
                    object.put(key, value());
                    skip();
                } while (text.charAt(at++) == ',');
                return object;
            }
            if (c == '[') {
                List<Object> array = new ArrayList<>();
                at++;
                skip();
                if (text.charAt(at) == ']') {
                    at++;
                    return array;
                }
                do {
                    array.add(value());
                    skip();
                } while (text.charAt(at++) == ',');
                return array;
            }
            if (c == '"') {
                StringBuilder string = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char next = text.charAt(at);
                    if (next == '\\') {
                        next = text.charAt(++at);
                        next = next == 'n' ? '\n' : next == 't' ? '\t' : next;
                    }
                    string.append(next);
                }
                at++;
                return string.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \t\r\n".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at);
            if (word.equals("true") || word.equals("false")) {
                return Boolean.valueOf(word);
            }
            if (word.equals("null")) {
                return null;
            }
            double number = Double.parseDouble(word);
            return number == Math.rint(number) && !word.contains(".") ? (Object) (int) number : (Object) number;
        }

        private void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }
    }
}
