/*
 * Defines how callers obtain a wrapped database connection from a server, user and password.
 */
package com.zalratro.dbx;

public interface ConnectionFactory {
    public ConnectHolder getConnection(String serverName, String userName, String userPassword);
}
