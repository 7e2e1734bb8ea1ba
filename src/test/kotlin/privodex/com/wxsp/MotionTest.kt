/*
 * Checks how device motion and the red dot drive the viewer. Each reading goes through
 * Robolectric's SensorManager shadow to every registered listener, and one 16 ms frame follows it.
 * Gyroscope readings pan a zoomed image, and accelerometer tilt scrolls long text. The tests judge
 * the result from activity.offsetX, activity.offsetY, activity.sensorEnabled and the vertical
 * scroll range. The order of steps matters: ◎ is tapped twice, so the sensors are on again before
 * the dot is tested. The sensor-on state also carries from one step into the next.
 */
package privodex.com.wxsp

import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.MotionEvent
import androidx.compose.ui.geometry.Offset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import privodex.com.wxsp.stubs.Host

class MotionTest : AppTest() {
    private val sensors get() = Host.app.getSystemService(SensorManager::class.java)!!
    /**
     * Sends the same x and y reading [times] times, with 0 on the third axis and a fixed timestamp
     * of 1. Each send is followed by one frame.
     */
    private fun sense(type: Int, x: Float, y: Float, times: Int = 1) = repeat(times) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensors.getDefaultSensor(type)!!).setValues(floatArrayOf(x, y, 0f)).setTimestamp(1).build())
        Host.advance(16)
    }
    /** The red dot, 4 dp right of ▶ (44 dp wide), 48 dp across. */
    private fun pad() = center("▶") + Offset(22f + 4f + 24f, 0f)

    @Test fun gyroscopePansImageUnlessFixedAndRedDotHoldsAndPans() {
        launch(png("wide.png", 400, 200))
        see("放大")
        // Zooms to 2x with the slider whose range ends at 10, so the image has room to pan.
        slide(10f, 2f)
        // A rate of 1 on the y axis moves offsetX only; offsetY must stay at 0.
        sense(Sensor.TYPE_GYROSCOPE, 0f, 1f)
        val x = activity.offsetX
        assertTrue("$x", x > 0); assertEquals(0f, activity.offsetY)
        // ◎ fixes the image, so the same reading must leave offsetX where it was.
        click("◎")
        sense(Sensor.TYPE_GYROSCOPE, 0f, 1f)
        assertEquals(x, activity.offsetX)
        click("◎")
        // Holding the dot turns the sensors off for as long as the finger stays down.
        touch(MotionEvent.ACTION_DOWN, listOf(pad()))
        assertFalse(activity.sensorEnabled)
        sense(Sensor.TYPE_GYROSCOPE, 0f, 1f)
        assertEquals(x, activity.offsetX)
        // Dragging the dot 100 to the right lowers offsetX, which is the opposite sign to the
        // gyroscope's pan.
        touch(MotionEvent.ACTION_MOVE, listOf(pad() + Offset(100f, 0f)))
        Host.advance(200)
        assertTrue(activity.offsetX < x)
        touch(MotionEvent.ACTION_UP, listOf(pad() + Offset(100f, 0f)))
        // After release the sensors stay off at 50 ms and are back on by 150 ms.
        Host.advance(50); assertFalse(activity.sensorEnabled)
        Host.advance(100); assertTrue(activity.sensorEnabled)
        controller.pause()
        assertFalse(shadowOf(sensors).hasListener(activity))
    }

    /**
     * Ten readings of 0.5 fall in the dead zone and leave the scroll at 0. Readings of 5 scroll
     * the text only while no finger touches the content. Dragging the dot down scrolls further.
     */
    @Test fun accelerometerScrollsTextPastDeadZoneUnlessTouched() {
        launch(file("long.txt", long.toByteArray()))
        see("第 1 行")
        sense(Sensor.TYPE_ACCELEROMETER, 0f, 0.5f, 10)
        assertEquals(0f, scrolled())
        touch(MotionEvent.ACTION_DOWN, listOf(content().center))
        sense(Sensor.TYPE_ACCELEROMETER, 0f, 5f, 10)
        assertEquals(0f, scrolled())
        touch(MotionEvent.ACTION_UP, listOf(content().center))
        sense(Sensor.TYPE_ACCELEROMETER, 0f, 5f, 10)
        val tilted = scrolled()
        assertTrue("$tilted", tilted > 0)
        touch(MotionEvent.ACTION_DOWN, listOf(pad()))
        touch(MotionEvent.ACTION_MOVE, listOf(pad() + Offset(0f, 100f)))
        Host.advance(200)
        touch(MotionEvent.ACTION_UP, listOf(pad() + Offset(0f, 100f)))
        Host.advance(200)
        assertTrue(scrolled() > tilted)
    }
}
