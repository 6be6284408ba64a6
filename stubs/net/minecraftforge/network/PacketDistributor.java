// Stand-in for Forge: not the real PacketDistributor; only what the mod uses.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Chooses which players a message goes to. */
public class PacketDistributor<T> {
    /** How far a player may be from an entity and still track it. */
    private static final double TRACKING_RANGE = 128.0;

    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>((server, player) -> List.of(player));
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>((server, none) -> List.copyOf(server.m_6846_().m_11314_()));
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>((server, dimension) ->
            server.m_6846_().m_11314_().stream().filter(p -> p.m_9236_().m_46472_() == dimension).toList());
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>((server, point) ->
            server.m_6846_().m_11314_().stream().filter(p -> p != point.excluded && p.m_9236_().m_46472_() == point.dim
                    && p.m_20275_(point.x, point.y, point.z) < point.r2).toList());
    /**
     * Uses a fixed 128-block distance in the same level, where Forge asks the entity tracker,
     * which applies each entity type's own tracking range.
     */
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>((server, entity) ->
            server.m_6846_().m_11314_().stream().filter(p -> p != entity && p.m_9236_() == entity.m_9236_()
                    && p.m_20280_(entity) < TRACKING_RANGE * TRACKING_RANGE).toList());

    private final BiFunction<MinecraftServer, T, List<ServerPlayer>> resolver;

    private PacketDistributor(BiFunction<MinecraftServer, T, List<ServerPlayer>> resolver) {
        this.resolver = resolver;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> resolver.apply(ServerLifecycleHooks.getCurrentServer(), input.get()));
    }

    public PacketTarget noArg() {
        return new PacketTarget(() -> resolver.apply(ServerLifecycleHooks.getCurrentServer(), null));
    }

    public static final class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;

        PacketTarget(Supplier<List<ServerPlayer>> players) {
            this.players = players;
        }

        /**
         * Forge's target has no player list and sends packets itself; here SimpleChannel.send
         * reads this list and delivers to each.
         */
        public List<ServerPlayer> players() {
            return players.get();
        }
    }

    public static final class TargetPoint {
        private final ServerPlayer excluded;
        private final double x;
        private final double y;
        private final double z;
        private final double r2;
        private final ResourceKey<Level> dim;

        public TargetPoint(ServerPlayer excluded, double x, double y, double z, double r, ResourceKey<Level> dim) {
            this.excluded = excluded;
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r * r;
            this.dim = dim;
        }

        public TargetPoint(double x, double y, double z, double r, ResourceKey<Level> dim) {
            this(null, x, y, z, r, dim);
        }
    }
}
