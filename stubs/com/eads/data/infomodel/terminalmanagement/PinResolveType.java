// Stand-in for the host program's info-model class, which no registry serves.
package com.eads.data.infomodel.terminalmanagement;

public enum PinResolveType {
    MANUAL, NO_CHANGE
}
