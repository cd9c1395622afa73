// Stands in for the game: the buffer a render type's vertices land in. The stand-in keeps what a
// host reads back (where each vertex lands and its colour) and lets the other attributes pass.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class BufferBuilder implements VertexConsumer {

    private final List<Vector3f> positions = new ArrayList<>();
    private final IntArrayList colours = new IntArrayList();

    @Override
    public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        positions.add(pose.transformPosition(x, y, z, new Vector3f()));
        colours.add(0xFFFFFFFF);
        return this;
    }

    @Override
    public VertexConsumer setColor(float red, float green, float blue, float alpha) {
        colours.set(colours.size() - 1, channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue));
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setOverlay(int overlay) {
        return this;
    }

    @Override
    public VertexConsumer setLight(int light) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        return this;
    }

    public int vertexCount() {
        return positions.size();
    }

    /** Where the vertex landed, after the pose it was added with. */
    public Vector3f position(int vertex) {
        return positions.get(vertex);
    }

    /** ARGB. */
    public int colour(int vertex) {
        return colours.getInt(vertex);
    }

    private static int channel(float value) {
        return (int) (Math.clamp(value, 0.0F, 1.0F) * 255.0F);
    }
}
