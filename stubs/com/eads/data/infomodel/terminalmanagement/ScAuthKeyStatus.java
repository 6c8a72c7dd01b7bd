// Stand-in for the host program's info-model class, which no registry serves.
package com.eads.data.infomodel.terminalmanagement;

public enum ScAuthKeyStatus {
    NOT_PROGRAMMED, TO_BE_PROGRAMMED, UNKNOWN, PROGRAMMED, ERROR
}
