// Stands in for the game: a player entity, on either side.
package net.minecraft.world.entity.player;

public abstract class Player {
}
