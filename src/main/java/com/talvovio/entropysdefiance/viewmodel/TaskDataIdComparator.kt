package com.talvovio.entropysdefiance.viewmodel

import com.talvovio.entropysdefiance.data.TaskData
import kotlin.comparisons.compareValues

/**
 * Comparator for TaskData to sort by id (UUID string)
 */
class TaskDataIdComparator : Comparator<TaskData> {
    override fun compare(o1: TaskData, o2: TaskData): Int {
        // Plain string order on random UUIDs is consistent but unrelated to creation time.
        return compareValues(o1.id, o2.id)
    }
}
