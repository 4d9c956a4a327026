package zalratro.utils;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/** SID пользователя Active Directory (атрибут objectSid).
 */
public class SidManager {
	/** objectSid пользователя userName@dnsDomain в поддереве distinguishedName
	 * (пустое - корень, указанный в адресе LDAP); null, если не найден.
	 * Атрибут должен быть объявлен двоичным (java.naming.ldap.attributes.binary).
	 */
	public static byte[] findSIDbyUser(DirContext ctx, String distinguishedName, String dnsDomain, String userName) throws Exception {
		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		sc.setReturningAttributes(new String[] {"objectSid"});
		NamingEnumeration<SearchResult> res = ctx.search(distinguishedName != null ? distinguishedName : "",
				"(&(objectClass=user)(userPrincipalName={0}))", new Object[] {userName + "@" + dnsDomain}, sc);
		try {
			Attribute a = res.hasMore() ? res.next().getAttributes().get("objectSid") : null;
			return a != null ? (byte[]) a.get() : null;
		} finally {
			res.close();
		}
	}

	/** Двоичный SID в строку вида S-1-5-21-...: ревизия, 48-битный источник (big-endian),
	 * подчинённые коды по 32 бита (little-endian).
	 */
	public static String decodeSID(byte[] sid) {
		StringBuilder s = new StringBuilder("S-").append(sid[0] & 0xFF);
		long authority = 0;
		for (int i = 2; i < 8; i++)
			authority = (authority << 8) | (sid[i] & 0xFF);
		s.append('-').append(authority);
		for (int k = 0; k < (sid[1] & 0xFF); k++) {
			long sub = 0;
			for (int i = 3; i >= 0; i--)
				sub = (sub << 8) | (sid[8 + 4 * k + i] & 0xFF);
			s.append('-').append(sub);
		}
		return s.toString();
	}
}
