// Stand-in for androidx.fragment.app.Fragment: android.app.Fragment plus the one member called here.
package androidx.fragment.app

import android.app.Activity

open class Fragment : android.app.Fragment() {
    fun requireActivity(): Activity = activity ?: throw IllegalStateException("Fragment $this not attached to an activity.")
}
