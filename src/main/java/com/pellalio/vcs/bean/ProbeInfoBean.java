/*
 * Public-field record of one network probe's measurements and its ProbeNetLevel grade.
 */
package com.pellalio.vcs.bean;

import com.pellalio.vcs.menu.ProbeNetLevel;

public class ProbeInfoBean {
    public int lost;
    public long recv;
    public long speed;
    public int delay;
    public int miss;
    public ProbeNetLevel probeNetLevel;
}
