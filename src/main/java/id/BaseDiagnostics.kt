package id

import android.widget.TextView
import androidx.fragment.app.Fragment

abstract class BaseDiagnostics(private val fragment: Fragment) {
    abstract fun getDeviceInfo(): String

    abstract fun getStatusFlags(): String

    /** Puts the device info and the status flags into the fragment's text view. */
    fun update() {
        (fragment.view as TextView).text = getDeviceInfo() + "flags=" + getStatusFlags()
    }
}
