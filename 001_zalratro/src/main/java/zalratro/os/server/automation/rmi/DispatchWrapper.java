package zalratro.os.server.automation.rmi;

import com.jacob.com.Dispatch;

import zalratro.utils.Utils;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class DispatchWrapper extends UnicastRemoteObject implements DispatchService {

	private static final long serialVersionUID = 1L;
	
	final Dispatch delegate;
	
	private DispatchWrapper( Dispatch delegate ) throws RemoteException
	{
		this.delegate = delegate;
	}
	
	public static DispatchService wrap( Dispatch dispatch )
	{
		if( dispatch == null )
			return null;
		try
		{
			return new DispatchWrapper( dispatch );
		}
		catch(Throwable t)
		{
			throw Utils.toRuntimeException( t );
		}
	}
	
	public static Dispatch unwrap( DispatchService service )
	{
		if( service == null )
			return null;
		return ( (DispatchWrapper)service).delegate;
	}
	
	public static Object[] unwrap( Object[] arr )
	{
		Object[] ret = new Object[ arr.length ];
		for( int i = 0; i < arr.length; i++ )
			ret[ i ] = unwrap( arr[ i ] );
		return ret;
	}
	
	public static Object unwrap( Object value )
	{
		if( value instanceof DispatchWrapper )
			return ( (DispatchWrapper)value ).delegate;
		if( value instanceof VariantWrapper )
			return ( (VariantWrapper)value ).delegate;
		return value;
	}
	public static VariantService invoke(DispatchService dispatchTarget, String name, int wFlags, Object[] oArg, int[] uArgErr) {
		return VariantWrapper.wrap( Dispatch.invoke( unwrap( dispatchTarget ), name, wFlags, unwrap( oArg ), uArgErr ) );
	}

	public static VariantService get(DispatchService dispatchTarget, String name) {
		return VariantWrapper.wrap( Dispatch.get( unwrap( dispatchTarget ), name) );
	}
	
	public static VariantService call(DispatchService dispatchTarget, String name, Object... attributes) {
		return VariantWrapper.wrap( Dispatch.callN( unwrap( dispatchTarget ), name, unwrap( attributes ) ) );
	}

	public static void put(DispatchService dispatchTarget, String name, Object val) {
		Dispatch.put( unwrap( dispatchTarget ), name, unwrap( val ) );
	}
}
