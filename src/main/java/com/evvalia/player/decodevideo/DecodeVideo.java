/*
 * Decodes H.264 frames, each starting with a 00 00 00 01 start code, through a MediaCodec that
 * renders into a CodecOutputSurface, and returns each rendered frame as an RGBA byte array of
 * output width × height × 4 bytes. A title or tail bitmap can be mixed over the frame, and a
 * colour-matrix filter applied. The caller first stores sizes with
 * initDecoderWidthAndHeightCallback and then feeds frames to decodeVideoCallback, which builds the
 * decoder and surface on its first call and again after destroy. Before each frame, checkFilter
 * passes the filter index and a mix percent to the surface; it fades or cuts the title by the
 * count of rendered frames, then switches to the tail. setTitle, setTail and their clear methods
 * share flags and bitmaps with that path and only touch the surface once it exists.
 */
package com.evvalia.player.decodevideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * 
 * @Description:使用MediaCodec类，解码HD视频。此类支持解码视频流，并将解码后的视频数据以RGBA字节数组的形式返回。
 *   外部传递进来的视频帧，每一帧数据的开头都是 0x00000001。
 */
@SuppressLint("NewApi")
public class DecodeVideo {
    
    private static final String TAG = DecodeVideo.class.getSimpleName();
    
    /** 当定义标题时，标题的类型是直接出现 */
    public static final int BLEND_TYPE_HOLD = 1;
    /** 当定义标题时，标题的类型是渐消渐显 */
    public static final int BLEND_TYPE_GRADUAL = 2;
    
    /**
     * Upper bound on one input frame in bytes: 1080 × 1920 = 2,073,600; decodeVideo rejects longer
     * frames.
     */
    private static final int BYTE_2M_1920_1080 = 1080 * 1920;
    
    /**
     * MediaCodec timeouts are in microseconds: up to 0.3 s waiting for a free input buffer, but
     * only 3 ms waiting for output.
     */
    private final int TIMEOUT_USEC = 300000;
    private final int TIMEOUT_USEC_OUT = 3000;
    
    /**
     * Null until the first decodeVideoCallback and again after destroy; a null decoder makes the
     * next frame rebuild decoder and surface.
     */
    private MediaCodec mVideoDecoder = null;
    /**
     * Indexed by the value dequeueInputBuffer returns; fetched in initDecoder after start.
     */
    private ByteBuffer[] mDecoderInputBuffers = null;
    
    private Context mContext;
    
    /**
     * Input sizes go into the decoder's format; output sizes size the surface, the overlay bitmaps
     * and the returned RGBA array.
     */
    private int mInWidth;
    private int mInHeight;
    private int mOutWidth;
    private int mOutHeight;
    /**
     * Frames rendered since the decoder was last built; only decodeVideoCallback resets it, and
     * checkFilter times the title from it.
     */
    private int mFrameCount;
    
    /** 表示当前已经开启了片头 */
    private boolean mTitleOn;
    /** 表示当前已经开启了片尾 */
    private boolean mTailOn;
    /** 当前使用了何种滤镜 */
    private int mFilter;
    /**
     * Any value other than BLEND_TYPE_GRADUAL is handled as a hold.
     */
    private int mTitleType;
    private int mTitleFrame;
    /**
     * One over the title frame count, e.g. 50 frames give 0.02 per frame.
     */
    private float mPercentStep;
    private Bitmap mTitleBitmap;
    private Bitmap mTailBitmap;
    
    /** 标题最多混合1.0的水印画面 */
    private final float PERCENT_MAX_TITLE = 1.0f;
    /** 片尾最多混合1.0的水印画面 */
    private final float PERCENT_MAX_TAIL = 1.0f;
    /**
     * Colour handed to the surface through setRgb; setTitle and setTail both replace it with the
     * caller's array, so the last call wins for both.
     */
    private int[] mRgb = {0xE9, 0x81, 0x27};
    
    public CodecOutputSurface mCodecOutputSurface = null;
    
    /**
     * Only stores the context, which is later used to open the tail asset; no codec work happens
     * until the first frame.
     */
    public DecodeVideo(Context context) {
        super();
        this.mContext = context;
        mTitleOn = false;
        mTailOn = false;
    }
    
    /**
     * The surface is released before the decoder, and both bitmaps are recycled. Sizes drop to 0,
     * so initDecoderWidthAndHeightCallback must run again before the next frame rebuilds the
     * decoder.
     */
    public void destroy() {
        releaseCodecOutputSurface();
        releaseDecoder();
        if (mTitleBitmap != null) {
            mTitleBitmap.recycle();
            mTitleBitmap = null;
        }
        if (mTailBitmap != null) {
            mTailBitmap.recycle();
            mTailBitmap = null;
        }
        mFilter = 0;
        mContext = null;
        mInWidth = 0;
        mInHeight = 0;
        mOutWidth = 0;
        mOutHeight = 0;
    }
    
    /**
     * Exceptions are swallowed so teardown continues, and the field is nulled either way.
     */
    private void releaseCodecOutputSurface() {
        if (mCodecOutputSurface != null) {
            try {
                mCodecOutputSurface.release();
            } catch (Exception e) {}
            mCodecOutputSurface = null;
        }
    }
    
    /**
     * stop and release sit in separate try blocks so release still runs when stop throws.
     */
    private void releaseDecoder() {
        if(mVideoDecoder != null) {
            try {
                mVideoDecoder.stop();
            } catch (Exception e) {}
            try {
                mVideoDecoder.release();
            } catch (Exception e) {}
            mVideoDecoder = null;
        }
    }
    
    /**
     * 初始化视频解码器
     * @return 返回0表示成功，-1表示解码器创建失败
     */
    private int initDecoder() {
        Log.d(TAG, "initDecoder");
        if(mVideoDecoder != null)
            releaseDecoder();

        try {
            // The format is built from the input size, while the surface below uses the output
            // size.
            MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", mInWidth, mInHeight);
            mVideoDecoder = MediaCodec.createDecoderByType(mediaFormat.getString(MediaFormat.KEY_MIME));
            if(mVideoDecoder == null) {
                Log.e(TAG, "decoder create fail!");
                return -1;
            }
            // Set before configure, which is where the codec reads format keys.
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
            mCodecOutputSurface = new CodecOutputSurface(mOutWidth, mOutHeight);
            // Output goes to the surface's Surface instead of byte buffers, so pixels are read
            // back from the surface, not from output buffers.
            mVideoDecoder.configure(mediaFormat, mCodecOutputSurface.getSurface(), null, 0);
            
            mVideoDecoder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure both objects are released, so the next frame retries from scratch.
            releaseCodecOutputSurface();
            releaseDecoder();
            return -1;
        }
        mDecoderInputBuffers = mVideoDecoder.getInputBuffers();
        mVideoDecoder.flush();
        return 0;
    }

    /**
     * Queues at most one input and dequeues at most one output per call, so output can trail input
     * and a null return may only mean no frame was ready yet. A null input queues end of stream
     * instead of data.
     */
    private byte[] decodeVideo(byte[] input) {
        int inputBufIndex;
        boolean eos = false;// end of stream，当传递进来的数据为null时，表示数据已经全部传递完毕了。
        if (input == null) {
            eos = true;
        } else{
            if (input[0] != 0 || input[1] != 0 || input[2] != 0 || input[3] != 1 || input.length > BYTE_2M_1920_1080) {
                Log.e(TAG, "decode video input data format error!");
                return null;
            }
        }
        try {
            // When no buffer frees within the timeout the index is negative; this frame is not
            // queued, but output is still polled below.
            inputBufIndex = mVideoDecoder.dequeueInputBuffer(TIMEOUT_USEC);
            if(inputBufIndex >= 0){
                if (eos) {
                    mVideoDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }else {
                    ByteBuffer buf = mDecoderInputBuffers[inputBufIndex];
                    if (buf != null) {
                        buf.clear();
                        buf.put(input, 0, input.length);
                        // Every frame is queued with presentation time 0.
                        mVideoDecoder.queueInputBuffer(inputBufIndex, 0, input.length, 0L, 0);
                    }else {
                        Log.e(TAG, "get inputBuffers failed");
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try{
            int decoderStatus;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            decoderStatus=mVideoDecoder.dequeueOutputBuffer(info, TIMEOUT_USEC_OUT);
            switch (decoderStatus) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                // A format change is only logged and falls through to the break, so no frame is
                // returned for it.
                String format = mVideoDecoder.getOutputFormat().toString();
                Log.d(TAG,"New format " + format);
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                break;
            default:
                if (decoderStatus >= 0) {
                    // Buffers of size 0, such as the end-of-stream buffer, are released unrendered
                    // and the call returns null.
                    boolean doRender = (info.size != 0);
                    mVideoDecoder.releaseOutputBuffer(decoderStatus, doRender);
                    if (doRender) {
                        // Order matters: releasing with render true sends the frame to the
                        // surface, awaitNewImage waits for it, drawImage draws it, and only then
                        // is RGBA read. The count rises before checkFilter next reads it.
                        mCodecOutputSurface.awaitNewImage();
                        mCodecOutputSurface.drawImage(true);
                        mFrameCount ++;
                        try {
                            ByteBuffer rgbaDataBuffer = mCodecOutputSurface.getRGBAData();
                            // For a 1280 × 720 output this is 3,686,400 bytes.
                            byte[] rgba = new byte[mOutWidth * mOutHeight * 4];
                            rgbaDataBuffer.get(rgba);
                            return rgba;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else {
                        Log.e(TAG, "info size = 0");
                        return null;
                    }
                }
                break;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    
    /** 解码过程当中的，视频宽高变化的回调 */
    public int initDecoderWidthAndHeightCallback(int inWidth, int inHeight, int outWidth, int outHeight) {
        // Values are only stored; they take effect when initDecoder next runs and do not rebuild a
        // running decoder or resize existing bitmaps.
        mInWidth = inWidth;
        mInHeight = inHeight;
        mOutWidth = outWidth;
        mOutHeight = outHeight;
        return 0;
    }
    
    public int getInWidth() {
        return mInWidth;
    }
    
    public int getInHeight() {
        return mInHeight;
    }
    
    public int getOutWidth() {
        return mOutWidth;
    }
    
    public int getOutHeight() {
        return mOutHeight;
    }
    
    /** 解码过程当中的，清空解码缓冲区的回调 */
    public void flushDecoderBuffer() {
        if (mVideoDecoder != null) {
            // Drops whatever the decoder holds; the frame counter is left unchanged, so title
            // timing carries on.
            mVideoDecoder.flush();
        }
    }

    /** 解码过程当中的，视频编码数据帧的回调 */
    public byte[] decodeVideoCallback(byte[] input) {
        if (mVideoDecoder == null) {
            // Without a decoder no frame is returned; the next frame tries again.
            if (initDecoder() != 0) {
                return null;
            }
            // Each new decoder restarts the count, so the title's frames run again from the start.
            mFrameCount = 0;
            mCodecOutputSurface.initFilter();
            float percent = PERCENT_MAX_TITLE; // 1.0f 完全显示指定Bitmap
            // With no title set, the title flag is reset and a transparent output-sized bitmap is
            // blended at 0, or the tail when one is set. The filter is kept.
            if (mTitleBitmap == null) {
                percent = 0.0f;
                mTitleOn = false;
                mTitleBitmap = createTitleBitmap(mOutWidth, mOutHeight, null);
            }
            mCodecOutputSurface.setBitmap(mTitleOn || !mTailOn ? mTitleBitmap : mTailBitmap);
            mCodecOutputSurface.setMixPercent(percent);
            mCodecOutputSurface.setRgb(mRgb);
        }
        // Runs before decoding, so the mix used for the frame rendered in this call is based on
        // the count of earlier frames.
        checkFilter();
        return decodeVideo(input);
    }
    
    /**
     * 设置指定的标题文字显示在视频的开头位置
     * @param frame 标题显示的帧数
     * @param type 标题文字的呈现效果
     * @param text 标题文字
     * @param rgb 标题文字的颜色
     * @return 当设置成功时，返回true；否则返回 false
     */
    public boolean setTitle(int frame, int type, String text, int[] rgb){
        // A null text is rejected before any state changes.
        if (text == null) {
            return false;
        }
        mTitleOn = true;
        mTitleType = type;
        mTitleFrame = frame;
        mRgb = rgb;
        // mFrameCount is not reset here, so timing counts from decoder start: with frame 50 set
        // after 100 rendered frames, the gradual percent is 1 − 0.02 × 100 = −1, clamped to 0, and
        // the title ends on the next frame.
        mPercentStep = 1.0f/mTitleFrame;
        
        // Drawn at the current output size; before sizes are set, createBitmap throws on a zero
        // size, the exception is caught, and setTitle returns false.
        mTitleBitmap = createTitleBitmap(mOutWidth, mOutHeight, text);
        if (mTitleBitmap == null) {
            mTitleOn = false;
            return false;
        }
        // Before the first frame the surface does not exist yet, and the title bitmap is only
        // stored.
        if (mCodecOutputSurface != null) {
            // The mix percent is left for checkFilter to set on the next frame.
            mCodecOutputSurface.setBitmap(mTitleBitmap);
            mCodecOutputSurface.setRgb(mRgb);
        }
        return true;
    }
    
    /** 清空视频开头位置所指定的标题文字 */
    public void clearTitle() {
        mTitleOn = false;
        mTitleBitmap = null;
        // With no tail the old bitmap stays on the surface, but the next checkFilter sets its mix
        // to 0.
        if (mCodecOutputSurface != null && mTailOn) {
            mCodecOutputSurface.setBitmap(mTailBitmap);
        }
    }
    
    /**
     * 设置指定的片尾文字显示在视频的结尾位置
     * @param text 片尾文字
     * @param rgb 片尾文字的颜色
     * @return 当设置成功时，返回true；否则返回 false
     */
    public boolean setTail(String text, int[] rgb){
        if (text == null) {
            return false;
        }
        // Unlike setTitle, the tail has no frame count; it stays on until clearTail.
        mTailOn = true;
        mRgb =rgb;
        mTailBitmap = createTailTextOnBitmap(text);
        if (mTailBitmap == null) {
            mTailOn = false;
            return false;
        }
        // The surface exists only after the first frame. Before that, or while the title shows,
        // the tail bitmap is only stored.
        if (mCodecOutputSurface != null && !mTitleOn) {
            mCodecOutputSurface.setBitmap(mTailBitmap);
            mCodecOutputSurface.setMixPercent(PERCENT_MAX_TAIL);
            mCodecOutputSurface.setRgb(mRgb);
        }
        return true;
    }
    /** 清除视频结尾的水印效果 */
    public void clearTail() {
        // The surface keeps its bitmap; if a title is still on, the next checkFilter restores the
        // title's mix.
        mTailOn = false;
        mTailBitmap = null;
        if (mCodecOutputSurface != null) {
            mCodecOutputSurface.setMixPercent(0);
        }
    }
    
    /** 设置指定滤镜 */
    public void setFilter(int filterIndex) {
        // Applied on the next frame through setColorMatrix; no range is checked here.
        this.mFilter = filterIndex;
    }
    
    /**
     * 校验是否设置了片头或者片尾，如果设置了片头或者片尾中的某一个，而且当前有需要显示的Bitmap对象，显示这个Bitmap。
     */
    private void checkFilter() {
        mCodecOutputSurface.setColorMatrix(mFilter); // 首先设置滤镜
        if (mTitleOn) { // 当前已经开始了片头
            float percent = 0f; // 这个百分比，表示从开始播放到现在，已经将片头水印融合到了多少
            if (mTitleType == BLEND_TYPE_GRADUAL) {
                // For example, with frame 50 and mFrameCount 25, percent is 1 - 0.02*25 = 0.5. It
                // is clamped at 0 once the count passes the frame number, and so is the NaN that
                // frame 0 gives.
                percent = PERCENT_MAX_TITLE-mPercentStep*mFrameCount;
                if (!(percent > 0)) {
                    percent = 0;
                }
                mCodecOutputSurface.setMixPercent(percent);
            }else {
                // Cut on or off: with frame 30, counts 0–29 give 1 and count 30 onward gives 0.
                percent = PERCENT_MAX_TITLE*(mTitleFrame<=mFrameCount?0:1);
                mCodecOutputSurface.setMixPercent(percent);
            }
            // On the frame the title ends the mix is 0; the tail bitmap is swapped in and gets mix
            // 1 from the next call, so that frame shows neither.
            if (percent == 0) {// 片头显示结束
                mTitleOn = false;
                if (mTailOn) {
                    mCodecOutputSurface.setBitmap(mTailBitmap);
                }
            }
        }else if (mTailOn) { // 如果当前已经开启了片尾水印
            mCodecOutputSurface.setMixPercent(1.0f*PERCENT_MAX_TAIL);
        }else {
            mCodecOutputSurface.setMixPercent(0f);
        }
    }
    
    
    /**
     * 创建一个指定了标题文字的Bitmap，标题文字在屏幕居中的位置显示。
     */
    private Bitmap createTitleBitmap(int outWidth, int outHeight, String text) {
        try {
            // A new ARGB_8888 bitmap starts fully transparent, so a null text yields a transparent
            // overlay, as decodeVideoCallback uses when no title is set.
            Bitmap newbm = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
            newbm.setPixel(0, 0, 0x00000000);
            Canvas canvas = new Canvas(newbm);
    
            Paint paint = new Paint();
            // The text colour is fixed here; the rgb passed to setTitle only reaches the surface.
            paint.setColor(0xffE98221);
            paint.setStyle(Paint.Style.FILL);
    
            paint.setTextSize(40);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setFlags(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            if (text != null) {
                // Centres the text horizontally: with width 1280 and text 400 px wide, left is
                // 440; with height 720 the baseline sits at 360.
                int left = (int)((outWidth-paint.measureText(text))*0.5f);
                int top = (int)(0.5f*outHeight);
                canvas.drawBitmap(newbm, 0, 0, paint);
                canvas.drawText(text, left, top, paint);
            }
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
            return newbm;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    private Bitmap createTailTextOnBitmap(String text) {
        try {
            int outWidth = mOutWidth;
            int outHeight = mOutHeight;
            // Any failure here, including a missing asset or an undecodable image, is caught and
            // yields null, so setTail returns false.
            InputStream in = mContext.getAssets().open("xplore.png");
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            if (bmp.getWidth() != outWidth || bmp.getHeight() != mOutHeight) {
                // The asset is stretched to the output size when its size differs.
                bmp = Bitmap.createScaledBitmap(bmp, outWidth, outHeight, true);
            }
            final float left = 0.4f;
            final float top = 0.6f;
            // Text starts at 40% across and has its baseline at 60% down, e.g. 512 and 432 for
            // 1280 × 720.
            int x = (int)(outWidth*left);
            int y = (int)(outHeight*top);
            Bitmap newbm = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
            newbm.setPixel(0, 0, 0x00000000);
            Canvas canvas = new Canvas(newbm);
            canvas.drawBitmap(bmp, 0, 0, null);
    
            Paint paint = new Paint();
            paint.setColor(0xffE98221);
            paint.setStyle(Paint.Style.FILL);
    
            paint.setTextSize(27);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            canvas.drawText(text, x, y, paint);
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
            return newbm;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    private void saveFrame(byte[] idenResult) {
        File frames = new File(Environment.getExternalStorageDirectory().getPath(), "iframe2.h264");
        try {
            // Opened in append mode, so repeated calls keep adding to the same file.
            FileOutputStream fos = new FileOutputStream(frames, true);
            fos.write(idenResult);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /** 保存位图文件，保存的是ALPHA值，保存成txt文件*/
    private void saveBitmapAlpha(final int[] bitmap, final int width) {
        String path = Environment.getExternalStorageDirectory().getPath()+"/bitmap.txt";
        try {
            FileWriter fw = new FileWriter(new File(path));
            
            // Writes only the first 360 rows, so the array needs at least 360 × width entries.
            // "%2X" pads with a space, e.g. 10 becomes " A", and each row ends with "\r" alone;
            // the file is overwritten on each call.
            for (int a = 0; a < 360; a++) {
                for (int b = 0; b < width; b++) {
                    fw.write(String.format("%2X", (bitmap[a*width+b]>>24)&0xff));
                }
                fw.write("\r");
                fw.flush();
            }
            fw.flush();
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /** 保存位图文件，保存的是ARGB值，保存成raw文件 */
    private void saveBitmapARGB(int[] bitmap) {
        File frames = new File(Environment.getExternalStorageDirectory().getPath(), "bitmap.raw");
        try {
            FileOutputStream fos = new FileOutputStream(frames, true);
            // Each pixel is written as R, G, B, A: 0x80FF2010 becomes FF 20 10 80, appended to any
            // earlier output.
            for (int a = 0; a < bitmap.length; a++) {
                fos.write((bitmap[a]>>16)&0xff);
                fos.write((bitmap[a]>>8)&0xff);
                fos.write(bitmap[a]&0xff);
                fos.write((bitmap[a]>>24)&0xff);
            }
            
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private MediaFormat getMediaFormatFormFile(String filePath) {
        return null;
    }
}
