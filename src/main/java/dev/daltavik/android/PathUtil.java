/*
 * Storage paths of document and tree URIs of the external-storage provider: a document id
 * "primary:x" is /storage/emulated/0/x and "XXXX-XXXX:x" is /storage/XXXX-XXXX/x; a "raw:" id
 * of the downloads provider is the path itself. Any other URI has no path (null).
 */
package dev.daltavik.android;

import android.net.Uri;
import android.provider.DocumentsContract;

final class PathUtil {
    private PathUtil() {}

    private static final String EXTERNAL = "com.android.externalstorage.documents";

    static String documentToPath(Uri uri) {
        try {
            return idToPath(uri.getAuthority(), DocumentsContract.getDocumentId(uri));
        } catch (RuntimeException notADocument) {
            return null;
        }
    }

    static String treeToPath(Uri uri) {
        try {
            return idToPath(uri.getAuthority(), DocumentsContract.getTreeDocumentId(uri));
        } catch (RuntimeException notATree) {
            return null;
        }
    }

    private static String idToPath(String authority, String id) {
        if (id == null) return null;
        if (id.startsWith("raw:/")) return id.substring(4);
        if (!EXTERNAL.equals(authority)) return null;
        int colon = id.indexOf(':');
        if (colon <= 0) return null;
        String volume = id.substring(0, colon), rest = id.substring(colon + 1);
        String root = volume.equals("primary") ? "/storage/emulated/0" : "/storage/" + volume;
        return rest.isEmpty() ? root : root + "/" + rest;
    }
}
