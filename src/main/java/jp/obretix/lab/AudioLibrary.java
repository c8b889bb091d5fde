package jp.obretix.lab;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Tracks picked as files or found in a folder tree, in name order; AndroidAudioLibrary reads them. */
final class AudioLibrary {
    /** The file picker's own cap, for a folder tree too. */
    static final int LIMIT = 10_000;
    private static final Comparator<Track> ORDER = Comparator.<Track, String>comparing(t -> t.folder, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(t -> t.name, String.CASE_INSENSITIVE_ORDER).thenComparing(t -> t.uri);
    private AudioLibrary() {}

    static final class Track {
        final String uri, name;
        /** The folder path inside the chosen tree ("" at its top and for single files); it orders before the name. */
        final String folder;
        Track(String uri, String name, String folder) { this.uri = uri; this.name = name; this.folder = folder; }
    }

    static final class Result {
        final List<Track> tracks; final String name; final boolean incomplete;
        Result(List<Track> tracks, String name, boolean incomplete) {
            ArrayList<Track> sorted = new ArrayList<>(tracks); sorted.sort(ORDER);
            this.tracks = sorted; this.name = name; this.incomplete = incomplete;
        }
    }
}
