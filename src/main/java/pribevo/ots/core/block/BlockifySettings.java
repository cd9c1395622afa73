package pribevo.ots.core.block;

import java.util.List;

/**
 * The palette by block name (kept so that a Custom palette survives a save) and how strongly a
 * block's texture noise counts against it.
 */
public record BlockifySettings(List<String> paletteBlockNames, float textureNoiseWeight) {

    /**
     * No names yet and no noise penalty: each voxel takes the nearest colour.
     */
    public static BlockifySettings defaults() {
        return new BlockifySettings(List.of(), 0.0f);
    }

    public BlockifySettings withPaletteBlockNames(List<String> paletteBlockNames) {
        return new BlockifySettings(List.copyOf(paletteBlockNames), textureNoiseWeight);
    }

}
