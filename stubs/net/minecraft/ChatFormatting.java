// Stand-in for Minecraft's ChatFormatting (host stand-in, not the game's code).
package net.minecraft;

public enum ChatFormatting {
    DARK_RED,
    GOLD,
    GRAY,
    DARK_GRAY,
    GREEN,
    AQUA,
    RED,
    LIGHT_PURPLE,
    YELLOW,
    WHITE,
    BOLD
}
