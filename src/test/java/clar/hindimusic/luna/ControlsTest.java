/*
 * Checks three library controls under Robolectric. It measures AspectRatioImageView inside
 * controls_example. It checks how ColumnGridLayoutManager turns a requested column count into a
 * span count for a given screen and list width. It also checks that CustomCheckboxPreference drops
 * the single-line title once bound. One activity is set up per test and serves as the context and
 * parent for every list and inflated view.
 */
package clar.hindimusic.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aspectRatioImageViewTakesHalfItsParentsWidthAtTheImagesRatio() {
        // controls_example is 320 px wide (mdpi); the image gets half of it at its 48x24 aspect
        View example = LayoutInflater.from(activity).inflate(R.layout.controls_example, new FrameLayout(activity), false);
        // AT_MOST 1000 in both directions leaves the 320 px layout to choose its own size.
        int atMost = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        example.measure(atMost, atMost);
        View image = example.findViewById(R.id.controls_example_image);
        // Worked numbers: half of 320 is 160 wide, and 160 × 24 / 48 gives 80 high.
        assertEquals(160, image.getMeasuredWidth());
        assertEquals(80, image.getMeasuredHeight());
    }

    /** A list with 4 columns asked for. */
    private RecyclerView listOfFourColumns() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new ColumnGridLayoutManager(activity, 4));
        return list;
    }

    /** Shows the list 1500 px wide: its span count once laid out. */
    private int spanCountShown(RecyclerView list) {
        // The list gets a fixed 1500 px width; idling runs the layout pass in which the manager
        // sets its span count.
        activity.setContentView(list, new ViewGroup.LayoutParams(1500, 100));
        shadowOf(Looper.getMainLooper()).idle();
        return ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1200dp-h800dp-mdpi")
    public void columnGridFitsColumnsToTheListOnATablet() {
        // 4 columns of the 1200 px screen are 300 px wide: the 1500 px list fits 5 of them
        RecyclerView list = listOfFourColumns();
        assertEquals(5, spanCountShown(list));

        // attached again, the list still fits the 4 columns asked for, not the 5 it was given
        activity.setContentView(new View(activity));
        assertEquals(5, spanCountShown(list));
    }

    /**
     * Under the default qualifiers the manager keeps the 4 columns asked for, even in a 1500 px
     * list.
     */
    @Test
    public void columnGridKeepsTheDesiredColumnsOnAPhone() {
        assertEquals(4, spanCountShown(listOfFourColumns()));
    }

    @Test
    public void customCheckboxPreferenceTitleIsMultiLineAfterBinding() {
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(new PreferenceManager(activity)
                .inflateFromResource(activity, R.xml.controls_example_prefs, null));
        // The holder is created for the first item's view type, and before binding the title is
        // single-line from its layout.
        PreferenceViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), adapter.getItemViewType(0));
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        assertTrue(title.isSingleLine());
        // Binding the first preference turns single-line off.
        adapter.onBindViewHolder(holder, 0);
        assertFalse(title.isSingleLine());
    }
}
