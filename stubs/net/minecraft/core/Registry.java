// Stands in for the game: a registry of named game objects.
package net.minecraft.core;

import java.util.Set;

import net.minecraft.resources.Identifier;

public interface Registry<T> {

    Set<Identifier> keySet();
}
