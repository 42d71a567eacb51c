package com.taldatec.doctor.app;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** For the tests: a row of a list, laid out. */
public class Rows {

    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
