/*
 * List row that pairs a display name with a zone; isSection always returns false, so it is never a
 * header.
 */
package uk.co.pelverex.heatapp.comms2;

import uk.co.pelverex.heatapp.comms.zone.Zone;

public class ZoneItem implements ListRow {
    public final String name;
    public Zone device;

    public ZoneItem(String name, Zone device) {
        this.name = name;
        this.device = device;
    }

    @Override
    public boolean isSection() {
        return false;
    }
}
