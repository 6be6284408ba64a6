// Stand-in for Forge: not the real ForgeMod; declares only what the mod uses.
package net.minecraftforge.common;

public class ForgeMod {
}
