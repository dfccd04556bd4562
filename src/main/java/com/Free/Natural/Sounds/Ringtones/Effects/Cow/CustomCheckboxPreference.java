/*
 * Lets the support-library checkbox preference show a title over several lines. Each constructor
 * passes its arguments to the parent unchanged; after the parent binds the row, the title view,
 * found by the platform title id, is set to wrap.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cow;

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

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }


    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The parent must bind first, so the title text is already set when its line mode changes.
        super.onBindViewHolder(holder);
        final TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        // A layout without the platform title id yields null, and the row is then left as the
        // parent bound it.
        if (titleView != null) {
            titleView.setSingleLine(false);

        }
    }
}
