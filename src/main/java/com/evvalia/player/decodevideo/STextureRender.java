/*
 * Creates an external (OES) texture, exposes its name through getTextureId, and draws it through a
 * FilterBase color filter with a blended overlay. surfaceCreated creates the texture and must run
 * with an EGL context current. initFilter must run before drawFrame draws anything, and destroy
 * releases the filter. setColorMatrix(int) maps filter codes to preset matrices, while the other
 * setters forward overlay blend settings.
 */
package com.evvalia.player.decodevideo;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

/**
 * Code for rendering a texture onto a surface using OpenGL ES 2.0.
 */
@TargetApi(15)
class STextureRender {
    public static final String TAG = STextureRender.class.getSimpleName();
    /**
     * Holds -12345 until surfaceCreated stores the generated texture name.
     */
    public int mTextureID = -12345;
    private float mWidth;
    private float mHeight;
    /**
     * Both fields refer to the same FilterBase; initFilter sets them together, and destroy clears
     * them together.
     */
    private NewRender mFilterRender=null;
    private FilterBase mFilterBase=null;

    /**
     * Makes no GL calls, so it can run before an EGL context exists.
     */
    public STextureRender(final float width, final int height) {
        mWidth = width;
        mHeight = height;
        this.mFilterBase=null;
    }

    /**
     * Needs the filter's GL context current, because FilterBase.destroy deletes GL textures;
     * initFilter afterwards builds a new filter.
     */
    public void destroy(){
        if (mFilterBase!=null){
            mFilterBase.destroy();
            mFilterBase=null;
            mFilterRender=null;
        }

    }

    public int getTextureId() {
        return mTextureID;
    }

    /**
     * Draws the external texture in SurfaceTexture onto the current EGL surface.
     */
    public void drawFrame(SurfaceTexture st, boolean invert) {
        // Does nothing until initFilter has run, or after destroy.
        if (mFilterRender != null) {
            mFilterRender.drawFrame(mTextureID);

            // Resets the matrix after each draw, so a matrix chosen with setColorMatrix(int)
            // applies to the next frame only and must be chosen again for each frame.
            mFilterBase.setColorMatrix(FilterBase.mFilterColorMatrixNone);
        }
    }

    /**
     * FilterBase's constructor makes GL calls, so this must run with the context current; once a
     * filter exists, later calls keep it.
     */
    public void initFilter() {
        if (mFilterBase==null) {
            mFilterBase = new FilterBase();
            mFilterRender=mFilterBase;
        }
    }

    /**
     * For example, FILTER_SEPIA (5) selects mFilterSepiaMatrix, while FILTER_NONE,
     * FILTER_ADD_TITLE and FILTER_LOOKUP fall to identity. Before initFilter, this does nothing.
     */
    public void setColorMatrix(int filterType) {
        if (mFilterBase == null) return;
        /*
         * 设置几种不同的滤镜效果
         */
        switch (filterType) {
            case FilterBase.FILTER_ROMANTC:
                mFilterBase.setColorMatrix(FilterBase.mFilterRomantic);
                break;
            case FilterBase.FILTER_GETE:
                mFilterBase.setColorMatrix(FilterBase.mFilterGete);
                break;
            case FilterBase.FILTER_SEPIA:
                mFilterBase.setColorMatrix(FilterBase.mFilterSepiaMatrix);
                break;
            case FilterBase.FILTER_LOMOMATRIX:
                mFilterBase.setColorMatrix(FilterBase.mFilterLomoMatrix);
                break;
            case FilterBase.FILTER_JIUHONG:
                mFilterBase.setColorMatrix(FilterBase.mFilterJiuHong);
                break;
            case FilterBase.FILTER_LANDIAO:
                mFilterBase.setColorMatrix(FilterBase.mFilterLanDiao);
                break;
            case FilterBase.FILTER_QUIETLYELEGANT:
                mFilterBase.setColorMatrix(FilterBase.mFilterQuietlyElegant);
                break;
            case FilterBase.FILTER_MENGHUAN:
                mFilterBase.setColorMatrix(FilterBase.mFilterMengHuan);
                break;
            case FilterBase.FILTER_QINGNING:
                mFilterBase.setColorMatrix(FilterBase.mFilterQingNing);
                break;
            case FilterBase.FILTER_GRAYSCALE:
                mFilterBase.setColorMatrix(FilterBase.mFilterGrayscale);
                break;
            // Because drawFrame resets the matrix, the kept matrix is identity unless another code
            // was chosen since the last frame.
            case FilterBase.FILTER_MONOCHROME:
            case FilterBase.FILTER_HAZE:
            case FilterBase.FILTER_SATURATION:
            case FilterBase.FILTER_SHARPNESS:
                // These types keep the current color matrix
                break;
            default: {
                mFilterBase.setColorMatrix(FilterBase.mFilterColorMatrixNone);
                break;
            }
        }
    }

    /**
     * 这个将用来替换bitmap的数据
     */

    public void setBitmap(Bitmap bitmap) {
        // Has no null check, so initFilter must have run first.
        mFilterBase.setBitmap(bitmap);
    }


    /**
     * Unlike the matrix, these settings persist across frames until changed; they are no-ops
     * before initFilter.
     */
    public void setMixPercent(float mix) {
        if (mFilterBase != null) {
            mFilterBase.setMixPercent(mix);
        }
    }

    public void setRgb(int[] rgb) {
        if (mFilterBase != null) {
            mFilterBase.setRgb(rgb);
        }
    }

    /**
     * Initializes GL state.  Call this after the EGL surface has been created and made current.
     */
    public void surfaceCreated() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureID = textures[0];
        // The parameter calls below apply to whatever is bound to this target, so the bind must
        // come first.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureID);
        checkGlError("glBindTexture mTextureID");
        // External textures can't use mipmapping
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER,
                GL10.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER,
                GL10.GL_LINEAR);
        // Clamp to edge is the only option
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S,
                GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T,
                GL10.GL_CLAMP_TO_EDGE);
        checkGlError("glTexParameter");
    }


    /**
     * Throws on the first pending error it reads, after logging it with the operation name.
     */
    public void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }

}
