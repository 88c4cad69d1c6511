package clar.hindimusic.luna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The example of the library controls: res/layout/controls_example.xml (AspectRatioImageView and
 * a RecyclerView in a ColumnGridLayoutManager) showing res/xml/controls_example_prefs.xml
 * (CustomCheckboxPreference), under Robolectric with native graphics, so that text is laid out as
 * on a device. Not in the default test run (no "Test" suffix); run it with
 * mvn -q test -Dtest=ControlsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.controls_example);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.controls_example_list);
        // Two columns asked for; the printed span count shows what the manager settled on.
        ColumnGridLayoutManager columns = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(columns);
        list.setAdapter(new PreferenceGroupAdapter(new PreferenceManager(activity)
                .inflateFromResource(activity, R.xml.controls_example_prefs, null)));
        // Runs the layout pass. Before it, the list has no children and the image has no measured
        // size.
        shadowOf(Looper.getMainLooper()).idle();

        View image = activity.findViewById(R.id.controls_example_image);
        // The first item is the CustomCheckboxPreference row; its title is what the multi-line
        // check in ControlsTest reads.
        TextView title = (TextView) list.getChildAt(0).findViewById(android.R.id.title);
        // Printed rather than asserted, because the values depend on native text layout.
        System.out.println("AspectRatioImageView: " + image.getMeasuredWidth() + "x" + image.getMeasuredHeight() + " px");
        System.out.println("ColumnGridLayoutManager: " + columns.getSpanCount() + " columns");
        System.out.println("CustomCheckboxPreference title: " + (title.isSingleLine() ? "single line" : "multi-line")
                + ", " + title.getLineCount() + " lines: " + title.getText());
    }
}
