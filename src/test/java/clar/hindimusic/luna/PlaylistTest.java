/*
 * Checks how Playlist picks the next and previous index under each repeat mode, and under shuffle,
 * on the app's sample playlist. The tests assume that playlist holds four tracks, indices 0 to 3.
 * advance and previous return -1 when there is no track to move to.
 */
package clar.hindimusic.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Shuffle and repeat rules of Playlist.advance / previous at the ends of the sample playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final Playlist.AdvanceReason COMPLETED = Playlist.AdvanceReason.TRACK_COMPLETED;

    /**
     * The modes are set on the expander's fields before build(), so the Playlist that build()
     * returns starts with them.
     */
    private static Playlist sample(Playlist.RepeatMode repeatMode, Playlist.ShuffleMode shuffleMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication())
                .withResources(RuntimeEnvironment.getApplication(), R.array.Audio528079_track_files,
                        R.array.Audio528079_track_titles, R.array.Audio528079_track_descriptions,
                        R.array.Audio528079_track_types);
        expander.repeatMode = repeatMode;
        expander.shuffleMode = shuffleMode;
        return expander.build();
    }

    @Test
    public void repeatOffStopsAtBothEnds() {
        Playlist playlist = sample(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // With repeat OFF, stepping back from index 0 gives -1 and the current index stays at 0.
        assertEquals(-1, playlist.previous());
        assertEquals(0, playlist.currentIndex());
        playlist.setCurrentIndex(3);
        // Index 3 is the last track, so a completed track there has no successor: -1, and the
        // index is unchanged.
        assertEquals(-1, playlist.advance(COMPLETED));
        assertEquals(3, playlist.currentIndex());
    }

    @Test
    public void repeatOneReplaysACompletedTrackButNextMovesOn() {
        Playlist playlist = sample(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        playlist.setCurrentIndex(2);
        // ONE_TRACK replays only after TRACK_COMPLETED (2 stays 2). A MANUAL advance moves on to
        // 3, and from the last index it gives -1 rather than wrapping.
        assertEquals(2, playlist.advance(COMPLETED));
        assertEquals(3, playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void repeatAllWrapsAtBothEnds() {
        Playlist playlist = sample(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        playlist.setCurrentIndex(3);
        // ALL_TRACKS wraps both ways: from 3 forward to 0, then from 0 back to 3.
        assertEquals(0, playlist.advance(COMPLETED));
        assertEquals(3, playlist.previous());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOneThenStops() {
        Playlist playlist = sample(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        // The shuffled order is expected to start at the current track, so index 2 is counted as
        // already played.
        List<Integer> played = new ArrayList<>(Arrays.asList(2));
        for (int index = playlist.advance(COMPLETED); index != -1; index = playlist.advance(COMPLETED)) {
            played.add(index);
        }
        // Four entries and four distinct values mean each track came exactly once before advance
        // returned -1.
        assertEquals(4, played.size());
        assertEquals(4, new HashSet<>(played).size());
        // A -1 leaves the current index on the last track played. previous then steps back through
        // the shuffled order, not to the index minus one.
        assertEquals(played.get(3).intValue(), playlist.currentIndex());
        assertEquals(played.get(2).intValue(), playlist.previous());
    }

    @Test
    public void aPlaylistWithNetworkTracksNeedsRefresh() {
        // True for the sample arrays, whose types include a live entry.
        assertTrue(Playlist.needsRefresh(RuntimeEnvironment.getApplication(),
                R.array.Audio528079_track_types, R.array.Audio528079_track_files));
    }
}
