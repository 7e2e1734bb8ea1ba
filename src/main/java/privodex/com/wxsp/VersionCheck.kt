/*
 * Fetches a JSON version descriptor over HTTP on the IO dispatcher and shows an update dialog when
 * the reported versionCode is above 1. checkVersion returns null on any failure, which keeps the
 * dialog hidden. The dialog's state lives in two remembered values that a LaunchedEffect sets
 * once. A forced update blocks dismissal and offers only download or exit.
 */
package privodex.com.wxsp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// Label of the "later" text button
internal val laterButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "以后再说")
}

// Label of the exit text button
internal val exitButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "退出")
}

// Label of the download button
internal val downloadButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "去下载")
}

// 版本检测
private const val VERSION_URL = "https://app.example/APKs/wxsp/version.json"

data class VersionInfo(
    val versionCode: Int,
    val versionName: String,
    val forceUpdate: Boolean,
    val downloadUrl: String,
    val message: String
)

/**
 * 在后台线程检测版本
 */
suspend fun checkVersion(): VersionInfo? {
    return withContext(Dispatchers.IO) {
        try {
            val conn = (URL(VERSION_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000
                readTimeout = 5000
                requestMethod = "GET"
                setRequestProperty("User-Agent", "Mozilla/5.0")
            }
            // readText reads the whole body at once; an HTTP error status makes inputStream throw,
            // and that ends in the null below.
            val json = conn.inputStream.bufferedReader().readText()
            conn.disconnect()
            val obj = JSONObject(json)
            // Missing fields fall back to defaults; for example, an absent versionCode becomes 0,
            // which never passes the check in the dialog.
            VersionInfo(
                versionCode = obj.optInt("versionCode", 0),
                versionName = obj.optString("versionName", ""),
                forceUpdate = obj.optBoolean("forceUpdate", false),
                downloadUrl = obj.optString("downloadUrl", ""),
                message = obj.optString("message", "发现新版本")
            )
        } catch (e: Exception) {
            // Timeouts, network errors and malformed JSON all end here, so callers cannot tell
            // them apart.
            null
        }
    }
}

/**
 * 版本更新弹窗
 */
@Composable
fun VersionCheckDialog() {
    val context = LocalContext.current
    var versionInfo by remember { mutableStateOf<VersionInfo?>(null) }
    var showDialog by remember { mutableStateOf(false) }

    // The Unit key runs the check once when the composable enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        val info = checkVersion()
        // The running build counts as code 1, so versionCode 2 shows the dialog while 1 or 0 does
        // not.
        if (info != null && info.versionCode > 1) {
            versionInfo = info
            showDialog = true
        }
    }

    if (!showDialog || versionInfo == null) return

    val info = versionInfo!!
    AlertDialog(
        onDismissRequest = { if (!info.forceUpdate) showDialog = false },
        title = {
            Text(
                if (info.forceUpdate) "版本更新"
                else "发现新版本",
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Text(
                text = info.message + "\n\n" +
                    "当前版本：v1.0\n" +
                    "最新版本：v${info.versionName}"
            )
        },
        confirmButton = {
            Button(onClick = {
                runCatching {
                    // An empty or unparseable URL, or no app to open it, throws inside
                    // runCatching, and the tap leaves the dialog open.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl))
                    context.startActivity(intent)
                }
            }) { Text("下载更新") }
        },
        dismissButton = {
            if (info.forceUpdate) {
                // Closes every activity in the task only when the context is an Activity;
                // otherwise the tap does nothing.
                TextButton(onClick = { (context as? Activity)?.finishAffinity() }) { Text("退出") }
            } else {
                TextButton(onClick = { showDialog = false }) { Text("稍后再说") }
            }
        }
    )
}
