// Stand-in for the host program's info-model class, which no registry serves.
package com.eads.plugins.events;

public enum ParameterResult {
    UNDEFINED, FAILED, SUCCEEDED
}
