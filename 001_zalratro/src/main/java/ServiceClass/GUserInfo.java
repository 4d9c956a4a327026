/*
 * Holds a signed-in user's name parts, id, account type and whether the stored password is a hash,
 * with the integer id and the role list computed lazily.
 */
package ServiceClass;

import java.util.List;

public class GUserInfo
{
	public String   user_familyname = "";
	public String   user_firstname = "";
	public String   user_surname = "";
	public String   user_id = "-1";
	public int      user_type = FILE_USER;
	public boolean  hashedPassword = false; // пароль задан хэшем PasswordHash
	private Integer user_id_integer = null;
	public final static int FILE_USER = 0;
	public final static int DATABASE_USER = 1;
	public final static int BD_USER = DATABASE_USER;

	public Integer getIntegerId()
	{
		// Parsed once and cached, so later changes to user_id are not seen; a non-numeric id
		// throws NumberFormatException.
		if (user_id_integer == null)
			user_id_integer = new Integer(user_id);
		return user_id_integer;
	}

	//переменные и методы-геттеры для ролей пользователя
	String userName = null;
	GAreas manager = null;
	private List<String> roles = null;

	public List<String> roles()
	{
		// Roles are fetched only once manager and userName are set; until then null is returned,
		// and the lookup is retried on the next call.
		if (roles == null && manager != null && userName != null)
			roles = manager.getUserRoles(userName);
		return roles;
	}
}
