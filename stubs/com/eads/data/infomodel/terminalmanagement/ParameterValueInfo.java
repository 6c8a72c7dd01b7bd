// Stand-in for the host program's info-model class, which no registry serves.
package com.eads.data.infomodel.terminalmanagement;

public class ParameterValueInfo extends ParameterIdentificationInfo {

    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
