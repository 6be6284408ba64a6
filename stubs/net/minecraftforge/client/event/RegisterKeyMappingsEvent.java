// Stand-in for Forge: not the real RegisterKeyMappingsEvent; declares only what the mod uses.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;
import net.minecraft.client.KeyMapping;

public class RegisterKeyMappingsEvent extends Event {

    private final java.util.List<KeyMapping> mappings = new java.util.ArrayList<>();

    public void register(KeyMapping mapping) {
        mappings.add(mapping);
    }

    /** The key mappings registered so far. */
    public java.util.List<KeyMapping> mappings() {
        return java.util.List.copyOf(mappings);
    }
}
