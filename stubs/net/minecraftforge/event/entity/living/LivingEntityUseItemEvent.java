// Stand-in for Forge: not the real LivingEntityUseItemEvent; declares only what the mod uses.
package net.minecraftforge.event.entity.living;

public abstract class LivingEntityUseItemEvent extends LivingEvent {
    public static class Tick extends LivingEntityUseItemEvent {
    }

    public static class Finish extends LivingEntityUseItemEvent {
    }
}
