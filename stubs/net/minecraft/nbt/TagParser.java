// Stand-in for Minecraft 1.20.1: not the real TagParser; only what the mod uses.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;

/** Reads the text form of tags, as CompoundTag.toString writes it. */
public class TagParser {
    private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(Component.m_237113_("Invalid NBT"));
    private final String text;
    private int at;

    private TagParser(String text) {
        this.text = text;
    }

    /** parseTag */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        Tag tag = parser.value();
        parser.skip();
        if (!(tag instanceof CompoundTag compound) || parser.at != text.length()) {
            throw INVALID.create();
        }
        return compound;
    }

    private void skip() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
            at++;
        }
    }

    private boolean take(char c) {
        skip();
        if (at < text.length() && text.charAt(at) == c) {
            at++;
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!take(c)) {
            throw INVALID.create();
        }
    }

    private Tag value() throws CommandSyntaxException {
        skip();
        if (take('{')) {
            CompoundTag compound = new CompoundTag();
            if (!take('}')) {
                do {
                    String key = word();
                    expect(':');
                    compound.m_128365_(key, value());
                } while (take(','));
                expect('}');
            }
            return compound;
        }
        if (take('[')) {
            skip();
            if (at + 1 < text.length() && text.charAt(at + 1) == ';' && "BIL".indexOf(text.charAt(at)) >= 0) {
                return array();
            }
            ListTag list = new ListTag();
            if (!take(']')) {
                do {
                    try {
                        list.add(value());
                    } catch (UnsupportedOperationException mixed) {
                        throw INVALID.create();
                    }
                } while (take(','));
                expect(']');
            }
            return list;
        }
        if (at < text.length() && (text.charAt(at) == '"' || text.charAt(at) == '\'')) {
            return StringTag.m_129297_(quoted());
        }
        return scalar(word());
    }

    private Tag array() throws CommandSyntaxException {
        char kind = text.charAt(at);
        at += 2;
        java.util.List<Long> numbers = new java.util.ArrayList<>();
        if (!take(']')) {
            do {
                // Suffixes are stripped and each number is narrowed by a cast, so [B;300] gives 44
                // and [B;1] is taken; Minecraft requires the b or L suffix of the array's type and
                // rejects an out-of-range byte.
                String word = word().replaceAll("[bBlL]$", "");
                try {
                    numbers.add(Long.parseLong(word));
                } catch (NumberFormatException exception) {
                    throw INVALID.create();
                }
            } while (take(','));
            expect(']');
        }
        CompoundTag holder = new CompoundTag();
        if (kind == 'B') {
            byte[] bytes = new byte[numbers.size()];
            for (int i = 0; i < bytes.length; i++) bytes[i] = numbers.get(i).byteValue();
            holder.m_128382_("v", bytes);
        } else if (kind == 'I') {
            holder.m_128385_("v", numbers.stream().mapToInt(Long::intValue).toArray());
        } else {
            holder.m_128388_("v", numbers.stream().mapToLong(Long::longValue).toArray());
        }
        return holder.m_128423_("v");
    }

    private String word() throws CommandSyntaxException {
        skip();
        if (at < text.length() && (text.charAt(at) == '"' || text.charAt(at) == '\'')) {
            return quoted();
        }
        int start = at;
        // Character.isLetterOrDigit also admits non-ASCII letters and digits, where Minecraft's
        // unquoted strings stop.
        while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) || "._+-".indexOf(text.charAt(at)) >= 0)) {
            at++;
        }
        if (start == at) {
            throw INVALID.create();
        }
        return text.substring(start, at);
    }

    private String quoted() throws CommandSyntaxException {
        char quote = text.charAt(at++);
        StringBuilder out = new StringBuilder();
        while (at < text.length()) {
            char c = text.charAt(at++);
            // Any character may follow a backslash here; Minecraft accepts only the quote mark or
            // a backslash and rejects other escapes.
            if (c == '\\' && at < text.length()) {
                out.append(text.charAt(at++));
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw INVALID.create();
    }

    private static Tag scalar(String word) {
        try {
            char last = Character.toLowerCase(word.charAt(word.length() - 1));
            String body = word.substring(0, word.length() - 1);
            switch (last) {
                case 'b': return ByteTag.m_128266_(Byte.parseByte(body));
                case 's': return ShortTag.m_129258_(Short.parseShort(body));
                case 'l': return LongTag.m_128882_(Long.parseLong(body));
                case 'f': return FloatTag.m_128566_(Float.parseFloat(body));
                case 'd': return DoubleTag.m_128500_(Double.parseDouble(body));
                default: break;
            }
            if (word.equals("true") || word.equals("false")) {
                return ByteTag.m_128266_((byte) (word.equals("true") ? 1 : 0));
            }
            if (word.contains(".")) {
                return DoubleTag.m_128500_(Double.parseDouble(word));
            }
            return IntTag.m_128679_(Integer.parseInt(word));
        } catch (NumberFormatException notANumber) {
            return StringTag.m_129297_(word);
        }
    }
}
