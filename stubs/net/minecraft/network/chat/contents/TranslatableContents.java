// Stand-in for Minecraft 1.20.1: not the real TranslatableContents; only what the mod uses.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    /** getKey */
    public String m_237508_() {
        return key;
    }

    /** getArgs */
    public Object[] m_237523_() {
        return args;
    }

    /** No language files are loaded on the stand-in: the key stands for its text, followed by the arguments. */
    @Override
    public String text() {
        StringBuilder out = new StringBuilder(key);
        for (Object arg : args) {
            out.append(' ').append(arg instanceof net.minecraft.network.chat.Component component ? component.getString() : String.valueOf(arg));
        }
        return out.toString();
    }
}
