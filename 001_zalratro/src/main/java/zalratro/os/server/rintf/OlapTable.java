package zalratro.os.server.rintf;

import zalratro.db.DataPacket;
import zalratro.olapserver.AddInRow;
import zalratro.os.server.RemoteRef;

import java.util.Hashtable;

/**
 * Extends DataSet, so results can also be read packet by packet. open and build each come in three
 * forms. The void form only sets parameters. The DataPacket form returns data, optionally as a
 * cross tab. The JSON form returns a string. setQuerys with handles declares no checked exception,
 * while the form taking query names does. The shorter rollUpFieldsLevel overloads omit aliases,
 * then dimTotalName. When aliases are absent, the level is treated as the input grouping level.
 */
public interface OlapTable extends DataSet {
	/** Задать список запросов OLAP таблицы.*/
	public void setQuerys( RemoteRef[] listQuerys );
	/** Задать список запросов OLAP таблицы.*/
	public void setQuerys( String[] listQuerys )throws Exception;
	/** Задать параметры запросов.*/
	public void open(Hashtable[] listParams )throws Exception;
	/** Открыть запрос с выдачей данных в виде DataPacket.*/
	public DataPacket open(Hashtable[] listParams ,boolean withCrossTab)throws Exception;
	/** Открыть запрос с выдачей данных в виде Json.*/
	public String openJSON(Hashtable[] listParams )throws Exception;
	/** Задать параметры запросов и построить его.*/
	public void build(Hashtable[] listParams )throws Exception;
      /** Задать параметры запросов и построить его выдачей данных в виде DataPacket.*/
      public DataPacket build(Hashtable[] listParams, boolean withCrossTab)throws Exception;
    /** Задать параметры запросов и построить его выдачей данных в виде JSON.*/
    public String buildJSON(Hashtable[] listParams)throws Exception;
	/** Получить данные из буфера.*/
	public RemoteRef getBufferData()throws Exception;
    /** Установить свойства.*/
    public void setPropertys(Hashtable props)throws Exception;
	/** Получить свойства.*/
	public Hashtable getPropertys()throws Exception;
	/** Выполнить перерасчет поля.*/
	public void reCalcField( String fieldPath )throws Exception;
	/** Выполнить перерасчет поля на уровне.*/
	public void reCalcFieldLevel( String fieldPath, int levelCount )throws Exception;
	/** подсчитать величины итогов всей группы на текущем уровне.
		если псевдонимы значений столбца не заданы , то считаем это входным уровнем группировки.
		@param dimName наименование итоговой величины ,оси куда вставить \ - заголовок , { - разложение выравнивание по правому краю.*/
	public void rollUpFieldsLevel( String fieldPath, String dimName, int level, boolean cumulative, String aliases, String dimTotalName )throws Exception;
	/** подсчитать величины итогов всей группы на текущем уровне.
		если псевдонимы значений столбца не заданы , то считаем это входным уровнем группировки.
		@param dimName наименование итоговой величины ,оси куда вставить \ - заголовок , { - разложение выравнивание по правому краю.*/
	public void rollUpFieldsLevel( String fieldPath, String dimName, int level, boolean cumulative, String dimTotalName  )throws Exception;
	/** подсчитать величины итогов всей группы на текущем уровне.
		если псевдонимы значений столбца не заданы , то считаем это входным уровнем группировки.
		@param dimName наименование итоговой величины ,оси куда вставить \ - заголовок , { - разложение выравнивание по правому краю.*/
	public void rollUpFieldsLevel( String fieldPath, String dimName, int level, boolean cumulative )throws Exception;
	/** вставить или вычислить дополнительные строки.
		Параметр "dimId" определяет размерность, внутри которой происходит
			вычисления. "level" + "isLeftLocate" определяет расположение строки. "calculate" - определяет тип расчета строк.*/
	public void setAddInRows( int dimId, int level, boolean isLeftLocate, int calculate )throws Exception;
	/** вставить или вычислить дополнительные строки.*/
	public void setAddInRows( AddInRow[] addInRows )throws Exception;
	/** обменять измерения местами.*/
	public void exchangeDimension( int dim1, int dim2 )throws Exception;
}
