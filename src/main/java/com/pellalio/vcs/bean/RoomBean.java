/*
 * Serializable room holder that carries only the share mode, which defaults to 0.
 */
package com.pellalio.vcs.bean;

import java.io.Serializable;

public class RoomBean implements Serializable {
    private int shared = 0;

    public int getShared() {
        return shared;
    }

    public void setShared(int shared) {
        this.shared = shared;
    }
}
