/*
 * Hosts DiagnosticsFragment as the activity's whole content.
 */
package app.diagnostics

import android.app.Activity
import android.os.Bundle

/** Shows the diagnostics screen. */
class DiagnosticsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Added only when savedInstanceState is null, so a recreated activity does not add the
        // fragment a second time.
        if (savedInstanceState == null) fragmentManager.beginTransaction().add(android.R.id.content, DiagnosticsFragment()).commit()
    }
}
