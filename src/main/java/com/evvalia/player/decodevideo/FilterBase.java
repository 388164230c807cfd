/*
 * Adds a color filter on top of NewRender for frames sampled from an external (OES) texture. The
 * default shaders multiply each pixel by a 4×4 color matrix and scale it by an intensity, then
 * blend toward a fixed RGB color, using a second 2D texture's alpha as a per-pixel mask. The
 * constructor looks up the extra attribute and uniforms once, so it needs a current GL context.
 * The setters only change fields or replace the overlay texture; drawFrameFilter calls the base
 * class's drawFrameFilter and then uploads them all on every frame. The public matrices are
 * presets that STextureRender picks by filter code.
 */
package com.evvalia.player.decodevideo;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

@TargetApi(15)
public class FilterBase extends NewRender {

    /**
     * Positions and both texture coordinates pass through with no matrix applied.
     */
    private final static String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "attribute vec4 inputTextureCoordinate2;\n"
            + " \n"
            + "varying highp vec2 vTextureCoord;\n"
            + "varying highp vec2 textureCoordinate2;\n" + " \n"
            + "void main()\n" + "{\n" + "    gl_Position = aPosition;\n"
            + "    vTextureCoord = aTextureCoord.xy;\n"
            + "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" + "}";
    /**
     * Color is sample × colorMatrix × intensity, then rgb = mix(color.rgb, rgbIn, overlay alpha ×
     * mixturePercent), and alpha stays color.a. For example, with mixturePercent 0.5, overlay
     * alpha 1, filtered red 0.8 and rgbIn red 0.2, red becomes 0.8 + (0.2 − 0.8) × 0.5 = 0.5.
     * Where the overlay alpha is 0, the filtered color passes through untouched.
     */
    private final static String FRAGEMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n"
            + " varying highp vec2 vTextureCoord;\n"
            + " varying highp vec2 textureCoordinate2;\n"
            + " uniform samplerExternalOES sTexture;\n"
            + " uniform sampler2D inputImageTexture2;\n"
            + " uniform lowp mat4 colorMatrix;\n"
            + " uniform lowp float intensity;\n"
            + " uniform lowp float mixturePercent;\n"
            + " uniform lowp vec3 rgbIn;\n"
            + " void main()\n"
            + " {\n"
            + "   mediump vec4 outputColor = texture2D(sTexture, vTextureCoord) * colorMatrix;\n"
            + "   mediump vec4 textureColor  = (intensity * outputColor);\n"
            + "   mediump vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate2);\n"
            + "   gl_FragColor = vec4(mix(textureColor.rgb, rgbIn, textureColor2.a * mixturePercent), textureColor.a);\n" + " }";

    /**
     * A plain pair with no color change: positions are transformed by uMVPMatrix and texture
     * coordinates by uSTMatrix.
     */
    public static final String NO_FILTER_VERTEX_SHADER = "" +
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
            + "}\n";

    public static final String NO_FILTER_FRAGMENT_SHADER = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";


    /**
     * Needs a current GL context, since it queries program locations. The second texture's
     * coordinate buffer is built first, so drawFrameFilter always has one to point at.
     */
    public FilterBase(String vertexShader,String fragmentShader) {
        super(vertexShader,fragmentShader);
        setRotation(Rotation.NORMAL, false, true);
        // Yields -1 when a shader pair passed in has no active inputTextureCoordinate2 attribute.
        mFilterSecondTextureCoordinateAttribute = GLES20.glGetAttribLocation(
                getProgram(), "inputTextureCoordinate2");
        mFilterInputTextureUniform2 = GLES20.glGetUniformLocation(
                getProgram(), "inputImageTexture2"); // This does assume a
        // name of "inputImageTexture2"
        GLES20.glEnableVertexAttribArray(mFilterSecondTextureCoordinateAttribute);


        mMatrixLocation = GLES20.glGetUniformLocation(mProgram, "colorMatrix");
        checkLocation(mMatrixLocation, "colorMatrix");
        mIntensityLocation = GLES20.glGetUniformLocation(mProgram, "intensity");
        checkLocation(mIntensityLocation, "intensity");
        mMixPercentLocation = GLES20.glGetUniformLocation(mProgram, "mixturePercent");
        checkLocation(mMixPercentLocation, "mixPercent");
        mRgbLocation = GLES20.glGetUniformLocation(mProgram, "rgbIn");
        checkLocation(mRgbLocation, "rgbIn");

        // These defaults give identity output: intensity 1, no blend, identity matrix, black blend
        // color.
        mIntensity = 1.0F;
        mMixPercent = 0.0F;
        mColorMatrix = mFilterColorMatrixNone;
        mRgb = new float[3];

    }

    public FilterBase() {
        this(VERTEX_SHADER,FRAGEMENT_SHADER);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Marking the texture absent with -1 makes a later setBitmap's delete of the old name do
        // nothing.
        GLES20.glDeleteTextures(1, new int[]{this.mFilterSourceTexture2}, 0);
        this.mFilterSourceTexture2 = -1;
    }

    @Override
    public void drawFrameFilter() {
        super.drawFrameFilter();
        GLES20.glEnableVertexAttribArray(mFilterSecondTextureCoordinateAttribute);

        // Set the texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFilterSourceTexture2);
        GLES20.glUniform1i(mFilterInputTextureUniform2, 1);

        // Rewinds the buffer before the pointer call; two floats per vertex with stride 0 reads
        // the eight packed (s, t) values, one pair per corner.
        mTexture2CoordinatesBuffer.position(0);
        GLES20.glVertexAttribPointer(mFilterSecondTextureCoordinateAttribute,
                2,
                GLES20.GL_FLOAT, false,
                0,
                mTexture2CoordinatesBuffer);//第二纹理坐标

        //设置着色器参数
        GLES20.glUniform1f(mMixPercentLocation, mMixPercent);
        GLES20.glUniform1f(mIntensityLocation, mIntensity);
        // With transpose false, GL reads the 16 floats column by column. In the shader's
        // vector-times-matrix product, each row of four as written in the presets then produces
        // one output channel.
        GLES20.glUniformMatrix4fv(mMatrixLocation, 1, false, mColorMatrix, 0);
        GLES20.glUniform3fv(mRgbLocation, 1, mRgb, 0);


    }


    /**
     * These filter codes are consumed by STextureRender.setColorMatrix(int). Codes with no case
     * there, such as 0, 21 and 30 to 32, select the identity matrix.
     */
    public final static int FILTER_NONE = 0;
    public final static int FILTER_MONOCHROME = 1;
    public final static int FILTER_HAZE = 2;
    public final static int FILTER_SATURATION = 3;
    public final static int FILTER_SHARPNESS = 4;
    public final static int FILTER_SEPIA = 5;   // 怀旧
    public final static int FILTER_GRAYSCALE = 6;
    public final static int FILTER_QUIETLYELEGANT = 7;
    public final static int FILTER_LOMOMATRIX = 8;
    public final static int FILTER_GETE = 9;
    public final static int FILTER_JIUHONG = 10;
    public final static int FILTER_LANDIAO = 11;
    public final static int FILTER_ROMANTC = 12;
    public final static int FILTER_MENGHUAN = 13;
    public final static int FILTER_QINGNING = 14;
    public final static int FILTER_ADD_TITLE = 21;

    public final static int FILTER_LOOKUP = 30;
    public final static int FILTER_SKETCH = 31;
    public final static int FILTER_LOMO = 32;


    /**
     * For each written row, out = m0·r + m1·g + m2·b + m3·a, so for opaque pixels the last column
     * is a constant offset. Grayscale turns white (1,1,1,1) into 0.30 + 0.59 + 0.11 = 1.0 in every
     * channel. Lomo gives a red of 1.70 + 0.10 + 0.10 − 0.286 ≈ 1.61.
     */
    public final static float[] mFilterColorMatrixNone =
            new float[]{1.00f, 0.00f, 0.00f, 0.00f,
                    0.00f, 1.00f, 0.00f, 0.00f,
                    0.00f, 0.00f, 1.00f, 0.00f,
                    0.00f, 0.00f, 0.00f, 1.00f};

    //怀旧滤镜
    public final static float[] mFilterSepiaMatrix =
            new float[]{0.393f, 0.769f, 0.189f, 0.00f,
                    0.349f, 0.686f, 0.168f, 0.00f,
                    0.272f, 0.534f, 0.131f, 0.00f,
                    0.00f, 0.00f, 0.00f, 1.00f};

    //灰度滤镜
    public final static float[] mFilterGrayscale =
            new float[]{0.30f, 0.59f, 0.11f, 0.00f,
                    0.30f, 0.59f, 0.11f, 0.00f,
                    0.30f, 0.59f, 0.11f, 0.00f,
                    0.00f, 0.00f, 0.00f, 1.00f};

    //lomo 滤镜 ，模拟lomo滤镜效果
    public final static float[] mFilterLomoMatrix =
            new float[]{1.70f, 0.10f, 0.10f, -0.28627452f,
                    0.00f, 1.70f, 0.10f, -0.28627452f,
                    0.00f, 0.10f, 1.60f, -0.28627452f,
                    0.00f, 0.00f, 0.00f, 1.00f};

    //淡雅
    public final static float[] mFilterQuietlyElegant =
            new float[]{0.60f, 0.30f, 0.10f, 0.28627452f,
                    0.20f, 0.70f, 0.10f, 0.28627452f,
                    0.20f, 0.30f, 0.40f, 0.28627452f,
                    0.00f, 0.00f, 0.00f, 1.00f};

    //格调
    public final static float[] mFilterGete =
            new float[]{1.90f, -0.30f, -0.20f, -0.34117648f,
                    -0.20f, 1.70f, -0.10f, -0.34117648f,
                    -0.10f, -0.60f, 2.00f, -0.34117648f,
                    0.00f, 0.00f, 0.00f, 1.00f};

    //九宏
    public final static float[] mFilterJiuHong =
            new float[]{1.20f, 0.00f, 0.00f, 0.00f,
                    0.00f, 0.90f, 0.00f, 0.00f,
                    0.00f, 0.00f, 0.80f, 0.00f,
                    0.00f, 0.00f, 0.00f, 1.00f};

    //蓝调
    public final static float[] mFilterLanDiao =
            new float[]{2.10f, -1.40f, 0.60f, -0.12156863f,
                    -0.30f, 2.00f, -0.30f, -0.12156863f,
                    -1.10f, -0.20f, 2.60f, -0.12156863f,
                    0.00f, 0.00f, 0.00f, 1.00f};

    //浪漫
    public final static float[] mFilterRomantic =
            new float[]{0.90f, 0.00f, 0.00f, 0.24705882f,
                    0.00f, 0.90f, 0.00f, 0.24705882f,
                    0.00f, 0.00f, 0.90f, 0.24705882f,
                    0.00f, 0.00f, 0.00f, 1.00f};

    //梦幻
    public final static float[] mFilterMengHuan =
            new float[]{0.80f, 0.30f, 0.10f, 0.18235295f,
                    0.10f, 0.90f, 0.00f, 0.18235295f,
                    0.10f, 0.30f, 0.70f, 0.18235295f,
                    0.00f, 0.00f, 0.00f, 1.00f};

    //清宁
    public final static float[] mFilterQingNing =
            new float[]{0.90f, 0.00f, 0.00f, 0.00f,
                    0.00f, 1.10f, 0.00f, 0.00f,
                    0.00f, 0.00f, 0.90f, 0.00f,
                    0.00f, 0.00f, 0.00f, 1.00f};

    /**
     * Multiplies the whole filtered color, alpha included; it is set to 1 in the constructor, and
     * no method here changes it.
     */
    private float mIntensity;

    /**
     * Blend strength toward mRgb, scaled per pixel by the overlay's alpha. At 0 the filtered color
     * is kept; at 1 it is fully replaced where the overlay is opaque.
     */
    private float mMixPercent;

    /**
     * Holds components from 0 to 1, black until setRgb fills it.
     */
    private float[] mRgb;

    /**
     * setColorMatrix stores the caller's array itself, so later writes to that array show up in
     * following frames.
     */
    private float[] mColorMatrix;

    private ByteBuffer mTexture2CoordinatesBuffer;

    private Bitmap mBitmap;

    public int mFilterSecondTextureCoordinateAttribute;

    public int mFilterInputTextureUniform2;

    /**
     * GL name of the overlay texture sampled on unit 1, or -1 while none is loaded.
     */
    public int mFilterSourceTexture2 = -1;

    public int mMatrixLocation;

    public int mIntensityLocation;

    private int mMixPercentLocation;

    private int mRgbLocation;

    /**
     * Must run with the GL context current. The bitmap's alpha becomes the blend mask that the
     * fragment shader multiplies by mixturePercent.
     */
    public void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        // Unit 1 is the unit drawFrameFilter samples the overlay from. The previous overlay's
        // texture is deleted first (-1, no texture yet, is ignored by GL).
        GLES20.glDeleteTextures(1, new int[]{this.mFilterSourceTexture2}, 0);
        mFilterSourceTexture2 = OpenGlUtils.loadTexture(mBitmap, -1, false);
    }

    /**
     * Takes effect on the next drawFrameFilter; the array needs at least 16 floats, since the
     * upload reads 16 from index 0.
     */
    public void setColorMatrix(float[] matrix) {
        mColorMatrix = matrix;
    }

    public void setMixPercent(float mixPercent) {
        this.mMixPercent = mixPercent;
    }

    /**
     * Converts 0–255 channel values to the shader's 0–1 range; for example, {255, 128, 0} becomes
     * (1.0, about 0.502, 0.0). Only the first three entries are read.
     */
    public void setRgb(int[] rgbs) {
        mRgb = new float[]{rgbs[0] / 255.0f, rgbs[1] / 255.0f, rgbs[2] / 255.0f};
    }

    /**
     * Builds the second texture's coordinates for the given rotation and flips.
     */
    private void setRotation(Rotation rotation,
                             boolean flipHorizontal, boolean flipVertical) {
        float[] rotatedTex = TextureRotationUtil.getRotation(rotation, flipHorizontal,
                flipVertical);
        // 32 bytes hold four (s, t) float pairs, and native byte order lets GL read the floats
        // directly. The flip acts on the float view, while the byte buffer kept here stays at
        // position 0.
        ByteBuffer bb = ByteBuffer.allocateDirect(32);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer tb = bb.asFloatBuffer();
        tb.put(rotatedTex);
        tb.flip();
        mTexture2CoordinatesBuffer = bb;
    }
}
