package com.quaderel.gzyydct.utilitis;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** The grids of the unit pages. The pages use only the GridView API on it. */
public class AutoRowHeightGridView extends GridView {
    public AutoRowHeightGridView(Context context) {
        super(context);
    }

    public AutoRowHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoRowHeightGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
