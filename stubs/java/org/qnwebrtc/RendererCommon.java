// Stand-in for the media engine's Java layer (renderer interfaces and the matrix conversion).
package org.qnwebrtc;

import android.graphics.Matrix;

public class RendererCommon {

    /** Something that draws textures or frames; a renderer stand-in draws nothing. */
    public interface GlDrawer {
        void release();
    }

    /** Callbacks a render view gives about the frames it shows; the callers pass none. */
    public interface RendererEvents {
    }

    private RendererCommon() {
    }

    /**
     * Converts a 3x3 {@link Matrix} (row-major, acting on (x, y, 1)) to a 4x4 column-major GL
     * matrix acting on (x, y, z, w): the x and y rows and columns and the perspective row are
     * carried over, z is left as identity. For example a translation by (tx, ty) gives
     * m[12] = tx, m[13] = ty.
     */
    public static float[] convertMatrixFromAndroidGraphicsMatrix(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        float[] gl = new float[16];
        // Column 0 (x input)
        gl[0] = v[Matrix.MSCALE_X];
        gl[1] = v[Matrix.MSKEW_Y];
        gl[3] = v[Matrix.MPERSP_0];
        // Column 1 (y input)
        gl[4] = v[Matrix.MSKEW_X];
        gl[5] = v[Matrix.MSCALE_Y];
        gl[7] = v[Matrix.MPERSP_1];
        // Column 2 (z input): identity
        gl[10] = 1f;
        // Column 3 (w input)
        gl[12] = v[Matrix.MTRANS_X];
        gl[13] = v[Matrix.MTRANS_Y];
        gl[15] = v[Matrix.MPERSP_2];
        return gl;
    }
}
