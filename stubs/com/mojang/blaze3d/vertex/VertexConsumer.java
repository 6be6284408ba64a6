// Stand-in for Blaze3D: not the real VertexConsumer; declares only what the mod uses.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
