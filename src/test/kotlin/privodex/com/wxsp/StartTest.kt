package privodex.com.wxsp

import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import privodex.com.wxsp.stubs.Host

class StartTest : AppTest() {
    @Test fun splashThenLicenceCheckThenWelcome() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.advance(50)
        see("跳过 3s")
        Host.advance(1000)
        see("跳过 2s")
        Host.advance(1950)
        assertTrue(Host.until { "正在校验授权..." in texts() })
        see("无限视屏")
        see("点击 + 号可多选文件")
    }
}
