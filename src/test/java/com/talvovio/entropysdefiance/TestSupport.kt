package com.talvovio.entropysdefiance

import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talvovio.entropysdefiance.data.SettingsRepository
import com.talvovio.entropysdefiance.data.settingsDataStore
import com.talvovio.stubs.FolderDocumentsProvider
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

val app: EntropysDefianceApplication
    get() = ApplicationProvider.getApplicationContext()

/**
 * The settings DataStore is a process-wide singleton, so each test clears what earlier tests
 * stored before applying [change].
 */
fun storeSettings(change: suspend SettingsRepository.() -> Unit = {}) = runBlocking {
    app.settingsDataStore.edit { it.clear() }
    app.settingsRepository.change()
}

/** A returning user: the tutorial done and a tasks.json holding [json] as the task file. */
fun returningUser(json: String = """{"version":1,"tasks":[]}"""): File {
    val file = File(Files.createTempDirectory("tasks").toFile(), "tasks.json").apply { writeText(json) }
    storeSettings {
        updateTutorialCompleted(true)
        updateTaskFilePath(file.absolutePath)
    }
    return file
}

/** A temp folder served by the stand-in documents provider; returns the folder and its tree uri. */
fun providedFolder(): Pair<File, Uri> =
    Files.createTempDirectory("tree").toFile().let { it to FolderDocumentsProvider.register(it) }

/**
 * A returning user whose task file, [path] in a provided folder and holding [content], is stored
 * as the storage setup stores it: a tree-based document uri (the provider's ids are "home:<path>").
 */
fun providedTaskFile(content: String, path: String = "tasks.json"): File {
    val (folder, tree) = providedFolder()
    val file = File(folder, path).apply { parentFile!!.mkdirs(); writeText(content) }
    storeSettings {
        updateTutorialCompleted(true)
        updateTaskFilePath(DocumentsContract.buildDocumentUriUsingTree(tree, "home:$path").toString())
    }
    return file
}

/**
 * Starts the launcher as the system does. The view-model factory MainActivity takes is one per
 * process and would keep an earlier test's Application, so it is dropped first.
 */
fun launchApp(): ActivityScenario<MainActivity> {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .run { isAccessible = true; set(null, null) }
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Waits until some node shows [text], running the main looper's work (waitUntil alone does not). */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 5_000) = waitUntil(timeoutMillis) {
    shadowOf(Looper.getMainLooper()).idle()
    onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
}
