package ServiceClass;

/**
 * Базовый класс генератора XML, знающий свой ресурс-владелец
 */
public abstract class GAbstractXMLGenerator implements XMLGenerator
{
	/** псевдоним ресурса */
	protected String location;
	private GResource owner;

	public void setLocation(String location)
	{
		this.location = location;
	}

	public GResource getOwner()
	{
		return owner;
	}

	public void setOwner(GResource owner)
	{
		this.owner = owner;
	}
}
