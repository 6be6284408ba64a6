// Stand-in for Minecraft 1.20.1: not the real ComponentContents; only what the mod uses.
package net.minecraft.network.chat;

/** What a component holds before its siblings: literal text or a translation key. */
public interface ComponentContents {
    String text();

    record Literal(String text) implements ComponentContents {
    }
}
