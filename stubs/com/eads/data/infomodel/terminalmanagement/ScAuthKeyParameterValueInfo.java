// Stand-in for the host program's info-model class, which no registry serves.
package com.eads.data.infomodel.terminalmanagement;

public class ScAuthKeyParameterValueInfo {

    private ScAuthKeyStatus status;

    private ScAuthKeyEncryptionType encryptionType;

    private byte[] key;

    private int teiFormat;

    private int keyId;

    private String label;

    private String keyCardId;

    public ScAuthKeyStatus getStatus() {
        return status;
    }

    public void setStatus(ScAuthKeyStatus status) {
        this.status = status;
    }

    public ScAuthKeyEncryptionType getEncryptionType() {
        return encryptionType;
    }

    public void setEncryptionType(ScAuthKeyEncryptionType encryptionType) {
        this.encryptionType = encryptionType;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public int getTeiFormat() {
        return teiFormat;
    }

    public void setTeiFormat(int teiFormat) {
        this.teiFormat = teiFormat;
    }

    public int getKeyId() {
        return keyId;
    }

    public void setKeyId(int keyId) {
        this.keyId = keyId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getKeyCardId() {
        return keyCardId;
    }

    public void setKeyCardId(String keyCardId) {
        this.keyCardId = keyCardId;
    }
}
