package unnamed;

/** A label paired with an integer value. */
public final class LabeledValue
{
	public String label;
	public int value;

	public LabeledValue(String label, int value)
	{
		this.label = label;
		this.value = value;
	}
}
