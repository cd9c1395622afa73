/*
 * Reads a glTF model through jgltf and turns it into an OtsMesh. importGltf visits every node,
 * turns its global transform into a JOML matrix and hands each triangle-list primitive to
 * addPrimitive. addPrimitive bakes that matrix into the positions and expands the indices. It then
 * takes the textured path when the material has a base-colour texture and the primitive carries
 * the matching TEXCOORD set, and the coloured path otherwise. A map shared across the import makes
 * each TextureModel go through decode only once. decode converts the image to RGBA bytes and maps
 * the texture's filter and wrap codes.
 */
package pribevo.ots.core.splat;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import de.javagl.jgltf.model.AccessorByteData;
import de.javagl.jgltf.model.AccessorData;
import de.javagl.jgltf.model.AccessorFloatData;
import de.javagl.jgltf.model.AccessorIntData;
import de.javagl.jgltf.model.AccessorModel;
import de.javagl.jgltf.model.AccessorShortData;
import de.javagl.jgltf.model.GltfConstants;
import de.javagl.jgltf.model.GltfModel;
import de.javagl.jgltf.model.MeshModel;
import de.javagl.jgltf.model.MeshPrimitiveModel;
import de.javagl.jgltf.model.NodeModel;
import de.javagl.jgltf.model.TextureModel;
import de.javagl.jgltf.model.io.GltfModelReader;
import de.javagl.jgltf.model.v2.MaterialModelV2;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import pribevo.ots.core.common.ColorLinear;
import pribevo.ots.core.mesh.ColouredPrimitive;
import pribevo.ots.core.mesh.MeshTexture;
import pribevo.ots.core.mesh.OtsMesh;
import pribevo.ots.core.mesh.TextureSampling;
import pribevo.ots.core.mesh.TextureWrapping;
import pribevo.ots.core.mesh.TexturedPrimitive;

/**
 * Reads a .gltf or .glb file into an OtsMesh: the triangles of every node's meshes, placed by the
 * node's global transform, coloured by the base colour factor, COLOR_0 or the base-colour texture.
 */
public final class GltfImporter {

    /**
     * Stands in when there is no material or no base colour factor; only its first three values
     * are read.
     */
    private static final float[] WHITE = {1, 1, 1, 1};

    private GltfImporter() {
    }

    /**
     * Buffers and images the file names by relative URI are read from beside it.
     */
    public static OtsMesh importGltf(Path path) throws IOException {
        GltfModel model = new GltfModelReader().read(path);
        var mesh = new OtsMesh();
        // Primitives sharing a texture share its one decoded copy.
        var textureIndices = new HashMap<TextureModel, Integer>();
        // Every node of the file, so nodes of all scenes (and of files without one) are kept.
        for (NodeModel node : model.getNodeModels()) {
            // The node's matrix comes as a column-major float array, which Matrix4f.set reads in
            // that same order.
            var transform = new Matrix4f().set(node.computeGlobalTransform(null));
            for (MeshModel meshModel : node.getMeshModels()) {
                for (MeshPrimitiveModel primitive : meshModel.getMeshPrimitiveModels()) {
                    // Points, lines, strips and fans are skipped, because later code reads indices
                    // three to a triangle.
                    if (primitive.getMode() == GltfConstants.GL_TRIANGLES) {
                        addPrimitive(mesh, primitive, transform, textureIndices);
                    }
                }
            }
        }
        return mesh;
    }

    private static void addPrimitive(
            OtsMesh mesh, MeshPrimitiveModel primitive, Matrix4f transform,
            Map<TextureModel, Integer> textureIndices) throws IOException {
        Map<String, AccessorModel> attributes = primitive.getAttributes();
        // floats fills a new array, so baking the transform in place below leaves the model's
        // accessor data unchanged.
        var positions = floats(attributes.get("POSITION"), 3);
        var point = new Vector3f();
        for (var i = 0; i < positions.length; i += 3) {
            // transformPosition applies the translation as well, so a node moved by (0, 2, 0)
            // turns vertex (1, 0, 0) into (1, 2, 0).
            transform.transformPosition(point.set(positions[i], positions[i + 1], positions[i + 2]));
            positions[i] = point.x;
            positions[i + 1] = point.y;
            positions[i + 2] = point.z;
        }
        // The vertex count matters only when there is no index accessor: 27 position floats give 9
        // vertices, indices 0 to 8, and so three triangles.
        var indices = indices(primitive.getIndices(), positions.length / 3);

        // A primitive without a material takes glTF's default one: plain white.
        var material = primitive.getMaterialModel() instanceof MaterialModelV2 v2 ? v2 : null;
        var texture = material == null ? null : material.getBaseColorTexture();
        if (texture != null) {
            var texcoord = material.getBaseColorTexcoord();
            // An unset texcoord set means TEXCOORD_0; when the primitive lacks the named set, it
            // falls through to the coloured path below.
            var uvs = attributes.get("TEXCOORD_" + (texcoord == null ? 0 : texcoord));
            if (uvs != null) {
                // Materials that point at the same TextureModel reuse the index that addTexture
                // returned the first time.
                Integer index = textureIndices.get(texture);
                if (index == null) {
                    index = mesh.addTexture(decode(texture));
                    textureIndices.put(texture, index);
                }
                mesh.addTexturedPrimitive(new TexturedPrimitive(positions, floats(uvs, 2), indices, index));
                // Returning here keeps a textured primitive from also being added as a coloured
                // one.
                return;
            }
        }
        var factor = material == null || material.getBaseColorFactor() == null ? WHITE : material.getBaseColorFactor();
        // The factor is linear light; packed colours are sRGB.
        var solid = ColorLinear.pack(factor[0], factor[1], factor[2]);
        var colours = attributes.get("COLOR_0");
        // Without COLOR_0 the primitive is solid with an empty colour array; with it, only RGB is
        // kept for each vertex and alpha is dropped.
        mesh.addColouredPrimitive(colours == null
                ? new ColouredPrimitive(positions, indices, new float[0], true, solid)
                : new ColouredPrimitive(positions, indices, floats(colours, 3), false, solid));
    }

    /**
     * The first count components of each element; normalised integers (colours, uvs) become 0..1.
     */
    private static float[] floats(AccessorModel accessor, int count) {
        AccessorData data = accessor.getAccessorData();
        // Only the first count components of each element are kept, so a four-component colour
        // read with count 3 loses its alpha.
        var out = new float[data.getNumElements() * count];
        for (var i = 0; i < data.getNumElements(); i++) {
            for (var c = 0; c < count; c++) {
                out[i * count + c] = switch (data) {
                    case AccessorFloatData f -> f.get(i, c);
                    // Byte and short data are scaled by 255 and 65535, so the largest value maps
                    // to 1.
                    case AccessorByteData b -> b.getInt(i, c) / 255f;
                    case AccessorShortData s -> s.getInt(i, c) / 65535f;
                    // Any other component type fails the whole import.
                    default -> throw new IllegalArgumentException("Unsupported accessor component type.");
                };
            }
        }
        return out;
    }

    private static int[] indices(AccessorModel accessor, int vertexCount) {
        // Without indices, each three vertices in order make a triangle.
        var data = accessor == null ? null : accessor.getAccessorData();
        // With an index accessor there is one entry per index element; without one there is one
        // per vertex.
        var out = new int[data == null ? vertexCount : data.getNumElements()];
        for (var i = 0; i < out.length; i++) {
            out[i] = data == null ? i : switch (data) {
                case AccessorByteData b -> b.getInt(i);
                case AccessorShortData s -> s.getInt(i);
                case AccessorIntData n -> n.get(i);
                default -> throw new IllegalArgumentException("Indices must be integers.");
            };
        }
        return out;
    }

    private static MeshTexture decode(TextureModel texture) throws IOException {
        ByteBuffer bytes = texture.getImageModel().getImageData();
        var encoded = new byte[bytes.remaining()];
        // duplicate() leaves the shared buffer's position untouched while the bytes from position
        // to limit are copied.
        bytes.duplicate().get(encoded);
        // ImageIO.read returns null when no installed reader recognises the bytes.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(encoded));
        if (image == null) {
            throw new IOException("Unreadable texture image '" + texture.getImageModel().getUri() + "'.");
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // getRGB gives default-ARGB ints row by row from the top left, with a stride equal to the
        // width.
        var argb = image.getRGB(0, 0, width, height, null, 0, width);
        var rgba = new byte[argb.length * 4];
        for (var i = 0; i < argb.length; i++) {
            // Each ARGB int is split into R, G, B, A bytes, and each byte cast keeps only the low
            // eight bits.
            rgba[i * 4] = (byte) (argb[i] >> 16);
            rgba[i * 4 + 1] = (byte) (argb[i] >> 8);
            rgba[i * 4 + 2] = (byte) argb[i];
            rgba[i * 4 + 3] = (byte) (argb[i] >>> 24);
        }
        // The min and mag filters and the S and T wraps are each mapped on their own.
        return new MeshTexture(width, height, rgba,
                sampling(texture.getMinFilter()), sampling(texture.getMagFilter()),
                wrapping(texture.getWrapS()), wrapping(texture.getWrapT()));
    }

    /**
     * Any code other than the three listed, including an unset filter, gives LINEAR.
     */
    private static TextureSampling sampling(Integer filter) {
        // NEAREST (9728) and the mipmap filters that read the nearest texel in a level (9984, 9986);
        // an unset filter reads as linear.
        return filter != null && (filter == 9728 || filter == 9984 || filter == 9986)
                ? TextureSampling.NEAREST
                : TextureSampling.LINEAR;
    }

    /**
     * Only the one clamp code clamps; every other value, and null, repeats.
     */
    private static TextureWrapping wrapping(Integer wrap) {
        // CLAMP_TO_EDGE (33071); repeat, mirrored repeat and an unset wrap all repeat.
        return wrap != null && wrap == 33071 ? TextureWrapping.CLAMP : TextureWrapping.REPEAT;
    }
}
