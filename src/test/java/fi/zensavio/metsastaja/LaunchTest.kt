package fi.zensavio.metsastaja

import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before fun server() = freshServer()

    @Test
    fun withoutTokenLaunchScreenThenLoginForm() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(activity.findViewById<EditText>(MainActivity.EMAIL))
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS)
        assertNotNull(activity.findViewById<EditText>(MainActivity.EMAIL))
        assertNotNull(activity.findViewById<EditText>(MainActivity.PASSWORD))
        assertNotNull(activity.findViewById(MainActivity.LOGIN))
    }

    @Test
    fun storedTokenOpensWorkspace() {
        signIn("aino@example.fi", "hirvi2026")
        val activity = launch()
        assertNotNull(activity.findViewById<Spinner>(MainActivity.CLUB))
        assertNotNull(activity.findViewById<Spinner>(MainActivity.HUNT))
        assertNotNull(activity.findViewById(MainActivity.SHARE))
    }
}
