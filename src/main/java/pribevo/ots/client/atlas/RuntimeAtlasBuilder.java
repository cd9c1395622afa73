/*
 * Builds a BlockAtlas from every registered block whose texture at textures/block/<path>.png
 * exists and has no transparent texel, storing each texture's mean colour and noise. The result is
 * cached in a volatile field: get builds it lazily under the class lock, and invalidate, hooked to
 * resource reloads in OtsClient, clears the field so the next get rebuilds from the current
 * textures.
 */
package pribevo.ots.client.atlas;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import pribevo.ots.Ots;
import pribevo.ots.core.block.BlockAtlas;
import pribevo.ots.core.common.ColorLinear;
import pribevo.ots.core.common.ColorRgb;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Builds the block atlas once from the game's block registry and block textures, and drops it when
 * resources reload so that the next use sees the new textures.
 */
public final class RuntimeAtlasBuilder {

    /**
     * volatile, so a clear by invalidate on another thread is seen by the next get.
     */
    private static volatile ClientBlockAtlas atlas;

    private RuntimeAtlasBuilder() {
    }

    /**
     * synchronized so two first callers do not both run build, which reads every block texture.
     */
    public static synchronized ClientBlockAtlas get() {
        if (atlas == null) atlas = build();
        return atlas;
    }

    /**
     * Not synchronized: clearing during a build lets that build store its atlas, and the next
     * reload clears it again.
     */
    public static void invalidate() {
        atlas = null;
    }

    private static ClientBlockAtlas build() {
        var resources = Minecraft.getInstance().getResourceManager();
        var entries = new ArrayList<BlockAtlas.Entry>();
        for (Identifier block : BuiltInRegistries.BLOCK.keySet()) {
            // minecraft:stone looks for minecraft:textures/block/stone.png; a block whose texture
            // has another name is skipped below.
            var texture = Identifier.fromNamespaceAndPath(block.getNamespace(), "textures/block/" + block.getPath() + ".png");
            var resource = resources.getResource(texture);
            if (resource.isEmpty()) continue;
            try (var in = resource.get().open()) {
                // ImageIO.read gives null when no reader handles the data, so such a texture is
                // skipped without an error.
                var image = ImageIO.read(in);
                // Only opaque textures can stand for a solid block's colour.
                if (image != null && isOpaque(image)) entries.add(entry(block.toString(), image));
            } catch (IOException e) {
                // A texture that fails to read is logged and left out; the other blocks still
                // enter the atlas.
                Ots.LOGGER.error("Failed to read the texture of {}", block, e);
            }
        }
        return new ClientBlockAtlas(new BlockAtlas(entries));
    }

    private static boolean isOpaque(BufferedImage image) {
        for (var y = 0; y < image.getHeight(); y++) {
            for (var x = 0; x < image.getWidth(); x++) {
                // The top byte of an ARGB int is alpha; one texel below 0xFF rejects the whole
                // texture.
                if (image.getRGB(x, y) >>> 24 != 0xFF) return false;
            }
        }
        return true;
    }

    /**
     * The mean is taken in linear light; the noise is the texels' mean distance from it.
     */
    private static BlockAtlas.Entry entry(String name, BufferedImage image) {
        // Reads all texels as ARGB ints, row by row, into one array.
        var texels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        double r = 0, g = 0, b = 0;
        for (var texel : texels) {
            // Each channel is decoded to linear light before it is added, so the sum is of light
            // and not of encoded values.
            r += ColorLinear.decodeByte((byte) ColorRgb.red(texel));
            g += ColorLinear.decodeByte((byte) ColorRgb.green(texel));
            b += ColorLinear.decodeByte((byte) ColorRgb.blue(texel));
        }
        // For a 16x16 texture each sum is divided by 256 texels before packing.
        var mean = ColorLinear.pack((float) (r / texels.length), (float) (g / texels.length), (float) (b / texels.length));
        var noise = 0.0;
        // A texture of one flat colour gives noise 0; a speckled one gives a larger mean distance.
        for (var texel : texels) noise += BlockAtlas.colourDistance(texel, mean);
        return new BlockAtlas.Entry(name, mean, (float) (noise / texels.length));
    }
}
