// Stand-in for Minecraft 1.20.1: not the real BlockBehaviour; declares only what the mod uses.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class BlockBehaviour {
    public static class Properties {
    }

    public enum OffsetType {
        XZ
    }

    public abstract static class BlockStateBase {
        private final Block owner;
        private final Map<Property<?>, Comparable<?>> values;

        protected BlockStateBase() {
            this(null, Map.of());
        }

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            this.owner = owner;
            this.values = Map.copyOf(values);
        }

        /** The property values of this state. */
        public Map<Property<?>, Comparable<?>> values() {
            return values;
        }

        /** getBlock */
        public Block m_60734_() {
            return owner;
        }

        /** is(Block) */
        public boolean m_60713_(Block block) {
            return owner == block;
        }

        /** isAir */
        public boolean m_60795_() {
            return owner == null || owner.isAirBlock();
        }

        /** canBeReplaced: air and replaceable plants */
        public boolean m_247087_() {
            return m_60795_() || owner.isReplaceableBlock();
        }

        /** hasProperty */
        public boolean m_61138_(Property<?> property) {
            return values.containsKey(property);
        }

        /** is(TagKey) */
        public boolean m_204336_(net.minecraft.tags.TagKey<Block> tag) {
            return owner != null && owner.isInTag(tag);
        }

        /** getValue: fails for a property the state does not have */
        @SuppressWarnings("unchecked")
        public <T extends Comparable<T>> T m_61143_(Property<T> property) {
            Comparable<?> value = values.get(property);
            if (value == null) {
                throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
            }
            return (T) value;
        }
    }
}
