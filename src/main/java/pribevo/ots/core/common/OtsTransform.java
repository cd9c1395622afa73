package pribevo.ots.core.common;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Scale, then rotation, then translation.
 */
public record OtsTransform(Vector3f translation, Quaternionf rotation, Vector3f scale) {

    /**
     * Transforms each xyz triple into a new vector; trailing values short of a triple are ignored.
     */
    public Vector3f[] applyToVecs(float[] xyz) {
        var out = new Vector3f[xyz.length / 3];
        for (var i = 0; i < out.length; i++) {
            out[i] = new Vector3f(xyz[3 * i], xyz[3 * i + 1], xyz[3 * i + 2]).mul(scale).rotate(rotation).add(translation);
        }
        return out;
    }

}
