// Stand-in for Minecraft 1.20.1: not the real FormattedCharSequence; declares only what the mod uses.
package net.minecraft.util;

public interface FormattedCharSequence {

    /** A sequence of the given plain text. */
    static FormattedCharSequence forText(String text) {
        // Only toString holds the text. Minecraft's sequences carry a style per character.
        return new FormattedCharSequence() {
            @Override
            public String toString() {
                return text;
            }
        };
    }

    /** The plain text of a sequence. */
    static String textOf(FormattedCharSequence sequence) {
        return String.valueOf(sequence);
    }
}
