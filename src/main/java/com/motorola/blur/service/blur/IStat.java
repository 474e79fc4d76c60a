package com.motorola.blur.service.blur;

/**
 * A running statistic that the core service lists in its stats report.
 */
public interface IStat {
    /** One report line, with the time first when dateFirst; null when there is nothing to report. */
    String report(boolean dateFirst);
}
