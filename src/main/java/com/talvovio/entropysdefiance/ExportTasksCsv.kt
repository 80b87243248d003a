/*
 * Writes the tasks from the configured task file as CSV to a chosen document uri, and reports each
 * outcome with a toast. The current settings supply the path, TaskFileRepository reads the tasks,
 * and BackupRepository writes them to a file descriptor opened in write mode on that uri. Any
 * exception along the way is caught and shown with its message.
 */
package com.talvovio.entropysdefiance

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.talvovio.entropysdefiance.data.BackupRepository
import com.talvovio.entropysdefiance.data.TaskFileRepository
import com.talvovio.entropysdefiance.data.TaskReadResult
import com.talvovio.entropysdefiance.viewmodel.SettingsViewModel
import kotlinx.coroutines.flow.first

suspend fun exportTasksToCsvFile(
    settingsViewModel: SettingsViewModel,
    context: Context,
    uri: Uri,
    backupRepository: BackupRepository
) {
    try {
        // first() takes the current settings value, so the export uses the path set at call time.
        val settings = settingsViewModel.settings.first()
        val taskFilePath = settings.taskFilePath
        // An empty path stops the export before any file is read or the target uri is opened.
        if (taskFilePath.isEmpty()) {
            Toast.makeText(
                context,
                "No task file configured",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val fileRepository = TaskFileRepository(context)
        when (val result = fileRepository.readTasksFromFile(taskFilePath)) {
            is TaskReadResult.Success -> {
                // If the resolver returns no descriptor, nothing is written and no toast is shown.
                // use closes the descriptor also when writing throws.
                context.contentResolver.openFileDescriptor(uri, "w")?.use { pfd ->
                    backupRepository.exportTasksToCsv(result.tasks, pfd)
                    // The success toast appears only after exportTasksToCsv returns without
                    // throwing.
                    Toast.makeText(context, "Tasks exported successfully", Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                Toast.makeText(context, "Could not read tasks to export", Toast.LENGTH_LONG).show()
            }
        }
    } catch (e: Exception) {
        Toast.makeText(
            context,
            "Export failed: ${e.message}",
            Toast.LENGTH_LONG
        ).show()
    }
}
