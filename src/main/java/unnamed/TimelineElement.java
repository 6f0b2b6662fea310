package unnamed;

/**
 * One segment of a DASH segment timeline: its start time in timescale units.
 */
public final class TimelineElement {
    public final long startTime;

    public TimelineElement(long startTime) {
        this.startTime = startTime;
    }
}
