/*
 * Checks a user's login against the application's proguser table and then against LDAP or the
 * database, and afterwards reports that user's details for the open session. All the checking runs
 * in the constructor, in this order: normalize the name, resolve the schema, load the proguser row
 * with its e-mail channel, confirm the database login on MSSQL, then run testConnect. A bad name
 * or password ends in an InfoException that carries a generic message. getInfo also writes a
 * heartbeat to proguseractive on each call.
 */
package zalratro.os.server.rimpl;

import zalratro.db.AliasInfo;
import zalratro.db.NativeSQL;
import zalratro.os.GeliOSFace;
import zalratro.os.ServerContext;
import zalratro.os.server.InfoException;
import zalratro.os.server.rintf.Connect;
import zalratro.os.services.NotificationTask;
import zalratro.utils.SidManager;
import zalratro.utils.Utils;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseConnectImpl
        extends RemoteInterfaceImpl
        implements Closeable, Connect {
  private static final Logger logger = LoggerFactory.getLogger(BaseConnectImpl.class);
  
  protected final AliasInfo alias;
  protected final String userName;
  protected final String userPassword;
  protected final int proguser_id;
  protected final String proguser_fullname;
  protected final boolean proguser_domain;
  protected final String proguser_sid;
  protected final String proguser_email;
  protected final Hashtable<String, String> options;
  
  protected final NativeSQL nativeSQL;
  private final String currentSchema;
  /**
   * Picks how testConnect checks non-domain users: true opens a connection with the user's own
   * credentials, false uses the alias login from configuration.
   */
  private final boolean dbmsUser;

  public BaseConnectImpl(AliasInfo alias, String userName, String userPassword,
                         Hashtable<String, String> options, boolean dbmsUser)
      throws SQLException, InfoException {
    this.dbmsUser = dbmsUser;
    this.alias = alias;
    // Firebird names become upper case and MySQL names lower case, so "Ivanov" is stored as
    // "IVANOV" on Firebird and "ivanov" on MySQL.
    this.userName = alias.isFirebird()
                    ? userName.toUpperCase()
                    : (alias.isMySQL() ? userName.toLowerCase() : userName);
    this.userPassword = userPassword;
    this.options = options;
    nativeSQL = alias.getDriverInfo().getDriverType().getNativeSQL();
    {
      Connection c = alias.getConnection(true);
      try {
        // A configured schema wins, then "DBO" on MSSQL, then the driver's current schema; it must
        // be set before checkDomainColumn, which reads it.
        currentSchema = alias.getSchema() != null
                        ? alias.getSchema()
                        : alias.isMSSQL() ? "DBO" : nativeSQL.getCurrentSchema(c);
        // Without a proguser_domain column the query selects the constants 0 and '' instead, so
        // the row mapping below still finds both columns.
        boolean domainColumn = checkDomainColumn(c);
        // The LEFT JOIN keeps users who have no e-mail channel, and RTRIM lets space-padded stored
        // names match the bound name.
        PreparedStatement sql = c.prepareStatement(String.format(
            "SELECT PU.proguser_id,  PU.proguser_fullname,"
            + (domainColumn ? " PU.proguser_domain," : " 0 proguser_domain,")
            + (domainColumn ? " PU.proguser_sid," : " '' proguser_sid,")
            + "  PUC.ProgUserChannel_Address ProgUser_Email"
            + " FROM proguser PU "
            + " LEFT OUTER JOIN ProgUserChannel PUC ON PUC.ProgUser_id = PU.ProgUser_id "
            + "  AND PUC.ChannelNotification_id = " + NotificationTask.EMAIL_CAPCODE_ID
            + " WHERE %s=?",
            nativeSQL.RTRIM("PU.proguser_name")));
        try {
          sql.setString(1, userName);

          ResultSet rs = sql.executeQuery();
          try {
            // An unknown user gets the same message as a wrong password, and only the first
            // matching row is read.
            if (!rs.next()) {
              throw new InfoException("Неправильное имя пользователя или пароль.");
            }
            this.proguser_id = rs.getInt("proguser_id");
            this.proguser_fullname = Utils.trim(rs.getString("proguser_fullname"));
            // Any positive stored value counts as a domain account.
            this.proguser_domain = rs.getInt("proguser_domain") > 0;
            this.proguser_sid = rs.getString("proguser_sid");
            this.proguser_email = Utils.trim(rs.getString("proguser_email"));
          } finally {
            rs.close();
          }
        } finally {
          sql.close();
        }
        // Non-domain users must also exist as a database login, though isUserExists only checks
        // this on MSSQL.
        if (!proguser_domain) {

          if (!isUserExists(c, userName)) {
            throw new InfoException("Неправильное имя пользователя или пароль.");
          }
        }
      } finally {
        c.close();
      }
    }
    // Runs after the lookup connection is closed; its SQLException is wrapped so callers see an
    // InfoException.
    try {
      testConnect();
    } catch (SQLException ex) {
      throw new InfoException(ex);
    }
  }

  /**
   * Any metadata row for proguser.proguser_domain in the current schema counts as the column being
   * present.
   */
  private boolean checkDomainColumn(Connection c) throws SQLException {
    ResultSet rs = c.getMetaData().getColumns(null, currentSchema, "proguser", "proguser_domain");
    try {
      return rs.next();
    } finally {
      rs.close();
    }
  }
  
  /**
   * Returns true at once on anything but MSSQL; any failure, including SQL errors, is rethrown as
   * InfoException.
   */
  private boolean isUserExists(Connection connection, String userName)
          throws InfoException {
    try {
      if (!alias.isMSSQL()) {
        return true;
      }
      boolean next;
      PreparedStatement sql = connection.prepareStatement("select 0 from sysusers where name = ?");
      try {
        sql.setString(1, userName);
        ResultSet rs = sql.executeQuery();
        try {
          next = rs.next();
        } finally {
          rs.close();
        }
      } finally {
        sql.close();
      }
      return next;      
    } catch (Exception ex) {
      throw new InfoException(ex);
    }
  }

  public NativeSQL getNativeSQL() {
    return nativeSQL;
  }

  @Override
  public String getCurrentSchema() {
    return currentSchema;
  }

  /**
   * Domain accounts are checked by an LDAP bind and a SID comparison; other accounts by opening
   * and closing one database connection.
   */
  private void testConnect() throws SQLException {
    if (proguser_domain) {

      String ldap = alias.getLdapUrl();
      String dnsDomain = alias.getLdapDnsDomain();
      String distinguishedName = alias.getDistinguishedName();

      if (ldap == null) {
        throw new SQLException(
            "В настройках не указан адрес сервера LDAP. Обратитесь к администратору.");
      }
      if (dnsDomain == null) {
        throw new SQLException(
            "В настройках не указан адрес сервера домена. Обратитесь к администратору.");
      }

      // Rejected before binding, because an LDAP simple bind with an empty password can succeed
      // without checking credentials.
      if (userPassword == null || userPassword.isEmpty()) {
        throw new SQLException("Неправильное имя пользователя или пароль.");
      }

      try {
        Hashtable<String, String> env = new Hashtable<>();

        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

        env.put(Context.PROVIDER_URL, ldap);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, userName);
        env.put(Context.SECURITY_CREDENTIALS, userPassword);

        // Makes the directory return objectsid as raw bytes, which decodeSID then turns into text.
        env.put("java.naming.ldap.attributes.binary", "objectsid");
        DirContext ctx = new InitialDirContext(env);

        // The name must look like DOMAIN\account; only the part after the backslash is searched,
        // and a name without one fails at index 1 and ends in the catch below.
        byte[] buff = SidManager.findSIDbyUser(
                ctx, distinguishedName, dnsDomain,
                userName.split(Pattern.quote("\\"))[1]);

        if (buff == null ? true : buff.length <= 0) {
          logger.info(String.format("ldap auth error, userName = %s, objectSID not found", userName));
          throw new SQLException("SID пользователя не найден.");
        }

        String sid = SidManager.decodeSID(buff);

        // With SID loading on and no stored SID, the decoded SID is saved so later logins compare
        // against it; otherwise it must equal the stored SID exactly.
        if (getAliasInfo().getSidLoad() && (
                proguser_sid == null || proguser_sid.isEmpty())) {

          PreparedStatement sql = getConnection().prepareStatement(
                  String.format("UPDATE proguser SET proguser_sid=? WHERE proguser_id=%s", proguser_id));
          sql.setString(1, sid);
          try {
            sql.executeUpdate();
          } finally {
            sql.close();
          }

        } else if (!sid.equals(proguser_sid)) {
          logger.info(String.format("ldap auth error, userName = %s, SID = %s", userName, sid));
          throw new SQLException("Неправильное имя пользователя или пароль.");
        }

        ctx.close();
      } catch (Exception ex) {
        logger.info("ldap auth error, userName = " + userName);
        throw new SQLException("Неправильное имя пользователя или пароль.");
      }
    } else {
      if (dbmsUser) {
        alias.createConnection(userName, userPassword).close();
      } else {
        // The configured login is tested so a bad configuration gives its own message instead of
        // the wrong-password one.
        try {
          alias.createConnection(alias.getLogin(), alias.getPassword()).close();
        } catch (Exception ex) {
          throw new SQLException("При подключение к БД по "
                  + "логину и паролю из конфигурационного файла "
                  + "произошла ошибка.", ex);
        }
      }
    }
  }

  @Override
  public String getUserName() {
    return userName;
  }

  @Override
  public Integer getUserID() {
    return proguser_id;
  }

  @Override
  public String getUserFullName() {
    return proguser_fullname;
  }

  @Override
  public String getUserEmail() {
    return proguser_email;
  }

  @Override
  public String getAlias() {
    return alias.getName();
  }

  @Override
  public AliasInfo getAliasInfo() {
    return alias;
  }

  /**
   * Each option becomes "key" or "key=value" when the value is non-empty, e.g. {debug="",
   * lang="ru"} gives "debug" and "lang=ru", in Hashtable enumeration order.
   */
  @Override
  public String[] getOptions() {
    String ret[] = new String[options.size()];
    int i = 0;
    for (Enumeration<String> e = options.keys(); e.hasMoreElements();) {
      String key = e.nextElement();
      String value = options.get(key);
      String s = key;
      if (value.length() > 0) {
        s += "=" + value;
      }
      ret[i++] = s;
    }
    return ret;
  }

  @Override
  public void closeReference(int ref) {
    // Frees a reference the client held, through the shared context.
    context.removeRef(ref);
  }

  /**
   * Each part logs its own failure and is skipped, so callers always get a table, perhaps holding
   * only InactiveTimeout.
   */
  @Override
  public Hashtable<String, Object> getInfo() {
    Hashtable<String, Object> info = new Hashtable<>();
    info.put("InactiveTimeout", context.getInactiveTimeout());
    try {
      String serviceMessage = context.getServer()
              .getServerContext().getAttribute(ServerContext.SERVICE_MESSAGE_GUID);
      if (serviceMessage != null) {
        info.put("ServiceMessage", serviceMessage);
      }
    } catch (Exception ex) {
      logger.error("", ex);
    }
    // Each call also records the user as active, using a fresh connection that is closed
    // afterwards.
    try {
      Connection c = alias.getConnection(true);
      try {
        proguseractiveset(c);
      } finally {
        c.close();
      }
    } catch (Exception ex) {
      logger.error("", ex);
    }
    return info;
  }

  /**
   * Update first, and insert only when no row was changed, so a user has at most one heartbeat row
   * from this path.
   */
  private void proguseractiveset(Connection c)
      throws SQLException {
    if (!proguseractiveupd(c)) {
      proguseractiveins(c);
    }
  }

  private void proguseractiveins(Connection c)
          throws SQLException {
    PreparedStatement sql = c.prepareStatement(String.format(
        "INSERT INTO proguseractive (lastpingdatetime, proguser_id, pinginterval) VALUES "
        + "(%s,?,?)",
        nativeSQL.NOW()));
    try {
      sql.setInt(1, proguser_id);
      // Uses the same default interval as the update, so both paths store the same value.
      sql.setInt(2, GeliOSFace.DEFAULT_INACTIVE_INTERVAL);
      sql.executeUpdate();
    } finally {
      sql.close();
    }
  }

  private boolean proguseractiveupd(Connection c)
      throws SQLException {
    PreparedStatement sql = c.prepareStatement(String.format(
        "UPDATE proguseractive SET lastpingdatetime=%s, pinginterval=? "
        + "WHERE proguser_id=?",
        nativeSQL.NOW()));
    try {
      sql.setInt(1, GeliOSFace.DEFAULT_INACTIVE_INTERVAL);
      sql.setInt(2, proguser_id);
      // A count of zero means no row exists yet for this user, which sends proguseractiveset to
      // the insert.
      return sql.executeUpdate() > 0;
    } finally {
      sql.close();
    }
  }
}
