// Stand-in for Minecraft 1.20.1: not the real InteractionResult; declares only what the mod uses.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL;

    /** sidedSuccess: SUCCESS on the client, CONSUME on the server. */
    public static InteractionResult m_19078_(boolean clientSide) {
        return clientSide ? SUCCESS : CONSUME;
    }

    /** consumesAction */
    public boolean m_19077_() {
        return this == SUCCESS || this == CONSUME;
    }

    /** sidedSuccess, by its plain name */
    public static InteractionResult sidedSuccess(boolean clientSide) {
        return m_19078_(clientSide);
    }
}
