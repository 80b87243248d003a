package com.talvovio.entropysdefiance.viewmodel

import com.talvovio.entropysdefiance.model.Task
import kotlin.comparisons.compareValues

/**
 * Comparator for Task to sort by isDeadlineTask flag.
 * Deadline tasks come first, regular tasks come last.
 */
class TaskDeadlineFlagComparator : Comparator<Task> {
    override fun compare(o1: Task, o2: Task): Int {
        // Negating puts deadline tasks first, because false sorts before true.
        return compareValues(!o1.isDeadlineTask, !o2.isDeadlineTask)
    }
}
