// Replacement for VideoSlimmer (outside code, not served): the same call, with the work handed to
// JCodec. It decodes the source MP4's H.264 frames, scales each to width x height and encodes them
// as H.264 at about the given bit rate into an MP4 at the destination, off the calling thread.
package com.zolad.videoslimmer;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.api.transcode.PixelStoreImpl;
import org.jcodec.api.transcode.filters.ScaleFilter;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.encode.H264FixedRateControl;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.nio.ByteBuffer;

public class VideoSlimmer {
	public interface ProgressListener {
		void onStart();

		void onFinish(boolean result);

		void onProgress(float percent);
	}

	public static void convertVideo(final String srcPath, final String destPath, final int width, final int height,
			final int bitRate, final ProgressListener listener) {
		// The library encodes through Android's MediaCodec, but this runs JCodec's software H.264
		// encoder on a new thread and writes only a video track, so the source's audio is not
		// carried over.
		new Thread(() -> {
			listener.onStart();
			boolean ok;
			try (FileChannelWrapper in = NIOUtils.readableChannel(new File(srcPath));
					FileChannelWrapper out = NIOUtils.writableChannel(new File(destPath))) {
				FrameGrab grab = FrameGrab.createFrameGrab(in);
				DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
				int w = width & ~1, h = height & ~1, frames = Math.max(1, meta.getTotalFrames());
				int mbs = ((w + 15) / 16) * ((h + 15) / 16);
				double frameSeconds = meta.getTotalDuration() / frames;
				H264Encoder encoder = new H264Encoder(new H264FixedRateControl(Math.max(1, (int) (bitRate * frameSeconds / mbs))));
				MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
				MuxerTrack track = null;
				ScaleFilter scale = new ScaleFilter(w, h);
				PictureWithMetadata frame;
				for (int n = 0; (frame = grab.getNativeFrameWithMetadata()) != null; n++) {
					Picture scaled = scale.filter(frame.getPicture().cropped(), new PixelStoreImpl()).getPicture();
					Picture picture = Picture.create(w, h, ColorSpace.YUV420J);
					ColorUtil.getTransform(scaled.getColor(), ColorSpace.YUV420J).transform(scaled, picture);
					if (track == null) {
						track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(picture.getSize(), picture.getColor()));
					}
					VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(picture, ByteBuffer.allocate(encoder.estimateBufferSize(picture)));
					track.addFrame(Packet.createPacket(encoded.getData(), (long) (frame.getTimestamp() * 1000), 1000,
							(long) (frame.getDuration() * 1000), n, encoded.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
					listener.onProgress(100f * (n + 1) / frames);
				}
				muxer.finish();
				ok = track != null;
			} catch (Exception e) {
				e.printStackTrace();
				ok = false;
			}
			listener.onFinish(ok);
		}).start();
	}
}
