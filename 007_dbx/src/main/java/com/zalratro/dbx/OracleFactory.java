/*
 * Opens Oracle connections through an OracleDataSource, treating serverName as the JDBC URL. Null
 * or empty arguments fall back to the setter-configured fields, and getFactory returns this same
 * instance, so those defaults are shared by every caller of the locator.
 */
package com.zalratro.dbx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.pool.OracleDataSource;

public class OracleFactory implements FactoryLocator, ConnectionFactory{

    protected String serverName;
    protected String userName;
    protected String userPassword;

    @Override
    public ConnectionFactory getFactory() {
        return this;
    }

    @Override
    public ConnectHolder getConnection(String serverName_, String userName_, String userPassword_) {
        // Each argument is resolved independently, e.g. a null URL with user scott and password
        // tiger uses the stored URL but the given user and password.
        String serverName = (serverName_==null || serverName_.length()==0)?this.serverName:serverName_;
        String userName = (userName_==null || userName_.length()==0)?this.userName:userName_;
        String userPassword = (userPassword_==null || userPassword_.length()==0)?this.userPassword:userPassword_;
        try {
            // A new data source is configured from the resolved values on every call, so setter
            // changes take effect on the next connection.
            OracleDataSource os = new OracleDataSource();
            os.setURL(serverName);
            os.setUser(userName);
            os.setPassword(userPassword);
            Connection c = os.getConnection();
            ConnectHolder holder = new ConnectHolder();
            holder.setConnect(c);
            return holder;
        } catch (SQLException e) {
            // A SQLException is logged at SEVERE and turned into a null return instead of being
            // thrown, so callers must check for null.
            Logger.getLogger(OracleFactory.class.getName()).log(Level.SEVERE, "Cannot open database connection", e);
            return null;
        }
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }
}
