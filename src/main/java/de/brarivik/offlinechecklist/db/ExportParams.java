/*
 * Holds a folder ID and a storage URI in final fields.
 */
package de.brarivik.offlinechecklist.db;

import android.net.Uri;

public class ExportParams {
    public final long folderID;
    public final Uri storageURI;

    public ExportParams(long folderID, Uri storageURI) {
        this.folderID = folderID;
        this.storageURI = storageURI;
    }
}
