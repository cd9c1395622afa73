package pribevo.ots.client.atlas;

import java.util.List;

import pribevo.ots.client.scene.SceneObject;

/**
 * The atlas ids an object may be built from, by its palette preset.
 */
public final class ObjectPalette {

    private ObjectPalette() {
    }

    /**
     * Custom names the atlas does not know (a block of a missing mod, say) are left out.
     */
    public static List<Integer> idsFor(SceneObject object, ClientBlockAtlas atlas) {
        return switch (object.palettePreset()) {
            case ALL -> atlas.atlas().ids();
            case CUSTOM -> object.blockifySettings().paletteBlockNames().stream()
                    .flatMap(name -> atlas.atlas().getBlockId(name).stream().boxed())
                    .toList();
        };
    }
}
