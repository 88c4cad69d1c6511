/*
 * Runs the app once as a user would see it and prints what is on screen. It starts
 * ShoutcastStandIn on stubs/media and makes every media file report 3 s, then launches Audio528079
 * through AppHost. It prints the toolbar title, the list rows, the track title and whether each
 * control can be used, then saves the drawn window as a PNG. The server is stopped in finally,
 * whatever happens.
 */
package clar.hindimusic.luna;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app in its host (README): the stand-in server of stubs/ on 127.0.0.1, then the real
 * Audio528079 under Robolectric, and prints what the screen shows. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        // The port comes from the shoutcast.port system property, with 8765 when it is unset.
        ShoutcastStandIn server = new ShoutcastStandIn(new File("stubs/media"), Integer.getInteger("shoutcast.port", 8765));
        server.start();
        // the host's decoder: every sample track lasts 3 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        try {
            AppHost host = new AppHost();
            Audio528079 activity = host.launch().get();
            System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // Only rows the RecyclerView has laid out as children are printed, not the whole
            // playlist.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("Row " + i + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
            }
            System.out.println("Track: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
            for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle,
                    R.id.indicator_repeat, R.id.seekbar}) {
                View v = activity.findViewById(id);
                // A control counts as enabled only when it is both shown (it and its ancestors
                // visible) and enabled.
                System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                        + (v.isShown() && v.isEnabled() ? "enabled" : "not enabled"));
            }
            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; a zero width or height makes
            // createBitmap throw. NATIVE graphics mode lets draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and FileOutputStream throws if target
            // does not exist.
            File png = new File("target/app-window.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window: " + png);
        }
        finally {
            server.stop();
        }
    }
}
