/*
 * Holds a list of source queries and a native engine object that keeps all report settings and
 * data; almost every accessor here just forwards to that engine. A refresh runs the queries on a
 * given connection with auto-commit off, wraps each result set as a data packet for the engine,
 * and then builds either a simple report or a metacube according to the source type. Queries must
 * be added to the list before any refresh, and the dimension and summary property arrays are
 * matched to the engine by position.
 */
package zalratro.olapserver;

import zalratro.db.DataPacket;
import zalratro.db.DriverType;
import zalratro.db.meta.ColumnInfo;
import zalratro.db.meta.FieldDefWrapper;
import zalratro.os.server.SessionContext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Set;

public class OlapDataSet {

	/**
	 * Source type codes: refreshData builds a simple report for 0 and a metacube for 1, and throws
	 * for any other value when asked to build.
	 */
	public static int ST_SIMPLE_REPORT   =0; 
	public static int ST_METACUBE_REPORT =1;
	
	public static int CO_SKIP_EMPTY_DIMENSION =0;
	public static int CO_SKIP_EMPTY_SUMMARY   =1;
	public static int CO_DEVEL_FLAG			  =2;

	/**
	 * Engine holding the report configuration, the buffered input packets and the built result;
	 * this class keeps only the query list itself.
	 */
	private ODSNative ods;
	
	private QueryList sourceQuerys;
	
	public OlapDataSet(SessionContext context) throws Exception {
		sourceQuerys = new QueryList();
		ods = new ODSNative(context);
	}

	public QueryList getSourceQuerys() {
		return sourceQuerys;
	}
	
	/**
	 * With create set, the report is built after loading; with onlyBuild set, the queries are
	 * re-run only when the engine's buffer is not active. For example, rebuildData passes true,
	 * true, so an active buffer is reused and only the build step runs, while refreshData(conn)
	 * passes true, false and always re-runs every query.
	 */
	public void refreshData(Connection conn, boolean create, boolean onlyBuild) throws Exception {
		// нужно ли обрезать концевые пробелы в строковых полях
		boolean trimStrings = 
			DriverType.byConnection(conn)==DriverType.FIREBIRD  || DriverType.byConnection(conn)==DriverType.MSSQL;
		// The caller's auto-commit state is saved so the finally block restores it even when a
		// query or the build throws.
		boolean auto = conn.getAutoCommit();
		try {
			conn.setAutoCommit(false);
			// Checked inside the try, so auto-commit is still restored when there is no query to
			// run.
			if (sourceQuerys.size() == 0){
				throw new Exception("Источник данных не готов");
			}	
			// если нужен полный пересчет или буфер не готов, то открыть буферные наборы
			if (!onlyBuild || !ods.getBufferActive() ){
				ResultSet [] results = sourceQuerys.open(conn);
		        // Old packets are dropped first so the engine only sees the results of this run,
		        // one packet per query in list order.
		        ods.clearDataSetList();
		        for(int i=0;i<results.length;i++){
					DataPacket dp = new DataPacket(results[i], trimStrings);
					ods.addDataSetToList(dp);
				}
			}
			if (create){
	    		if (getSourceType() == ST_SIMPLE_REPORT)
	    			ods.createSimpleReport();
	    		else if (getSourceType() == ST_METACUBE_REPORT){
	    			// The metacube path refreshes the buffer data set before building, while the
	    			// simple report path builds straight from the loaded packets.
	    			ods.refreshBufferDataSet();
	    			ods.createMetaCube();
	    		}else
	    			throw new Exception("Неизвестный тип отчета");
			}
		} finally {
			conn.setAutoCommit(auto);
		}
	}
	public void refreshData(Connection conn) throws Exception {
		refreshData(conn, true, false);
	}
	// Перестроение куба; запросы выполняются заново, только если буфер не готов.
	public void rebuildData(Connection conn) throws Exception {
		refreshData(conn, true, true);
	}
	public DataPacket getBufferData() throws Exception{
		return ods.getBufferDataPacket();
	}
	public String getBufferXMLData() throws Exception{
		return ods.getBufferDataPacket().toXMLString();
	}
	
	public void setSourceType(int value) throws Exception {
		ods.setSourceType(value);
	}
	
	public int getSourceType() {
		return ods.getSourceType();
	}
	
	public boolean getGroupByBuffer() {
		return ods.getGroupByBuffer();
	}

	public void setGroupByBuffer(boolean value) throws Exception {
		ods.setGroupByBuffer(value);
	}
	
	public boolean getSummaryDropMode() {
		return ods.getSummaryDropMode();
	}
	
	public void setSummaryDropMode(boolean value) throws Exception {
		ods.setSummaryDropMode(value);
	}

	
	public boolean getTotal() {
		return ods.getTotal();
	}

	public void setTotal(boolean total) throws Exception {
		ods.setTotal(total);
	}
	
	public void setOptions(int value) throws Exception {
		ods.setOptions(value);
	}
	
	public int getOptions() {
		return ods.getOptions();
	}

	public void setFormatSummary(String value) throws Exception {
		ods.setFormatSummary(value);
	}

	
	public String getFormatSummary() {
		return ods.getFormatSummary();
	}
	
	public void setDimensionList(String[] value) throws Exception {
		ods.setDimensionList(value);
	}
	
	public String[] getDimensionList() {
		return ods.getDimensionList();
	}
	
	public void setSummaryList(String[] value) throws Exception {
		ods.setSummaryList(value);
	}
	
	public String[] getSummaryList() {
		return ods.getSummaryList();
	}

	public void setInfoFieldList(String[] value) throws Exception {
		ods.setInfoFieldList(value);
	}
	
	public String[] getInfoFieldList() {
		return ods.getInfoFieldList();
	}
	
	public int getMinLevel() {
		return ods.getMinLevel();
	}
	
	public int getMaxLevel() {
		return ods.getMaxLevel();
	}
	
	public int getSummaryCount() {
		return ods.getSummaryCount();
	}

	public void setLevelBKColor(String[] value) throws Exception {
		ods.setLevelBKColor(value);
	}
	
	public String[] getLevelBKColor() {
		return ods.getLevelBKColor();
	}

	public void setFieldsBKColor(String[] value) throws Exception {
		ods.setFieldsBKColor(value);
	}
	
	public String[] getFieldsBKColor() {
		return ods.getFieldsBKColor();
	}
	
	public int getColorTotal() {
		return ods.getColorTotal();
	}

	public void setColorTotal(int color) {
		ods.setColorTotal(color);
	}

	public void setGroupByList(String[] value) throws Exception {
		ods.setGroupByList(value);
	}
	
	public String[] getGroupByList() {
		return ods.getGroupByList();
	}

	public DataPacket getData() throws Exception {
		return ods.getDataPacket();
	}
	public String getXMLData() throws Exception {
		return ods.getXMLData();
	}

	/* Пересчет поля
	 */
	public void reCalcField(String fld) throws Exception {
		ods.reCalcField(fld);
	}
	/*Пересчет поля для одного определенного уровня
	 * */
	public void reCalcFieldLevel(String fld, int level) throws Exception {
		ods.reCalcFieldLevel(fld, level);
	}
	/* 
	 * Подсчет значений полей на уровне level
	 * aControlFieldName и aTypeRollupFieldName могут быть пустыми
	 */
	public void rollUpFieldsLevel(String fld1, String fld2, int level, boolean top, String aControlFieldName,String aTypeRollupFieldName) throws Exception {
		ods.rollUpFieldsLevel(fld1, fld2, level, top, aControlFieldName,aTypeRollupFieldName);
	}
	
	public void rollUpFieldsLevel(String fld1, String fld2, int level, boolean top, String aControlFieldName) throws Exception {
		ods.rollUpFieldsLevel(fld1, fld2, level, top, aControlFieldName,"");
	}
	
	/**
	 * Both optional names are passed as empty strings, which the six-argument form documents as
	 * allowed.
	 */
	public void rollUpFieldsLevel(String fld1, String fld2, int level, boolean top) throws Exception {
		ods.rollUpFieldsLevel(fld1, fld2, level, top, "","");
	}
	
	/* setAddInRows задает формулы для добавления строк на уровне aLevel
	 * aCountRow - сдвиг, aToTotal - использовать ли формулы в расчете итогов, aSeq - вид формулы
	 * */
	public void setAddInRows(int aLevel, int aCountRow, boolean aToTotal, int aSeq) throws Exception{
		ods.setAddInRows(aLevel, aCountRow, aToTotal, aSeq);
	}
	public void setAddInRows(int aLevel, int aCountRow, boolean aToTotal, AddInRow.SequationAddIn aSeq) throws Exception{
		ods.setAddInRows(aLevel, aCountRow, aToTotal, aSeq);
	}

	/* setAddInRowsTemp задает временные вычисляемые поля
	 * */
	public void setAddInRowsTemp(AddInRow r) throws Exception {
		ods.setAddInRowsTemp(r);
	}
	
	/* clearAddInRowsTemp очищает список временных вычисляемых полей
	 * 
	 * */
	public void clearAddInRowsTemp(){
		ods.clearAddInRowsTemp();
	}

	
	public void exchangeDimension(int idx1, int idx2) throws Exception{
		ods.exchangeDimension(idx1, idx2);
	}
	/*
	 * setDimensionActives переключает состояние активности измерения
	 * */ 
	public void setDimensionActives(Hashtable list) throws Exception{
		// Each key must be a dimension name string and each value a Boolean; an entry of another
		// type makes the cast fail with ClassCastException partway through, after earlier entries
		// were already applied.
		Set<String> keys = list.keySet();
		for (String key : keys) { 
			ods.setDimensionActive(key, (Boolean)list.get(key));	
		}
	}
	public void setDimensionFilters(Hashtable list) throws Exception{
		// Same as setDimensionActives, but each value is cast to String and passed as that
		// dimension's filter.
		Set<String> keys = list.keySet();
		for (String key : keys) { 
			ods.setDimensionFilter(key, (String)list.get(key));	
		}
	}
	public void setDimensionsProperty(DimensionProperty[] props) throws Exception{
		// Property i is applied to dimension position i, so the array order must follow the
		// current dimension list.
		for(int i=0;i< props.length ;i++)
			ods.setDimensionProperty(i, props[i]);
	}
	/**
	 * Alias under another spelling that only delegates to setDimensionsProperty.
	 */
	public void assignDimentionPropertyList(DimensionProperty[] props) throws Exception{
		setDimensionsProperty(props);
	}
	public DimensionProperty[] getDimensionsProperty() throws Exception{
		
		// The result length comes from the current dimension list, so one property is read per
		// configured dimension, index by index.
		DimensionProperty[] props = new DimensionProperty [getDimensionList().length ];
		
		for(int i =0 ; i< props.length;i++){
			props[i] = ods.getDimensionProperty(i);
		}

		return props;
	}
	
	public DimensionProperty[] getDimentionPropertyList() throws Exception{
		return getDimensionsProperty();
	}
	
	public void setSummarysProperty(SummaryProperty[] props) throws Exception{
		// Property i goes to summary position i, so the order must match the summary list.
		for(int i=0;i< props.length ;i++)
			ods.setSummaryProperty(i, props[i]);
	}
	
	public SummaryProperty[] getSummarysProperty() throws Exception{
		
		// Sized from the summary list, like getDimensionsProperty.
		SummaryProperty[] props = new SummaryProperty [getSummaryList().length ];
		
		for(int i =0 ; i< props.length;i++){
			props[i] = ods.getSummaryProperty(i);
		}

		return props;
	}

	/*
	 * Удаление итогового уровня level
	 * */
	public void deleteLevel(int level) throws Exception{
		ods.deleteLevel(level);
	}
	/* 
	 * Суммирование содержимого поля fld снизу вверх до уровня level
	 * */
	public void upFieldSumFromLevel(String fld, int level) throws Exception{
		ods.upFieldSumFromLevel(fld, level);
	}
	public void setAddFieldDefs(ColumnInfo[] fields) throws Exception{
		// Existing extra field definitions are cleared first, so each call replaces the whole set;
		// an empty array leaves none.
		ods.clearAddFieldDefs();
		for(int i=0;i<fields.length;i++){
			ods.addAddFieldDefs(fields[i].name, fields[i].sqlType, fields[i].size, fields[i].precision);
		}
	}
	public void setAddFieldDefs(FieldDefWrapper[] fields) throws Exception{
		// Each wrapper is turned into its ColumnInfo, and the ColumnInfo overload does the work.
		ColumnInfo[] c = new ColumnInfo[fields.length];
		for(int i=0;i<c.length;i++){
			c[i] = fields[i].getColumnInfo();
		}
		setAddFieldDefs(c);
	}
	public ColumnInfo[] getAddFieldDefs() throws Exception{
		return ods.getAddFieldDefs();
	}
	
	@Override
	public String toString(){
		// Any exception while collecting the values makes toString return only that exception's
		// message instead of the description.
		try {
			return "{descriptor="+ods.getDescriptor()+
			";SourceType="+getSourceType()+
			";GroupByBuffer="+getGroupByBuffer()+
			";SummaryDropMode="+getSummaryDropMode()+
			";Total="+getTotal()+
			";Options="+getOptions()+
			";FormatSummary="+getFormatSummary()+
			";DimensionList="+Arrays.deepToString(getDimensionList())+
			";InfoFieldList="+Arrays.deepToString(getInfoFieldList())+
			";SummaryList="+Arrays.deepToString(getSummaryList())+
			";MinLevel="+getMinLevel()+
			";MaxLevel="+getMaxLevel()+
			";SummaryCount="+getSummaryCount()+
			";LevelBKColor="+Arrays.deepToString(getLevelBKColor())+
			";FieldsBKColor="+Arrays.deepToString(getFieldsBKColor())+
			";ColorTotal="+getColorTotal()+
			";GroupByList="+Arrays.deepToString(getGroupByList())+
			";Dim Propertys:"+Arrays.deepToString(getDimensionsProperty())+
			";Summary Propertys:"+Arrays.deepToString(getSummarysProperty())+
			";AddFileds:"+Arrays.deepToString(getAddFieldDefs())+
			";}";
		} catch (Exception e) {
			return e.getMessage();
		}
		
	}
}
