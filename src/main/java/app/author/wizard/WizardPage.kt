package app.author.wizard

/**
 * A wizard step with a title that shows on the author screen. It is activated on the thread
 * controller's next turn, after the wizard's own UI is set up, and lays itself out after the
 * screen's layout while invalid.
 */
abstract class WizardPage(val title: String) : WizardStep() {
    var isLayoutInvalid = false
        private set
    private var active = false

    final override fun onStart() {
        threadController.post {
            if (isRunning && !active) {
                active = true
                onActivate()
            }
        }
    }

    final override fun onStop() {
        if (!active) return
        active = false
        onDeactivate()
    }

    protected open fun onActivate() {
        invalidate()
    }

    protected open fun onDeactivate() {}

    protected open fun updateLayout() {}

    fun invalidate() {
        isLayoutInvalid = true
        screen().requestLayout()
    }

    fun relayout() {
        if (!active) return
        isLayoutInvalid = false
        updateLayout()
    }

    fun wizard() = host

    fun landscapeHost() = host

    fun screen() = host.getLandscapeHost()

    fun rootView() = screen()

    fun editor() = screen()

    fun photoPage() = screen()

    fun landscape() = screen().landscape

    fun contentView() = landscape().view

    val screenView get() = screen()

    val landscapeController get() = landscape().viewController

    val controls get() = screen().controls
}
