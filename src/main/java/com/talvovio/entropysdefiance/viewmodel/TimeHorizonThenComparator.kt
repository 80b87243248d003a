package com.talvovio.entropysdefiance.viewmodel

import com.talvovio.entropysdefiance.model.Task
import com.talvovio.entropysdefiance.model.TimeHorizon
import kotlin.comparisons.compareValues

/**
 * Composite comparator that sorts by time horizon priority:
 * Today > ThisWeek > ThisMonth > ThisYear > ThisLife.
 * May be used after other comparators to apply time horizon ordering.
 */
class TimeHorizonThenComparator(private val previous: Comparator<Task>) : Comparator<Task> {
    override fun compare(o1: Task, o2: Task): Int {
        // First apply previous comparator(s)
        val previousComparison = previous.compare(o1, o2)
        // Horizon order only applies when the previous comparator ties.
        if (previousComparison != 0) return previousComparison

        // Order by time horizon
        val horizonPriority1 = when (o1.timeHorizon) {
            TimeHorizon.Today -> 0
            TimeHorizon.ThisWeek -> 1
            TimeHorizon.ThisMonth -> 2
            TimeHorizon.ThisYear -> 3
            TimeHorizon.ThisLife -> 4
        }
        val horizonPriority2 = when (o2.timeHorizon) {
            TimeHorizon.Today -> 0
            TimeHorizon.ThisWeek -> 1
            TimeHorizon.ThisMonth -> 2
            TimeHorizon.ThisYear -> 3
            TimeHorizon.ThisLife -> 4
        }
        // The smaller rank sorts first, so Today tasks lead and ThisLife tasks trail.
        return compareValues(horizonPriority1, horizonPriority2)
    }
}
