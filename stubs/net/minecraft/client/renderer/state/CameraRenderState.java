// Stands in for the game: the camera as the frame being rendered sees it.
package net.minecraft.client.renderer.state;

public class CameraRenderState {
}
