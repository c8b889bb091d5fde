package jp.obretix.lab;

import android.content.ContentResolver;
import android.content.UriPermission;
import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowContentResolver;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Where Robolectric's shadows part from Android in ways the app relies on (robolectric.properties names them). */
public class AndroidShadows {
    /** Android hands out a copy of the persisted grants, where Robolectric's shadow hands out the list it changes. */
    @Implements(ContentResolver.class)
    public static class Grants extends ShadowContentResolver {
        @Implementation @Override protected List<UriPermission> getPersistedUriPermissions() {
            return new ArrayList<>(super.getPersistedUriPermissions());
        }
    }

    /**
     * Android's AudioTrack plays in time and takes no more than its buffer holds; Robolectric's takes everything
     * at once, so an endless source never lets the player's thread go. This one plays 16-bit PCM by the test clock.
     */
    @Implements(AudioTrack.class)
    public static class PacedTrack extends ShadowAudioTrack {
        @RealObject AudioTrack track;
        private long written, base, started = -1;

        private long played() {
            return started < 0 ? base : Math.min(written, base + (SystemClock.uptimeMillis() - started) * track.getSampleRate() / 1000);
        }

        @Implementation @Override protected void play() { base = played(); started = SystemClock.uptimeMillis(); super.play(); }

        @Implementation @Override protected void flush() { written = base = 0; started = started < 0 ? -1 : SystemClock.uptimeMillis(); super.flush(); }

        @Implementation @Override protected int getPlaybackHeadPosition() { return (int) played(); }

        @Implementation @Override protected int native_write_native_bytes(ByteBuffer buffer, int position, int size, int format, boolean blocking) {
            int frame = 2 * track.getChannelCount(), room = (int) (played() + track.getBufferSizeInFrames() - written) * frame;
            if (room <= 0) return 0;
            int bytes = super.native_write_native_bytes(buffer, position, Math.min(size, room), format, blocking);
            written += bytes / frame;
            return bytes;
        }
    }
}
