// Stand-in for the host program's info-model class, which no registry serves.
package com.eads.data.infomodel.terminalmanagement;

public enum ScAuthKeyEncryptionType {
    PC_SEC_ENCRYPTION, SC_SEC_ENCRYPTION, UNKNOWN
}
