/*
 * Tap callback of a PopMenuAction row, given the row's position and data.
 */
package com.taldatec.doctor.app.inter;

public interface PopActionClickListener {
    void onActionClick(int position, Object data);
}
