package com.evvalia.player.view;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * OpenGL ES 2 program that draws one I420 frame: a Y plane of width x height bytes, then U and V
 * planes of a quarter of that each, each uploaded as a GL_LUMINANCE texture and converted to RGB
 * (BT.601, video range) in the fragment shader. buildProgram, buildTextures and drawFrame need the
 * GL context current; createBuffers only builds the vertex buffer, so any thread may call it.
 */
public class GLProgram {

    /**
     * The whole viewport as a triangle strip of x,y pairs: bottom left, bottom right, top left, top
     * right. createBuffers takes other quads in the same order.
     */
    public static final float[] squareVertices = { -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f };

    /**
     * Texture coordinates for the strip. A plane's first row is the top of the picture, so the top
     * vertices take t = 0.
     */
    private static final float[] coordVertices = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };

    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = aTexCoord;\n"
            + "}\n";

    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "uniform sampler2D tex_y;\n"
            + "uniform sampler2D tex_u;\n"
            + "uniform sampler2D tex_v;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    float y = 1.164 * (texture2D(tex_y, vTexCoord).r - 0.0625);\n"
            + "    float u = texture2D(tex_u, vTexCoord).r - 0.5;\n"
            + "    float v = texture2D(tex_v, vTexCoord).r - 0.5;\n"
            + "    gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n"
            + "}\n";

    private static final String[] SAMPLERS = { "tex_y", "tex_u", "tex_v" };

    /**
     * The Y, U and V planes are bound to this texture unit and the two after it.
     */
    private final int mTextureUnit;

    private int mProgram = 0;
    private int mPositionHandle;
    private int mCoordHandle;
    private final int[] mSamplerHandles = new int[3];
    private final int[] mTextures = new int[3];

    private volatile FloatBuffer mVertexBuffer;
    private final FloatBuffer mCoordBuffer = floatBuffer(coordVertices);

    public GLProgram(int textureUnit) {
        mTextureUnit = textureUnit;
        createBuffers(squareVertices);
    }

    public boolean isProgramBuilt() {
        return mProgram != 0;
    }

    public void buildProgram() {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The linked program keeps the shaders; they are freed with it.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("glLinkProgram failed: " + log);
        }
        mPositionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        mCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        for (int i = 0; i < 3; i++) {
            mSamplerHandles[i] = GLES20.glGetUniformLocation(program, SAMPLERS[i]);
        }
        mProgram = program;
    }

    /**
     * Uploads the three planes. The chroma planes are width/2 x height/2.
     */
    public void buildTextures(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height) {
        if (mTextures[0] == 0) {
            GLES20.glGenTextures(3, mTextures, 0);
        }
        // Plane rows are packed with no padding.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        loadPlane(mTextures[0], y, width, height);
        loadPlane(mTextures[1], u, width / 2, height / 2);
        loadPlane(mTextures[2], v, width / 2, height / 2);
    }

    public void drawFrame() {
        GLES20.glUseProgram(mProgram);
        FloatBuffer vertices = mVertexBuffer;
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mCoordHandle, 2, GLES20.GL_FLOAT, false, 8, mCoordBuffer);
        GLES20.glEnableVertexAttribArray(mCoordHandle);
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + mTextureUnit + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
            GLES20.glUniform1i(mSamplerHandles[i], mTextureUnit + i);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mCoordHandle);
    }

    /**
     * Takes the quad the frame is drawn on: four x,y pairs in the order of squareVertices.
     */
    public void createBuffers(float[] vertices) {
        mVertexBuffer = floatBuffer(vertices);
    }

    private static void loadPlane(int texture, ByteBuffer plane, int width, int height) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Planes need not be powers of two, which ES 2 allows only with clamping.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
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
