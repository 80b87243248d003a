package com.talvovio.entropysdefiance.viewmodel

import com.talvovio.entropysdefiance.model.Task
import kotlin.comparisons.compareValues

/**
 * Composite comparator that sorts by deadline date (earliest first).
 * May be used after other comparators to apply deadline ordering.
 * Tasks without a deadline date come before tasks with one.
 */
class DeadlineThenComparator(private val previous: Comparator<Task>) : Comparator<Task> {
    override fun compare(o1: Task, o2: Task): Int {
        // First apply previous comparator(s)
        val previousComparison = previous.compare(o1, o2)
        // Deadline order only breaks ties left by the previous comparator.
        if (previousComparison != 0) return previousComparison

        // Earlier dates first
        return compareValues(o1.deadline, o2.deadline)
    }
}
