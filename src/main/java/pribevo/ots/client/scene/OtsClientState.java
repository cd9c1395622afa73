package pribevo.ots.client.scene;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Client-side manager state: the list of {@link SceneObject}s and the selected-object id.
 */
public final class OtsClientState {

    /**
     * Ids start at 1, so -1 is never a real id and can mean "none". Ids are never reused, even
     * after remove or reset.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    /**
     * A plain list with no locking.
     */
    private static final List<SceneObject> OBJECTS = new ArrayList<>();
    private static int selectedId = -1;

    private OtsClientState() {
    }

    /** Allocates the next unique object id. */
    public static int nextId() {
        return NEXT_ID.getAndIncrement();
    }

    /** The live object list, oldest first. Not for mutation outside this class. */
    public static List<SceneObject> objects() {
        return OBJECTS;
    }

    /** The object with the given {@code id}, if present. */
    public static Optional<SceneObject> getObject(int id) {
        for (SceneObject object : OBJECTS) {
            // Linear scan; ids are unique, so the first match is the only one.
            if (object.id() == id) return Optional.of(object);
        }
        return Optional.empty();
    }

    /** Adds {@code object} to the scene. */
    public static void addObject(SceneObject object) {
        OBJECTS.add(object);
    }

    /** Removes the object with the given {@code id} (no-op if absent), clearing selection on it. */
    public static boolean removeObject(int id) {
        // Selection is cleared whenever it equals id, even if no object with that id exists.
        if (selectedId == id) selectedId = -1;
        return OBJECTS.removeIf(o -> o.id() == id);
    }

    /** The selected object's id, or {@code -1} when none is selected. */
    public static int selectedId() {
        return selectedId;
    }

    /** The currently selected object, if any. */
    public static Optional<SceneObject> selected() {
        // This can be empty with selectedId not -1, since select does not check that the id
        // exists.
        return selectedId == -1 ? Optional.empty() : getObject(selectedId);
    }

    /** Selects the object with the given {@code id}. */
    public static void select(int id) {
        selectedId = id;
    }

    /** Clears the selection. */
    public static void deselect() {
        selectedId = -1;
    }

    /** Drops all objects and selection. */
    public static void reset() {
        // NEXT_ID is not reset, so ids keep rising across resets.
        OBJECTS.clear();
        selectedId = -1;
    }
}
