// Stands in for the game: the camera as the frame being rendered sees it.
package net.minecraft.client.renderer.state;

import net.minecraft.world.phys.Vec3;

public class CameraRenderState {

    /** Where the camera is; the host sets it each frame. */
    public Vec3 pos = new Vec3(0.0D, 0.0D, 0.0D);
}
