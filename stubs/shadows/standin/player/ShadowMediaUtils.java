/*
 * Stand-in for the native "Player" library's MediaUtils.h264ToJpeg: decodes the first key frame of
 * a raw H.264 (Annex-B) file with jcodec's decoder and saves it as a JPEG of the asked size. The
 * other MediaUtils natives are never called by the app and get no stand-in.
 */
package standin.player;

import com.evvalia.player.mediautils.MediaUtils;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@Implements(value = MediaUtils.class, isInAndroidSdk = false)
public class ShadowMediaUtils {
    private static final int NAL_SLICE = 1;
    private static final int NAL_IDR_SLICE = 5;
    private static final int NAL_SPS = 7;
    private static final int NAL_PPS = 8;

    /** 0 when the JPEG was written, -1 when the file can't be read or holds no decodable key frame. */
    @Implementation
    protected static int h264ToJpeg(String h264File, String jpegFile, int videoWidth, int videoHeight) {
        try {
            List<ByteBuffer> nals = firstKeyFrame(ByteBuffer.wrap(Files.readAllBytes(Paths.get(h264File))));
            if (nals == null || videoWidth <= 0 || videoHeight <= 0) {
                return -1;
            }
            // The decoder writes whole macroblocks, so the buffer takes the SPS's size in them.
            ByteBuffer spsBody = nals.get(0).duplicate();
            spsBody.get();
            SeqParameterSet sps = H264Utils.readSPS(spsBody);
            Picture buffer = Picture.create((sps.picWidthInMbsMinus1 + 1) << 4,
                    SeqParameterSet.getPicHeightInMbs(sps) << 4, ColorSpace.YUV420J);
            Picture frame = new H264Decoder().decodeFrameFromNals(nals, buffer.getData());
            if (frame == null) {
                return -1;
            }
            frame = frame.cropped();
            Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);

            BufferedImage image = new BufferedImage(rgb.getWidth(), rgb.getHeight(), BufferedImage.TYPE_INT_RGB);
            byte[] pixels = rgb.getPlaneData(0);
            // jcodec keeps samples as signed bytes offset by -128, three per pixel in R, G, B order.
            for (int i = 0, p = 0; i < rgb.getWidth() * rgb.getHeight(); i++, p += 3) {
                int r = pixels[p] + 128;
                int g = pixels[p + 1] + 128;
                int b = pixels[p + 2] + 128;
                image.setRGB(i % rgb.getWidth(), i / rgb.getWidth(), (r << 16) | (g << 8) | b);
            }
            BufferedImage scaled = new BufferedImage(videoWidth, videoHeight, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = scaled.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(image, 0, 0, videoWidth, videoHeight, null);
            graphics.dispose();
            return ImageIO.write(scaled, "jpg", new File(jpegFile)) ? 0 : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The parameter sets and the slices of the first IDR picture, parameter sets first, or null
     * when the stream has none of them. The picture ends at the next non-IDR slice or at an IDR
     * slice that starts a new picture (first_mb_in_slice 0: a set first bit after the NAL header).
     */
    private static List<ByteBuffer> firstKeyFrame(ByteBuffer stream) {
        List<ByteBuffer> sps = new ArrayList<>();
        List<ByteBuffer> pps = new ArrayList<>();
        List<ByteBuffer> slices = new ArrayList<>();
        ByteBuffer nal;
        while ((nal = H264Utils.nextNALUnit(stream)) != null) {
            if (nal.remaining() < 2) {
                continue;
            }
            int type = nal.get(nal.position()) & 0x1f;
            boolean newPicture = (nal.get(nal.position() + 1) & 0x80) != 0;
            if (!slices.isEmpty() && (type == NAL_SLICE || (type == NAL_IDR_SLICE && newPicture))) {
                break;
            }
            if (type == NAL_SPS) {
                sps.add(nal);
            } else if (type == NAL_PPS) {
                pps.add(nal);
            } else if (type == NAL_IDR_SLICE) {
                slices.add(nal);
            }
        }
        if (sps.isEmpty() || pps.isEmpty() || slices.isEmpty()) {
            return null;
        }
        sps.addAll(pps);
        sps.addAll(slices);
        return sps;
    }
}
