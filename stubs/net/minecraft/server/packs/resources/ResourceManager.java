// Stands in for the game: the loaded resource packs. The stand-in game has one pack, the
// assets/ folder on the class path.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface ResourceManager {

    ResourceManager CLASS_PATH = id -> Optional.ofNullable(ResourceManager.class.getClassLoader()
            .getResource("assets/" + id.getNamespace() + "/" + id.getPath())).map(Resource::new);

    Optional<Resource> getResource(Identifier id);
}
