package ru.landator.tv

import kotlin.math.max
import kotlin.math.min

/**
 * Расширение стереобазы через M/S с плавным переходом при включении и выключении.
 */
class StereoWidthDsp(
    private val sampleRate: Int,
    private val channelCount: Int,
) {
    @Volatile private var enabled = false

    /** Целевое значение смеси: 1 — эффект включён, 0 — выключен. */
    @Volatile private var targetMix = 0f

    /** Текущее значение смеси; за каждый кадр сдвигается к [targetMix] не более чем на [mixStep]. */
    private var mix = 0f

    fun setEnabled(value: Boolean) {
        this.enabled = value
        targetMix = if (value) 1f else 0f
    }

    /** Сбрасывает смесь в 0; цель берётся из текущего состояния [enabled]. */
    fun reset() {
        // Starting again from 0 makes an enabled effect fade in from the dry signal instead of
        // jumping in.
        mix = 0f
        targetMix = if (enabled) 1f else 0f
    }

    /**
     * Обрабатывает первые [frameCount] кадров чередующегося стереосигнала в [samples] на месте.
     * Для любого числа каналов, кроме двух, ничего не делает.
     */
    fun process(samples: FloatArray, frameCount: Int) {
        // The loop reads 2 * frameCount values, so samples must hold at least that many.
        if (channelCount != 2 || frameCount <= 0) return
        // Эффект выключен и переход завершён — сигнал остаётся без изменений.
        if (mix == 0f && targetMix == 0f) return

        for (i in 0 until frameCount) {
            // Reading the target on every frame lets a setEnabled call from another thread take
            // effect partway through a buffer.
            val target = targetMix
            mix = when {
                mix < target -> min(target, mix + mixStep)
                mix > target -> max(target, mix - mixStep)
                else -> mix
            }
            val left = samples[2 * i]
            val right = samples[2 * i + 1]
            val mid = (left + right) * 0.5f
            val side = (left - right) * 0.5f * WIDTH
            // Mix 0 returns the input unchanged. Mix 1 gives (M ± S) * HEADROOM. For L=1, R=0:
            // mid=0.5, side=0.59, so L'≈0.905 and R'≈-0.075.
            val newLeft = left + ((mid + side) * HEADROOM - left) * mix
            val newRight = right + ((mid - side) * HEADROOM - right) * mix
            samples[2 * i] = newLeft
            samples[2 * i + 1] = newRight
        }
    }

    /** Шаг смеси за кадр: полный переход 0 ↔ 1 длится [TRANSITION_SECONDS]. */
    private val mixStep: Float = (1.0 / (sampleRate * TRANSITION_SECONDS)).toFloat()

    private companion object {
        /** Множитель боковой (S) составляющей. */
        const val WIDTH = 1.18f

        /** Общий множитель уровня обработанного сигнала. */
        const val HEADROOM = 0.83f

        /** Длительность перехода в секундах. */
        const val TRANSITION_SECONDS = 0.18
    }
}
