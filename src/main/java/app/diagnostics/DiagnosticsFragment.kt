/*
 * Shows device diagnostics in a bare TextView, which is the fragment's view and which
 * DeviceDiagnostics refreshes on every resume.
 */
package app.diagnostics

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

/** The diagnostics screen: one text view, filled on each resume. */
class DiagnosticsFragment : Fragment() {
    val hostFragment: Fragment get() = this
    val hostContext: Context get() = requireActivity()

    /**
     * The view is a plain TextView, so code that reads the view as a TextView, such as
     * BaseDiagnostics.update, can fill it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = TextView(activity)

    override fun onResume() {
        super.onResume()
        // Runs on each resume, after the view exists.
        DeviceDiagnostics(this).update()
    }
}
