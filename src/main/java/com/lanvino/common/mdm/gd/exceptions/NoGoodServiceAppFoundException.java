package com.lanvino.common.mdm.gd.exceptions;

/**
 * No application offers the Good Dynamics (AppKinetics) service that was asked for.
 */
public class NoGoodServiceAppFoundException extends Exception {
    public NoGoodServiceAppFoundException(String service) {
        super("No application found for service " + service);
    }
}
