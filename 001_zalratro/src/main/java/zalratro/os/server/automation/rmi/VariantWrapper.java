package zalratro.os.server.automation.rmi;

import com.jacob.com.Variant;

public class VariantWrapper implements VariantService {

	final Variant delegate;
	
	private VariantWrapper( Variant delegate )
	{
		this.delegate = delegate;
	}
	
	public static VariantService wrap( Variant variant )
	{
		if( variant == null )
			return null;
		return new VariantWrapper( variant );
	}
	
	public static Variant unwrap( VariantService service )
	{
		if( service == null )
			return null;
		return ( (VariantWrapper)service).delegate;
	}

	@Override
	public DispatchService getDispatch() throws Exception {
		return DispatchWrapper.wrap( delegate.getDispatch() );
	}

	@Override
	public String getString() throws Exception {
		return delegate.getString();
	}

	@Override
	public DispatchService toDispatch() {
		return DispatchWrapper.wrap( delegate.toDispatch() );
	}

	@Override
	public int getInt() {
		return delegate.getInt();
	}
	
	@Override
	public short getvt() throws Exception {
		return delegate.getvt();
	}

	@Override
	public boolean isNull() throws Exception {
		return delegate.isNull();
	}

	@Override
	public byte getByte() throws Exception {
		return delegate.getByte();
	}

	@Override
	public double getDouble() throws Exception {
		return delegate.getDouble();
	}

}
