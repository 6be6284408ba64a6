// Stand-in for Minecraft 1.20.1: not the real GameRenderer; declares only what the mod uses.
package net.minecraft.client.renderer;

public class GameRenderer {
    /** getRendertypeEntityTranslucentShader; no shaders are loaded */
    public static ShaderInstance m_172679_() {
        return null;
    }

    /** getPositionColorShader; no shaders are loaded */
    public static ShaderInstance m_172811_() {
        return null;
    }

    /** getPositionTexColorShader; no shaders are loaded */
    public static ShaderInstance m_172820_() {
        return null;
    }
}
