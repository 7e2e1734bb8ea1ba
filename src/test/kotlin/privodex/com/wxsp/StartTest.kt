package privodex.com.wxsp

import org.junit.Assert.assertTrue
import org.junit.Test
import privodex.com.wxsp.stubs.Host

class StartTest : AppTest() {
    @Test fun splashThenLicenceCheckThenWelcome() {
        start()
        Host.advance(50)
        see("跳过 3s")
        Host.advance(1000)
        see("跳过 2s")
        Host.advance(1900)
        // frame by frame from just before the last second ends, so the licence screen is read
        // before the time server's answer comes back
        assertTrue(Host.until { "正在校验授权..." in texts() })
        see("无限视屏")
        see("点击 + 号可多选文件")
    }

    @Test fun tappingTheCountdownSkipsTheSplash() {
        start()
        Host.advance(50)
        click("跳过 3s")
        see("无限视屏")
    }
}
