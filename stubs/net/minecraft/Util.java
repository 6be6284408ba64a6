// Stand-in for Minecraft 1.20.1: not the real Util; declares only what the mod uses.
package net.minecraft;

public class Util {
}
