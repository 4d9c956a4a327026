package zalratro.db.storedproc;

import biz.zalratro.beans.BeanContext;
import biz.zalratro.entityquery.EntityQuery;
import biz.zalratro.entityquery.NullableValidationException;
import biz.zalratro.entityquery.ReferencedValidationException;
import biz.zalratro.entityquery.UniqueValidationException;
import biz.zalratro.entityrepository.EntityMetadataRepository;
import biz.zalratro.entityrepository.EntityQueryImpl;
import biz.zalratro.fluentquery.Query;
import biz.zalratro.fluentqueryengine.QueryEngine;
import biz.zalratro.storedproc.repository.GlobalStringResourceFactory;
import biz.zalratro.storedproc.repository.StoredProcMethodExecutor;
import biz.zalratro.storedproc.repository.StoredProcRepository;

import zalratro.db.Blob;
import zalratro.db.errors.ErrorConvertor;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Хранимая процедура - интерфейс Generic
 *
 */
public class StoredProcVirtual implements StoredProc {
	private static final Logger logger = LoggerFactory.getLogger(StoredProcVirtual.class);

	/**
	 * map Java Type to SQL Type
	 */
	private static final Map<Class<?>, Integer> dataTypeMap = new HashMap<>();
	static {
		// Both boxed and primitive classes are listed so either declaration maps; byte and short
		// widen to INTEGER.
		dataTypeMap.put(Boolean.class, Types.BOOLEAN);
		dataTypeMap.put(boolean.class, Types.BOOLEAN);

		dataTypeMap.put(Character.class, Types.CHAR);
		dataTypeMap.put(char.class, Types.CHAR);

		dataTypeMap.put(Byte.class, Types.INTEGER);
		dataTypeMap.put(byte.class, Types.INTEGER);
		dataTypeMap.put(Short.class, Types.INTEGER);
		dataTypeMap.put(short.class, Types.INTEGER);
		dataTypeMap.put(Integer.class, Types.INTEGER);
		dataTypeMap.put(int.class, Types.INTEGER);

		dataTypeMap.put(Long.class, Types.BIGINT);
		dataTypeMap.put(long.class, Types.BIGINT);

		dataTypeMap.put(Float.class, Types.FLOAT);
		dataTypeMap.put(float.class, Types.FLOAT);
		dataTypeMap.put(Double.class, Types.DOUBLE);
		dataTypeMap.put(double.class, Types.DOUBLE);
		dataTypeMap.put(String.class, Types.VARCHAR);
	}

	private final StoredProcRepository repository;
	private final EntityMetadataRepository entityMetadataRepository;
	private final Connection connection;
	private final String storedProcName;

	private final List<String> indexedNames;
	/**
	 * All three maps ignore case, so "Amount" and "amount" address the same parameter.
	 */
	private final Map<String, Integer> indexMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, Class<?>> paramTypes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Компонует метаданные для
	 * GeneraorStoredProc
	 *
	 * @param repository репозиторий хранимых процедур
	 * @param entityMetadataRepository репозиторий сущностей
	 * @param connection коннекция
	 * @param storedProcName имя хранимой процедуры
	 */
	public StoredProcVirtual(StoredProcRepository repository,
							 EntityMetadataRepository entityMetadataRepository,
							 Connection connection, String storedProcName) {
		this.repository = repository;
		this.entityMetadataRepository = entityMetadataRepository;
		this.connection = connection;
		this.storedProcName = storedProcName;
		// Input names come first, then output names not already seen, so a name in both keeps its
		// input position. E.g. inputs {a,b}, outputs {b,c} give a=0, b=1, c=2.
		this.indexedNames =
				Stream.concat(repository.getInputTypes(storedProcName).keySet().stream(),
						repository.getOutputTypes(storedProcName).keySet().stream())
						.distinct().collect(Collectors.toList());
		// For a name present in both maps the output type overwrites the input type.
		Stream.concat(repository.getInputTypes(storedProcName).entrySet().stream(),
				repository.getOutputTypes(storedProcName).entrySet().stream())
				.forEach(entry -> paramTypes.put(entry.getKey(), entry.getValue()));

		IntStream.range(0, indexedNames.size()).boxed().forEach(i -> {
			indexMap.put(indexedNames.get(i), i);
		});

	}

	/**
	 * Возвращает коннекцию
	 * @return коннекция
	 */
	@Override
	public Connection getConnection() {
		return connection;
	}

	/**
	 * Возвращает количество параметров для хранимой процедуры
	 * @return количество
	 */
	@Override
	public int getParamCount() {
		return indexedNames.size();
	}

	/**
	 * Возвращает список имен всех параметров для хранимой процедуры
	 * @return список имен
	 */
	@Override
	public Enumeration getParamNames() {
		// Copied into a Vector only because the interface returns an Enumeration.
		Vector names = new Vector();
		indexedNames.forEach(names::add);
		return names.elements();
	}

	/**
	 * Возвращает индекс заданного параметра в хранимой процедуре
	 * @param name  имя параметра
	 * @return индекс параметра (-1 если нет)
	 */
	@Override
	public int getParamIndex(String name) {
		return indexMap.getOrDefault(name, -1);
	}

	/**
	 * Возвращает имя параметра хранимой процедуры
	 * @param index индекс
	 * @return имя параметра
	 */
	@Override
	public String getParamName(int index) {
		return indexedNames.get(index);
	}

	/**
	 * Определяет тип параметра - входящий, исходящий, возвращаемое
	 * значение.
	 *
	 * @param index  индекс параметра
	 *
	 * @return тип параметра: 1 - входящий, 2 - входящий-исходящий, 4 - исходящий
	 *
	 **/
	@Override
	public int getParamType(int index) {
		String paramName = getParamName(index);
		Map<String, Class<?>> input = repository.getInputTypes(storedProcName);
		Map<String, Class<?>> output = repository.getOutputTypes(storedProcName);
		boolean isIn = input.containsKey(paramName);
		boolean isOut = output.containsKey(paramName);

		if (isIn && isOut) {
			return Param.PARAM_INOUT;
		}
		if (isIn) {
			return Param.PARAM_IN;
		}
		if (isOut) {
			return Param.PARAM_OUT;
		}
		// Not reached for indexes built in the constructor, since every name comes from one of the
		// two maps.
		throw new IllegalStateException();
	}

	/**
	 * Определяет тип данных параметра, один из
	 * типов java.sql.Types
	 *
	 * @param index  индекс параметра
	 *
	 * @return тип данных DDL параметра
	 */
	@Override
	public int getParamDataType(int index) {
		// An exact map match wins; any java.util.Date subclass becomes TIMESTAMP; any other class
		// throws.
		Class<?> typeClass = paramTypes.get(indexedNames.get(index));
		Integer sqlTypeCode = dataTypeMap.get(typeClass);
		if (sqlTypeCode != null) {
			return sqlTypeCode;
		}
		if (Date.class.isAssignableFrom(typeClass)) {
			return Types.TIMESTAMP;
		}
		throw new IllegalStateException("unmapped type " + typeClass.getName());
	}

	/**
	 * Устанавливает значение параметра
	 *
	 * @param index  индекс параметра
	 * @param obj    значение параметра
	 *
	 * (полезно для входных и входящих-исходящих параметров)
	 */
	@Override
	public void setParam(int index, Object obj) {
		// Stores the value as given; unlike the by-name setter, Blob values are not turned into
		// bytes here.
		values.put(indexedNames.get(index), obj);
	}

	/**
	 * Устанавливает значение параметра
	 *
	 * @param name  имя параметра
	 * @param obj   значение параметра
	 *
	 * @exception SQLException ошибка при попытке установить <i>obj</i> в качестве
	 * значения параметра
	 */
	@Override
	public void setParam(String name, Object obj) throws SQLException {
		if (obj instanceof Blob) {
			obj = ((Blob)obj).getBytes(false);
		}
		// Unknown names are stored too, and the whole map is later handed to the executor.
		values.put(name, obj);
	}

	/**
	 * Получает установленное значение параметра
	 *
	 * @param index  индекс параметра
	 *
	 * @return значение параметра ранее установленное или null. Если значение не установлено или
	 * сброшено методом clearParam() будет возвращено null
	 */
	@Override
	public Object getParam(int index) {
		return values.get(indexedNames.get(index));
	}

	/**
	 * Возвращает установленное значение параметра
	 *
	 * @param name  имя параметра
	 *
	 * @return значение параметра ранее установленное или null. Если значение не установлено или
	 * сброшено методом clearParam() будет возвращено null
	 *
	 * @exception SQLException ошибка при получении значения параметра
	 */
	@Override
	public Object getParam(String name) throws SQLException {
		return values.get(name);
	}

	/**
	 * Очищает установленное значение параметра
	 *
	 * @param index  индекс параметра
	 */
	@Override
	public void clearParam(int index) {
		values.remove(indexedNames.get(index));
	}

	/**
	 * Очищает установленное значение параметра
	 *
	 * @param name  имя параметра
	 *
	 * @exception SQLException ошибка при очистке значения параметра
	 */
	@Override
	public void clearParam(String name) throws SQLException {
		values.remove(name);
	}

	/**
	 * Очищает установленные значения всех параметров хранимой
	 * процедуры
	 */
	@Override
	public void clear() {
		values.clear();
	}

	/**
	 * Выполняет хранимую процедуру на соединении с БД, установленном
	 * при создании хранимой процедуры.
	 * Перед выполнением процедуры необходимо установить значения для всех
	 * входных и входящих-исходящих параметров.

	 * @exception SQLException ошибка при попытке выполнить хранимую процедуру
	 */
	@Override
	public void execute() throws SQLException {
		execute(connection);
	}

	/**
	 * Выполняет хранимую процедуру на указанном соединении с БД.
	 * Перед выполнением процедуры необходимо установить значения для всех
	 * входных и входящих-исходящих параметров.
	 *
	 * @param connection  соединение с БД, на котором следует выполнить процедуру
	 *
	 * @exception SQLException ошибка при попытке выполнить хранимую процедуру
	 */
	@Override
	public void execute(Connection connection) throws SQLException {
		logger.info("Execute {}", storedProcName);
		BeanContext beanContext = new BeanContext();
		// The query engines registered below receive this flag; it is true only for PostgreSQL
		// drivers.
		boolean useSavepoint = getUseSavepointOption(connection);
		beanContext.registerBean(Connection.class, connection);
		beanContext.registerResourceFactory(String.class, GlobalStringResourceFactory.REPOSITORY);
		beanContext.registerBean(EntityMetadataRepository.class, entityMetadataRepository);
		beanContext.registerBean(EntityQuery.class,
				new EntityQueryImpl(entityMetadataRepository, connection, useSavepoint));
		beanContext.registerBean(Query.class, new QueryEngine(connection, useSavepoint));
		StoredProcMethodExecutor executor = repository.getStoredProcMethodExecutor(storedProcName, beanContext);
		// начало транзакции
		boolean autoCommit = connection.getAutoCommit();
		// In auto-commit mode the call gets its own transaction, committed below; otherwise the
		// caller's transaction stays open for the caller to finish.
		if (autoCommit) {
			connection.setAutoCommit(false);
		}
		Map<String, Object> output;
		try {
			// Создаем точку сохранения
			Savepoint savepoint = connection.setSavepoint();
			try {
				// The full value map is passed, including anything set for output-only parameters.
				output = executor.execute(values);
			} catch (Exception e) {
				// В случае чего roll back произведет уровень выше
				connection.rollback(savepoint);
				throw e;
			}
			// Commit only when auto-commit was switched off here.
			if (autoCommit) {
				connection.commit();
			}
		} catch (NullableValidationException e) {
			// Validation and other runtime errors are translated by the ErrorConvertor from the
			// bean context; checked exceptions, SQLException included, pass through unchanged.
			throw beanContext.getBean(ErrorConvertor.class).convert(e);
		} catch (ReferencedValidationException e) {
			throw beanContext.getBean(ErrorConvertor.class).convert(e);
		} catch (UniqueValidationException e) {
			throw beanContext.getBean(ErrorConvertor.class).convert(e);
		} catch (RuntimeException e) {
			throw beanContext.getBean(ErrorConvertor.class).convert(e);
		} finally {
			// Restored even on failure, so the connection is returned in the mode it came in.
			if (autoCommit) {
				connection.setAutoCommit(true);
			}
		}
		// Reached only after a successful call; outputs overwrite input values of the same name.
		values.putAll(output);
	}

	/**
	 * Может ли драйвер использовать savepoint
	 *
	 * @param connection коннекция
	 * @return признак использования SavePoint
	 */
	private boolean getUseSavepointOption(Connection connection) {
		try {
			// Matched by case-insensitive substring of the driver name; a metadata failure is
			// rethrown unchecked.
			if (!connection.getMetaData().getDriverName().toLowerCase().contains("postgresql")) {
				return false;
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return true;
	}
}
