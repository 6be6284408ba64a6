// Stand-in for Minecraft 1.20.1: not the real Stats; declares only what the mod uses.
package net.minecraft.stats;

public class Stats {
}
