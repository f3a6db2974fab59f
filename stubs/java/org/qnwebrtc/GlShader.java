// Stand-in for the media engine's Java layer (shader program). Calls GLES20 directly; under
// Robolectric those calls only hand out ids.
package org.qnwebrtc;

import android.opengl.GLES20;

/** A program built from one vertex and one fragment shader. */
public class GlShader {

    private int program;

    public GlShader(String vertexSource, String fragmentSource) {
        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The shaders are no longer needed once the program is linked.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public int getUniformLocation(String name) {
        return GLES20.glGetUniformLocation(program, name);
    }

    public int getAttribLocation(String name) {
        return GLES20.glGetAttribLocation(program, name);
    }

    public void useProgram() {
        GLES20.glUseProgram(program);
    }

    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
