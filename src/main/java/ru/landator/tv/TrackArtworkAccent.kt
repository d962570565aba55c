package ru.landator.tv

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color

/** Number of buckets the hue circle is split into. */
private const val HUE_BUCKETS = 24

/** Ignore near-grey and near-black pixels when looking for the cover's chromatic element. */
private const val MIN_SATURATION = 0.30f
private const val MIN_BRIGHTNESS = 0.20f

/** Sample the cover on a low-res grid rather than walking every pixel. */
private const val SAMPLE_GRID = 24

/**
 * Picks an accent colour from [bitmap]: the average RGB of the hue bucket with the highest summed
 * saturation * value score.
 */
fun extractArtworkAccent(bitmap: Bitmap): Color {
    val scores = FloatArray(HUE_BUCKETS)
    val reds = IntArray(HUE_BUCKETS)
    val greens = IntArray(HUE_BUCKETS)
    val blues = IntArray(HUE_BUCKETS)
    val counts = IntArray(HUE_BUCKETS)
    val hsv = FloatArray(3)
    for (row in 0 until SAMPLE_GRID) {
        // Integer division keeps y in 0 until height. For height 100, row 23 gives y 95.
        val y = bitmap.height * row / SAMPLE_GRID
        for (col in 0 until SAMPLE_GRID) {
            val x = bitmap.width * col / SAMPLE_GRID
            val pixel = bitmap.getPixel(x, y)
            android.graphics.Color.colorToHSV(pixel, hsv)
            if (hsv[1] < MIN_SATURATION || hsv[2] < MIN_BRIGHTNESS) continue
            // Each bucket covers 15° of hue. A hue of 200 gives 13.3, which lands in bucket 13.
            // The coercion keeps a hue of exactly 360 in bucket 23.
            val bucket = (hsv[0] / 360f * HUE_BUCKETS).toInt().coerceIn(0, HUE_BUCKETS - 1)
            // Weight by saturation * value so a vivid mid-bright pixel beats a washed-out or dark one.
            scores[bucket] += hsv[1] * hsv[2]
            // A bucket gets at most 576 samples of up to 255 each, so these sums fit in an Int.
            reds[bucket] += android.graphics.Color.red(pixel)
            greens[bucket] += android.graphics.Color.green(pixel)
            blues[bucket] += android.graphics.Color.blue(pixel)
            counts[bucket]++
        }
    }
    // Ties go to the lowest bucket. Every counted pixel adds at least 0.06 to its bucket's score,
    // so the best bucket has no pixels only when no pixel passed the filter.
    val best = scores.indices.maxByOrNull { scores[it] }?.takeIf { counts[it] > 0 }
    return if (best != null) {
        val n = counts[best]
        Color(reds[best] / n / 255f, greens[best] / n / 255f, blues[best] / n / 255f)
    } else {
        // A fully monochrome cover (or no usable pixels at all): a light violet fallback colour.
        TvColors.violet
    }
}
