/*
 * Checks the diagnostics screen under Robolectric. It covers the text DiagnosticsFragment shows
 * and the status flags DeviceDiagnostics reports for TV mode, FeatureAccess state, activity state
 * and external storage. The activity controller is built for each test but is set up only when the
 * fragment is first read, so a test can still drive the controller after that first read.
 */
package app.diagnostics

import android.app.UiModeManager
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.widget.TextView
import feature.FeatureAccess
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    private val controller = Robolectric.buildActivity(DiagnosticsActivity::class.java)
    /**
     * The first access runs the activity through setup and takes the fragment placed in the
     * content view.
     */
    private val fragment by lazy { controller.setup().get().fragmentManager.findFragmentById(android.R.id.content) as DiagnosticsFragment }
    private fun text() = (fragment.view as TextView).text.toString()
    /**
     * Flag names are looked up with their leading space, as they appear joined in the flags line.
     */
    private fun hasFlag(flag: String) = DeviceDiagnostics(fragment).getStatusFlags().contains(flag)

    @After // FeatureAccess is a static that outlives the test: make it uninitialized again.
    fun reset() = FeatureAccess::class.java.getDeclaredField("component").run { isAccessible = true; set(null, null) }

    @Test
    fun screenShowsDeviceInfoAndFlags() {
        // With no TV mode, FeatureAccess uninitialized and the activity resumed, the flags line
        // shows !t and w.
        assertEquals("screenLayoutSize=2\nDeviceProfile.isTv=false\nRsAndroidUtil.isTv=false\nuiModeManager.currentModeType=0\nflags= !t w", text())
    }

    @Test
    @Config(qualifiers = "television")
    fun televisionValues() {
        // Robolectric's UiModeManager does not follow the qualifiers: set it as a TV's is.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assert(text().contains("DeviceProfile.isTv=true\nRsAndroidUtil.isTv=true\nuiModeManager.currentModeType=4\n")) { text() }
    }

    @Test
    fun featureAccessFlag() {
        assertEquals(true, hasFlag(" !t")) // not initialized
        val name = ComponentName(fragment.activity, DiagnosticsActivity::class.java)
        // Setting a component clears !t, and disabling that component through the package manager
        // sets it again.
        FeatureAccess.component = FeatureAccess.Component(name)
        assertEquals(false, hasFlag(" !t"))
        fragment.activity.packageManager.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0)
        assertEquals(true, hasFlag(" !t"))
    }

    @Test
    fun activeFlagClearsWhenStopped() {
        // w is set while the activity is resumed and cleared once the activity is paused and
        // stopped.
        assertEquals(true, hasFlag(" w"))
        controller.pause().stop()
        assertEquals(false, hasFlag(" w"))
    }

    @Test
    fun sdFlag() {
        assertEquals(false, hasFlag(" SD"))
        // The bit was shown absent just above, so adding it turns SD on.
        fragment.activity.applicationInfo.flags += ApplicationInfo.FLAG_EXTERNAL_STORAGE
        assertEquals(true, hasFlag(" SD"))
    }

    @Test
    fun detachedFragmentThrows() {
        // A fragment that was never attached makes getStatusFlags throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { DeviceDiagnostics(DiagnosticsFragment()).getStatusFlags() }
    }
}
