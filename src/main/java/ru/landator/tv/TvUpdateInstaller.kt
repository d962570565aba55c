package ru.landator.tv

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

object TvUpdateInstaller {
    /** Hands the APK to the system package installer; false when no installer can be opened. */
    fun install(activity: Activity, apk: File): Boolean {
        val uri = FileProvider.getUriForFile(activity, "${BuildConfig.APPLICATION_ID}.updates", apk)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return runCatching { activity.startActivity(intent) }.isSuccess
    }
}
