/*
 * Builds and caches recolored copies of mob textures in which each visible pixel is remapped to a
 * green corpse palette, optionally keeping strong red accents. greenTexture normalizes the body
 * type and checks the static cache; on a miss, create reads the source image and repaints it
 * through a TextureProfile chosen by body type. It then registers the result as a dynamic texture
 * under a generated location. Any failure yields the source location itself, which is cached like
 * a success until clear is called.
 */
package com.nortevia.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public final class RaisedMobTextureCache {
    /**
     * Maps a source plus lowercased body type to the location to render; a value may be the source
     * itself when repainting failed.
     */
    private static final Map<CacheKey, ResourceLocation> CACHE = new HashMap<>();
    /**
     * RGB shades from darkest to lightest; each profile uses a contiguous index range within these
     * ten.
     */
    private static final int[][] CORPSE_GREEN_PALETTE = {
            {12, 25, 13},
            {18, 32, 17},
            {24, 38, 21},
            {34, 56, 27},
            {45, 78, 34},
            {61, 101, 42},
            {78, 126, 51},
            {103, 141, 65},
            {132, 161, 82},
            {161, 178, 104}
    };

    private RaisedMobTextureCache() {}

    public static boolean needsReplacement(LivingEntity entity) {
        if (entity == null) return false;
        // Entities of either of these two types keep their own texture; every other non-null
        // entity is repainted.
        if (entity.m_6095_() == EntityType.f_20501_ || entity.m_6095_() == EntityType.f_20530_) return false;
        return true;
    }

    public static ResourceLocation greenTexture(ResourceLocation source, String bodyType) {
        String normalizedBodyType = normalizeBodyType(bodyType);
        CacheKey key = new CacheKey(source, normalizedBodyType);
        ResourceLocation cached = CACHE.get(key);
        if (cached != null) return cached;
        // Runs once per key; a failed attempt returns the source and is cached too, so it is not
        // retried before clear.
        ResourceLocation generated = create(source, normalizedBodyType);
        CACHE.put(key, generated);
        return generated;
    }

    private static ResourceLocation create(ResourceLocation source, String bodyType) {
        Minecraft minecraft = Minecraft.m_91087_();
        Optional<Resource> resource = minecraft.m_91098_().m_213713_(source);
        if (resource.isEmpty()) return source;
        TextureProfile profile = TextureProfile.forBody(bodyType);
        // The stream and decoded image are closed by the try block, while the repainted image is
        // not, since the DynamicTexture built from it keeps using it.
        try (InputStream input = resource.get().m_215507_(); NativeImage original = NativeImage.m_85058_(input)) {
            NativeImage repainted = new NativeImage(original.m_84982_(), original.m_85084_(), true);
            for (int y = 0; y < original.m_85084_(); y++) {
                for (int x = 0; x < original.m_84982_(); x++) {
                    // Pixels are packed as ABGR
                    int pixel = original.m_84985_(x, y);
                    int alpha = (pixel >>> 24) & 0xFF;
                    // Fully transparent pixels are written as 0 rather than recolored, so cut-out
                    // areas stay invisible.
                    if (alpha == 0) {
                        repainted.m_84988_(x, y, 0);
                        continue;
                    }
                    int blue = (pixel >>> 16) & 0xFF;
                    int green = (pixel >>> 8) & 0xFF;
                    int red = pixel & 0xFF;
                    int[] output = profile.preserveRedAccent() && isStrongRedAccent(red, green, blue)
                            ? preservedRedAccent(red, green, blue)
                            : corpseGreenPixel(red, green, blue, profile);
                    repainted.m_84988_(x, y, (alpha << 24) | (output[2] << 16) | (output[1] << 8) | output[0]);
                }
            }
            // Characters other than lowercase letters, digits, slash, dot, underscore and hyphen
            // become underscores, then slashes and dots do too, leaving one flat path segment.
            String safe = (source.m_135827_() + "_" + source.m_135815_() + "_" + bodyType).replaceAll("[^a-z0-9/._-]", "_").replace('/', '_').replace('.', '_');
            // The hash suffix separates keys whose sanitized names coincide because different
            // characters were all mapped to underscores.
            ResourceLocation location = new ResourceLocation("imode", "dynamic/raised_repainted_" + safe + "_" + Integer.toHexString(new CacheKey(source, bodyType).hashCode()));
            minecraft.m_91097_().m_118495_(location, new DynamicTexture(repainted));
            return location;
        } catch (Exception ignored) {
            return source;
        }
    }

    private static int[] corpseGreenPixel(int red, int green, int blue, TextureProfile profile) {
        // Rec. 709 luma weights give brightness in 0..1, which contrast stretches around 0.5 and
        // clamps, and gamma then shapes before it is spread over the palette range. With STANDARD
        // (2..8, contrast 1.08, gamma 1.02): white gives 1.04, clamped to 1, index 8; black gives
        // -0.04, clamped to 0, index 2; gray 128 gives about 0.495, and 0.495*6 rounds to 3, index
        // 5.
        float luminance = (red * 0.2126F + green * 0.7152F + blue * 0.0722F) / 255F;
        float contrast = Math.max(0F, Math.min(1F, ((luminance - 0.5F) * profile.contrast()) + 0.5F));
        float shaped = (float) Math.pow(contrast, profile.gamma());
        int span = profile.maximumPaletteIndex() - profile.minimumPaletteIndex();
        int index = profile.minimumPaletteIndex() + Math.round(shaped * span);
        index = Math.max(profile.minimumPaletteIndex(), Math.min(profile.maximumPaletteIndex(), index));
        int[] shade = CORPSE_GREEN_PALETTE[index];
        return new int[]{shade[0], shade[1], shade[2]};
    }

    private static boolean isStrongRedAccent(int red, int green, int blue) {
        // Red must be bright and clearly dominate both other channels; (200, 60, 50) passes since
        // 200 >= 112, 200 >= 95 and 200 > 93.
        return red >= 115 && red >= green + 52 && red >= blue + 45 && red > green * 1.55F;
    }

    private static int[] preservedRedAccent(int red, int green, int blue) {
        // Red is boosted and offset while green and blue are cut to a fifth: (200, 60, 50) becomes
        // (228, 12, 10), and clamp caps bright reds at 255.
        int intensity = clamp(Math.round(red * 1.08F + 12F));
        return new int[]{intensity, clamp(Math.round(green * 0.20F)), clamp(Math.round(blue * 0.20F))};
    }

    private static String normalizeBodyType(String bodyType) {
        // Null maps to the empty string because a switch on a null String throws; the empty string
        // then selects STANDARD.
        return bodyType == null ? "" : bodyType.toLowerCase(Locale.ROOT);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    public static void clear() { CACHE.clear(); }

    /**
     * Per-body settings: whether strong reds are kept, the palette index range, the gamma exponent
     * and the contrast factor. Dark-body profiles start one shade lighter and use gamma below 1,
     * which lifts midtones.
     */
    private enum TextureProfile {
        STANDARD(false, 2, 8, 1.02F, 1.08F),
        DARK_BODY(false, 3, 8, 0.92F, 1.18F),
        RED_ACCENT_DARK_BODY(true, 3, 8, 0.92F, 1.18F),
        RED_ACCENT_STANDARD(true, 2, 8, 1.00F, 1.10F);

        private final boolean preserveRedAccent;
        private final int minimumPaletteIndex;
        private final int maximumPaletteIndex;
        private final float gamma;
        private final float contrast;

        TextureProfile(boolean preserveRedAccent, int minimumPaletteIndex, int maximumPaletteIndex, float gamma, float contrast) {
            this.preserveRedAccent = preserveRedAccent;
            this.minimumPaletteIndex = minimumPaletteIndex;
            this.maximumPaletteIndex = maximumPaletteIndex;
            this.gamma = gamma;
            this.contrast = contrast;
        }

        boolean preserveRedAccent() { return preserveRedAccent; }
        int minimumPaletteIndex() { return minimumPaletteIndex; }
        int maximumPaletteIndex() { return maximumPaletteIndex; }
        float gamma() { return gamma; }
        float contrast() { return contrast; }

        static TextureProfile forBody(String bodyType) {
            return switch (bodyType) {
                case "spider", "cave_spider" -> RED_ACCENT_DARK_BODY;
                case "enderman", "warden", "bat", "phantom", "squid", "glow_squid", "wither", "ender_dragon", "wither_skeleton", "shulker" -> DARK_BODY;
                case "guardian", "elder_guardian", "magma_cube", "blaze", "ghast" -> RED_ACCENT_STANDARD;
                default -> STANDARD;
            };
        }
    }

    private record CacheKey(ResourceLocation source, String bodyType) {}
}
