/*
 * Holds block ghost geometry as positioned sections with local bounds and vertex arrays, plus the
 * texture atlas to draw with.
 */
package pribevo.ots.client.render.block;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

public record BlockGhostData(List<Section> sections, AABB bounds, Identifier atlasLocation) {
	/**
	 * Vertex layout read by the renderer: position xyz, RGBA colour, UV, normal xyz, which is
	 * 3+4+2+3 floats.
	 */
	public static final int FLOATS_PER_VERTEX = 12;

	public record Section(int sx, int sy, int sz, AABB localBounds, float[] vertexData) {
	}
}
