/*
 * Processes interleaved float frames in place. Each channel runs through four biquads in series
 * and is written into a short circular delay, which is read back at a sine-modulated offset. One
 * limiter gain, shared by all channels, scales the wet signal, which is then crossfaded with the
 * dry input and soft-clipped. Filter memories, the delay line, elapsed time, the limiter envelope
 * and the mix ramp persist between calls. setEnabled and reset only set targets or clear state,
 * while the ramp itself advances per frame inside process.
 */
package ru.landator.tv

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin

/**
 * Vintage vinyl colour: gentle tone shaping, crossfaded pitch-wow/flutter and a peak limiter.
 */
internal class VinylDsp(private val sampleRate: Int, channelCount: Int) {
    private val channels = channelCount.coerceAtLeast(1)
    private val lowShelf = Array(channels) {
        Biquad.lowShelf(sampleRate, frequency = 120.0, gainDb = 2.5)
    }
    private val highShelf = Array(channels) {
        Biquad.highShelf(sampleRate, frequency = 5_000.0, gainDb = -4.5)
    }
    private val presence = Array(channels) {
        Biquad.peak(sampleRate, frequency = 1_800.0, q = 0.8, gainDb = 0.9)
    }
    private val lowPass = Array(channels) {
        Biquad.lowPass(sampleRate, frequency = 11_000.0, q = 0.707)
    }

    /**
     * The delay line holds 30 ms, at least 64 samples, for example 1440 samples at 48 kHz. This
     * comfortably covers the modulated read offset of at most about 6.6 ms.
     */
    private val delaySize = (sampleRate * 0.03).toInt().coerceAtLeast(64)
    private val delayBuffer = Array(channels) { FloatArray(delaySize) }
    private val scratch = FloatArray(channels)
    private var delayWrite = 0
    private var seconds = 0.0
    private var envelope = 0f
    private var limiterGain = 1f

    /**
     * These are one-pole smoothing coefficients: 3 ms attack and 200 ms release for the limiter
     * gain. limiterHold is the per-frame envelope decay factor with a 250 ms time constant, and
     * mixStep ramps the mix from 0 to 1 in 350 ms.
     */
    private val limiterAttack = (1.0 - exp(-1.0 / (sampleRate * 0.003))).toFloat()
    private val limiterRelease = (1.0 - exp(-1.0 / (sampleRate * 0.200))).toFloat()
    private val limiterHold = exp(-1.0 / (sampleRate * 0.250)).toFloat()
    private val mixStep = (1.0 / (sampleRate * 0.350)).toFloat()

    /**
     * setEnabled and reset write enabled and targetMix, and process reads them. mix is changed
     * only inside process.
     */
    @Volatile private var enabled = false
    @Volatile private var targetMix = 0f
    private var mix = 0f


    fun setEnabled(value: Boolean) {
        // Filters are cleared only on an off-to-on transition, so re-enabling does not replay
        // stale delay contents.
        if (value && !enabled) resetFilters()
        enabled = value
        targetMix = if (value) 1f else 0f
    }

    fun reset() {
        resetFilters()
        mix = 0f
        targetMix = if (enabled) 1f else 0f
    }

    private fun resetFilters() {
        lowShelf.forEach { it.reset() }
        highShelf.forEach { it.reset() }
        presence.forEach { it.reset() }
        lowPass.forEach { it.reset() }
        delayBuffer.forEach { it.fill(0f) }
        delayWrite = 0
        seconds = 0.0
        envelope = 0f
        limiterGain = 1f
    }

    fun process(samples: FloatArray, frameCount: Int) {
        // When fully dry and staying dry, samples are left untouched and the delay and time state
        // do not advance. Disabling therefore fades out over the mix ramp before this exit
        // applies.
        if (frameCount <= 0 || (mix == 0f && targetMix == 0f)) return
        // wowRate gives a 2 s wow cycle and flutterRate a 5.5 Hz flutter. At 48 kHz the delay is
        // about 288 ± 30 samples.
        val wowRate = PI
        val flutterRate = 2.0 * PI * 5.5
        for (frame in 0 until frameCount) {
            // Base delay of 6 ms modulated by slow wow and faster flutter
            val modulationSamples = ((sin(seconds * wowRate) * 0.00055 + 0.006 +
                sin(seconds * flutterRate) * 0.00008) * sampleRate).toFloat()
            var peak = 0f
            for (channel in 0 until channels) {
                val index = frame * channels + channel
                val dry = samples[index]

                var colored = lowShelf[channel].process(dry)
                colored = highShelf[channel].process(colored)
                colored = presence[channel].process(colored)
                colored = lowPass[channel].process(colored)

                // The sample is written before the read, so the read offset is measured from the
                // current frame.
                delayBuffer[channel][delayWrite] = colored
                val wet = readDelayed(channel, modulationSamples)
                scratch[channel] = wet
                peak = maxOf(peak, abs(wet))
            }
            // The envelope jumps to a new peak at once and then decays. For example, an envelope
            // of 1.2 sets desiredLimiter to 0.95/1.2 ≈ 0.79, which is approached at the attack
            // rate.
            envelope = maxOf(peak, envelope * limiterHold)
            val desiredLimiter = if (envelope > LIMIT_THRESHOLD) LIMIT_THRESHOLD / envelope else 1f
            val coefficient = if (desiredLimiter < limiterGain) limiterAttack else limiterRelease
            limiterGain += (desiredLimiter - limiterGain) * coefficient

            if (mix < targetMix) mix = minOf(targetMix, mix + mixStep)
            else if (mix > targetMix) mix = maxOf(targetMix, mix - mixStep)
            for (channel in 0 until channels) {
                val index = frame * channels + channel
                val dry = samples[index]
                // This is a linear crossfade: mix 0 keeps the dry sample, and mix 1 gives the
                // limited wet sample.
                val toneShaped = dry + (scratch[channel] * limiterGain - dry) * mix
                samples[index] = softLimit(toneShaped)
            }
            delayWrite = (delayWrite + 1) % delaySize
            seconds += 1.0 / sampleRate
        }
    }

    /**
     * For example, delayWrite 10, a delay of 288.4 and size 1440 give position 1161.6. The result
     * is buffer[1161]·0.4 + buffer[1162]·0.6.
     */
    private fun readDelayed(channel: Int, delaySamples: Float): Float {
        var position = delayWrite - delaySamples
        while (position < 0f) position += delaySize
        val first = position.toInt() % delaySize
        val second = (first + 1) % delaySize
        val fraction = position - position.toInt()
        val buffer = delayBuffer[channel]
        return buffer[first] * (1f - fraction) + buffer[second] * fraction
    }

    /**
     * Magnitudes above 0.92 are compressed toward 1.0 without reaching it, so 1.5 becomes about
     * 0.990. Non-finite samples become 0.
     */
    private fun softLimit(sample: Float): Float {
        if (!sample.isFinite()) return 0f
        val magnitude = abs(sample)
        if (magnitude <= SOFT_LIMIT_THRESHOLD) return sample
        val excess = magnitude - SOFT_LIMIT_THRESHOLD
        val compressed = SOFT_LIMIT_THRESHOLD + (SOFT_LIMIT_RANGE * excess) /
            (excess + SOFT_LIMIT_RANGE)
        return if (sample < 0f) -compressed else compressed
    }

    private companion object {
        const val SOFT_LIMIT_THRESHOLD = 0.92f
        const val SOFT_LIMIT_RANGE = 0.08f
        const val LIMIT_THRESHOLD = 0.95f
    }
}
