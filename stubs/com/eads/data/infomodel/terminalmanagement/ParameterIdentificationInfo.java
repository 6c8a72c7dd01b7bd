// Stand-in for the host program's info-model class, which no registry serves.
package com.eads.data.infomodel.terminalmanagement;

public class ParameterIdentificationInfo {

    private String naturalId;

    private String parameterId;

    public String getNaturalId() {
        return naturalId;
    }

    public void setNaturalId(String naturalId) {
        this.naturalId = naturalId;
    }

    public String getParameterId() {
        return parameterId;
    }

    public void setParameterId(String parameterId) {
        this.parameterId = parameterId;
    }
}
