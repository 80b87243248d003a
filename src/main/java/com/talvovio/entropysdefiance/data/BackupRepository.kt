package com.talvovio.entropysdefiance.data

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStreamWriter
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes tasks to CSV and reads them back, doing all stream work on the IO dispatcher. Columns are
 * ID, Title, TimeHorizon, CreatedAt and IsCompleted.
 */
class BackupRepository(private val context: Context) {

   companion object {
      private const val TAG = "BackupRepository"
   }

   suspend fun exportTasksToCsv(
      tasks: List<TaskData>,
      outputStream: ParcelFileDescriptor
   ) {
      withContext(Dispatchers.IO) {
         try {
            val fos = FileOutputStream(outputStream.fileDescriptor)
            val writer = OutputStreamWriter(fos)

            // Write CSV header
            writer.write("ID,Title,TimeHorizon,CreatedAt,IsCompleted\n")

            // Write task data
            tasks.forEach { task ->
               val createdAt = task.createdAt?.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) ?: ""
               // A task with no autoId is written with ID 0; import ignores this column.
               val taskId = task.autoId ?: 0L
               val isCompleted = task.isCompleted

               // Only the title is quoted, so commas in it stay within one field when parsed; a
               // quote in it is doubled. Completion is written as 1 or 0, matching what import
               // reads back.
               writer.write("$taskId,\"${task.title.replace("\"", "\"\"")}\",${task.timeHorizon},$createdAt,${if (isCompleted) "1" else "0"}\n")
            }

            // Closing flushes the writer's buffer to the descriptor; without it the output can end
            // up short.
            writer.close()
            Log.d(TAG, "Successfully exported ${tasks.size} tasks to CSV")
         } catch (e: Exception) {
            Log.e(TAG, "Error exporting tasks to CSV", e)
            throw e
         }
      }
   }

   /**
    * The whole input is read into memory. The first line is always skipped as the header.
    */
   suspend fun importTasksFromCsv(inputStream: InputStream): List<TaskData> = withContext(Dispatchers.IO) {
      try {
         val tasks = mutableListOf<TaskData>()
         val reader = inputStream.bufferedReader()
         val lines = reader.readLines()

         // Skip header
         for (i in 1 until lines.size) {
            val line = lines[i]
            val parts = parseCsvLine(line)

            // Rows with fewer than five fields are dropped without error; extra fields are
            // ignored.
            if (parts.size >= 5) {
               val task = TaskData(
                  id = UUID.randomUUID().toString(), // Generate new ID
                  title = parts[1],
                  timeHorizon = parts[2],
                  autoId = null,
                  createdAt = if (parts[3].isNotEmpty()) {
                     // A malformed date throws and aborts the whole import; an empty one falls
                     // back to now.
                     LocalDateTime.parse(parts[3], DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                  } else {
                     LocalDateTime.now()
                  },
                  isCompleted = parts[4] == "1"
               )
               tasks.add(task)
            }
         }

         reader.close()
         Log.d(TAG, "Successfully imported ${tasks.size} tasks from CSV")
         tasks
      } catch (e: Exception) {
         Log.e(TAG, "Error importing tasks from CSV", e)
         throw e
      }
   }

   /**
    * Splits on commas outside quotes and drops the quote characters, e.g. 7,"a, b",x gives the
    * three fields 7, "a, b" and x. A doubled quote gives one quote: "6"" wide" gives 6" wide.
    */
   private fun parseCsvLine(line: String): List<String> {
      val parts = mutableListOf<String>()
      var current = StringBuilder()
      var inQuotes = false
      var previous: Char? = null

      for (char in line) {
         when {
            char == '"' -> {
               // A quote right after a closing quote is a doubled quote inside the field.
               if (!inQuotes && previous == '"') current.append(char)
               inQuotes = !inQuotes
            }
            char == ',' && !inQuotes -> {
               parts.add(current.toString())
               current = StringBuilder()
            }
            else -> current.append(char)
         }
         previous = char
      }
      // The last field has no trailing comma, so it is added here. n commas yield n + 1 fields,
      // and an empty line yields one empty field.
      parts.add(current.toString())

      return parts
   }
}
