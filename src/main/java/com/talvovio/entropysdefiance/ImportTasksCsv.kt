/*
 * Reads a CSV document through the content resolver, turns it into tasks with BackupRepository,
 * and hands them to TaskViewModel, which returns a Result holding the imported count. Parsing and
 * stream errors reach the outer catch, while a failure reported by the view model arrives through
 * the Result. Both paths show the same kind of toast.
 */
package com.talvovio.entropysdefiance

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.talvovio.entropysdefiance.data.BackupRepository
import com.talvovio.entropysdefiance.viewmodel.TaskViewModel

/**
 * Imports tasks from the CSV file at the given uri through the task view model.
 */
suspend fun importTasksCsvFile(
    context: Context,
    uri: Uri,
    backupRepository: BackupRepository,
    taskViewModel: TaskViewModel
) {
    try {
        // When the resolver returns a null stream, the block is skipped and no toast appears.
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            // use closes the stream also when parsing throws.
            val tasks = backupRepository.importTasksFromCsv(inputStream)
            val result = taskViewModel.importTasksFromCsv(tasks)
            result.fold(
                onSuccess = { count ->
                    Toast.makeText(
                        context,
                        "Successfully imported $count tasks",
                        Toast.LENGTH_SHORT
                    ).show()
                },
                onFailure = { error ->
                    Toast.makeText(
                        context,
                        "Import failed: ${error.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            )
        }
    } catch (e: Exception) {
        Toast.makeText(
            context,
            "Import failed: ${e.message}",
            Toast.LENGTH_LONG
        ).show()
    }
}
