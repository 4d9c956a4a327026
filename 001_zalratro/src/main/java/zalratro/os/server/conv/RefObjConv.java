package zalratro.os.server.conv;

import zalratro.os.server.InfoException;
import zalratro.os.server.RemoteRef;
import zalratro.os.server.SessionContext;
import zalratro.xml.xsd.TypeDesc;
import zalratro.xml.xsd.conv.IntConv;

/**
 * Для работы с объектами, представляющими удаленные объекты. Объект
 * передается как целочисленный описатель ссылки в сеансе.
 * 
 * Если ссылка имеется в сеансе, то она трансформируется в объект и
 * возвращается. В противном случае выбрасывается ошибка.
 */
public class RefObjConv extends IntConv {

	/**
	 * Метод получения текущей сессии
	 */
	public static interface GetSessionContext {
		SessionContext get();
	}

	private GetSessionContext getterSession;

	public RefObjConv(TypeDesc typeDesc, GetSessionContext getterSession) {
		super(typeDesc);
		this.getterSession = getterSession;
	}

	/**
	 * Возвращает удаленный объект
	 */
	public Object string2Java(String value) throws Exception {
		// Without a session getter there is nothing to resolve handles against, so this form
		// always throws.
		if (getterSession != null) {
			return string2Java(value, getterSession.get());
		}
		throw new Exception("Неверное использование объекта");
	}

	public Object string2Java(String value, SessionContext session) throws Exception {

		// A null value returns null before the session is used. Any other value needs a non-null
		// session.
		if (value == null) {
			return null;
		}

		int handle = 0;
		try {
			// The value must be a decimal int. Any parse failure, including an empty string,
			// becomes one generic exception.
			handle = new Integer(value).intValue();
		} catch (Exception e) {
			throw new Exception("Неверная запись описателя объекта");
		}

		RemoteRef rr = session.loadRef(handle);
		// A handle missing from the session is reported to the user as an InfoException.
		if (rr == null) {
			throw new InfoException("Сервер был перезагружен. Необходимо перезапустить приложение.");
		}
		return rr;
	}

	/**
	 * Формирует строковое представление ссылки
	 */
	public String java2String(Object obj) {
		// Written as the decimal handle, the same form string2Java parses. obj must be a
		// RemoteRef.
		return (new Integer( ((RemoteRef) obj).getHandle() )).toString();
	}

}
