// Stand-in for the Microsoft account (MSA) sign-in library's LiveStatus, which no registry serves:
// the state a sign-in or sign-out ends in.
package com.microsoft.services.msa;

public enum LiveStatus {
    CONNECTED,
    NOT_CONNECTED
}
