/*
 * A ListPreference that shows the label of its chosen entry inside its own row. It adds a widget
 * layout and fills that layout's valueView text on each bind.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.b0ne.android.apps.beeter.R;

/**
 * ListPreference to show ValueText
 */
public class ParamReadableListPreference extends ListPreference {

    @TargetApi(21)
    public ParamReadableListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @TargetApi(21)
    public ParamReadableListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ParamReadableListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParamReadableListPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The widget layout has to be set before super.onCreateView inflates the row, because the
        // base class inflates it into the widget frame at that point.
        setWidgetLayoutResource(R.layout.param_readable_list_preference);

        return super.onCreateView(parent);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        TextView valueText = (TextView) view.findViewById(R.id.valueView);
        // getEntry maps the stored value to its display label. It gives null when no value is set
        // or the value matches no entry, and TextView shows null as empty text.
        valueText.setText(getEntry());
    }
}
