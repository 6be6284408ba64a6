// Stand-in for Minecraft 1.20.1: not the real HoverEvent; only what the mod uses.
package net.minecraft.network.chat;

public class HoverEvent {
    public static final class Action<T> {
        /** SHOW_TEXT */
        public static final Action<Component> f_130831_ = new Action<>();

        private Action() {
        }
    }

    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    /** getValue */
    @SuppressWarnings("unchecked")
    public <T> T m_130823_(Action<T> type) {
        return action == type ? (T) value : null;
    }
}
