// Stand-in for Minecraft 1.20.1: not the real ContainerLevelAccess; declares only what the mod uses.
package net.minecraft.world.inventory;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Where a menu's block is, if anywhere. */
public interface ContainerLevelAccess {
    /** NULL: a menu bound to no block. */
    ContainerLevelAccess f_39287_ = new ContainerLevelAccess() {
        @Override
        public <T> Optional<T> evaluate(BiFunction<Level, BlockPos, T> function) {
            return Optional.empty();
        }
    };

    /** create */
    static ContainerLevelAccess m_39289_(Level level, BlockPos pos) {
        return new ContainerLevelAccess() {
            @Override
            public <T> Optional<T> evaluate(BiFunction<Level, BlockPos, T> function) {
                return Optional.ofNullable(function.apply(level, pos));
            }
        };
    }

    /** evaluate */
    <T> Optional<T> evaluate(BiFunction<Level, BlockPos, T> function);

    /** evaluate, with a default */
    default <T> T evaluate(BiFunction<Level, BlockPos, T> function, T otherwise) {
        return evaluate(function).orElse(otherwise);
    }

    /** execute */
    default void m_39292_(BiConsumer<Level, BlockPos> action) {
        evaluate((level, pos) -> {
            action.accept(level, pos);
            return Boolean.TRUE;
        });
    }
}
