package pribevo.ots.client.io;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

import pribevo.ots.core.thumbnail.ThumbnailImage;

/**
 * The preview of a saved object: a PNG beside its {@code .ots}, of the same name.
 */
public final class ObjectThumbnails {

    private ObjectThumbnails() {
    }

    public static void write(String fileName, ThumbnailImage image) throws IOException {
        var picture = new BufferedImage(image.width(), image.height(), BufferedImage.TYPE_INT_ARGB);
        picture.setRGB(0, 0, image.width(), image.height(), image.argb(), 0, image.width());
        String png = fileName.substring(0, fileName.length() - ".ots".length()) + ".png";
        ImageIO.write(picture, "png", ObjectsFolder.resolve(png).toFile());
    }
}
