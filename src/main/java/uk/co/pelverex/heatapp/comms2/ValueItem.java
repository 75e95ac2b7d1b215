/*
 * Holds one final string as a ListRow entry whose isSection check always returns true.
 */
package uk.co.pelverex.heatapp.comms2;

/**
 * Immutable single-value row: a section header.
 */
public class ValueItem implements ListRow
{
    private final String value;

    public ValueItem(String value)
    {
        super();
        this.value = value;
    }

	@Override
	public boolean isSection() {
		return true;
	}
	
    public String getValue()
    {
        return value;
    }
}
