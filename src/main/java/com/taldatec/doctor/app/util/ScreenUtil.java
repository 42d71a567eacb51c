package com.taldatec.doctor.app.util;

import com.taldatec.doctor.app.base.MyApplication;

public class ScreenUtil {

    /**
     * dp to pixels at the density of this screen, rounded.
     */
    public static int dip2px(float dpValue) {
        float scale = MyApplication.context().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
