package com.lanvino.common.util;

import java.util.regex.Pattern;

/**
 * Chooses the SIP stack's log lines that also go to the simplified client log: those that carry
 * a SIP request or response (its start line), so that the short log still shows registrations,
 * calls and their answers.
 */
public class SimplifiedLogFilter {

    private static final Pattern SIP_START_LINE = Pattern.compile(
            "^(?:(?:REGISTER|INVITE|ACK|BYE|CANCEL|OPTIONS|SUBSCRIBE|NOTIFY|MESSAGE|REFER|UPDATE|PRACK|INFO|PUBLISH) sips?:\\S+ SIP/2\\.0|SIP/2\\.0 \\d{3}\\b)",
            Pattern.MULTILINE);

    public static boolean filterPasses(String message) {
        return message != null && SIP_START_LINE.matcher(message).find();
    }
}
