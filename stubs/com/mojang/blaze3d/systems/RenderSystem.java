// Stand-in for Blaze3D: not the real RenderSystem; declares only what the mod uses.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
}
