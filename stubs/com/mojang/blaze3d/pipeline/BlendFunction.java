// Stands in for the game: how a draw's colour blends with what is already there.
package com.mojang.blaze3d.pipeline;

public record BlendFunction(String sourceFactor, String destinationFactor) {

    public static final BlendFunction TRANSLUCENT = new BlendFunction("SRC_ALPHA", "ONE_MINUS_SRC_ALPHA");
}
