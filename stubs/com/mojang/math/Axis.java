// Stand-in for Minecraft 1.20.1: not the real Axis; declares only what the mod uses.
package com.mojang.math;

public interface Axis {
}
