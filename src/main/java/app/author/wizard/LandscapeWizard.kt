/*
 * Runs the photo-landscape authoring wizard: it moves between step pages, keeps a back history and
 * a one-off detour page, and drives a shared action button placed in the landscape screen's bottom
 * container. A run begins in startNewLandscape (a guided chain of steps) or setPageOnFinish (a
 * single page with a completion callback); both call startRunning, and each run ends in finish.
 * Pages report completion through finishedSignal, which leads to onNextOrFinishAction; that either
 * returns from a detour, advances along resolveNextPage or commits and finishes. Also fixes up the
 * horizon level and orientation after a landscape opens, and saves the mask and manifest as task
 * groups.
 */
package app.author.wizard

import app.author.AuthorWindow
import author.AuthoringUi
import controls.Button
import core.Logger
import core.Platform
import debug.ThreadAssert
import i18n.Localization
import image.EncodedImage
import landscape.Landscape
import layout.Layout
import layout.VerticalLayout
import photo.PhotoLandscape
import photo.PhotoLandscapeView
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Size
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TaskGroup
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.ui.UiContainer
import screen.LandscapeScreen
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeDiskRepository
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewManifest

class LandscapeWizard(win: AuthorWindow) {
    private val environment: AuthorWindow = win
    val changeEvent = EventDispatcher()
    var currentPage: WizardStep? = null
        private set
    /**
     * Photo data that saveAsync writes to disk as the landscape's MASK file; cleared by finish.
     */
    private var photo: EncodedImage? = null
    private var previewImage: EncodedImage? = null

    private var landscapeId: String? = null

    private var running = false

    /**
     * Id of a landscape to delete if the user backs out past the photo step; set by openLandscape
     * and setPageOnFinish and cleared once deleted.
     */
    var pendingDeleteId: String? = null
        private set
    /**
     * Set only by cancel; posted UI work checks it and does nothing once it is true.
     */
    private var cancelled: Boolean = false
    private var saveTask: Task? = null
    lateinit var firstPage: WizardStep
    /**
     * Page to return to after a detour started by navigateTo; while it is set, both next and back
     * return to it instead of using the history.
     */
    private var pendingPage: WizardStep? = null
    /**
     * True only in runs started by startNewLandscape; when false, resolveNextPage gives null, so
     * the next action finishes the wizard.
     */
    private var wizardMode = false
    private var completionCallback: (() -> Unit)? = null

    @get:JvmName("actionButtonLazy")
    private val actionButton: Button by lazy {
        val actionButton = Button()
        actionButton.name = "action-button"
        actionButton.init()
        // The minimum width follows the screen density, e.g. 240 at a dpiScale of 2.
        actionButton.minWidth = 120 * getEnvironment().ui.stage.uiManager.dpiScale
        actionButton
    }

    val messageLabel: Button by lazy {
        val messageLabel = Button()
        messageLabel.name = "message-label"
        messageLabel.init()
        messageLabel
    }

    lateinit var hContainer: UiContainer
    private lateinit var oldBottomContainerLayout: Layout
    private val pageHistory = ArrayList<WizardStep>()
    private val nextButton by lazy {
        Button()
    }
    val landscapeEditPage: SkyCutoutStep by lazy {
        SkyCutoutStep()
    }
    private val orientationPageLazy by lazy {
        HorizonLevelStep()
    }
    val orientationPage: HorizonLevelStep by lazy {
        HorizonLevelStep()
    }
    val landscapePage: PanAndCropScreen by lazy {
        PanAndCropScreen()
    }
    val photoPage: SkyEdgePage by lazy {
        SkyEdgePage()
    }

    /**
     * Maps the current page to its successor in the guided flow. The photo page leads on only once
     * a photo has been set; otherwise the flow ends there.
     */
    private fun resolveNextPage(): WizardStep? {
        if (!wizardMode) return null
        return when (currentPage) {
            firstPage -> landscapeEditPage
            landscapeEditPage -> photoPage
            orientationPage -> landscapePage
            photoPage -> {
                if (photo != null) landscapePage else null
            }

            else -> null
        }
    }

    /**
     * Reads the view's horizon level and orientation on the calling thread. Any change is applied
     * later on the main thread, so callers must not rely on the manifest being updated when this
     * returns.
     */
    private fun navigateToNext() {
        val info = requireLandscapeEditor().info
        val manifest = info.manifest
        val viewManifest: LandscapeViewManifest = info.defaultView.manifest
        val orientation = requireLandscapeEditor().orientation
        val oldOrientationInfo = manifest.getOrientationInfo(orientation)
        var modifiedOrientationInfo: LandscapeManifest.OrientationInfo? = null
        var autoHorizonLevel = -1
        Logger.debug("viewManifest.horizonLevel=" + viewManifest.horizonLevel)
        // A horizon level of -1 means none is set, so one is estimated from the sky mask.
        if (viewManifest.horizonLevel == -1) {
            autoHorizonLevel = detectHorizonLevel()
            Logger.debug("autoHorizonLevel=" + autoHorizonLevel)
        }
        // A fallback orientation is built only when none is stored for this orientation. It is
        // used only when the horizon would sit above the screen or in its top 20%.
        if (oldOrientationInfo == null) {
            val pixelRatio = requireLandscapeEditor().view.pixelRatio
            val canvasWidth = requireLandscapeEditor().view.contentWidth
            val scale = getLandscapeHost().width / canvasWidth
            val actualHorizon = if (viewManifest.horizonLevel != -1) {
                viewManifest.horizonLevel
            } else {
                autoHorizonLevel
            }
            if (actualHorizon != -1) {
                val canvasHeight = requireLandscapeEditor().view.contentHeight
                // Screen y of the horizon when the content is scaled to the host width and aligned
                // to the bottom. Example: host 500x1000, content 1000x2400, pixelRatio 1, horizon
                // 200: scale 0.5, y = 1000 - 1200 + 100 = -100, which is above the screen, so the
                // pivot is set to half the content height.
                val horizonY = getLandscapeHost().height - canvasHeight * scale + actualHorizon.toFloat() * pixelRatio * scale
                if (horizonY < 0f || horizonY / getLandscapeHost().height < 0.2) {
                    val newOrientationInfo = LandscapeManifest.OrientationInfo()
                    newOrientationInfo.setUndisclosedSize(Size(canvasWidth, canvasHeight))
                    newOrientationInfo.setPivot(Point(0f, canvasHeight * 0.5f))
                    modifiedOrientationInfo = newOrientationInfo
                }
            }
        }
        Platform.mainThread.post {
            var wasModified = false
            if (autoHorizonLevel != -1) {
                // Writes are made inside modifySealed, and then a manifest delta is applied so
                // listeners see one combined change.
                viewManifest.modifySealed {
                    viewManifest.horizonLevel = autoHorizonLevel
                    Logger.debug("horizonLevel modified, new value=" + viewManifest.horizonLevel)
                }
                wasModified = true
            }
            val newOrientationInfo = modifiedOrientationInfo
            if (newOrientationInfo != null) {
                manifest.modifySealed {
                    manifest.setOrientationInfo(orientation, newOrientationInfo)
                }
                wasModified = true
            }
            Logger.debug("wasModified=$wasModified")
            if (wasModified) {
                Logger.debug("updating horizon")
                val infoDelta = info.mainInfo
                infoDelta.requestDelta().setManifest(true)
                infoDelta.apply()
            }
        }

    }

    // Scans every tenth column of the mask from the bottom up for the first 0xFF byte
    private fun detectHorizonLevel(): Int {
        val view = requireLandscapeEditor().view
        if (view !is PhotoLandscapeView) return -1
        val mask = view.mask ?: return -1
        val maskData = mask.pixels ?: return -1
        val width = mask.width
        val height = mask.height
        Logger.debug("glDetectHorizonLevel(), mask=" + mask + ", view=" + view + ", width=" + width + ", height=" + height)
        var count = 0
        val delta = 5
        val step = width / 10
        var lastY = 0
        var result = -1
        var x = 0
        while (x < width) {
            for (y in height - 1 - delta downTo lastY + 1) {
                count++
                val index = y * width + x
                if (index < 0) {
                    throw IllegalStateException("index < 0 unexpectedly, index=" + index)
                }
                // The byte -1 is 0xFF; a hit narrows every later column's scan to the rows below
                // it.
                if (maskData[index] == (-1).toByte()) {
                    Logger.debug("result, y=" + y)
                    lastY = y
                    result = lastY
                    break
                }
                if (result != 0 && result == y) {
                    Logger.debug("break because of y match, y=" + y)
                    break
                }
            }
            x += step
            Logger.debug("x=" + x)
        }
        Logger.debug("iterations count=$count")
        // Sanity bound: at most about 10 columns of up to height rows each should be scanned.
        if (count > height * 10) {
            throw IllegalStateException("Too many iterations > " + height * 10)
        }
        return result
    }

    private fun getActionButton(): Button {
        return actionButton
    }

    /**
     * Re-posted to the main thread because onNextOrFinishAction asserts it runs there.
     */
    private fun onNextButtonAction(event: Event) {
        Platform.mainThread.post {
            if (isCancelled()) return@post
            onNextOrFinishAction()
        }
    }

    /**
     * Decision order: a pending detour return wins, then the next page in the flow, and with no
     * next page the wizard commits and finishes.
     */
    private fun onNextOrFinishAction() {
        Platform.mainThread.checkThread()
        Logger.debug("onNextOrFinishAction(), page=$currentPage")
        Logger.info(LOG_SCOPE, "onNextOrFinishAction: $currentPage")
        val page = pendingPage
        if (page != null) {
            pendingPage = null
            showPage(page)
            return
        }
        val nextPage = resolveNextPage()
        Logger.debug("nextPage=$nextPage")
        Logger.info(LOG_SCOPE, "next page ${nextPage}")
        if (nextPage == null) {
            finishWizard()
            return
        }
        pushPage(nextPage)
    }

    /**
     * The callback is posted, so it runs after navigateToNext has posted its main-thread manifest
     * changes.
     */
    private fun onLandscapeOpened(callback: () -> Unit) {
        navigateToNext()
        Platform.mainThread.post {
            callback()
        }
    }

    /**
     * The outgoing page goes onto the back history; nothing is recorded when no page was shown.
     */
    private fun pushPage(nextPage: WizardStep) {
        val page = currentPage
        if (page != null) {
            pageHistory.add(page)
        }
        showPage(nextPage)
    }

    fun getPageTitle(): String? {
        val wizardPage = currentPage as? WizardPage ?: return null
        return wizardPage.title
    }

    fun getEnvironment(): AuthorWindow {
        return environment
    }

    fun getLandscapeHost(): LandscapeScreen {
        return environment.ui.screen
    }

    private fun requireLandscapeEditor(): Landscape {
        return getLandscapeHost().landscape
    }

    private fun getTaskRunner(): ThreadController {
        return environment.threadController
    }

    /**
     * In guided mode, commits the new landscape under its id together with the geo binding read
     * for the current main landscape; requireLandscapeId throws if no id has been set.
     */
    private fun finishWizard() {
        Logger.info(LOG_SCOPE, "done: isWizardMode=$wizardMode")
        if (wizardMode) {
            val binding = GeoLandscapeBinding.read(environment.model.landscape.requireMainInfo().id)
            environment.commitLandscape(requireLandscapeId(), binding)
        }
        finish()
    }

    /**
     * Starts the disk delete without waiting for it and marks the window dirty; does nothing when
     * no delete is pending.
     */
    private fun deleteLandscapeIfPending() {
        val disk = YoModel.landscapeDiskRepository
        val id = pendingDeleteId
        if (id != null) {
            Logger.info(LOG_SCOPE, "deleting:  landscape ${this.landscapeId}")
            disk.deleteLandscape(id).start()
            pendingDeleteId = null
            environment.markDirty(true)
        }
    }

    fun getPreviewImage(): EncodedImage? {
        return previewImage
    }

    fun getPhoto(): EncodedImage? {
        return photo
    }

    fun requireLandscapeId(): String {
        return this.landscapeId ?: throw IllegalStateException("Required value was null.")
    }

    fun isCurrentPageNoBack() = this.currentPage?.canGoBack ?: true

    fun isCurrentPageNoNext() = this.currentPage?.canSkip ?: true

    fun isCancelled(): Boolean {
        return cancelled
    }

    fun isRunning(): Boolean {
        return running
    }

    /**
     * Returns false when not running. Otherwise it returns from a detour or pops the history.
     * Leaving a PhotoLandscapeStep deletes the pending landscape, and a SkyCutoutStep is never
     * shown again but skipped by recursing. With an empty history the wizard finishes. The result
     * is true in every running case.
     */
    fun goBack(): Boolean {
        Logger.info(LOG_SCOPE, "onBackAction")
        Platform.mainThread.checkThread()
        if (!running) return false
        val page = pendingPage
        if (page != null) {
            pendingPage = null
            showPage(page)
            return true
        }
        if (pageHistory.size > 0) {
            val prevPage = pageHistory.removeLast()
            if (prevPage is PhotoLandscapeStep) deleteLandscapeIfPending()
            Logger.debug("onBackAction(), prevPage=$prevPage")
            if (prevPage is SkyCutoutStep) {
                return goBack()
            }
            showPage(prevPage)
            return true
        }
        finish()
        return true
    }


    /**
     * Marks the landscape as pending deletion before opening it, so backing out removes it. The
     * post-open work runs only after the window's open task and then the photo's load task finish.
     * Each wait returns early if the wizard has stopped running meanwhile.
     */
    fun openLandscape(callback: () -> Unit) {
        pendingDeleteId = landscapeId
        Logger.info(LOG_SCOPE, "openLandscape: $pendingDeleteId")
        environment.markDirty(true)
        environment.threadController.post {
            val openTask = getEnvironment().openTask
            if (openTask != null) {
                Logger.debug("openTask.isRunning=" + openTask.isRunning + ", isFinished=" + openTask.isFinished)
                if (openTask.isRunning) {
                    openTask.onFinishSignal.once {
                        if (!isRunning()) return@once
                        val landscape = getLandscapeHost().landscape
                        if (landscape !is PhotoLandscape) {
                            onLandscapeOpened(callback)
                            return@once
                        }
                        val view = landscape.viewController.landscapeView
                        if (view !is PhotoLandscapeView) {
                            onLandscapeOpened(callback)
                            return@once
                        }
                        val photoLoadTask = view.photoLoadTask
                        if (photoLoadTask == null) {
                            onLandscapeOpened(callback)
                            return@once
                        }
                        if (!photoLoadTask.isRunning) {
                            // A photo load task that exists but is not running would never signal
                            // finish, so that case fails loudly.
                            throw IllegalStateException("photoLoadTask is not running, but not null")
                        }
                        photoLoadTask.onFinishSignal.once {
                            if (!isRunning()) return@once
                            onLandscapeOpened(callback)
                        }
                    }
                    return@post
                }
            }
            onLandscapeOpened(callback)
        }
    }

    fun setLandscapeId(landscapeId: String?) {
        this.landscapeId = landscapeId
    }

    /**
     * A detour: the current page is stored as pendingPage rather than in the history, and the
     * action button then reads "Done".
     */
    fun navigateTo(page: WizardStep) {
        pendingPage = currentPage
        showPage(page)
    }

    fun setPhoto(photo: EncodedImage?) {
        this.photo = photo
    }

    /**
     * Showing the same page is a no-op. The old page is stopped and unsubscribed before the new
     * one is subscribed and given this wizard as host. A page is started here only while running;
     * before a run, startRunning starts it.
     */
    fun showPage(page: WizardStep?) {
        Platform.mainThread.checkThread()
        if (currentPage == page) return
        val oldPage = currentPage
        if (oldPage != null && oldPage.isRunning) oldPage.stop()
        oldPage?.finishedSignal?.remove(::onPageDone)
        this.currentPage = page
        page?.finishedSignal?.add(::onPageDone)
        page?.host = this
        if (isRunning()) {
            page?.start()
        }
        changeEvent.dispatch()
        updateNextButton()
    }

    fun setPreviewImage(previewImage: EncodedImage?) {
        this.previewImage = previewImage
    }

    private fun onPageDone(value: Any?) {
        onNextOrFinishAction()
    }

    /**
     * Relayout is deferred to the task runner and applies only to WizardPage instances whose
     * layout is invalid.
     */
    private fun onAfterScreenLayout(event: Event) {
        val page = currentPage
        if (page is WizardPage) {
            getTaskRunner().post {
                if (isCancelled()) return@post
                if (page.isLayoutInvalid) {
                    page.relayout()
                }
            }
        }
    }

    /**
     * The bottom-bar UI is built in a posted block, so hContainer and oldBottomContainerLayout
     * stay uninitialized until it runs. The current page is started right away on the calling
     * thread, and a page must already be shown. Calling this twice throws.
     */
    private fun startRunning() {
        if (running) throw Error("Already running")
        running = true
        val taskRunner = getTaskRunner()
        taskRunner.post {
            if (isCancelled()) return@post
            val uiScale = getEnvironment().ui.stage.uiManager.dpiScale
            val host = getLandscapeHost()
            host.afterLayoutSignal.add(::onAfterScreenLayout)
            getActionButton().onAction.add(::onNextButtonAction)
            val vertListContainer = host.bottomContainer
            // Saved so finish can restore the container's layout.
            oldBottomContainerLayout = vertListContainer.layout
            val containerLayoutData = VerticalLayout()
            containerLayoutData.gap = 8 * uiScale
            containerLayoutData.padding = 8 * uiScale
            containerLayoutData.align = 7
            vertListContainer.layout = containerLayoutData
            vertListContainer.addChild(messageLabel)
            messageLabel.maxWidth = uiScale * 400
            messageLabel.setVisible(false)
            hContainer = UiContainer()
            hContainer.alignment = 4
            hContainer.add(getActionButton(), 2)
            vertListContainer.addChild(hContainer)
            host.requestLayout()
        }
        updateNextButton()
        pageHistory.clear()
        val currentPage = this.currentPage ?: throw IllegalStateException("Required value was null.")
        if (currentPage.isRunning) {
            throw IllegalStateException("page is already running page=$currentPage")
        }
        currentPage.start()
    }

    /**
     * Label choice: "Next" in guided mode with a next page, otherwise "Finish", and "Done" while a
     * detour is pending. The label is computed on the main thread, and the button is updated in a
     * posted block. It is visible when the current page can go next or a detour is pending.
     */
    fun updateNextButton() {
        Platform.mainThread.checkThread()
        val nextPage = resolveNextPage()
        var title = Localization.translate(if (wizardMode && nextPage != null) "Next" else "Finish")
        if (pendingPage != null) {
            title = Localization.translate("Done")
        }
        getTaskRunner().post {
            if (isCancelled()) return@post
            val page = currentPage
            getActionButton().setVisible((page != null && page.canGoNext) || getPendingPageOrNull() != null)
            getActionButton().getLabel().setText(title)
            getActionButton().validate()
        }

    }

    private fun getPendingPageOrNull(): WizardStep? {
        return pendingPage
    }

    /**
     * Only one save may be in progress; saveTask is cleared when the group finishes. The group
     * holds the mask write, only if a photo is set, and the manifest save task.
     */
    fun saveAsync(): Task {
        ThreadAssert.assertThread()
        check(saveTask == null)
        val disk = YoModel.landscapeDiskRepository
        val taskGroup = TaskGroup()
        Logger.info(LOG_SCOPE, "asyncSave: task=" + taskGroup.hashCode())
        val landscapeId = requireLandscapeId()
        val photo = photo
        if (photo != null) {
            taskGroup.add(disk.saveFile(landscapeId, photo.data, LandscapeDiskRepository.File.MASK))
        }
        taskGroup.add(createSaveManifestTask())
        taskGroup.onFinishSignal.once {
            Logger.info(LOG_SCOPE, "asyncSave: ok=" + taskGroup.isSuccess + ", task=" + taskGroup.hashCode())
            saveTask = null
        }
        saveTask = taskGroup
        return taskGroup
    }

    /**
     * If a save from saveAsync is still running, the manifest save starts after it finishes;
     * otherwise it starts at once.
     */
    fun saveManifestAsync() {
        Logger.info(LOG_SCOPE, "asyncSaveManifest")
        val task = createSaveManifestTask()
        val unfinishedSaveTask = saveTask
        if (unfinishedSaveTask != null && unfinishedSaveTask.isRunning) {
            Logger.info(LOG_SCOPE, "asyncSaveManifest: waiting for current save task to finish")
            unfinishedSaveTask.onFinishSignal.once { task.start() }
        } else {
            task.start()
        }
    }

    /**
     * The returned group must be started by the caller. The manifest is serialized first, and its
     * write task is added to the group from the serializer's finish handler. A null serialization
     * adds no write.
     */
    fun createSaveManifestTask(): Task {
        ThreadAssert.assertThread()
        Logger.info(LOG_SCOPE, "asyncSaveManifestTask")
        val disk = YoModel.landscapeDiskRepository
        val group = TaskGroup()
        val landscapeId = requireLandscapeId()
        val landscapeInfo = LandscapeInfoCollection.get(landscapeId)
        val serializeTask = ManifestSerializeTask(landscapeInfo)
        serializeTask.onFinishSignal.once {
            val text = serializeTask.getResult()
            if (text != null) {
                group.add(disk.saveFile(landscapeId, text))
            }
        }
        group.add(serializeTask)
        group.onFinishSignal.once { Logger.info(LOG_SCOPE, "asyncSaveManifestTask: saved=" + group.isSuccess) }
        return group
    }

    /**
     * The flag is set before finish, so UI work already posted sees it and does nothing.
     */
    fun cancel() {
        cancelled = true
        Platform.mainThread.checkThread()
        finish()
    }

    /**
     * Starts a non-guided run on the selected landscape, so the next action finishes instead of
     * advancing. That landscape is marked for deletion if the user backs out of a
     * PhotoLandscapeStep. The callback runs once, from finish.
     */
    fun setPageOnFinish(page: WizardStep, callback: () -> Unit) {
        if (running) throw Error("Already running")
        wizardMode = false
        completionCallback = callback
        this.landscapeId = YoModel.landscapeManager.selectedLandscapeId
        pendingDeleteId = this.landscapeId
        showPage(page)
        startRunning()
    }

    /**
     * Throws when not running. Otherwise it stops running first, so the null page shown next
     * starts nothing, and then runs and clears the completion callback. The bottom-bar teardown,
     * layout restore, return to live time and regular mode are posted to the task runner.
     */
    fun finish() {
        Platform.mainThread.checkThread()
        if (!running) throw Error("Already running")
        running = false
        wizardMode = false
        showPage(null)
        photo = null
        completionCallback?.invoke()
        completionCallback = null
        getTaskRunner().post {
            // Skipped only when setup never ran; a cancelled wizard is torn down too.
            if (!::hContainer.isInitialized) return@post
            val host = getLandscapeHost()
            val vlc = host.bottomContainer
            getLandscapeHost().afterLayoutSignal.remove(::onAfterScreenLayout)
            getActionButton().onAction.remove(::onNextButtonAction)
            vlc.removeChild(hContainer)
            vlc.removeChild(messageLabel)
            vlc.layout = oldBottomContainerLayout
            getEnvironment().model.momentModel().momentController.goLive()
            getEnvironment().setMode(AuthorWindow.Mode.REGULAR)
        }
    }

    /**
     * Serializes the manifest when run; getResult is null until doRun has completed.
     */
    private class ManifestSerializeTask(private val info: LandscapeInfo) : TaskBase() {
        private var serialized: String? = null

        override fun doRun() {
            setSerialized(this.info.manifest.serializeToString())
        }

        override fun getResult(): String? {
            return serialized
        }

        fun setSerialized(serialized: String?) {
            this.serialized = serialized
        }
    }

    /**
     * Starts a guided run from a PhotoLandscapeStep with no landscape id and nothing pending
     * deletion. The first page is shown before running, so startRunning is what starts it; calling
     * this during a run throws.
     */
    fun startNewLandscape(imageSource: AuthoringUi.PhotoSource) {
        Platform.mainThread.checkThread()
        wizardMode = true
        firstPage = PhotoLandscapeStep(imageSource)
        showPage(firstPage)
        landscapeId = null
        pendingDeleteId = null
        startRunning()
    }

    companion object {
        private const val LOG_SCOPE = "AuthorLandscape.Wizard"
    }
}
