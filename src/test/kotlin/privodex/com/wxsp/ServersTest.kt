/*
 * Checks the app's network calls. version.json comes from the directory named by the stub.www
 * property, and the served time comes from stub.time. The tests cover the update dialog, the
 * parsing in checkVersion, how often the splash image is downloaded, and the licence check.
 * AppTest.close clears both properties after each test, so a test that sets neither gets the
 * default answers.
 */
package privodex.com.wxsp

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import privodex.com.wxsp.stubs.Host
import java.io.File
import kotlin.math.abs

class ServersTest : AppTest() {
    /**
     * Writes [versionJson] into target/test-files/www and points stub.www at that directory.
     */
    private fun serve(versionJson: String) {
        val www = File(dir, "www").apply { mkdirs() }
        File(www, "version.json").writeText(versionJson)
        System.setProperty("stub.www", www.path)
    }
    /** Lets the app's own request come back, then reads the screen. */
    private fun settled(): List<String> { Thread.sleep(300); Host.advance(100); return texts() }

    @Test fun newerVersionOpensDialogThatLaterCloses() {
        // versionCode 2 without forceUpdate gives a dialog that 稍后再说 closes.
        serve("""{"versionCode":2,"versionName":"2.0","message":"新功能"}""")
        launch()
        see("下载更新")
        assertTrue(texts().containsAll(listOf("发现新版本", "稍后再说")))
        click("稍后再说")
        assertTrue(Host.until { "下载更新" !in texts() })
    }

    @Test fun forcedUpdateDownloadsOrExitsAndIgnoresBack() {
        serve("""{"versionCode":5,"versionName":"5.0","forceUpdate":true,"downloadUrl":"https://app.example/APKs/wxsp/wxsp.apk"}""")
        launch()
        see("版本更新")
        // Back on a forced update leaves the dialog up, with 退出 still shown.
        ShadowDialog.getLatestDialog().onBackPressed()
        Host.advance(100)
        assertTrue("退出" in texts())
        click("下载更新")
        // 下载更新 starts an activity whose data is the served downloadUrl.
        assertEquals("https://app.example/APKs/wxsp/wxsp.apk", shadowOf(Host.app).nextStartedActivity.dataString)
        click("退出")
        assertTrue(activity.isFinishing)
    }

    @Test fun noDialogForSameVersionOrBodyThatIsNotJson() {
        launch()
        // checkVersion is a top-level suspend function, run here with runBlocking. The default
        // answer has versionCode 1, and it raises no dialog.
        assertEquals(1, runBlocking { checkVersion() }!!.versionCode)
        assertFalse("下载更新" in settled())
        // A body that is not JSON makes checkVersion return null, and again no dialog appears.
        serve("<html>502</html>")
        launch()
        assertNull(runBlocking { checkVersion() })
        assertFalse("下载更新" in settled())
    }

    /**
     * The first start saves the served kp.png to filesDir/kp_latest.png and stamps
     * kp_last_download_time. The file is then deleted and the app relaunched straight away. It
     * must not download again, and the stamp must not change.
     */
    @Test fun splashDownloadsServedImageAtMostOnceInFiveMinutes() {
        val prefs = Host.app.getSharedPreferences("ad_cache", 0)
        val kp = File(Host.app.filesDir, "kp_latest.png")
        start()
        assertTrue(Host.until { prefs.getLong("kp_last_download_time", 0) > 0 })
        assertArrayEquals(File("stubs/www/kp.png").readBytes(), kp.readBytes())
        val time = prefs.getLong("kp_last_download_time", 0)
        kp.delete()
        launch()
        settled()
        assertFalse(kp.exists())
        assertEquals(time, prefs.getLong("kp_last_download_time", 0))
    }

    @Test fun licenceCheckPassesWithServedTime() {
        launch()
        // Without stub.time the served time must be within a minute of this machine's clock.
        assertTrue(abs(activity.fetchServerTime()!! - System.currentTimeMillis()) < 60_000)
        see("无限视屏")
    }

    @Test fun licenceExpiredWhenServedTimeIsPastTheLimit() {
        // Serves 3650 days in milliseconds (315,360,000,000). The app must then show 授权已过期 and
        // never reach the viewer's ✕.
        System.setProperty("stub.time", "${3650L * 24 * 3600 * 1000}")
        start()
        Host.advance(3100)
        see("授权已过期")
        assertTrue("请联系 vendor.example 续期" in settled())
        assertFalse("✕" in texts())
    }

    @Test fun licenceFallsBackToDeviceClockWhenServerGivesNoTime() {
        // "none" makes fetchServerTime return null. The check then uses the device clock and does
        // not expire.
        System.setProperty("stub.time", "none")
        launch()
        assertNull(activity.fetchServerTime())
        assertFalse("授权已过期" in texts())
    }
}
