/*
 * Two process-wide static int counters, zero until some caller changes them.
 */
package app.core;

public class WebCounters {
    public static int pageCount;
    public static int loadCount;
}
