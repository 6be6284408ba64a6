// Stand-in for Forge: not the real InputEvent; declares only what the mod uses.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class InputEvent extends Event {
    /**
     * Fired when the attack, use or pick-block key is pressed, before the game acts on it.
     * Cancelling it stops the action; the hand swings unless told not to.
     */
    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {
        private final int button;
        private final KeyMapping keyMapping;
        private final InteractionHand hand;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) {
            this.button = button;
            this.keyMapping = keyMapping;
            this.hand = hand;
        }

        public boolean isUseItem() {
            return keyMapping == Minecraft.m_91087_().f_91066_.f_92095_;
        }

        public InteractionHand getHand() {
            return hand;
        }

        public KeyMapping getKeyMapping() {
            return keyMapping;
        }

        public void setSwingHand(boolean swing) {
            this.swingHand = swing;
        }

        public boolean shouldSwingHand() {
            return swingHand;
        }
    }
}
