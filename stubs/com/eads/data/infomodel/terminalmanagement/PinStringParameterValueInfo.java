// Stand-in for the host program's info-model class, which no registry serves.
package com.eads.data.infomodel.terminalmanagement;

public class PinStringParameterValueInfo {

    private String value;

    private PinStatusInfo status;

    private PinResolveType resolveType;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public PinStatusInfo getStatus() {
        return status;
    }

    public void setStatus(PinStatusInfo status) {
        this.status = status;
    }

    public PinResolveType getResolveType() {
        return resolveType;
    }

    public void setResolveType(PinResolveType resolveType) {
        this.resolveType = resolveType;
    }
}
