package uk.co.pelverex.heatapp.comms2;

/**
 * Immutable single-value row that is always enabled.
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
	public boolean isEnabled() {
		return true;
	}
	
    public String getValue()
    {
        return value;
    }
}
