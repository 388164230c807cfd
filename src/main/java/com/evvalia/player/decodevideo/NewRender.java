package com.evvalia.player.decodevideo;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws an external (OES) texture, such as a decoder's frame on a SurfaceTexture, over the whole
 * viewport with its own program. The program must have the attributes aPosition and aTextureCoord
 * and the sampler sTexture. Subclasses set their own state in drawFrameFilter, after calling this
 * one, just before the draw. The texture's first row lands at the bottom of the viewport, so
 * glReadPixels returns the frame top row first. Needs a current EGL context from the constructor on.
 */
public class NewRender {

    /**
     * Triangle strip: bottom left, bottom right, top left, top right (the order TextureRotationUtil
     * uses).
     */
    private static final float[] VERTICES = { -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f };
    private static final float[] TEXTURE_COORDS = { 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f };

    protected int mProgram;

    private final int mPositionHandle;
    private final int mTextureCoordHandle;
    private final int mTextureHandle;
    private final FloatBuffer mVertexBuffer = floatBuffer(VERTICES);
    private final FloatBuffer mTextureCoordBuffer = floatBuffer(TEXTURE_COORDS);
    private int mTextureId;

    public NewRender(String vertexShader, String fragmentShader) {
        mProgram = createProgram(vertexShader, fragmentShader);
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        checkLocation(mPositionHandle, "aPosition");
        mTextureCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        checkLocation(mTextureCoordHandle, "aTextureCoord");
        mTextureHandle = GLES20.glGetUniformLocation(mProgram, "sTexture");
        checkLocation(mTextureHandle, "sTexture");
    }

    public int getProgram() {
        return mProgram;
    }

    public void checkLocation(int location, String label) {
        if (location < 0) {
            throw new RuntimeException("Unable to locate '" + label + "' in program");
        }
    }

    /**
     * Draws the external texture textureId into the current surface.
     */
    public void drawFrame(int textureId) {
        mTextureId = textureId;
        GLES20.glUseProgram(mProgram);
        drawFrameFilter();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTextureCoordHandle);
    }

    /**
     * Binds the external texture to unit 0 and the quad; the program is already in use.
     */
    public void drawFrameFilter() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES20.glUniform1i(mTextureHandle, 0);
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 8, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mTextureCoordHandle, 2, GLES20.GL_FLOAT, false, 8, mTextureCoordBuffer);
        GLES20.glEnableVertexAttribArray(mTextureCoordHandle);
    }

    public void destroy() {
        GLES20.glDeleteProgram(mProgram);
        mProgram = 0;
    }

    private static int createProgram(String vertexShader, String fragmentShader) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("glLinkProgram failed: " + log);
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("glCompileShader failed: " + log);
        }
        return shader;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }
}
