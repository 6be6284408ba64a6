// Stand-in for Blaze3D: not the real BufferBuilder; declares only what the mod uses.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
}
