package com.cybetec.ui.container.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;

import com.cybetec.R;
import com.cybetec.calc.node.ui.UINodeMap;
import com.google.android.gms.maps.MapsInitializer;

/**
 * A map panel. Maps start through MapsInitializer; where the Maps service is missing (its
 * answer is not 0), the panel says that maps are not available.
 */
public class ViewMap extends AppCompatTextView {

    public ViewMap(Context context, UINodeMap node) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        if (MapsInitializer.initialize(context) != 0) {
            setText(R.string.maps_unavailable);
        }
    }
}
