// Stands in for the game: the attributes of one vertex, and how vertices make primitives.
package com.mojang.blaze3d.vertex;

import java.util.List;

public record VertexFormat(List<String> elements) {

    public enum Mode { TRIANGLES, QUADS }
}
