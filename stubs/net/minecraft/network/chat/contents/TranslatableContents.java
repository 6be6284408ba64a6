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

    private static final java.util.regex.Pattern MARKER = java.util.regex.Pattern.compile("%(?:(\\d+)\\$)?([s%])");

    /**
     * The key's text in the language files on the class path (assets/NAMESPACE/lang/en_us.json), each
     * %s (or %N$s) filled with an argument in order and %% read as %; the key itself where no file has it.
     */
    @Override
    public String text() {
        String format = Language.TEXTS.get(key);
        if (format == null) {
            return key;
        }
        java.util.regex.Matcher marker = MARKER.matcher(format);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (marker.find()) {
            String replacement = "%";
            if (marker.group(2).equals("s")) {
                int index = marker.group(1) != null ? Integer.parseInt(marker.group(1)) - 1 : next++;
                replacement = index >= 0 && index < args.length ? argText(args[index]) : marker.group();
            }
            marker.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(replacement));
        }
        return marker.appendTail(out).toString();
    }

    private static String argText(Object arg) {
        return arg instanceof net.minecraft.network.chat.Component component ? component.getString() : String.valueOf(arg);
    }

    /** The English texts of every language file on the class path, read once, when first asked for. */
    private static final class Language {
        static final java.util.Map<String, String> TEXTS = load();

        private static java.util.Map<String, String> load() {
            java.util.Map<String, String> texts = new java.util.HashMap<>();
            java.util.regex.Pattern entry = java.util.regex.Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
            try {
                for (java.nio.file.Path root : net.minecraft.server.packs.resources.ResourceManager.classPathFolders("assets")) {
                    try (java.util.stream.Stream<java.nio.file.Path> namespaces = java.nio.file.Files.list(root)) {
                        for (java.nio.file.Path file : namespaces.map(namespace -> namespace.resolve("lang").resolve("en_us.json"))
                                .filter(java.nio.file.Files::isRegularFile).toList()) {
                            java.util.regex.Matcher pair = entry.matcher(java.nio.file.Files.readString(file));
                            while (pair.find()) {
                                texts.put(unescape(pair.group(1)), unescape(pair.group(2)));
                            }
                        }
                    }
                }
            } catch (java.io.IOException | java.net.URISyntaxException exception) {
                throw new IllegalStateException("Could not read the language files", exception);
            }
            return texts;
        }

        /** Undoes a JSON string's escapes. */
        private static String unescape(String text) {
            StringBuilder out = new StringBuilder();
            for (int at = 0; at < text.length(); at++) {
                char c = text.charAt(at);
                if (c == '\\') {
                    c = text.charAt(++at);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                        at += 4;
                    } else if (c == 'n' || c == 't') {
                        c = c == 'n' ? '\n' : '\t';
                    }
                }
                out.append(c);
            }
            return out.toString();
        }
    }
}
