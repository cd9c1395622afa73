/*
 * Prepares a mesh for voxelisation by transforming every primitive's positions once and, when area
 * sampling is enabled, building one TextureSat per texture. plan then splits every primitive's
 * triangles into fixed-size chunks, coloured first then textured. Workers use each chunk's flag
 * and primitive index to fetch the matching primitive, transformed positions, texture and table
 * through the accessors.
 */
package pribevo.ots.core.voxel;

import java.util.ArrayList;
import java.util.List;

import pribevo.ots.core.common.OtsTransform;
import pribevo.ots.core.mesh.ColouredPrimitive;
import pribevo.ots.core.mesh.MeshTexture;
import pribevo.ots.core.mesh.OtsMesh;
import pribevo.ots.core.mesh.TextureSat;
import pribevo.ots.core.mesh.TexturedPrimitive;

import org.joml.Vector3f;

/**
 * Mesh data prepared for voxelisation, with primitive positions transformed once up front.
 */
final class VoxeliseSource {

    /**
     * One unit of work: a slice of a primitive's triangles.
     */
    record Chunk(boolean textured, int primitive, int fromTriangle, int toTriangle) {
    }

    private final OtsMesh mesh;
    /**
     * Index-aligned with the mesh's coloured and textured primitive lists respectively.
     */
    private final List<Vector3f[]> colouredPositions;
    private final List<Vector3f[]> texturedPositions;
    /**
     * One table per texture, or null when area sampling is off or the mesh is untextured
     */
    private final List<TextureSat> sats;

    /**
     * Tables are built for every mesh texture in order, so list index equals texture index. They
     * are skipped entirely when sampling is off or no textured primitive exists.
     */
    static VoxeliseSource prepare(OtsMesh mesh, OtsTransform transform, VoxeliseSettings settings) {
        var colouredPositions = new ArrayList<Vector3f[]>(mesh.primitivesColoured().size());
        for (var primitive : mesh.primitivesColoured()) {
            colouredPositions.add(transform.applyToVecs(primitive.positions()));
        }
        var texturedPositions = new ArrayList<Vector3f[]>(mesh.primitivesTextured().size());
        for (var primitive : mesh.primitivesTextured()) {
            texturedPositions.add(transform.applyToVecs(primitive.positions()));
        }
        List<TextureSat> sats = null;
        if (settings.textureAreaSampling() && !mesh.primitivesTextured().isEmpty()) {
            sats = new ArrayList<>(mesh.textures().size());
            for (var texture : mesh.textures()) {
                sats.add(new TextureSat(texture));
            }
        }
        return new VoxeliseSource(mesh, colouredPositions, texturedPositions, sats);
    }

    /**
     * Splits each primitive into slices of trianglesPerChunk. Example: 2500 triangles with a chunk
     * size of 1000 give [0,1000), [1000,2000) and [2000,2500). Primitives with no triangles
     * produce no chunk, and trianglesPerChunk must be positive for the loop to advance.
     */
    List<Chunk> plan(int trianglesPerChunk) {
        var chunks = new ArrayList<Chunk>();
        for (var primitive = 0; primitive < mesh.primitivesColoured().size(); primitive++) {
            addChunks(chunks, false, primitive, triangleCount(mesh.primitivesColoured().get(primitive).indices()), trianglesPerChunk);
        }
        for (var primitive = 0; primitive < mesh.primitivesTextured().size(); primitive++) {
            addChunks(chunks, true, primitive, triangleCount(mesh.primitivesTextured().get(primitive).indices()), trianglesPerChunk);
        }
        return chunks;
    }

    ColouredPrimitive colouredPrimitive(int primitive) {
        return mesh.primitivesColoured().get(primitive);
    }

    Vector3f[] colouredPositions(int primitive) {
        return colouredPositions.get(primitive);
    }

    TexturedPrimitive texturedPrimitive(int primitive) {
        return mesh.primitivesTextured().get(primitive);
    }

    Vector3f[] texturedPositions(int primitive) {
        return texturedPositions.get(primitive);
    }

    MeshTexture texture(int textureIndex) {
        return mesh.textures().get(textureIndex);
    }

    /**
     * The texture's table, or null when area sampling was off or the mesh is untextured.
     */
    TextureSat sat(int textureIndex) {
        // Returns null for every index when no tables were built.
        return sats == null ? null : sats.get(textureIndex);
    }

    private VoxeliseSource(
            OtsMesh mesh,
            List<Vector3f[]> colouredPositions,
            List<Vector3f[]> texturedPositions,
            List<TextureSat> sats
    ) {
        this.mesh = mesh;
        this.colouredPositions = colouredPositions;
        this.texturedPositions = texturedPositions;
        this.sats = sats;
    }

    private static int triangleCount(int[] indices) {
        // Indices are read as triples; any leftover one or two indices are dropped by the integer
        // division.
        return indices.length / 3;
    }

    private static void addChunks(List<Chunk> chunks, boolean textured, int primitive, int triangleCount, int trianglesPerChunk) {
        for (var from = 0; from < triangleCount; from += trianglesPerChunk) {
            // toTriangle is exclusive, and the last slice is clipped to the primitive's triangle
            // count.
            chunks.add(new Chunk(textured, primitive, from, Math.min(triangleCount, from + trianglesPerChunk)));
        }
    }

}
