// Stands in for the system's documents provider (the storage behind the folder picker), which
// Robolectric lacks: one folder on disk served as a document tree, answering only the calls that
// DocumentFile and the content resolver make for the task file.
package com.talvovio.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import org.robolectric.Robolectric

/**
 * Document ids are "home:" for the folder and "home:<name>" for a file in it. A plain
 * ContentProvider: DocumentsProvider takes queries only in the form Robolectric's resolver doesn't
 * pass on.
 */
class FolderDocumentsProvider : ContentProvider() {
    lateinit var folder: File

    private fun file(uri: Uri) = File(folder, DocumentsContract.getDocumentId(uri).removePrefix(ROOT))

    override fun onCreate() = true

    /** A document's own row, or its folder's rows for a children uri (DocumentFile.listFiles). */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val files = if (uri.lastPathSegment == "children") file(uri).listFiles().orEmpty().toList() else listOf(file(uri))
        val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)
        return MatrixCursor(columns).apply {
            files.filter { it.exists() }.forEach { f ->
                addRow(columns.map {
                    when (it) {
                        Document.COLUMN_DOCUMENT_ID -> ROOT + f.relativeTo(folder).path
                        Document.COLUMN_DISPLAY_NAME -> f.name
                        else -> null
                    }
                })
            }
        }
    }

    /** DocumentsContract.createDocument: an empty file named as asked, in the parent document. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "android:createDocument" || extras == null) return super.call(method, arg, extras)
        @Suppress("DEPRECATION")
        val parent = extras.getParcelable<Uri>(DocumentsContract.EXTRA_URI)!!
        val created = File(file(parent), extras.getString(Document.COLUMN_DISPLAY_NAME)!!)
        created.createNewFile()
        val id = ROOT + created.relativeTo(folder).path
        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id)) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = throw UnsupportedOperationException()
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    companion object {
        const val AUTHORITY = "com.talvovio.stubs.documents"
        private const val ROOT = "home:"

        /** Serves [folder] under [AUTHORITY]; returns its tree uri, as the folder picker answers. */
        fun register(folder: File): Uri {
            val info = ProviderInfo().apply { authority = AUTHORITY }
            Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(info).get().folder = folder
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT)
        }
    }
}
