// Stands in for the game: a position or direction in the world.
package net.minecraft.world.phys;

public record Vec3(double x, double y, double z) {
}
