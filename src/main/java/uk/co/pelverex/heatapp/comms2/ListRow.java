package uk.co.pelverex.heatapp.comms2;

/**
 * A list entry that reports whether it is a section header.
 */
public interface ListRow {
    boolean isSection();
}
