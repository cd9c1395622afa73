// Stands in for the game: what knows how tall a world is.
package net.minecraft.world.level;

public interface LevelHeightAccessor {

    int getHeight();
}
