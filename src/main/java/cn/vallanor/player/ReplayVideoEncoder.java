/*
 * Turns a replay into an MP4: frames drawn onto the video codec's input surface become H.264, and
 * 16-bit stereo 48 kHz PCM read from the record file becomes AAC, and one MediaMuxer writes both.
 * The calls are expected in the order startAudio to position the record, pump again and again
 * while frames are rendered, then finish, then close. Encoded output is held in memory for each
 * track until both codecs have reported an output format, because the muxer can start only after
 * every track is added. Audio timestamps come from the count of PCM frames fed, and video
 * timestamps are rebased to the first encoded frame.
 */
package cn.vallanor.player;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

final class ReplayVideoEncoder implements AutoCloseable {
    private static final int SAMPLE_RATE = 48_000;
    private static final int CHANNELS = 2;
    private static final int BYTES_PER_SAMPLE_FRAME = CHANNELS * Short.BYTES;
    /**
     * Caps the encoded bytes held before the muxer starts at 8 MiB; going past it makes drain
     * fail.
     */
    private static final long MAX_PENDING_BYTES = 16L * 512 * 1024;
    private final RandomAccessFile record;
    private final int frameRate;
    private MediaMuxer muxer;
    private MediaCodec video;
    private Surface surface;
    private MediaCodec audio;
    private final byte[] pcm = new byte[4096];
    private final Track videoTrack = new Track();
    private final Track audioTrack = new Track();
    /**
     * Stays -1 until the first real video sample arrives; finish treats a negative value as video
     * never having started.
     */
    private long videoOriginUs = -1;
    /**
     * Byte offset in the record where audio for replay time zero begins, set by startAudio.
     */
    private long audioOffsetBytes;
    private long audioFrames;
    /**
     * pump feeds and drains audio at most once every 21 ms, while video is drained on every call.
     */
    private long nextAudioDrainNs;
    private long pendingBytes;
    private boolean muxing;

    /**
     * If any codec or muxer step throws, close releases whatever was already created (fields not
     * yet assigned are still null and are skipped), and the original exception is rethrown.
     */
    ReplayVideoEncoder(ReplayVideo.VideoProfile profile, RandomAccessFile record, File file) throws IOException {
        this.record = record;
        frameRate = profile.frameRate();
        try {
            var width = profile.size().x;
            var height = profile.size().y;
            muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            var videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, profile.bitRate());
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // Requests one key frame per second.
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            video = MediaCodec.createByCodecName(profile.encoder());
            video.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface has to be created between configure and start.
            surface = video.createInputSurface();
            video.start();
            var audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
            audio = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            audio.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audio.start();
        } catch (IOException | RuntimeException exception) {
            close();
            throw exception;
        }
    }

    Surface inputSurface() {
        return surface;
    }

    void startAudio(long startNs) throws IOException {
        // For example, startNs of 1_500_000_000 gives 72_000 sample frames, so 288_000 bytes.
        // Dividing before multiplying by the frame size keeps the offset frame-aligned.
        audioOffsetBytes = bytesFor(startNs);
        record.seek(audioOffsetBytes);
    }

    /**
     * ns * 48_000 stays within a long only up to about 1.9e14 ns, roughly 53 hours.
     */
    private static long bytesFor(long ns) {
        return ns * SAMPLE_RATE / 1_000_000_000L * BYTES_PER_SAMPLE_FRAME;
    }

    void pump(long nowNs) throws IOException {
        drain(video, videoTrack);
        if (nowNs < nextAudioDrainNs) {
            return;
        }
        nextAudioDrainNs = nowNs + 21_000_000L;
        // Audio is fed up to the PCM matching nowNs past the start offset, but never past the
        // current end of the record.
        feedAudio(Math.min(record.length(), audioOffsetBytes + bytesFor(nowNs)));
        drain(audio, audioTrack);
    }

    private void feedAudio(long limitBytes) throws IOException {
        // Stops when less than one whole frame is left before the limit, or below when no input
        // buffer is free; the rest is picked up on a later call.
        while (limitBytes - record.getFilePointer() >= BYTES_PER_SAMPLE_FRAME) {
            var input = audio.dequeueInputBuffer(0);
            if (input < 0) {
                return;
            }
            var buffer = audio.getInputBuffer(input);
            // For example, with 10 bytes left and 4096 bytes of room, rawLength is 10, and 8 bytes
            // are read.
            int rawLength = (int) Math.min(limitBytes - record.getFilePointer(), Math.min(pcm.length, buffer.remaining()));
            // Only whole sample frames are handed to the encoder
            int readable = rawLength - rawLength % BYTES_PER_SAMPLE_FRAME;
            record.readFully(pcm, 0, readable);
            buffer.put(pcm, 0, readable);
            // The timestamp is taken before audioFrames grows, so each buffer carries the time of
            // its first frame; a full 4096-byte buffer is 1024 frames, about 21.3 ms.
            audio.queueInputBuffer(input, 0, readable, audioTimeUs(), 0);
            audioFrames += readable / BYTES_PER_SAMPLE_FRAME;
        }
    }

    private long audioTimeUs() {
        return audioFrames * 1_000_000L / SAMPLE_RATE;
    }

    void finish(long durationNs) throws IOException {
        if (videoOriginUs < 0 || audioFrames == 0) {
            throw new IOException("Video or audio never started");
        }
        // For a 10 s duration, requested is the offset plus 1_920_000 bytes.
        long requested = audioOffsetBytes + bytesFor(durationNs);
        long limit = Math.min(record.length(), requested);
        // The tolerated audio shortfall is 0.2 s (38_400 bytes) above 30 fps and 2 s otherwise;
        // the message divides by 192 bytes per millisecond.
        long allowance = frameRate > 30 ? 200_000_000L : 2_000_000_000L;
        long missingShort = requested - limit;
        if (missingShort > bytesFor(allowance)) {
            throw new IOException("Replay audio is " + missingShort / bytesFor(1_000_000L) + " ms shorter than video");
        }
        video.signalEndOfInputStream();
        boolean audioEnded = false;
        // One 10 s deadline covers draining both tracks to end of stream.
        long deadline = SystemClock.elapsedRealtime() + 10_000L;
        while (!videoTrack.ended || !audioTrack.ended) {
            if (SystemClock.elapsedRealtime() >= deadline) {
                throw new IOException("Video encoding timed out");
            }
            feedAudio(limit);
            // End of stream for audio is queued only once all PCM up to the limit has been fed; if
            // no input buffer is free, it is tried again on the next pass.
            if (!audioEnded && limit - record.getFilePointer() < BYTES_PER_SAMPLE_FRAME) {
                var input = audio.dequeueInputBuffer(0);
                if (input >= 0) {
                    audio.queueInputBuffer(input, 0, 0, audioTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    audioEnded = true;
                }
            }
            drain(video, videoTrack);
            drain(audio, audioTrack);
            // The short sleep keeps the loop from spinning while the codecs work.
            SystemClock.sleep(5);
        }
        // muxing is still false if either codec never reported an output format.
        if (!muxing || videoTrack.samples == 0 || audioTrack.samples == 0) {
            throw new IOException("Incomplete MP4 tracks");
        }
        muxer.stop();
        muxing = false;
    }

    /**
     * Takes output without waiting, until none is ready or this track reaches end of stream.
     */
    private void drain(MediaCodec codec, Track track) throws IOException {
        if (track.ended) {
            return;
        }
        var info = track.bufferInfo;
        while (true) {
            int index = codec.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track.index = muxer.addTrack(codec.getOutputFormat());
                // The muxer can only start once both tracks are known; buffered samples are written then
                if (videoTrack.index >= 0 && audioTrack.index >= 0) {
                    muxer.start();
                    muxing = true;
                    flush(videoTrack);
                    flush(audioTrack);
                }
                continue;
            }
            // Any other negative status code is skipped.
            if (index < 0) {
                continue;
            }
            try {
                // Codec config buffers and empty buffers are never written as samples, but their
                // end-of-stream flag still counts below.
                if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    // Video timestamps are rebased so the first encoded frame starts at zero
                    if (track == videoTrack) {
                        if (videoOriginUs < 0) {
                            videoOriginUs = info.presentationTimeUs;
                        }
                        info.presentationTimeUs -= videoOriginUs;
                    }
                    var outputBuffer = codec.getOutputBuffer(index);
                    outputBuffer.position(info.offset).limit(info.offset + info.size);
                    if (muxing) {
                        muxer.writeSampleData(track.index, outputBuffer, info);
                        track.samples++;
                    } else {
                        pendingBytes += info.size;
                        if (pendingBytes > MAX_PENDING_BYTES) {
                            throw new IOException("Missing MP4 track format");
                        }
                        // The data is copied because the output buffer goes back to the codec in
                        // the finally block.
                        var bytes = new byte[info.size];
                        outputBuffer.get(bytes);
                        var sampleInfo = new MediaCodec.BufferInfo();
                        sampleInfo.set(0, bytes.length, info.presentationTimeUs, info.flags);
                        track.pending.add(new Sample(ByteBuffer.wrap(bytes), sampleInfo));
                    }
                }
                // Taken from every buffer's flags, so an end-of-stream buffer ends the track even
                // when it carries no data.
                track.ended = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            } finally {
                codec.releaseOutputBuffer(index, false);
            }
            if (track.ended) {
                return;
            }
        }
    }

    /**
     * Writes the held samples in the order they arrived, then empties the list.
     */
    private void flush(Track track) {
        for (var sample : track.pending) {
            muxer.writeSampleData(track.index, sample.bytes(), sample.info());
            track.samples++;
        }
        track.pending.clear();
    }

    @Override
    public void close() {
        if (surface != null) {
            surface.release();
        }
        if (video != null) {
            video.release();
        }
        if (audio != null) {
            audio.release();
        }
        if (muxer != null) {
            muxer.release();
        }
    }

    /**
     * Per-codec state: the reused BufferInfo, the muxer track index (-1 until added), samples held
     * before muxing, and the count of samples written.
     */
    private static final class Track {
        final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int index = -1;
        final List<Sample> pending = new ArrayList<>();
        boolean ended;
        int samples;
    }

    /**
     * A copied sample whose BufferInfo offset is 0, kept until the muxer starts.
     */
    private record Sample(ByteBuffer bytes, MediaCodec.BufferInfo info) {
    }
}
