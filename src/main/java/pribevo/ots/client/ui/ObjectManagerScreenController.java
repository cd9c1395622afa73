package pribevo.ots.client.ui;

import pribevo.ots.client.scene.SceneObject;

/**
 * The hook through which scene code tells the object manager screen that an object changed. The
 * screen itself is not part of this code, so there is nothing showing to refresh.
 */
public final class ObjectManagerScreenController {

    private ObjectManagerScreenController() {
    }

    public static void refreshIfShowing(SceneObject object) {
    }
}
