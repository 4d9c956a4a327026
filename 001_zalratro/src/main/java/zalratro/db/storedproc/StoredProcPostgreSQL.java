package zalratro.db.storedproc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Хранимая процедура интерфейс PostgreSQL
 * 
 */
public class StoredProcPostgreSQL extends StoredProcLegacy {
	private static final Logger logger = LoggerFactory.getLogger(StoredProcPostgreSQL.class);
	
	/**
	 * Компонует метаданные идентификаторов
	 * и создает интерфейс stored предоставляющий
	 * доступ к драйверу PostgreSQL
	 *
	 * @param dbc коннекция
	 * @param procSchema схема хранимой процедуры
	 * @param procName имя хранимой процедуры
	 * @param metaDataRepository репозиторий метаданных
	 * @param tryUpperCase пробовать другое имя процедуры
	 * @throws <code>java.sql.SQLException</code>
	 */
	public StoredProcPostgreSQL(Connection dbc, String procSchema, String procName,
			MetadataRepository metaDataRepository, boolean tryUpperCase) throws SQLException {
		super(dbc, procSchema, procName, metaDataRepository, tryUpperCase);
	}

	/**
	 * Преобразует имя из формата БД в формат StoredProc
	 * @param name имя из БД
	 * @return имя для Executor
	 */
	@Override
	public String convertToMetaParamName(String name) {
		// The database's return slot is exposed to callers under the fixed name returnValue,
		// matched regardless of case.
		if (name.equalsIgnoreCase("RETURN_VALUE")) {
			return "returnValue";
		}
		// Names without a leading underscore get one, e.g. "amount" becomes "_amount"; names
		// already starting with "_" go to the parent conversion.
		if (!name.startsWith("_")) {
			return "_" + name;
		}
		return super.convertToMetaParamName(name);
	}

	/**
	 * Преобразует имя из формата StoredProc в формат БД
	 * @param name имя для Executor
	 * @return имя из БД
	 */
	@Override
	public String convertFromMetaParamName(String name) {
		// Reverses the prefix: "_amount" becomes "amount"; a name without it passes unchanged.
		if (name.startsWith("_")) {
			name = name.substring(1);
		}
		return name;
	}

	/**
	 * Выполняет stored proc
	 * @param connection коннекция
	 * @throws <code>java.sql.SQLException</code>
	 */
	@Override
	public void execute(Connection connection) throws SQLException {
		logger.info("Execute {}", procName);
		// Only input parameters get a placeholder, so three parameters with one OUT give "call
		// name (?,?)".
		String sqlText = "call " + procName + " (";
		// только входящие параметры
		int inCount = 0;
		for (int i = 0; i < getParamCount(); i++) {
			if (MetadataUtils.isInParam(getParamType(i))) {
				if (inCount > 0) {
					sqlText += ",";
				}
				sqlText += "?";
				inCount++;
			}
		}
		sqlText += ")";
		PreparedStatement sql = connection.prepareStatement(sqlText);
		try {
			for (int i = 0; i < getParamCount(); i++) {
				if (MetadataUtils.isInParam(getParamType(i))) {
					Object val = params[i];
					if (val != null) {
						sql.setObject(i + 1, val);
					} else {
						sql.setNull(i + 1, getParamDataType(i));
					}
				}
			}
			// Output values are read by parameter name from the first result row only; later rows
			// are ignored, and with no row the outputs are left untouched.
			boolean hasResults = sql.execute();
			if (hasResults) {
				ResultSet rs = sql.getResultSet();
				try {
					if (rs.next()) {
						for (int i = 0; i < metaData.getParamCount(); i++) {
							if (MetadataUtils.isOutParam(metaData.getParamType(i))) {
								params[i] = rs.getObject(metaData.getParamName(i));
							}
						}
					}
				} finally {
					rs.close();
				}
			}
		} finally {
			sql.close();
		}
	}

}
