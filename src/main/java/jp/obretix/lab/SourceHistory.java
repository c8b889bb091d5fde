/*
 * Keeps two recent-history lists in private shared preferences, one of document-tree folders and
 * one of web addresses, and keeps the app's persisted read grants in step with the folder list. A
 * folder entry is added only while a persisted read grant for its tree exists. An entry pushed out
 * of the list or removed by the user has its grant released, and construction releases persisted
 * tree grants whose URI is not in the list. Every change reads the stored list, edits it and
 * writes it back with a synchronous commit, so each call works on the last committed state.
 */
package jp.obretix.lab;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.List;

final class SourceHistory {
    private final Context context;
    private final SharedPreferences preferences;

    SourceHistory(Context context) {
        // The application context is held so grant queries and preference access do not depend on
        // the caller's own context.
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("jp.obretix.lab.history", Context.MODE_PRIVATE);
        RecentHistory trusted = read("folders.v1");
        for (UriPermission permission : this.context.getContentResolver().getPersistedUriPermissions()) {
            // Persisted tree grants are trimmed to the remembered folders here; grants on URIs
            // that are not document trees are left untouched.
            if (isTree(permission.getUri()) && !trusted.contains(permission.getUri().toString())) release(permission.getUri());
        }
    }

    private RecentHistory read(String key) {
        return RecentHistory.decode(preferences.getString(key, ""));
    }

    private boolean write(String key, RecentHistory history) {
        // commit() writes synchronously and reports success, and callers return that outcome as
        // their own result.
        return preferences.edit().putString(key, history.encode()).commit();
    }

    List<RecentHistory.Entry> folders() {
        return read("folders.v1").entries();
    }

    List<RecentHistory.Entry> urls() {
        return read("urls.v1").entries();
    }

    // 読み取り権限だけを永続化し、失敗したときはここで新たに取得した権限だけを解放する。
    boolean keepFolder(Uri uri, int grantedFlags) {
        // A grant that is already held is reused; the picker flags are checked only when a new
        // grant must be taken.
        if (!isTree(uri)) return false;
        boolean wasGranted = hasReadGrant(uri);
        try {
            if (!wasGranted) {
                // Both the read and the persistable flag must have come with the picker result,
                // otherwise there is no persistable read grant to take.
                if ((grantedFlags & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0
                        || (grantedFlags & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) == 0) return false;
                context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            String id = DocumentsContract.getTreeDocumentId(uri);
            // The title is the last part of the tree id after '/' or ':'. For "primary:Music/Jazz"
            // the larger index is 13, so the name is "Jazz". "primary:" gives an empty name and
            // the fixed fallback title. An id with neither character is used whole.
            String name = id.substring(Math.max(id.lastIndexOf('/'), id.lastIndexOf(':')) + 1);
            if (!rememberFolder(uri, name.isEmpty() ? "保存したフォルダ" : name)) {
                // Only a grant taken in this call is released; a grant held before the call is
                // kept.
                if (!wasGranted) release(uri);
                return false;
            }
            return true;
        } catch (RuntimeException error) {
            if (!wasGranted) release(uri);
            return false;
        }
    }

    boolean rememberFolder(Uri uri, String title) {
        if (!isTree(uri) || !hasReadGrant(uri)) return false;
        RecentHistory history = read("folders.v1");
        String evicted = history.remember(uri.toString(), title);
        // The list is written before the evicted grant is released, so a failed write leaves both
        // the old entry and its grant in place.
        if (!write("folders.v1", history)) return false;
        if (evicted != null) release(Uri.parse(evicted));
        return true;
    }

    boolean containsFolder(Uri uri) {
        return read("folders.v1").contains(uri.toString());
    }

    boolean removeFolder(String rawUri) {
        RecentHistory history = read("folders.v1");
        // An entry that is not in the list counts as already removed.
        if (!history.contains(rawUri)) return true;
        // The grant is released first, and the entry stays if that fails, so a listed folder does
        // not lose its entry while it still holds a grant.
        if (!release(Uri.parse(rawUri))) return false;
        history.remove(rawUri);
        return write("folders.v1", history);
    }

    boolean rememberUrl(String value) {
        String normalized = UrlHistoryPolicy.rememberable(value);
        if (normalized == null) return false;
        RecentHistory history = read("urls.v1");
        // The host of the normalized address becomes the entry's title.
        history.remember(normalized, Uri.parse(normalized).getHost());
        return write("urls.v1", history);
    }

    boolean removeUrl(String value) {
        RecentHistory history = read("urls.v1");
        // The list is written even when the value was absent, so the result is only the commit
        // outcome.
        history.remove(value);
        return write("urls.v1", history);
    }

    boolean hasReadGrant(Uri wanted) {
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions())
            if (permission.getUri().equals(wanted) && permission.isReadPermission()) return true;
        return false;
    }

    private boolean release(Uri wanted) {
        try {
            for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions())
                if (permission.getUri().equals(wanted)) {
                    // Exactly the modes held are released, e.g. a read-only grant releases just
                    // the read flag.
                    int flags = (permission.isReadPermission() ? Intent.FLAG_GRANT_READ_URI_PERMISSION : 0)
                            | (permission.isWritePermission() ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0);
                    context.getContentResolver().releasePersistableUriPermission(wanted, flags);
                }
            return true;
        } catch (SecurityException alreadyGone) {
            return true;
        } catch (RuntimeException failed) {
            return false;
        }
    }

    static boolean isTree(Uri uri) {
        // A null URI, any scheme other than content, or a string over 4096 characters is rejected
        // before the tree check.
        return uri != null && "content".equals(uri.getScheme()) && uri.toString().length() <= 4096
                && DocumentsContract.isTreeUri(uri);
    }
}
