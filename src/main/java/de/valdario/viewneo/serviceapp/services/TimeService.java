package de.valdario.viewneo.serviceapp.services;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Local date and time, formatted and parsed by joda-time patterns.
 */
public class TimeService {
    public String getCurrentSystemDateTimeFormatted(String pattern) {
        return LocalDateTime.now().toString(pattern);
    }

    /**
     * Throws IllegalArgumentException when the text does not match the pattern.
     */
    public LocalDateTime getLocalDateTime(String text, String pattern) {
        return DateTimeFormat.forPattern(pattern).parseLocalDateTime(text);
    }
}
