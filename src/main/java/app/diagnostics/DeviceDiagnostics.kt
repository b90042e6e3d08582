/*
 * Builds two diagnostic strings: a newline-separated report of screen size and TV/UI-mode
 * detection, and a compact flag string. Both reach the host activity through the fragment's host
 * fragment, which must be attached.
 */
package app.diagnostics

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import androidutil.RsAndroidUtil
import device.DeviceProfile
import feature.FeatureAccess
import id.BaseDiagnostics
import yo.host.HostApp

class DeviceDiagnostics(private val fragment: DiagnosticsFragment) : BaseDiagnostics(fragment) {
    override fun getDeviceInfo(): String {
        var result = ""
        // Masking keeps only the screen size bucket, printed as its raw integer.
        result += "screenLayoutSize=" + (requireHostActivity().resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) + "\n"
        result += "DeviceProfile.isTv=" + DeviceProfile.isTv + "\n"
        result += "RsAndroidUtil.isTv=" + RsAndroidUtil.isTv(fragment.hostContext) + "\n"
        val uiModeManager = fragment.hostContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        result += "uiModeManager.currentModeType=" + uiModeManager.currentModeType + "\n"
        return result
    }

    override fun getStatusFlags(): String {
        // Each flag carries its own leading space; with no flags set the result stays empty.
        var result = ""
        if (RsAndroidUtil.isSd(requireHostActivity())) result += " SD"
        // `||` short-circuits, so `component` is read only after `isInitialized` returns true.
        if (!FeatureAccess.isInitialized() || !FeatureAccess.component.isEnabled) result += " !t"
        if (HostApp.get().isActive()) result += " w"
        return result
    }

    private fun requireHostActivity(): Activity {
        // `requireActivity` throws `IllegalStateException` when the host fragment is detached.
        return fragment.hostFragment.requireActivity()
    }

}
