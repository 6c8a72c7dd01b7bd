// Stand-in for the host program's info-model class, which no registry serves.
package com.eads.data.infomodel.terminalmanagement;

public class ItsiParameterValueInfo {

    private int mcc;

    private int mnc;

    private long ssi;

    private ItsiParameterValueStatusInfo parameterValueStatus;

    private ItsiResolveType resolveType;

    public int getMcc() {
        return mcc;
    }

    public void setMcc(int mcc) {
        this.mcc = mcc;
    }

    public int getMnc() {
        return mnc;
    }

    public void setMnc(int mnc) {
        this.mnc = mnc;
    }

    public long getSsi() {
        return ssi;
    }

    public void setSsi(long ssi) {
        this.ssi = ssi;
    }

    public ItsiParameterValueStatusInfo getParameterValueStatus() {
        return parameterValueStatus;
    }

    public void setParameterValueStatus(ItsiParameterValueStatusInfo parameterValueStatus) {
        this.parameterValueStatus = parameterValueStatus;
    }

    public ItsiResolveType getResolveType() {
        return resolveType;
    }

    public void setResolveType(ItsiResolveType resolveType) {
        this.resolveType = resolveType;
    }
}
