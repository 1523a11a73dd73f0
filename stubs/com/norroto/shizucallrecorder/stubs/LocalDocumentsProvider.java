package com.norroto.shizucallrecorder.stubs;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the system's document storage behind a folder the user picked: a DocumentsProvider
 * over one local folder. A document id is the path of the file below the folder's parent, so the
 * folder itself is the document named like it. A new document whose name exists gets a free name.
 */
public final class LocalDocumentsProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.norroto.shizucallrecorder.stubs.documents";
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    private File folder;

    /**
     * Registers the provider with Robolectric, as the system registers the storage provider.
     *
     * @return the tree Uri of the folder, as the system's folder picker gives it
     */
    public static Uri install(File folder) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(LocalDocumentsProvider.class).create(info).get().folder = folder;
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getName());
    }

    private File fileOf(String documentId) {
        return new File(folder.getParentFile(), documentId);
    }

    private void addRow(MatrixCursor cursor, String documentId) {
        File file = fileOf(documentId);
        if (!file.exists()) {
            return;
        }
        boolean directory = file.isDirectory();
        // Every file gets the MIME type application/octet-stream, where the system's storage
        // derives it from the file's extension.
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, directory ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, directory ? Document.FLAG_DIR_SUPPORTS_CREATE
                        : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE)
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{Root.COLUMN_ROOT_ID,
                Root.COLUMN_DOCUMENT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE});
        cursor.newRow()
                .add(Root.COLUMN_ROOT_ID, folder.getName())
                .add(Root.COLUMN_DOCUMENT_ID, folder.getName())
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD)
                .add(Root.COLUMN_TITLE, folder.getName());
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        addRow(cursor, documentId);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        String[] names = fileOf(parentDocumentId).list();
        for (String name : names != null ? names : new String[0]) {
            addRow(cursor, parentDocumentId + "/" + name);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * The MIME type only tells a folder from a file here; the system's storage also appends the
     * extension a file's MIME type calls for when the name lacks it.
     */
    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        // A name that exists gets a free one, as the system's storage gives: "Ann (1).m4a", "Calls (1)".
        boolean directory = Document.MIME_TYPE_DIR.equals(mimeType);
        int dot = directory ? -1 : displayName.lastIndexOf('.');
        String base = dot > 0 ? displayName.substring(0, dot) : displayName;
        String extension = dot > 0 ? displayName.substring(dot) : "";
        String documentId = parentDocumentId + "/" + displayName;
        for (int n = 1; fileOf(documentId).exists(); n++) {
            documentId = parentDocumentId + "/" + base + " (" + n + ")" + extension;
        }
        File file = fileOf(documentId);
        try {
            if (directory ? file.mkdir() : file.createNewFile()) {
                return documentId;
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        throw new FileNotFoundException("Cannot create " + documentId);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        // A folder that still holds files fails to delete and throws here, where the system's
        // storage deletes its contents first.
        if (!fileOf(documentId).delete()) {
            throw new FileNotFoundException("Cannot delete " + documentId);
        }
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }
}
