// Stand-in for Minecraft's Scoreboard: handed to the TAB overlay; this stand-in keeps no scores.
package net.minecraft.world.scores;

public class Scoreboard {
}
