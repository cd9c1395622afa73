// Stands in for the game: the vertex formats the game's pipelines use.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class DefaultVertexFormat {

    public static final VertexFormat POSITION_COLOR = new VertexFormat(List.of("Position", "Color"));
    public static final VertexFormat NEW_ENTITY = new VertexFormat(List.of("Position", "Color", "UV0", "UV1", "UV2", "Normal"));

    private DefaultVertexFormat() {
    }
}
