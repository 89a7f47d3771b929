/*
 * Holds one Hls value and a list of Progressive values behind plain getters and setters; both stay
 * null until set.
 */
package com.test.test.helper.vo.v;

import java.util.List;

public class Files {

    private Hls hls;
    private List<Progressive> progressive;

    public Hls getHls() {
        return hls;
    }

    public List<Progressive> getProgressive() {
        return progressive;
    }

    public void setHls(Hls hls) {
        this.hls = hls;
    }

    public void setProgressive(List<Progressive> progressive) {
        this.progressive = progressive;
    }
}
