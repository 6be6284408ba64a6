// Stand-in for Forge: not the real SimpleChannel; only what the mod uses.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * A message channel. The client and the server run in one process, so a sent message is encoded to
 * bytes, decoded by its discriminator and handled at once on the receiving side.
 */
public class SimpleChannel {
    private record Codec<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                            BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
    }

    /** Who the client side of this process is logged in as, if a client runs. */
    public static ServerPlayer clientPlayer;

    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepts;
    private final Predicate<String> serverAccepts;
    private final Map<Class<?>, Codec<?>> byType = new HashMap<>();
    private final Map<Integer, Codec<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        this.name = name;
        this.version = version;
        this.clientAccepts = clientAccepts;
        this.serverAccepts = serverAccepts;
    }

    public ResourceLocation getName() {
        return name;
    }

    /** Both sides of this process speak the channel's own version; a peer of another version is refused. */
    public boolean acceptsPeer(String peerVersion) {
        return clientAccepts.test(peerVersion) && serverAccepts.test(peerVersion) && version.get().equals(peerVersion);
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
        Codec<M> codec = new Codec<>(index, type, encoder, decoder, handler, direction);
        if (byIndex.putIfAbsent(index, codec) != null || byType.putIfAbsent(type, codec) != null) {
            throw new IllegalArgumentException("Duplicate message " + type.getName() + " or discriminator " + index + " on " + name);
        }
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        registerMessage(index, type, encoder, decoder, handler, Optional.empty());
    }

    @SuppressWarnings("unchecked")
    private <M> FriendlyByteBuf encode(M message) {
        Codec<M> codec = (Codec<M>) byType.get(message.getClass());
        if (codec == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        buffer.m_130130_(codec.index());
        codec.encoder().accept(message, buffer);
        return buffer;
    }

    @SuppressWarnings("unchecked")
    private void receive(FriendlyByteBuf buffer, NetworkDirection direction, ServerPlayer sender) {
        // An unknown discriminator throws NullPointerException here; Forge logs it and drops the
        // message.
        Codec<Object> codec = (Codec<Object>) byIndex.get(buffer.m_130242_());
        if (codec.direction().isPresent() && codec.direction().get() != direction) {
            throw new IllegalStateException("Message " + codec.type().getSimpleName() + " received going " + direction);
        }
        Object message = codec.decoder().apply(buffer);
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        // The handler runs at once on the sending thread; Forge calls it on the receiving side's
        // network thread.
        codec.handler().accept(message, () -> context);
    }

    /** Sends to each player of the target; each gets its own decoded copy. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer player : target.players()) {
            sendTo(message, player);
        }
    }

    /** On a client, only messages to the player it is logged in as arrive; a dedicated server still decodes and handles each. */
    public <M> void sendTo(M message, ServerPlayer player) {
        if (FMLEnvironment.dist == Dist.CLIENT && player != clientPlayer) {
            return;
        }
        receive(encode(message), NetworkDirection.PLAY_TO_CLIENT, null);
    }

    /** From the client of this process to the server, as the player it is logged in as. */
    public <M> void sendToServer(M message) {
        receive(encode(message), NetworkDirection.PLAY_TO_SERVER, clientPlayer);
    }
}
