/*
 * Builds and merges the pipe-separated marker strings that rite book pages use to describe shapes.
 * Each marker is the prefix followed by type, glyph, size or title, layers and a component list,
 * and the small helpers produce the component tokens. combined parses markers back out of page
 * text and flattens them into one multi marker; withComponents rewrites the component field.
 */
package com.nortevia.ritual;

import java.util.ArrayList;
import java.util.List;

public final class RiteBookShapeRenderer {
    public static final String MARKER_PREFIX = "IMODE_VISUAL_SHAPE|";

    private RiteBookShapeRenderer() {
    }

    public static String circle(String glyph, int size) {
        return MARKER_PREFIX + "circle|" + glyph + "|" + size + "|";
    }

    public static String square(String glyph, int size) {
        return MARKER_PREFIX + "square|" + glyph + "|" + size + "|";
    }

    /**
     * Cross and pentagram markers come with a fixed size and an initial focus:C component.
     */
    public static String cross(String glyph) {
        return MARKER_PREFIX + "cross|" + glyph + "|3|focus:C";
    }

    public static String pentagram(String glyph) {
        return MARKER_PREFIX + "pentagram|" + glyph + "|9|focus:C";
    }

    /**
     * Circle layers always come before square layers, whatever order the lists were passed in; '|'
     * in the title becomes '/' so the field count stays fixed.
     */
    public static String shapeStack(String glyph, String title, java.util.List<Integer> squareSizes,
                                    java.util.List<Integer> circleSizes) {
        List<String> layers = new ArrayList<>();
        for (int size : circleSizes) {
            layers.add("circle:" + size);
        }
        for (int size : squareSizes) {
            layers.add("square:" + size);
        }
        return MARKER_PREFIX + "stack|" + glyph + "|" + title.replace('|', '/') + "|" + String.join(",", layers) + "|";
    }

    public static String circleSquareSquare(String glyph, int circleSize, int middleSquareSize, int outerSquareSize) {
        return MARKER_PREFIX + "stack|" + glyph + "|Circle -> Square -> Square|circle:" + circleSize + ",square:" + middleSquareSize + ",square:" + outerSquareSize + "|";
    }

    /**
     * Splitting with limit -1 keeps trailing empty fields, so circle("x",5) gives five parts and
     * the layer "x:circle:5". Stack markers take layers from parts[4] and components from
     * parts[5], multi markers from parts[3] and parts[4]. Input without a marker, or with under
     * four parts, is skipped.
     */
    public static String combined(String title, String... pagesOrMarkers) {
        List<String> layers = new ArrayList<>();
        List<String> components = new ArrayList<>();
        for (String raw : pagesOrMarkers) {
            String marker = extractMarker(raw);
            if (marker == null) {
                continue;
            }
            String[] parts = marker.split("\\|", -1);
            if (parts.length < 4) {
                continue;
            }
            String type = parts[1];
            if ("circle".equals(type) || "square".equals(type) || "cross".equals(type) || "pentagram".equals(type)) {
                layers.add(parts[2] + ":" + type + ":" + parts[3]);
                collectComponents(parts.length >= 5 ? parts[4] : "", components);
            } else if ("stack".equals(type) && parts.length >= 5) {
                String glyph = parts[2];
                for (String token : parts[4].split(",")) {
                    if (!token.isBlank()) {
                        layers.add(glyph + ":" + token);
                    }
                }
                collectComponents(parts.length >= 6 ? parts[5] : "", components);
            } else if ("multi".equals(type) && parts.length >= 4) {
                for (String token : parts[3].split(",")) {
                    if (!token.isBlank()) {
                        layers.add(token);
                    }
                }
                collectComponents(parts.length >= 5 ? parts[4] : "", components);
            }
        }
        return MARKER_PREFIX + "multi|" + title.replace('|', '/') + "|" + String.join(",", layers) + "|" + String.join(";", components);
    }

    /**
     * Page text may hold several lines; the first line that starts with the prefix wins, otherwise
     * null.
     */
    private static String extractMarker(String raw) {
        for (String line : raw.split("\\R")) {
            if (line.startsWith(MARKER_PREFIX)) {
                return line;
            }
        }
        return raw.startsWith(MARKER_PREFIX) ? raw : null;
    }

    /**
     * Keeps first-seen order and drops blank and repeated tokens, so shared components such as
     * focus:C appear once in the merged marker.
     */
    private static void collectComponents(String raw, List<String> components) {
        for (String token : raw.split(";")) {
            if (!token.isBlank() && !components.contains(token)) {
                components.add(token);
            }
        }
    }

    /**
     * A five-part non-stack or six-part stack marker has its component slot replaced, which drops
     * a cross's built-in focus:C unless it is passed again; any other shape gets the list appended
     * as a new field.
     */
    public static String withComponents(String marker, String... components) {
        String joined = String.join(";", components);
        String[] parts = marker.split("\\|", -1);
        if (parts.length == 5 && !"stack".equals(parts[1])) {
            parts[4] = joined;
            return String.join("|", parts);
        }
        if (parts.length == 6 && "stack".equals(parts[1])) {
            parts[5] = joined;
            return String.join("|", parts);
        }
        return marker + "|" + joined;
    }

    public static String tray(String direction) {
        return "tray:" + direction.toUpperCase();
    }

    public static String brazier(String direction) {
        return "brazier:" + direction.toUpperCase();
    }

    public static String cage(String direction) {
        return "cage:" + direction.toUpperCase();
    }

    public static String soulBrazier(String direction) {
        return "soul_brazier:" + direction.toUpperCase();
    }

    public static String focus() {
        return "focus:C";
    }

    public static String offering(String direction, String itemId) {
        return offering(direction, itemId, "");
    }

    /**
     * '|', ';' and '~' in the tooltip are replaced because they separate fields, components and
     * the tooltip suffix; a null or blank tooltip adds no "~" suffix.
     */
    public static String offering(String direction, String itemId, String tooltip) {
        String safeTooltip = tooltip == null ? "" : tooltip.replace('|', '/').replace(';', ',').replace('~', '/');
        String suffix = safeTooltip.isBlank() ? "" : "~" + safeTooltip;
        return "offering:" + direction.toUpperCase() + ":" + itemId + suffix;
    }
}
