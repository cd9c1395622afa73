/*
 * Turns a map from packed voxel keys to voxel values into one direct vertex buffer of coloured
 * quads, grouped into 64-block cubic sections, plus a box around every voxel inside the slice
 * range. build walks the grid twice: the first walk counts, per section, the faces that the slice
 * range does not report as occluded, and the second walk writes those faces. Between the walks
 * each section is given a contiguous vertex range and a byte cursor. The second walk advances that
 * cursor through appendFace, quad and vertex. Both walks must pick the same faces for each voxel,
 * or a section's writes would run into the next section's range.
 */
package pribevo.ots.client.render.voxel;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import pribevo.ots.client.render.GhostSection;
import pribevo.ots.client.render.GhostSectionData;
import pribevo.ots.client.render.SliceRange;
import pribevo.ots.core.common.ColorRgb;
import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.common.VoxelKey;

import net.minecraft.world.phys.AABB;

/**
 * Builds ghost geometry directly from a packed voxel grid.
 *
 * <p>The vertex buffer is sized to the visible face count:
 * <ol>
 *   <li>First pass: stream the grid and count the faces of voxels inside the
 *       slice range that are not occluded by a neighbour.</li>
 *   <li>Allocate the exact buffer and give each {@link GhostSection} a
 *       contiguous vertex range.</li>
 *   <li>Second pass: emit vertices into that fixed buffer.</li>
 * </ol>
 * Both passes iterate the same grid, so they visit voxels in the same order.
 * </p>
 *
 * <p>Face bits 0..5 are +X, -X, +Y, -Y, +Z, -Z. Each face is written as four
 * {@code POSITION_COLOR} vertices.</p>
 */
public final class PackedGridGhostBuilder {
    /** POSITION_COLOR: float3 position + rgba8 colour = 16 bytes per vertex. */
    private static final int BYTES_PER_VERTEX = 16;
    /**
     * Only these bits of a voxel value are passed to the slice range when it decides which faces
     * are hidden.
     */
    private static final long CARDINAL_MASK = Neighbourhood.NEIGHBOUR_MASK;

    private PackedGridGhostBuilder() {}

    /** Tints the face that would be drawn at {@code normalBit}. */
    @FunctionalInterface
    public interface FaceColour {
        /**
         * Called once for each face that is drawn. Only the red, green and blue of the result are
         * used, because alpha comes from build's alpha argument.
         */
        int colourFor(long value, int normalBit);
    }

    public static GhostSectionData build(
        Long2LongOpenHashMap grid,
        float alpha,
        FaceColour faceColour,
        SliceRange sliceRange
    ) {
        // First pass: exact visible face count per section, plus the bounds of
        // the voxels inside the slice range.
        Long2IntOpenHashMap sectionFaceCount = new Long2IntOpenHashMap();
        // The zeros are placeholders; the first in-range voxel sets min and max directly, so a
        // negative coordinate is never compared against a false zero.
        boolean anyVoxelInRange = false;
        int minX = 0;
        int minY = 0;
        int minZ = 0;
        int maxX = 0;
        int maxY = 0;
        int maxZ = 0;
        long totalFaces = 0L;

        LongIterator countPass = grid.keySet().iterator();
        while (countPass.hasNext()) {
            long key = countPass.nextLong();
            long value = grid.get(key);
            int x = VoxelKey.unpackX(key);
            int y = VoxelKey.unpackY(key);
            int z = VoxelKey.unpackZ(key);

            if (!sliceRange.contains(y)) {
                continue;
            }
            if (!anyVoxelInRange) {
                anyVoxelInRange = true;
                minX = maxX = x;
                minY = maxY = y;
                minZ = maxZ = z;
            } else {
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                minZ = Math.min(minZ, z);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
                maxZ = Math.max(maxZ, z);
            }

            // Each hidden face bit lowers the count; for example, two occluded neighbours leave 6
            // - 2 = 4 faces, which is 16 vertices.
            int drawnFaces = 6 - Long.bitCount(sliceRange.occludingNeighbours(value & CARDINAL_MASK, y));
            if (drawnFaces == 0) {
                continue;
            }
            // addTo starts a missing section at zero, so only sections with at least one drawn
            // face get an entry and later a GhostSection.
            sectionFaceCount.addTo(sectionKey(x, y, z), drawnFaces);
            totalFaces += drawnFaces;
        }

        // Exact-size fixed buffer; each section's vertices are a contiguous
        // range of it, starting at the section's byte cursor.
        ByteBuffer vertexData = allocateVertexData(totalFaces, BYTES_PER_VERTEX);
        List<GhostSection> sections = new ArrayList<>(sectionFaceCount.size());
        // Holds a byte offset per section, where vertexCursor in the section loop counts vertices.
        Long2IntOpenHashMap sectionByteCursor = new Long2IntOpenHashMap(sectionFaceCount.size());
        int vertexCursor = 0;

        ObjectIterator<Long2IntMap.Entry> sectionPass = sectionFaceCount.long2IntEntrySet().iterator();
        while (sectionPass.hasNext()) {
            Long2IntMap.Entry entry = sectionPass.next();
            // Each face is four vertices; a section with 10 faces takes 40 vertices, so if it is
            // first the next section starts at vertex 40, which is byte 640.
            int vertexCount = entry.getIntValue() * 4;
            sections.add(new GhostSection(sectionBounds(entry.getLongKey()), vertexCursor, vertexCount));
            sectionByteCursor.put(entry.getLongKey(), vertexCursor * BYTES_PER_VERTEX);
            vertexCursor += vertexCount;
        }

        // Rounds to the nearest byte: an alpha of 0.5 gives (int)(127.5 + 0.5) = 128.
        int alphaByte = colourByte(alpha);

        // Second pass: write each voxel's visible faces at its section's cursor.
        LongIterator emitPass = grid.keySet().iterator();
        while (emitPass.hasNext()) {
            long key = emitPass.nextLong();
            long value = grid.get(key);
            int x = VoxelKey.unpackX(key);
            int y = VoxelKey.unpackY(key);
            int z = VoxelKey.unpackZ(key);

            if (!sliceRange.contains(y)) {
                continue;
            }
            // This must match the count in the first walk, or the cursor would run past this
            // section's range.
            long hiddenFaces = sliceRange.occludingNeighbours(value & CARDINAL_MASK, y);
            if (hiddenFaces == CARDINAL_MASK) {
                continue;
            }

            long section = sectionKey(x, y, z);
            // The cursor is reused across voxels of the same section, so faces are packed back to
            // back in visit order.
            int cursor = sectionByteCursor.get(section);
            for (int bit = 0; bit < 6; bit++) {
                if ((hiddenFaces & (1L << bit)) != 0L) {
                    continue;
                }
                int tint = faceColour.colourFor(value, bit);
                float shade = shadeFor(bit);
                // The tint is scaled to 0..1, darkened by the face shade and rounded back; for
                // example, red 200 on the -Y face gives 200 / 255 * 0.5 * 255 + 0.5, which is 100.
                int red = colourByte(ColorRgb.red(tint) / 255.0F * shade);
                int green = colourByte(ColorRgb.green(tint) / 255.0F * shade);
                int blue = colourByte(ColorRgb.blue(tint) / 255.0F * shade);
                cursor = appendFace(vertexData, cursor, x, y, z, bit, red, green, blue, alphaByte);
            }
            // Stores the advanced cursor so the next voxel in this section continues where this
            // one stopped.
            sectionByteCursor.put(section, cursor);
        }

        // A voxel fills the unit cube from its coordinate, so each max gets + 1. When no voxel is
        // in range, a zero-size box at the origin is used.
        AABB bounds = anyVoxelInRange
            ? new AABB(minX, minY, minZ, maxX + 1.0D, maxY + 1.0D, maxZ + 1.0D)
            : new AABB(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
        return new GhostSectionData(vertexData, sections, bounds, null);
    }

    private static ByteBuffer allocateVertexData(long totalFaces, int bytesPerVertex) {
        // Long arithmetic lets the size check happen before the narrowing cast. For example, 1,000
        // faces × 4 vertices × 16 bytes is 64,000 bytes.
        long bytes = totalFaces * 4L * bytesPerVertex;
        if (bytes > Integer.MAX_VALUE) {
            throw new IllegalStateException(
                "Ghost geometry too large for one vertex buffer: " + totalFaces + " faces."
            );
        }
        // The buffer uses native byte order so the floats from vertex are read back correctly on
        // this machine.
        return ByteBuffer.allocateDirect((int) bytes).order(ByteOrder.nativeOrder());
    }

    /**
     * floorDiv rounds toward negative infinity, so x = -1 maps to section -1 (blocks -64..-1)
     * rather than sharing section 0 with x = 0. x = 130 maps to section 2.
     */
    private static long sectionKey(int x, int y, int z) {
        return VoxelKey.pack(
            Math.floorDiv(x, 64),
            Math.floorDiv(y, 64),
            Math.floorDiv(z, 64)
        );
    }

    /**
     * Reverses sectionKey: section -1 on an axis spans -64 to 0, and section 2 spans 128 to 192.
     */
    private static AABB sectionBounds(long section) {
        int size = 64;
        double minX = VoxelKey.unpackX(section) * (double) size;
        double minY = VoxelKey.unpackY(section) * (double) size;
        double minZ = VoxelKey.unpackZ(section) * (double) size;
        return new AABB(minX, minY, minZ, minX + size, minY + size, minZ + size);
    }

    /** Directional shade: top brightest, bottom darkest, Z sides lighter than X sides. */
    private static float shadeFor(int bit) {
        // Bits 0 and 1 are the X sides, 4 and 5 are the Z sides, 2 is +Y and 3 is -Y.
        return switch (bit) {
            case 0, 1 -> 0.6F;
            case 4, 5 -> 0.8F;
            case 2 -> 1.0F;
            case 3 -> 0.5F;
            default -> 0.6F;
        };
    }

    private static int colourByte(float value) {
        // Rounds to the nearest integer and caps the result at 255, so inputs above 1.0 saturate
        // instead of wrapping when cast to a byte.
        return Math.min(255, (int) (value * 255.0F + 0.5F));
    }

    private static int appendFace(
        ByteBuffer out,
        int cursor,
        int x,
        int y,
        int z,
        int normalBit,
        int red,
        int green,
        int blue,
        int alpha
    ) {
        // Each case lists the four corners of the unit cube's face on that side, such as y + 1 for
        // +Y and x + 1 for +X. The corner order sets the quad's winding.
        return switch (normalBit) {
            case 3 -> quad(out, cursor,
                x, y, z + 1,
                x, y, z,
                x + 1, y, z,
                x + 1, y, z + 1,
                red, green, blue, alpha);
            case 2 -> quad(out, cursor,
                x, y + 1, z,
                x, y + 1, z + 1,
                x + 1, y + 1, z + 1,
                x + 1, y + 1, z,
                red, green, blue, alpha);
            case 5 -> quad(out, cursor,
                x + 1, y, z,
                x, y, z,
                x, y + 1, z,
                x + 1, y + 1, z,
                red, green, blue, alpha);
            case 4 -> quad(out, cursor,
                x, y, z + 1,
                x + 1, y, z + 1,
                x + 1, y + 1, z + 1,
                x, y + 1, z + 1,
                red, green, blue, alpha);
            case 1 -> quad(out, cursor,
                x, y, z + 1,
                x, y + 1, z + 1,
                x, y + 1, z,
                x, y, z,
                red, green, blue, alpha);
            case 0 -> quad(out, cursor,
                x + 1, y, z,
                x + 1, y + 1, z,
                x + 1, y + 1, z + 1,
                x + 1, y, z + 1,
                red, green, blue, alpha);
            default -> throw new IllegalArgumentException("Not a cardinal face bit: " + normalBit);
        };
    }

    private static int quad(
        ByteBuffer out,
        int cursor,
        int x0, int y0, int z0,
        int x1, int y1, int z1,
        int x2, int y2, int z2,
        int x3, int y3, int z3,
        int red,
        int green,
        int blue,
        int alpha
    ) {
        // Each call returns the cursor 16 bytes further on, so after four calls the quad has
        // advanced the cursor by 64 bytes.
        cursor = vertex(out, cursor, x0, y0, z0, red, green, blue, alpha);
        cursor = vertex(out, cursor, x1, y1, z1, red, green, blue, alpha);
        cursor = vertex(out, cursor, x2, y2, z2, red, green, blue, alpha);
        cursor = vertex(out, cursor, x3, y3, z3, red, green, blue, alpha);
        return cursor;
    }

    private static int vertex(
        ByteBuffer out,
        int cursor,
        int x,
        int y,
        int z,
        int red,
        int green,
        int blue,
        int alpha
    ) {
        // Absolute puts leave the buffer's position unchanged; the returned cursor alone tracks
        // progress. Floats go at offsets 0, 4 and 8, and the RGBA bytes at 12 to 15.
        out.putFloat(cursor, x);
        out.putFloat(cursor + 4, y);
        out.putFloat(cursor + 8, z);
        out.put(cursor + 12, (byte) red);
        out.put(cursor + 13, (byte) green);
        out.put(cursor + 14, (byte) blue);
        out.put(cursor + 15, (byte) alpha);
        return cursor + BYTES_PER_VERTEX;
    }
}
