package pribevo.ots.client.scene.persist;

import java.nio.file.Path;

import pribevo.ots.client.io.ImportFolder;
import pribevo.ots.client.scene.ObjectSpawner;
import pribevo.ots.client.scene.SceneObject;

import net.minecraft.client.Minecraft;

/**
 * Gives a loaded object back its source, read again from the import folder.
 */
public final class SceneRestorer {

	private SceneRestorer() {
	}

	/**
	 * A source that is gone is marked at once, so the caller sees it. Otherwise the source is relinked to itself,
	 * and attaching applies the object's baked masks.
	 */
	public static void startSourceImport(SceneObject object) {
		String fileName = object.sourcePath();
		Path path = fileName == null ? null : ImportFolder.resolve(fileName);
		if (path == null || !ImportFolder.isValidImportPath(path)) {
			object.setSourceMissing(true);
			return;
		}
		ObjectSpawner.relink(Minecraft.getInstance(), object, fileName);
	}
}
