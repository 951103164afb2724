/*
 * Stands in for the system's document storage behind the document picker: a DocumentsProvider
 * whose document ids are absolute paths of real files and folders on this machine. The picker's
 * answer is tree(folder) for ACTION_OPEN_DOCUMENT_TREE or document(file) for ACTION_CREATE_DOCUMENT.
 */
package standin.documents

import android.content.Context
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import java.io.File
import java.io.FileNotFoundException

class DiskDocumentsProvider : DocumentsProvider() {
    // What the system's manifest declares for its documents provider.
    override fun attachInfo(context: Context, info: ProviderInfo) {
        info.exported = true
        info.grantUriPermissions = true
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
        super.attachInfo(context, info)
    }

    override fun onCreate() = true

    override fun isChildDocument(parentDocumentId: String, documentId: String) = documentId.startsWith("$parentDocumentId/")

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val file = File(parentDocumentId, displayName)
        // If a file or folder of that name already exists, this throws FileNotFoundException,
        // whereas the system's storage picks a unique new name instead.
        if (!(if (mimeType == Document.MIME_TYPE_DIR) file.mkdir() else file.createNewFile())) throw FileNotFoundException(file.path)
        return file.path
    }

    override fun deleteDocument(documentId: String) {
        if (!File(documentId).deleteRecursively()) throw FileNotFoundException(documentId)
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(documentId), ParcelFileDescriptor.parseMode(mode))

    /**
     * These three throw UnsupportedOperationException, whereas the system's storage answers each
     * one with a cursor of root or document rows.
     */
    override fun queryDocument(documentId: String, projection: Array<out String>?) = throw UnsupportedOperationException()
    override fun queryRoots(projection: Array<out String>?) = throw UnsupportedOperationException()
    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?) = throw UnsupportedOperationException()

    companion object {
        const val AUTHORITY = "standin.documents"
        fun tree(folder: File): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.absolutePath)
        fun document(file: File): Uri = DocumentsContract.buildDocumentUri(AUTHORITY, file.absolutePath)
    }
}
