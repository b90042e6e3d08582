/*
 * Starts its children and checks, after each child finishes, whether all are done. It then
 * succeeds, or fails with the first unsuccessful child's error.
 */
package rs.lib.mp.task

import rs.lib.mp.RsError

/** Finishes once every child has finished, children added while it runs included. */
open class TaskGroup : Task() {
    private val children = ArrayList<Task>()

    fun add(task: Task) {
        children.add(task)
        task.onFinishSignal.add { onChildFinish() }
        if (isRunning) task.start()
    }

    override fun doStart() {
        for (child in children.toList()) {
            if (!child.isRunning && !child.isFinished) child.start()
        }
        // Checked once here so that a group with no children, or with only finished ones, finishes
        // at once.
        onChildFinish()
    }

    private fun onChildFinish() {
        if (!isRunning || children.any { !it.isFinished }) return
        val failed = children.firstOrNull { !it.isSuccess }
        // A cancelled child has no error, so the group fails with the "cancelled" id.
        if (failed != null) onRunError(failed.getError() ?: RsError("cancelled")) else done()
    }
}

typealias CompositeTask = TaskGroup
