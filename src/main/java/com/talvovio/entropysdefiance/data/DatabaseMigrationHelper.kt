/*
 * Copies tasks out of a legacy SQLite file named task_database in the app's database directory,
 * turning each row of its tasks table into a TaskData, and can then remove that file along with
 * its SQLite sidecar files. hasOldDatabase only checks that the file is there,
 * migrateFromOldDatabase opens it read-only, and deleteOldDatabase is the only method that changes
 * anything on disk. Failures are logged rather than thrown: migration returns null and deletion
 * returns false.
 */
package com.talvovio.entropysdefiance.data

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID

/**
 * Helper class to migrate data from the old database
 */
object DatabaseMigrationHelper {

    /**
     * Check if the old database exists
     */
    fun hasOldDatabase(context: Context): Boolean {
        // This checks only that the file exists; it does not open the file or look for a tasks
        // table.
        val dbPath = context.getDatabasePath("task_database")
        return dbPath.exists()
    }

    /**
     * Export all tasks from the old database to a list
     */
    fun migrateFromOldDatabase(context: Context): List<TaskData>? {
        // Null is returned both here and on failure, which is different from an empty list
        // returned when the table has no rows.
        val dbPath = context.getDatabasePath("task_database")
        if (!dbPath.exists()) {
            Log.d(TAG, "Old database not found, skipping migration")
            return null
        }

        // Any exception while opening or querying the database is caught below and logged, and the
        // method returns null, dropping any rows already collected.
        return try {
            Log.d(TAG, "Starting migration from old database: ${dbPath.absolutePath}")

            // Open the database for reading
            val db = SQLiteDatabase.openDatabase(
                dbPath.absolutePath,
                null,
                SQLiteDatabase.OPEN_READONLY
            )

            val tasks = mutableListOf<TaskData>()

            // Query all tasks; the outer use closes the database also when the query throws
            db.use { db.rawQuery("SELECT * FROM tasks", null).use { cursor: Cursor ->
                val idIndex = cursor.getColumnIndex("id")
                // getColumnIndex returns -1 for a column the legacy schema lacks. Each field below
                // checks for that and falls back to a default instead of reading an invalid
                // position.
                val titleIndex = cursor.getColumnIndex("title")
                val timeHorizonIndex = cursor.getColumnIndex("timeHorizon")
                val autoIdIndex = cursor.getColumnIndex("autoId")
                val createdAtIndex = cursor.getColumnIndex("createdAt")
                val isCompletedIndex = cursor.getColumnIndex("isCompleted")
                val isDeadlineTaskIndex = cursor.getColumnIndex("isDeadlineTask")
                val deadlineIndex = cursor.getColumnIndex("deadline")
                val daysNeededIndex = cursor.getColumnIndex("daysNeeded")
                val doDateIndex = cursor.getColumnIndex("doDate")

                while (cursor.moveToNext()) {
                    // Each row has its own try block, so a row that throws while being read is
                    // logged and skipped while the remaining rows still migrate.
                    try {
                        // If a column is missing, id gets a random UUID, title gets "Untitled
                        // Task" and timeHorizon gets "Today". Nullable fields also check isNull,
                        // so a NULL cell maps to null rather than 0.
                        val taskData = TaskData(
                            id = if (idIndex >= 0) cursor.getString(idIndex) else UUID.randomUUID().toString(),
                            title = if (titleIndex >= 0) cursor.getString(titleIndex) else "Untitled Task",
                            timeHorizon = if (timeHorizonIndex >= 0) cursor.getString(timeHorizonIndex) else "Today",
                            autoId = if (autoIdIndex >= 0 && !cursor.isNull(autoIdIndex)) cursor.getLong(autoIdIndex) else null,
                            createdAt = if (createdAtIndex >= 0 && !cursor.isNull(createdAtIndex)) {
                                // createdAt must be ISO local date-time text; text that fails to
                                // parse becomes null instead of dropping the whole row.
                                val dateTimeStr = cursor.getString(createdAtIndex)
                                try {
                                    LocalDateTime.parse(dateTimeStr)
                                } catch (_: Exception) {
                                    null
                                }
                            } else null,
                            isCompleted = if (isCompletedIndex >= 0) cursor.getInt(isCompletedIndex) == 1 else false,
                            isDeadlineTask = if (isDeadlineTaskIndex >= 0) cursor.getInt(isDeadlineTaskIndex) == 1 else false,
                            deadline = if (deadlineIndex >= 0 && !cursor.isNull(deadlineIndex)) {
                                // deadline, and doDate below, expect ISO dates of the form
                                // yyyy-MM-dd and fall back to null the same way.
                                val deadlineStr = cursor.getString(deadlineIndex)
                                try {
                                    LocalDate.parse(deadlineStr)
                                } catch (_: Exception) {
                                    null
                                }
                            } else null,
                            daysNeeded = if (daysNeededIndex >= 0 && !cursor.isNull(daysNeededIndex)) cursor.getInt(daysNeededIndex) else null,
                            doDate = if (doDateIndex >= 0 && !cursor.isNull(doDateIndex)) {
                                val doDateStr = cursor.getString(doDateIndex)
                                try {
                                    LocalDate.parse(doDateStr)
                                } catch (_: Exception) {
                                    null
                                }
                            } else null
                        )
                        tasks.add(taskData)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error parsing task row: ${e.message}", e)
                    }
                }
            } }

            // The logged count covers only the rows that parsed; skipped rows are logged
            // separately above.
            Log.d(TAG, "Successfully migrated ${tasks.size} tasks from old database")
            tasks
        } catch (e: Exception) {
            Log.e(TAG, "Error migrating from old database: ${e.message}", e)
            null
        }
    }

    /**
     * Delete the old database and its journal files
     */
    fun deleteOldDatabase(context: Context): Boolean {
        // The return value reports only whether the main file was deleted. The results for the
        // -shm, -wal and -journal files are ignored, since those files may not exist.
        return try {
            val dbPath = context.getDatabasePath("task_database")
            val deleted = dbPath.delete()
            // Also delete journal files if they exist
            File(dbPath.absolutePath + "-shm").delete()
            File(dbPath.absolutePath + "-wal").delete()
            File(dbPath.absolutePath + "-journal").delete()
            Log.d(TAG, "Old database deleted: $deleted")
            deleted
        } catch (e: Exception) {
            Log.e(TAG, "Error deleting old database: ${e.message}", e)
            false
        }
    }
}

/**
 * This is a file-private log tag shared by all three methods of the object.
 */
private const val TAG = "DatabaseMigrationHelper"
