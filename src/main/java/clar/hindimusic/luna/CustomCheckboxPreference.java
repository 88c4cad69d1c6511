/*
 * A checkbox preference whose title may wrap onto several lines, because the title view is changed
 * after the base class binds it.
 */
package clar.hindimusic.luna;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
  public CustomCheckboxPreference(Context context) {
    super(context);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder) {
    // The base binding runs first, so the single-line change made below is applied to the title
    // view after it is bound.
    super.onBindViewHolder(holder);

    // For a multi-line title, set the single line off in the holder.
    TextView title = (TextView)holder.findViewById(android.R.id.title);

    // If the layout has no view with the platform title id, the title is left as it is.
    if( title != null ){
      title.setSingleLine(false);
    }
  }
}
