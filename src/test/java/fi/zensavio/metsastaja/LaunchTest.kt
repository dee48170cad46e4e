package fi.zensavio.metsastaja

import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun withoutTokenLaunchScreenThenLoginForm() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(activity.findViewById<EditText>(MainActivity.EMAIL))
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertNotNull(activity.findViewById<EditText>(MainActivity.EMAIL))
        assertNotNull(activity.findViewById<EditText>(MainActivity.PASSWORD))
        assertNotNull(activity.findViewById<Button>(MainActivity.LOGIN))
    }
}
