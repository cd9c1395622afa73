// Stands in for the game: what the frame being rendered knows of the level.
package net.minecraft.client.renderer.state;

public class LevelRenderState {

    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
