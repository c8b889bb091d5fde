package jp.obretix.lab;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stands in for Android's document provider: documents in memory, by id; "locked" ones refuse to be read. */
public class Docs extends ContentProvider {
    static final String AUTHORITY = "jp.obretix.lab.docs";
    /** id: {parent id, name, mime type, data} */
    static final Map<String, Object[]> DOCS = new LinkedHashMap<>();

    static void register() { DOCS.clear(); Robolectric.setupContentProvider(Docs.class, AUTHORITY); }

    static Uri add(String parent, String id, String name, String mime, byte[] data) {
        DOCS.put(id, new Object[]{parent, name, mime, data});
        return DocumentsContract.buildDocumentUri(AUTHORITY, id);
    }

    static Uri tree(String id) { return DocumentsContract.buildTreeDocumentUri(AUTHORITY, id); }

    /** A mono 16-bit WAV at 8 kHz holding one constant level, so the PCM tells tracks and the envelope apart. */
    static byte[] wav(int level, int millis) {
        int frames = 8 * millis;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * frames).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * frames).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * frames);
        while (b.hasRemaining()) b.putShort((short) level);
        return b.array();
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> path = uri.getPathSegments();
        String id = path.get(path.size() - ("children".equals(path.get(path.size() - 1)) ? 2 : 1));
        if (!DOCS.containsKey(id) || "locked".equals(DOCS.get(id)[1])) throw new SecurityException("Not readable: " + uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map.Entry<String, Object[]> doc : DOCS.entrySet()) {
            if (path.get(path.size() - 1).equals("children") ? !id.equals(doc.getValue()[0]) : !id.equals(doc.getKey())) continue;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                row[i] = projection[i].equals("document_id") ? doc.getKey() : projection[i].equals("mime_type") ? doc.getValue()[2] : doc.getValue()[1];
            cursor.addRow(row);
        }
        return cursor;
    }

    /** A document named "slow" answers only once its query is cancelled. */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort, CancellationSignal signal) {
        Object[] doc = DOCS.get(uri.getLastPathSegment());
        try { while (doc != null && "slow".equals(doc[1]) && !signal.isCanceled()) Thread.sleep(5); } catch (InterruptedException ignored) {}
        signal.throwIfCanceled();
        return query(uri, projection, selection, args, sort);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
        try {
            File file = File.createTempFile("doc", ".wav");
            try (FileOutputStream out = new FileOutputStream(file)) { out.write((byte[]) DOCS.get(DocumentsContract.getDocumentId(uri))[3]); }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
