package com.talvovio.entropysdefiance.data

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Default name of the task list file.
 */
private const val DEFAULT_FILE_NAME = "tasks.json"
/**
 * Log tag for this repository.
 */
private const val TAG = "TaskFileRepository"

/**
 * Repository for reading/writing tasks to a user-specified JSON file.
 * Supports both file paths and SAF URIs.
 */
class TaskFileRepository(private val context: Context) {

    /**
     * One Json configuration serves both reading and writing, so files this class writes always
     * parse back with the same settings.
     */
    private val json =
            Json {
                prettyPrint = true
                // Lets files with fields that TaskData or TasksFileJson lack still parse, instead
                // of failing the whole read.
                ignoreUnknownKeys = true
                // Fields left at their default values are still written out, so the file always
                // lists every field.
                encodeDefaults = true
            }

    companion object {
        private const val TAG = "TaskFileRepository"

        // Default data file location (fallback)
        private val DEFAULT_TASK_FILE_NAME = "tasks.json"
        private val DEFAULT_TASK_DIR = "EntropysDefiance"
    }

    /** Get the default tasks file path (fallback if user hasn't set custom path) */
    private fun getDefaultFile(): File {
        val documentsDir =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        val taskDir = File(documentsDir, DEFAULT_TASK_DIR)
        // Runs on every call that falls back to the default file, including reads and existence
        // checks. The result is ignored, and a failure only shows up later as a missing file or a
        // write error.
        taskDir.mkdirs()
        return File(taskDir, DEFAULT_TASK_FILE_NAME)
    }

    /** Get the actual tasks file (user-specified or default fallback) */
    fun getTaskFile(customPath: String): File {
        // An empty string selects the default file, so every path-based method given "" works on
        // Documents/EntropysDefiance/tasks.json.
        return if (customPath.isNotEmpty()) {
            File(customPath)
        } else {
            getDefaultFile()
        }
    }

    /** Read tasks from a file (handles both paths and URIs). Returns Success or Failure. */
    suspend fun readTasksFromFile(filePathOrUri: String): TaskReadResult =
            withContext(Dispatchers.IO) {
                try {
                    if (filePathOrUri.startsWith("content://")) {
                        // It's a SAF URI
                        readTasksFromUri(Uri.parse(filePathOrUri))
                    } else {
                        // It's a regular file path
                        readTasksFromFilePath(filePathOrUri)
                    }
                } catch (e: Exception) {
                    // The helpers already turn their own errors into Failure. This catch covers
                    // anything thrown outside them.
                    Log.e(TAG, "Error reading tasks from file: ${e.message}", e)
                    TaskReadResult.Failure
                }
            }

    /** Read tasks from regular file path. Returns Success or Failure. */
    private suspend fun readTasksFromFilePath(filePath: String): TaskReadResult =
            withContext(Dispatchers.IO) {
                try {
                    val file = getTaskFile(filePath)

                    if (!file.exists()) {
                        Log.w(TAG, "Tasks file does not exist: ${file.absolutePath}")
                        // A missing file is a Failure, not an empty list, so callers can tell "no
                        // tasks" apart from "could not read".
                        return@withContext TaskReadResult.Failure
                    }

                    val jsonString = file.readText()
                    parseTasks(jsonString, file.absolutePath)
                } catch (e: Exception) {
                    Log.e(TAG, "Error reading tasks from file path: ${e.message}", e)
                    TaskReadResult.Failure
                }
            }

    /** Read tasks from SAF URI. Returns Success or Failure. */
    private suspend fun readTasksFromUri(uri: Uri): TaskReadResult =
            withContext(Dispatchers.IO) {
                try {
                    val documentFile = DocumentFile.fromSingleUri(context, uri)
                    // Checks that the document exists before opening it, so a revoked or deleted
                    // document logs a clearer message.
                    if (documentFile == null || !documentFile.exists()) {
                        Log.w(TAG, "Tasks file does not exist at URI (or access lost): $uri")
                        return@withContext TaskReadResult.Failure
                    }

                    val inputStream =
                            context.contentResolver.openInputStream(uri)
                                    ?: run {
                                        Log.e(TAG, "Could not open input stream for URI: $uri")
                                        return@withContext TaskReadResult.Failure
                                    }

                    // Reads the whole document into memory. The use block closes the stream even
                    // if the read throws.
                    val jsonString = inputStream.bufferedReader().use { it.readText() }
                    parseTasks(jsonString, uri.toString())
                } catch (e: Exception) {
                    Log.e(TAG, "Error reading tasks from URI: ${e.message}", e)
                    TaskReadResult.Failure
                }
            }

    /**
     * Parse tasks from JSON string. Returns Success with tasks or Failure if JSON is malformed or
     * blank.
     */
    private fun parseTasks(jsonString: String, source: String): TaskReadResult {
        // Handle truly empty string - this is a failure, not valid "0 tasks"
        // A new file should at least contain {"version":1,"tasks":[]}
        if (jsonString.isBlank()) {
            Log.w(TAG, "Tasks file is blank, treating as read failure: $source")
            return TaskReadResult.Failure
        }

        return try {
            val tasksFile = json.decodeFromString<TasksFileJson>(jsonString)
            Log.d(TAG, "Successfully read ${tasksFile.tasks.size} tasks from $source")
            TaskReadResult.Success(tasksFile.tasks)
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing tasks JSON from $source: ${e.message}", e)
            TaskReadResult.Failure
        }
    }

    /**
     * Write tasks to a file (handles both paths and URIs). Returns true if write succeeded, false
     * if it failed.
     */
    suspend fun writeTasksToFile(tasks: List<TaskData>, filePathOrUri: String): Boolean =
            withContext(Dispatchers.IO) {
                try {
                    if (filePathOrUri.startsWith("content://")) {
                        // It's a SAF URI
                        writeTasksToUri(tasks, Uri.parse(filePathOrUri))
                    } else {
                        // It's a regular file path
                        writeTasksToFilePath(tasks, filePathOrUri)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error writing tasks to file: ${e.message}", e)
                    false
                }
            }

    /** Write tasks to regular file path. Returns true if write succeeded, false if it failed. */
    private suspend fun writeTasksToFilePath(tasks: List<TaskData>, filePath: String): Boolean =
            withContext(Dispatchers.IO) {
                try {
                    val file = getTaskFile(filePath)

                    // Create parent directories if needed
                    file.parentFile?.mkdirs()

                    // Every file is written with version 1.
                    val tasksFile = TasksFileJson(1, tasks)
                    val jsonString = json.encodeToString(tasksFile)

                    // Write atomically: write to temp file first, then rename
                    val tempFile = File(file.parent, "${file.name}.tmp")
                    // Data is synced to disk before the rename, so a crash never leaves the
                    // renamed file holding partial content.
                    FileOutputStream(tempFile).use { fos ->
                        fos.write(jsonString.toByteArray())
                        fos.flush()
                        fos.fd.sync() // Force flush to disk
                    }

                    // Atomic rename
                    val success = tempFile.renameTo(file)
                    // A failed rename leaves the original file as it was. The temp file is removed
                    // so a stale .tmp is not left behind.
                    if (success) {
                        Log.d(TAG, "Successfully wrote ${tasks.size} tasks to ${file.absolutePath}")
                        true
                    } else {
                        Log.e(TAG, "Failed to rename temp file to ${file.absolutePath}")
                        tempFile.delete()
                        false
                    }
                } catch (e: IOException) {
                    Log.e(TAG, "IO Error writing tasks to file path: ${e.message}", e)
                    false
                } catch (e: Exception) {
                    Log.e(TAG, "Error writing tasks to file path: ${e.message}", e)
                    false
                }
            }

    /** Write tasks to SAF URI. Returns true if write succeeded, false if it failed. */
    private suspend fun writeTasksToUri(tasks: List<TaskData>, uri: Uri): Boolean =
            withContext(Dispatchers.IO) {
                try {
                    val tasksFile = TasksFileJson(1, tasks)
                    val jsonString = json.encodeToString(tasksFile)

                    // The "wt" mode truncates the document, so shorter JSON leaves no trailing
                    // bytes from older, longer content.
                    val outputStream =
                            context.contentResolver.openOutputStream(uri, "wt")
                                    ?: run {
                                        Log.e(TAG, "Could not open output stream for URI: $uri")
                                        return@withContext false
                                    }

                    outputStream.use { stream ->
                        stream.write(jsonString.toByteArray())
                        stream.flush()
                    }

                    Log.d(TAG, "Successfully wrote ${tasks.size} tasks to URI: $uri")
                    true
                } catch (e: Exception) {
                    Log.e(TAG, "Error writing tasks to URI: ${e.message}", e)
                    false
                }
            }

    /** Check if a tasks file exists (handles both paths and URIs) */
    fun fileExists(filePathOrUri: String): Boolean {
        return if (filePathOrUri.startsWith("content://")) {
            val documentFile = DocumentFile.fromSingleUri(context, Uri.parse(filePathOrUri))
            documentFile?.exists() == true
        } else {
            getTaskFile(filePathOrUri).exists()
        }
    }

    /** Get the absolute path (for display to user) or URI */
    fun getDisplayPath(filePathOrUri: String): String {
        return if (filePathOrUri.startsWith("content://")) {
            // For SAF URIs, show a friendly representation
            val uri = Uri.parse(filePathOrUri)
            val path = uri.path
            // For example, a path of "/tree/primary:Sync/document/primary:Sync/tasks.json" is shown
            // as "/storage/emulated/0/Sync/tasks.json".
            // The result is only for display and is never used to open the file.
            if (path != null && path.contains(":")) {
                // The part after the last ":" is the folder path and file name
                "\uD83D\uDCC1 /storage/emulated/0/${path.substringAfterLast(":")}"
            } else {
                "\uD83D\uDCC1 Selected file (Android 13+)"
            }
        } else {
            getTaskFile(filePathOrUri).absolutePath
        }
    }

    /** Create empty tasks file if it doesn't exist (returns true if file exists or was created) */
    suspend fun createEmptyFileIfNeeded(filePathOrUri: String): Boolean =
            withContext(Dispatchers.IO) {
                // An existing file is never rewritten, even if it is blank or malformed. In that
                // case this returns true.
                try {
                    if (filePathOrUri.startsWith("content://")) {
                        // For SAF URIs, we can't "create" an empty file without knowing name/size,
                        // but we can ensure we have a valid file there
                        if (!fileExists(filePathOrUri)) {
                            // Try to overwrite with empty list to "create" it
                            writeTasksToFile(emptyList(), filePathOrUri)
                        } else {
                            true
                        }
                    } else {
                        val file = getTaskFile(filePathOrUri)
                        if (!file.exists()) {
                            file.parentFile?.mkdirs()
                            // Writes {"version":1,"tasks":[]}, which parseTasks reads as Success
                            // with zero tasks. A blank file would be read as Failure.
                            writeTasksToFile(emptyList(), filePathOrUri)
                        } else {
                            true
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error creating empty file: ${e.message}", e)
                    false
                }
            }

    /**
     * Finds [DEFAULT_FILE_NAME] in the chosen folder tree, or creates it there with an empty task
     * list. Returns the file's content:// location, or null when the folder can't take it.
     */
    suspend fun createTaskFileInTree(treeUri: Uri): String? =
            withContext(Dispatchers.IO) {
                try {
                    val folder = DocumentFile.fromTreeUri(context, treeUri) ?: return@withContext null
                    folder.findFile(DEFAULT_FILE_NAME)?.let { return@withContext it.uri.toString() }
                    val path = folder.createFile("application/json", DEFAULT_FILE_NAME)?.uri?.toString()
                            ?: return@withContext null
                    // The new document exists but is blank, which a read takes as a failure.
                    if (writeTasksToFile(emptyList(), path)) path else null
                } catch (e: Exception) {
                    Log.e(TAG, "Error creating tasks file in folder: ${e.message}", e)
                    null
                }
            }

    /**
     * Get the last modified timestamp for a file path. Returns 0 if file doesn't exist or on error.
     */
    fun getLastModified(filePath: String): Long {
        return getTaskFile(filePath).lastModified()
    }
}
