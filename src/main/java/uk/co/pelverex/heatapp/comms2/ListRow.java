package uk.co.pelverex.heatapp.comms2;

/**
 * A list entry that reports whether it is enabled.
 */
public interface ListRow {
    boolean isEnabled();
}
