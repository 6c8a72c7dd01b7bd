// Stand-in for the host program's info-model class, which no registry serves.
package com.eads.plugins;

public class Itsi {

    private final Long ssi;
    private final Short mnc;
    private final Short mcc;

    public Itsi(Long ssi, Short mnc, Short mcc) {
        this.ssi = ssi;
        this.mnc = mnc;
        this.mcc = mcc;
    }

    public String getSsi() {
        return String.valueOf(ssi);
    }

    public String getMnc() {
        return String.valueOf(mnc);
    }

    public String getMcc() {
        return String.valueOf(mcc);
    }
}
