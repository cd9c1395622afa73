package pribevo.ots.client.scene.persist;

import java.nio.file.Path;

import pribevo.ots.client.io.ImportFolder;
import pribevo.ots.client.io.SourceImport;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.ui.ObjectManagerScreenController;
import pribevo.ots.client.worker.OtsWorkers;

/**
 * Gives a loaded object back its source, read again from the import folder.
 */
public final class SceneRestorer {

	private SceneRestorer() {
	}

	/**
	 * A source that is gone is marked at once, so the caller sees it; attaching applies the object's baked masks.
	 */
	public static void startSourceImport(SceneObject object) {
		String fileName = object.sourcePath();
		Path path = fileName == null ? null : ImportFolder.resolve(fileName);
		if (path == null || !ImportFolder.isValidImportPath(path)) {
			object.setSourceMissing(true);
			return;
		}
		OtsWorkers.submitStandalone("Importing '" + object.name() + "'", () -> SourceImport.read(fileName, path),
				source -> {
					if (source.isSplat()) {
						object.attachSplats(source.splats(), fileName);
					} else {
						object.attachMesh(source.mesh(), fileName);
					}
					ObjectManagerScreenController.refreshIfShowing(object);
				});
	}
}
