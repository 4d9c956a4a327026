package com.zalratro.dbx;

import java.sql.Connection;

/**
 * Соединение с базой данных, его имя и тип СУБД
 */
public class ConnectHolder {
    private Connection connect;
    private String name;
    private String dbType;

    public Connection getConnect() {
        return connect;
    }

    public void setConnect(Connection connect) {
        this.connect = connect;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }
}
