package ru.landator.tv

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import java.nio.ByteBuffer

/**
 * Renderers whose audio sink runs the decoded PCM through StereoWidthDsp and VinylDsp, as
 * StationAudioEffectState says.
 */
class StationAudioRenderersFactory(context: Context) : DefaultRenderersFactory(context) {
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink = DefaultAudioSink.Builder(context)
        .setEnableFloatOutput(enableFloatOutput)
        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
        .setAudioProcessors(arrayOf(StationAudioProcessor()))
        .build()
}

/** Works on 16-bit PCM; any other encoding passes by untouched. */
private class StationAudioProcessor : BaseAudioProcessor() {
    private var stereoWidth: StereoWidthDsp? = null
    private var vinyl: VinylDsp? = null
    private var samples = FloatArray(0)

    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) return AudioFormat.NOT_SET
        stereoWidth = StereoWidthDsp(inputAudioFormat.sampleRate, inputAudioFormat.channelCount)
        vinyl = VinylDsp(inputAudioFormat.sampleRate, inputAudioFormat.channelCount)
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val count = inputBuffer.remaining() / 2
        if (samples.size < count) samples = FloatArray(count)
        // Scaling by a power of two keeps the round trip exact while both effects are dry.
        for (i in 0 until count) samples[i] = inputBuffer.getShort() / 32768f
        val frames = count / inputAudioFormat.channelCount
        stereoWidth?.run {
            setEnabled(StationAudioEffectState.stereoSpatialEnabled)
            process(samples, frames)
        }
        vinyl?.run {
            setEnabled(StationAudioEffectState.vinylEnabled)
            process(samples, frames)
        }
        val output = replaceOutputBuffer(count * 2)
        for (i in 0 until count) {
            output.putShort((samples[i] * 32768f).toInt().coerceIn(-32768, 32767).toShort())
        }
        output.flip()
    }

    override fun onFlush() {
        stereoWidth?.reset()
        vinyl?.reset()
    }
}
