// Stand-in for Minecraft 1.20.1: not the real Font; declares only what the mod uses.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** A fixed-width font: every character is 6 pixels wide, a line 9 high. */
public class Font {
    /** lineHeight */
    public final int f_92710_ = 9;

    /** width */
    public int m_92895_(String text) {
        return text == null ? 0 : text.length() * 6;
    }

    /** split: wraps the text into lines no wider than the width, at spaces where it can */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                // A word wider than the width stays whole; Minecraft's split breaks it.
                if (line.length() > 0 && m_92895_(candidate) > maxWidth) {
                    lines.add(FormattedCharSequence.forText(line.toString()));
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
            }
            lines.add(FormattedCharSequence.forText(line.toString()));
        }
        return lines;
    }
}
