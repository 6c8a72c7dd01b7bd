// Stand-in for the host program's info-model class, which no registry serves.
package com.eads.data.infomodel.terminalmanagement;

public class KParameterValueInfo {

    private byte[] key;

    private SecKeyFormatType keyEnc;

    private KKeyStatus status;

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public SecKeyFormatType getKeyEnc() {
        return keyEnc;
    }

    public void setKeyEnc(SecKeyFormatType keyEnc) {
        this.keyEnc = keyEnc;
    }

    public KKeyStatus getStatus() {
        return status;
    }

    public void setStatus(KKeyStatus status) {
        this.status = status;
    }
}
