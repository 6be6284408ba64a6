/*
 * Moves a DeathKnellScreenState to the client to open the death knell screen. The state's three
 * enums travel as their ordinals and are rebuilt through each enum's byOrdinal, so server and
 * client must share the same constant order. The nine ints are written and read in declaration
 * order. handle calls the client handler on the main thread, on the client side only.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;
import com.nortevia.necromancy.DeathKnellScreenState;
import com.nortevia.necromancy.NecromancyCombatStance;
import com.nortevia.necromancy.NecromancyCommandScope;
import com.nortevia.necromancy.NecromancyMovementOrder;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record OpenDeathKnellScreenS2CPacket(
    int aliveCount,
    int pendingCount,
    int finalMarchCount,
    int selectedCount,
    int scope,
    int guardRadius,
    int lastMovementOrder,
    int lastCombatStance,
    int affectedCount
) {
    /**
     * Flattens the state: each enum becomes its ordinal(), so the record holds only ints and can
     * be written without enum handling.
     */
    public OpenDeathKnellScreenS2CPacket(DeathKnellScreenState state) {
        this(
            state.aliveCount(),
            state.pendingCount(),
            state.finalMarchCount(),
            state.selectedCount(),
            state.scope().ordinal(),
            state.guardRadius(),
            state.lastMovementOrder().ordinal(),
            state.lastCombatStance().ordinal(),
            state.affectedCount()
        );
    }

    /**
     * Reverses the constructor above: ordinals go back through byOrdinal. Whatever an ordinal out
     * of range maps to is decided in those enums, not here.
     */
    public DeathKnellScreenState state() {
        return new DeathKnellScreenState(
            this.aliveCount,
            this.pendingCount,
            this.finalMarchCount,
            this.selectedCount,
            NecromancyCommandScope.byOrdinal(this.scope),
            this.guardRadius,
            NecromancyMovementOrder.byOrdinal(this.lastMovementOrder),
            NecromancyCombatStance.byOrdinal(this.lastCombatStance),
            this.affectedCount
        );
    }

    /**
     * Fields are written in declaration order, which decode reads back positionally. A new field
     * has to go at the same position in both.
     */
    public static void encode(OpenDeathKnellScreenS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.aliveCount);
        buffer.m_130130_(packet.pendingCount);
        buffer.m_130130_(packet.finalMarchCount);
        buffer.m_130130_(packet.selectedCount);
        buffer.m_130130_(packet.scope);
        buffer.m_130130_(packet.guardRadius);
        buffer.m_130130_(packet.lastMovementOrder);
        buffer.m_130130_(packet.lastCombatStance);
        buffer.m_130130_(packet.affectedCount);
    }

    public static OpenDeathKnellScreenS2CPacket decode(FriendlyByteBuf buffer) {
        // The arguments match the record's component order, which is the order encode writes.
        return new OpenDeathKnellScreenS2CPacket(
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_(),
            buffer.m_130242_()
        );
    }

    public static void handle(OpenDeathKnellScreenS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The double supplier keeps the client handler class off a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT,
            () -> () -> ClientPacketHandlers.handleOpenDeathKnellScreen(packet)
        ));
        context.setPacketHandled(true);
    }
}
