// Stand-in for Minecraft 1.20.1: not the real GameRules; declares only what the mod uses.
package net.minecraft.world.level;

public class GameRules {

    /** The name of a rule and the kind of value it holds. */
    public static final class Key<T extends Value<T>> {
        private final String id;
        private final boolean defaultValue;

        Key(String id, boolean defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }

        /** getId */
        public String m_46328_() {
            return id;
        }
    }

    /** A rule's value. */
    public abstract static class Value<T extends Value<T>> {
    }

    /** A rule that is on or off. */
    public static final class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        /** get */
        public boolean m_46223_() {
            return value;
        }

        /** set */
        public void m_46246_(boolean value, net.minecraft.server.MinecraftServer server) {
            // The server argument is ignored. Minecraft also runs the rule's change callback here.
            this.value = value;
        }
    }

    /** RULE_DOMOBSPAWNING */
    public static final Key<BooleanValue> f_46134_ = new Key<>("doMobSpawning", true);

    private final java.util.Map<Key<?>, BooleanValue> booleans = new java.util.HashMap<>();

    /** getRule: the level's value of a rule, its default until set */
    public BooleanValue m_46170_(Key<BooleanValue> key) {
        return booleans.computeIfAbsent(key, k -> new BooleanValue(k.defaultValue));
    }

    /** getBoolean */
    public boolean m_46207_(Key<BooleanValue> key) {
        return m_46170_(key).m_46223_();
    }
}
