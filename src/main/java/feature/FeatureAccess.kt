package feature

import android.content.ComponentName
import android.content.pm.PackageManager
import core.Platform

/** Feature access, gated by an app component's enabled state; uninitialized until [component] is set. */
object FeatureAccess {
    lateinit var component: Component

    fun isInitialized(): Boolean = ::component.isInitialized

    class Component(private val name: ComponentName) {
        val isEnabled: Boolean
            get() = Platform.context.packageManager.getComponentEnabledSetting(name) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
    }
}
