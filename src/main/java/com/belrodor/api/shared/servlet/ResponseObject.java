/*
 * Serves as a common base class that supplies the ErrorCode enum used by the response objects
 * here.
 */
package com.belrodor.api.shared.servlet;

public class ResponseObject {

    public enum ErrorCode {
        NONE,
        NOID,
        NOKEY,
        GET,
        INVALID,
        EXCEPTION,
        NOBULLETIN,
        NOPERMISSION,
        NOCALENDAR
    }
}
