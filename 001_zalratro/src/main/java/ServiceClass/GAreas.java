/*
 * In-memory registry of users, passwords and user-role links, used for login and role checks. User
 * and role names are trimmed and upper-cased before every lookup, so matching ignores case. Roles
 * are kept in two mirrored maps, role to users and user to roles, which addRole and removeUser
 * update together. When a role lists the pseudo-user "*", "%" or "!", it applies to every known
 * user, to database users or to file users respectively.
 */
package ServiceClass;

import zalratro.utils.Base64;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class GAreas
{
	public void clear()
	{
		userPassword.clear();
		userInfo.clear();
		userGroups.clear();
		userRoles.clear();
	}
	
	/**
	 * The given GUserInfo is stamped with the normalized name and with this registry before it is
	 * stored.
	 */
	public void addUser(String user, String password, GUserInfo ui)
	{
		user=user.trim().toUpperCase();
		userPassword.put(user,(password!=null)?password.trim():null);
		ui.userName=user;
		ui.manager=this;
		userInfo.put(user,ui);
	}
	
	public void addRole(String role, String user)
	{
		role=role.trim().toUpperCase();
		user=user.trim().toUpperCase();
		
		List<String> users=userGroups.get(role);
		if(users==null)
		{
			users=new Vector<>();
			userGroups.put(role,users);
		}
		if(!users.contains(user))
			users.add(user);
		
		List<String> roles=userRoles.get(user);
		if(roles==null)
		{
			roles=new Vector<>();
			userRoles.put(user,roles);
		}
		if(!roles.contains(role))
			roles.add(role);
	}
	
	// RO
	List<String> getUserRoles(String user)
	{
		// Gathers the user's own roles. Only for a known user does it add the roles granted to
		// "*", and to "%" or "!" by user type; a role reached both ways appears twice.
		user=user.trim().toUpperCase();
		List<String> ret=new ArrayList<>();
		addRolesToList(user,ret);
		GUserInfo ui=userInfo.get(user);
		if(ui!=null)
		{
			addRolesToList("*",ret);
			if(ui.user_type==GUserInfo.DATABASE_USER)
				addRolesToList("%",ret);
			else
			if(ui.user_type==GUserInfo.FILE_USER)
				addRolesToList("!",ret);
		}
		return Collections.unmodifiableList(ret);
	}
	
	private void addRolesToList(String user, List<String> list)
	{
		List<String> tmp=userRoles.get(user.trim());
		if(tmp!=null)
			list.addAll(tmp);
	}
	
	public void addUser(String user, String password, String roles, GUserInfo ui)
	{
		addUser(user,password,ui);
		// roles is a comma-separated list, so "admin, editor" adds ADMIN and EDITOR.
		StringTokenizer st=new StringTokenizer(roles,",");
		while(st.hasMoreTokens())
			addRole(st.nextToken().trim(),user);
	}
	
	public void updateUser(String user, String password, String roles, GUserInfo ui)
	{
		// Removing first drops all previous roles, so the new list replaces the old one rather
		// than extending it.
		removeUser(user);
		addUser(user,password,ui);
		
		StringTokenizer st=new StringTokenizer(roles,",");
		while(st.hasMoreTokens())
			addRole(st.nextToken().trim(),user);
	}
	
	public void removeUser(String user)
	{
		user=user.trim().toUpperCase();
		
		userInfo.remove(user);
		userPassword.remove(user);
		userRoles.remove(user);
		
		// Iterating a Hashtable view needs the table's lock to avoid concurrent modification; a
		// role left with no users keeps an empty list.
		synchronized(userGroups)
		{
			Iterator<List<String>> i=userGroups.values().iterator();
			while(i.hasNext())
			{
				List<String> users=i.next();
				users.remove(user);
			}
		}
	}
	
	public GUserInfo getUserInfo(String user)
	{
		GUserInfo ui=userInfo.get(user.trim().toUpperCase());
		if(ui!=null)
		{
			ui.userName=user.trim().toUpperCase();
			ui.manager=this;
		}
		return ui;
	}
	
	public boolean checkPassword(String user, String password)
	{
		if(user==null || password==null)
			return false;
		user=user.trim().toUpperCase();
		String stored=userPassword.get(user);
		GUserInfo ui=userInfo.get(user);
		// пароли пользователей из proguser хранятся хэшем (как в ConnectionManagerImpl)
		if(ui!=null && ui.hashedPassword && stored!=null)
			return new PasswordHash(16, 128).checkPassword(password, stored);
		return password.equals(stored);
	}
	
	public boolean isBasicAuthorizationValid(String /* RO */ auth)
		throws Exception
	{
		// имя пользователя - без учета регистра, как при входе формой
		String[] tmp=new String(Base64.decode(auth),"Cp1251").split(":",2);
		return tmp.length==2 && checkPassword(tmp[0],tmp[1]);
	}
	
	public boolean userInRole(String user, Collection<String> roles)
	{
		Iterator<String> i=roles.iterator();
		while(i.hasNext())
		{
			String role=i.next();
			if(userInRole(user,role))
				return true;
		}
		return false;
	}
	
	public boolean userInRole(String user, String role)
	{
		role=role.trim().toUpperCase();
		user=user.trim().toUpperCase();
		List<String> users=userGroups.get(role);
		if(users==null)
			return false;
			
		GUserInfo ui=userInfo.get(user);
		if(ui==null)
			return false;
		
		if(users.contains("*"))
			return true;
		
		if(users.contains("%") && ui.user_type==GUserInfo.DATABASE_USER)
			return true;

		if(users.contains("!") && ui.user_type==GUserInfo.FILE_USER)
			return true;
		
		return users.contains(user);
	}

	private Map<String, String> userPassword=new Hashtable<>();
	private Map<String, GUserInfo> userInfo=new Hashtable<>();
	private Map<String, List<String>> userGroups=new Hashtable<>(); // role->Vector(user)
	private Map<String, List<String>> userRoles=new Hashtable<>(); // user->Vector(role)
	
}
