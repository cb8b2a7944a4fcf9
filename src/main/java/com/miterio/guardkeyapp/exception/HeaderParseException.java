/*
 * A checked exception that only passes its message on to Exception.
 */
package com.miterio.guardkeyapp.exception;

public class HeaderParseException extends Exception {
    public HeaderParseException(String msg) {
        super(msg);
    }
}
