// Stand-in for the host program's info-model class, which no registry serves.
package com.eads.plugins;

import java.util.LinkedHashMap;
import java.util.Map;

public class TerminalBasicInfo {

    private String uniqueId;
    private String terminalType;
    private final Map<String, String> swVersionsMap = new LinkedHashMap<String, String>();
    private String primarySoftwareFeatureKey;
    private Itsi itsi;

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

    public Map<String, String> getSwVersionsMap() {
        return swVersionsMap;
    }

    public void setSwVersion(String name, String version) {
        swVersionsMap.put(name, version);
    }

    public String getPrimarySoftwareFeatureKey() {
        return primarySoftwareFeatureKey;
    }

    public void setPrimarySoftwareFeatureKey(String primarySoftwareFeatureKey) {
        this.primarySoftwareFeatureKey = primarySoftwareFeatureKey;
    }

    public Itsi getItsi() {
        return itsi;
    }

    public void setItsi(Itsi itsi) {
        this.itsi = itsi;
    }
}
