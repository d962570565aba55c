/*
 * Shows a Compose dialog for linking a TV by QR code. The authorization's complete verification
 * URL is encoded into a 512-pixel bitmap, shown above the regrouped user code and a status line
 * supplied by the caller. Apart from the remembered bitmap the dialog keeps no state: dismissing,
 * closing and requesting a new code only invoke the caller's callbacks.
 */
package ru.landator.tv

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

@Composable
fun TvDeviceLoginDialog(
    authorization: TvDeviceAuthorization?,
    status: String,
    onDismiss: () -> Unit,
    onRequestCode: () -> Unit
) {
    // Keyed on the complete URL, so recompositions caused only by status changes reuse the bitmap
    // instead of re-encoding; a null authorization yields null.
    val qrBitmap = remember(authorization?.verificationUrlComplete) {
        authorization?.let { auth -> createQrBitmap(auth.verificationUrlComplete) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onDismiss) {
                Text("Закрыть")
            }
        },
        title = {
            Text("Вход по QR-коду")
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = "В приложении URALSOUND FM откройте сканер QR-кода и наведите камеру на экран ТВ. Затем подтвердите вход.",
                    fontSize = 14.sp
                )
                // When there is no authorization or encoding failed, the image is omitted
                // entirely.
                qrBitmap?.let { bitmap ->
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "QR-код для привязки телевизора",
                        modifier = Modifier.size(220.dp)
                    )
                }
                authorization?.let { auth ->
                    Text(
                        text = "Код телевизора: ${auth.userCode.displayForTv()}",
                        fontSize = 18.sp
                    )
                }
                Text(
                    text = status,
                    color = TvColors.violet,
                    fontSize = 12.sp
                )
                // Only calls onRequestCode; a new QR and code appear once the caller passes a
                // different authorization.
                Button(onClick = onRequestCode) {
                    Text("Новый код")
                }
            }
        }
    )
}

// Strips dashes and whitespace, then regroups the code in blocks of four joined by dashes.
private fun String.displayForTv(): String {
    val compact = replace("-", "").filterNot { it.isWhitespace() }
    // For example, "ABCD-EFGH 12" compacts to "ABCDEFGH12" and is shown as "ABCD-EFGH-12"; the
    // last group may be shorter than four.
    return compact.chunked(4).joinToString("-")
}

private fun createQrBitmap(value: String): Bitmap? {
    // Any exception from encoding or bitmap creation becomes null through getOrNull, so the dialog
    // still opens without a QR.
    return runCatching {
        val size = 512
        // Margin 1 keeps a one-module quiet zone around the code inside the 512 by 512 matrix.
        val matrix = QRCodeWriter().encode(
            value,
            BarcodeFormat.QR_CODE,
            size,
            size,
            mapOf(EncodeHintType.MARGIN to 1)
        )
        // The bitmap has the matrix's size, so each matrix cell maps to one pixel: set cells
        // become black, unset cells white.
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { bitmap ->
            for (x in 0 until size) {
                for (y in 0 until size) {
                    bitmap.setPixel(x, y, if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
                }
            }
        }
    }.getOrNull()
}
