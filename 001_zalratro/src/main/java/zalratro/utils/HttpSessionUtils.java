package zalratro.utils;

import java.util.Hashtable;

import javax.servlet.http.HttpSession;

import ServiceClass.GUserInfo;

public class HttpSessionUtils {
	private static final String PROPERTIES = "properties";

	/** Глобальные свойства сессии (создаются при первом обращении). */
	@SuppressWarnings("unchecked")
	public static Hashtable<String, String> getProperties(HttpSession session) {
		Hashtable<String, String> p = (Hashtable<String, String>) session.getAttribute(PROPERTIES);
		if (p == null)
			session.setAttribute(PROPERTIES, p = new Hashtable<String, String>());
		return p;
	}

	/** Пользователь, вошедший в сессию (см. GResourceLocator.getResource). */
	public static GUserInfo getUserInfo(HttpSession session) {
		return (GUserInfo) session.getAttribute("userInfo");
	}
}
