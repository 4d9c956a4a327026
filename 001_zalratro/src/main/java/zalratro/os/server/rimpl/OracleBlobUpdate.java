/*
 * Takes an SQL statement of the form UPDATE table SET field = function() WHERE key = integer
 * RETURNING field INTO :param, and keeps the table, BLOB field, key field and key value. It then
 * stores bytes in that BLOB through JDBC. update first sets the field to Oracle's empty_blob(),
 * then selects the row FOR UPDATE and writes into the returned locator.
 */
package zalratro.os.server.rimpl;

import biz.zalratro.sql.Scanner;
import biz.zalratro.sql.Tokens;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class OracleBlobUpdate {
	private final Scanner s;
	private String tableName;
	private String blobFieldName;
	private String pkFieldName;
	private int pk;
	
	/**
	 * Parsing happens in the constructor, so a malformed statement fails here with an
	 * SQLException. For example, "UPDATE docs SET body=empty_blob() WHERE id=7 RETURNING body INTO
	 * :1" yields table docs, field body, key field id and key 7.
	 */
	public OracleBlobUpdate(String sql) throws SQLException{
		s = new Scanner(sql);
		parse();
	}

	public int update(Connection connection, byte[] bytes) throws SQLException, IOException {
		PreparedStatement sql=connection.prepareStatement(
				"UPDATE "+tableName+" SET "+blobFieldName+"=empty_blob() WHERE "+pkFieldName+"=?");
		int count;
		try {
			sql.setInt(1, pk);
			count=sql.executeUpdate();
		} finally {
			sql.close();
		}

		// The BLOB is written only when the update matched a row and bytes are given; null bytes
		// leave the BLOB empty. The update count is returned either way.
		if (count>0 && bytes!=null) {
			sql=connection.prepareStatement(
					"SELECT "+blobFieldName+" FROM "+tableName+" WHERE "+pkFieldName+"=? FOR UPDATE");
			try {
				sql.setInt(1, pk);
				ResultSet rs=sql.executeQuery();
				try {
					while (rs.next()) {
						Blob blob=rs.getBlob(1);
						OutputStream out=blob.setBinaryStream(1L);
						try {
							out.write(bytes);
						} finally {
							out.close();
						}
					}
				} finally {
					rs.close();
				}
			} finally {
				sql.close();
			}
		}
		return count;
	}

	private void parse() throws SQLException {
		accept(Tokens.UPDATE);
		tableName=accept(Tokens.IDENTIFIER);
		accept(Tokens.SET);
		blobFieldName=accept(Tokens.IDENTIFIER);
		accept(Tokens.EQ);
		parseEmptyBlobFunctionCall();
		accept(Tokens.WHERE);
		pkFieldName=accept(Tokens.IDENTIFIER);
		accept(Tokens.EQ);
		// A literal outside the int range throws NumberFormatException, not SQLException.
		pk=Integer.parseInt(accept(Tokens.INTLITERAL));
		accept(Tokens.RETURNING);
		parseBlobFieldName();
		accept(Tokens.INTO);
		parseParam();
	}

	private void parseParam() throws SQLException {
		accept(Tokens.COLON);
		if (s.token()!=Tokens.INTLITERAL && s.token()!=Tokens.IDENTIFIER) 
			throw new SQLException(
				"ошибка в выражении '" + s.sval() + "', " +
				"ожидается наименование или порядковый номер параметра");
		accept();
	}

	private void parseBlobFieldName() throws SQLException {
		String tmp=accept(Tokens.IDENTIFIER);
		if (!tmp.equalsIgnoreCase(this.blobFieldName))
			throw new SQLException(
				"неверное наименование поля '" + tmp + "', " +
				"ожидается '" + this.blobFieldName + "'");
	}

	/**
	 * Any identifier is accepted as the function name; only the empty parentheses are checked.
	 */
	private void parseEmptyBlobFunctionCall() throws SQLException {
		accept(Tokens.IDENTIFIER);
		accept(Tokens.LPAREN);
		accept(Tokens.RPAREN);
	}

	/**
	 * Checks the current token's type, then returns its text and moves to the next token.
	 */
	private String accept(Tokens token) throws SQLException {
		if (s.token()!=token) 
			throw new SQLException(
				"ошибка в выражении '" + s.sval() + "', " +
				"ожидается " + token);
		return accept();
	}

	private String accept() throws SQLException {
		String tmp=s.sval();
		s.nextToken();
		return tmp;
	}

}
