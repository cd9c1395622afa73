// Stands in for the game: a kind of block.
package net.minecraft.world.level.block;

public class Block {
}
