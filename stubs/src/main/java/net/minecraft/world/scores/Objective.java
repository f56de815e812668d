// Stand-in for Minecraft's Objective: handed to the TAB overlay; this stand-in keeps no scores.
package net.minecraft.world.scores;

public class Objective {
}
