/*
 * Builds pivot-style report data sets on top of a JavaScript data store, which is loaded from the
 * ods.js resource into a script engine and driven through the DSBase, DSCursor and NativeArray
 * wrappers. Callers first set dimensions, summaries, options and add-in rows, and add source
 * DataPackets. innerOpenQuerys then merges the packets into the buffer set and lays out the
 * columns of the output set, keeping the positions of its service columns in the *_IDX fields.
 * createMetaCube sorts the filtered buffer by the active dimensions and streams its records
 * through a stack of DimensionLevel groups, then appends the total row and the report-wide add-in
 * rows; createSimpleReport instead reuses the buffer as the output and appends a single total row.
 * Afterwards the recalculation and rollup methods read and rewrite rows level by level through
 * freshly filtered cursors, and getDataPacket exports the result.
 */
package zalratro.olapserver;

import zalratro.db.DataPacket;
import zalratro.db.meta.ColumnInfo;
import zalratro.db.meta.SQLMetaData;
import zalratro.os.server.SessionContext;
import zalratro.utils.DateFormatPool;
import zalratro.utils.Logger;
import zalratro.utils.json.SerializeSchema;

import java.io.BufferedInputStream;
import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Each instance keeps the script engine built in create for its whole life, so every store, cursor
 * and record wrapper it produces belongs to that one engine.
 */
public class ODSNative {
    /**
     * Names of the service columns appended to the output set; the position of each one is stored
     * in the matching _IDX field when innerOpenQuerys builds the set.
     */
    private static final String SORTINDEXFLDNAME = "sortcode";   //Поле номера сквозной сортировки
    private static final String SORTINDEXFLDNAMEDOP = "sortcode_sortfield";   //Поле номера сквозной сортировки с учетом доб.полей
    private static final String PARENTCODEFLDNAME = "parentcode";//Поле код родительской строки (номер родительской записи, сквозная сортировка)
    private static final String LEVELFLDNAME = "level"; //Номер уровня/иерархии для строки
    private static final String LEVELFLDNAMEDOP = "sortcode_openlevel"; //Поле номера сквозной сортировки с учетом доб.полей и скрытых уровней
    private static final String NOTSUMMARYFLDNAME = "notsummary";   //Признак, что строка запрещена к записи (в основном признак вставленной строки)
    private static final String SEQADDINFLDNAME = "seqAddIn";    //Поле номера строки для доп.полей и доп.строк
    private static final String SEQGROUPFLDNAME = "seqGroup";    //Поле группировки для доб.строки после выходных сумм
    private static final String COLORFLDNAME = "colorBackground";   //Поле для произвольного цвета фона записи
    private static final String PARENTRECORDIDFLDNAME = "seqParentId";  //Поле код родительской строки (номер родительской записи, в исходном виде, для быстрого обновления)
    private static final String COUNTLEVELFLDNAME = "seqCountLevelRec"; //Поле количества строк в уровне
    private static final String OPENLEVELFLAGFLDNAME = "openflag";  //Поле признака открытости уровня
    private static final String LEVELCONTROLFLDNAME = "lctrl";  //Поле признаков по уровням для строки

    /**
     * Column positions of the service fields. They are valid only after innerOpenQuerys; in
     * simple-report mode only SORTINDEXFLDNAME_IDX and LEVELFLDNAME_IDX are set, and they point
     * into the buffer columns, which the data set shares.
     */
    int NOTSUMMARYFLDNAME_IDX;
    int  LEVELFLDNAME_IDX;
    int OPENLEVELFLAGFLDNAME_IDX;
    int SEQADDINFLDNAME_IDX;
    int SEQGROUPFLDNAME_IDX;
    int SORTINDEXFLDNAME_IDX;
    int PARENTCODEFLDNAME_IDX;
    int SORTINDEXFLDNAMEDOP_IDX;
    int LEVELFLDNAMEDOP_IDX;
    int LEVELCONTROLFLDNAME_IDX;
    int COLORFLDNAME_IDX;
    int PARENTRECORDIDFLDNAME_IDX;
    int COUNTLEVELFLDNAME_IDX;

    /**
     * Values of the open-level flag: getStatusLevel returns one of them, and total and report-wide
     * add-in rows are marked OL_DISABLED.
     */
    static int OL_CLOSED = 0, OL_OPENED = 1, OL_DISABLED = 2;
    /**
     * Characters reserved per level in the level-control column, whose width is
     * (getMaxLevel()+1)*LVCHARWIDTH; three dimensions give 6.
     */
    private static final int LVCHARWIDTH = 2;

    /**
     * setOptions maps bit values 1, 2 and 4 to these constants in declaration order.
     */
    public static enum CubeOption {COSKIPEMPTYDIMENSION, COSKIPEMPTYSUMMARY, CODEVELFLAG };

    private ODSInterface ods;
    /**
     * Compared with OlapDataSet.ST_SIMPLE_REPORT and ST_METACUBE_REPORT; while it keeps the
     * initial -1, innerOpenQuerys takes neither branch and adds no output columns.
     */
    private int sourceType = -1;
    private boolean groupByBuffer;
    private boolean summaryDropMode;
    boolean total;
    /**
     * Blank record for the grand-total row, created by createMetaCube before openData runs and
     * appended by appendTotalRecord; it stays null when total is off.
     */
    NativeArray totalrec;
    private String formatSummary = "";
    /**
     * The order of this list defines the levels: index 0 is the outermost grouping and the last
     * index is the deepest.
     */
    List<String> dimensionList = new ArrayList<String>();
    /**
     * Keyed by the dimension name exactly as stored in dimensionList; getDimensionProperty(int)
     * creates entries on demand.
     */
    private Map<String, DimensionProperty> dimensionPropertyList = new HashMap<String, DimensionProperty>();
    private List<String> summaryList = new ArrayList<String>();
    /**
     * Keyed by the summary-name part of each summaryList entry; makeSummaryPropertyList rebuilds
     * it on every innerOpenQuerys.
     */
    Map<String, SummaryProperty> summaryPropertyList = new HashMap<String, SummaryProperty>();
    List<String> infoFieldList = new ArrayList<String>();
    private List<String> fieldsBKColor = new ArrayList<String>();
    private List<String> levelBKColor = new ArrayList<String>();
    private int colorTotal;
    private List<GroupByProperty> groupByList = new ArrayList<GroupByProperty>();
    private List<ColumnInfo> addFieldDefs = new ArrayList<ColumnInfo>();
    /**
     * Add-in rows for level -1, i.e. the whole report, which appendAddInRowsTotal turns into real
     * rows.
     */
    private List<AddInRow> topAddInRow = new ArrayList<AddInRow>();
    /**
     * Source packets that makeBuffer merges into the buffer in insertion order.
     */
    private List<DataPacket> dataPackets = new ArrayList<DataPacket>();
    /**
     * Set by create; every script object returned by DSBase is turned into a DSCursor or DSBase
     * through it.
     */
    private Invocable invocable;
    private SessionContext context;

    /**
     * buffer holds the merged source rows and data holds the report rows; in simple-report mode
     * data.base is the same store as buffer.base.
     */
    Data buffer;
    Data data;

    /**
     * Becomes true at the end of innerOpenQuerys; createMetaCube refuses to run until then.
     */
    private boolean activeBuffer = false;
    /**
     * Defaults match setOptions(3): empty dimension and summary values are skipped, and the
     * CODEVELFLAG option is off.
     */
    private Set<CubeOption> options = EnumSet.of(CubeOption.COSKIPEMPTYDIMENSION, CubeOption.COSKIPEMPTYSUMMARY);

    /**
     * The script is loaded and evaluated here, so a constructor failure means ods.js could not be
     * read or run.
     */
    public ODSNative(SessionContext context) throws Exception{
        ods = create();
        this.context = context;
    }

    public ODSInterface getDescriptor(){
        return ods;
    }

    public void setSourceType(int value) {
        this.sourceType = value;
    }

    public int getSourceType() {
        return this.sourceType;
    }

    public boolean getGroupByBuffer() {
        return this.groupByBuffer;
    }

    public void setGroupByBuffer(boolean value) {
        this.groupByBuffer = value;
    }

    public boolean getSummaryDropMode() {
        return this.summaryDropMode;
    }

    public void setSummaryDropMode(boolean value) {
        this.summaryDropMode = value;
    }

    public boolean getTotal() {
        return this.total;
    }

    public void setTotal(boolean total) {
        this.total = total;
    }

    /**
     * Replaces the whole option set from a bit mask: 5 gives COSKIPEMPTYDIMENSION and CODEVELFLAG,
     * and bits above 4 are ignored.
     */
    public void setOptions(int value) {
        this.options.clear();
        if ((value & 1) != 0) {
            this.options.add(CubeOption.COSKIPEMPTYDIMENSION);
        }
        if ((value & 2) != 0) {
            this.options.add(CubeOption.COSKIPEMPTYSUMMARY);
        }
        if ((value & 4) != 0) {
            this.options.add(CubeOption.CODEVELFLAG);
        }

    }

    /**
     * Inverse of setOptions; with the default options it returns 3.
     */
    public int getOptions() {
        return (this.options.contains(CubeOption.COSKIPEMPTYDIMENSION) ? 1 : 0) +
               (this.options.contains(CubeOption.COSKIPEMPTYSUMMARY) ? 2 : 0) +
               (this.options.contains(CubeOption.CODEVELFLAG) ? 4 : 0)
               ;
    }

    public void setFormatSummary(String value) {
        this.formatSummary = value;
    }

    public String getFormatSummary() {
        return this.formatSummary;
    }

    /**
     * Replacing the list does not clear dimensionPropertyList, so a property stored under a name
     * applies again if that name comes back.
     */
    public void setDimensionList(String[] value) {
        this.dimensionList.clear();
        this.dimensionList.addAll(Arrays.asList(value));
    }

    public String[] getDimensionList() {
        return this.dimensionList.toArray(new String[0]);
    }

    public void setSummaryList(String[] value) {
        this.summaryList.clear();
        this.summaryList.addAll(Arrays.asList(value));
    }

    public String[] getSummaryList() {
        return this.summaryList.toArray(new String[0]);
    }

    public void setInfoFieldList(String[] value) {
        this.infoFieldList.clear();
        this.infoFieldList.addAll(Arrays.asList(value));
    }

    public String[] getInfoFieldList() {
        return this.infoFieldList.toArray(new String[0]);
    }

    //минимальный уровень (отрицательный, если есть строка итогов как уровень -1)
    public int getMinLevel() {
        return 0 - (this.total ? 1 : 0);
    }

    //максимальный уровень
    public int getMaxLevel() {
        // Returns -1 when no dimensions are set.
        return this.dimensionList.size() - 1;
    }

    public int getSummaryCount() {
        //количество сводных полей
        return this.summaryList.size();
    }

    public void setFieldsBKColor(String[] value) {
        this.fieldsBKColor.clear();
        this.fieldsBKColor.addAll(Arrays.asList(value));
    }

    public String[] getFieldsBKColor() {
        return this.fieldsBKColor.toArray(new String[0]);
    }

    public void setLevelBKColor(String[] value) {
        this.levelBKColor.clear();
        this.levelBKColor.addAll(Arrays.asList(value));
    }

    public String[] getLevelBKColor() {
        return this.levelBKColor.toArray(new String[0]);
    }

    public int getColorTotal() {
        return this.colorTotal;
    }

    public void setColorTotal(int color) {
        colorTotal = color;
    }

    //Установка списка группировок по полю даты
    public void setGroupByList(String[] value) {
        // getGroupByList returns each entry's fullName; newName and its column index are resolved
        // later, in makeBuffer.
        this.groupByList.clear();
        for(int i = 0; i < value.length; i++) {
            this.groupByList.add(new GroupByProperty(value[i]));
        }
    }

    public String[] getGroupByList() {
        String[] a = new String[this.groupByList.size()];
        for(int i = 0; i < this.groupByList.size(); i++) {
            a[i] = this.groupByList.get(i).fullName;
        }
        return a;
    }

    // Обновление набора данных
    public void refreshBufferDataSet() throws Exception {
        // Rebuilds both the buffer and the output set from the current packets and settings,
        // without grouping, totals or sort codes.
        innerOpenQuerys();
    }

    /**
     * The total row is appended before numbering, so setSortCodeCube, which numbers rows 1..n in
     * store order, gives it the highest sort code and it stays last under the sortcode index.
     */
    public void createSimpleReport() throws Exception {
        innerOpenQuerys();
        if (this.total) {
            appendTotalSimple();
        }

        setSortCodeCube();
    }

    /**
     * The column count comes from the first record only and each row is read to that width; an
     * empty array yields an empty list.
     */
    public List<List<Object>> getJSONDataSet(NativeArray json) throws Exception {
        List<List<Object>> records = new ArrayList<List<Object>>(json.getLength());

        int recordCount = json.getLength(), colCount = recordCount > 0 ? new NativeArray(json.get(0)).getLength() : 0;

        for (int i = 0; i < recordCount; i++) {
            NativeArray nr = new NativeArray(json.get(i));
            List<Object> r = new ArrayList<Object>(colCount);
            for (int j = 0; j < colCount; j++) {
                r.add(nr.get(j));
            }
            records.add(r);
        }
        return records;
    }

    /**
     * Reads the buffer store directly, so every buffer row is included whatever filter the buffer
     * cursor has.
     */
    public List<List<Object>> getBufferDataSet() throws Exception {
        return getJSONDataSet(new NativeArray(this.buffer.base.GetData()));
    }

    /**
     * The steps must run in this order: date columns are filled before the buffer index that may
     * use them, openData reads through that index, the sort index and dimension cleanup come after
     * all group rows exist, and the total row and the report-wide add-in rows are appended last.
     */
    public void createMetaCube() throws Exception {
        // activeBuffer is set only by innerOpenQuerys, so refreshBufferDataSet or
        // createSimpleReport must have run first.
        if (!this.activeBuffer) {
            throw new Exception("CreateMetaCube:Буфер данных не сформирован");
        }

        if (this.dimensionList.size() == 0) {
            throw new Exception("Необходимо установить хотя бы один аналитический разрез");
        }

        if (this.summaryList.size() == 0) {
            throw new Exception("Необходимо установить хотя бы один показатель");
        }

        //Сделать доп.поля для полей даты, заполнить их из даты
        groupBufferData();

        //Сделать индекс по основным и доп.полям, по которым идет группировка
        setBufferIndex(false);

        // Created from the output store before openData, so it has the full output column layout.
        totalrec = this.total? new NativeArray(this.data.base.NewRecord()) : null;

        //открываем набор данных с выбранными разрезами и показателями
        openData();

        //установить обработку по data
        setIndex(getActiveIndexFields(getMaxActiveLevel()) + ';' + ODSNative.SEQADDINFLDNAME);

        //Сортировка всего списка и внутри уровня?
        setSortCodeCube();

        //Очистка значение разрезной строки
        cleanupDim();

        //Расчет сумм по всем сводным полям идет уже в openData

        //Итоги
        appendTotalRecord();

        //Добавление в конец добавленных итоговых строк без уровня
        appendAddInRowsTotal();
    }

    //Сделать доп.поля для полей даты, заполнить их из даты
    private void groupBufferData() throws Exception {
        // Uses its own cursor with the same dimension filter as the main buffer cursor, and writes
        // the month, quarter and year values into each visible record through the record object
        // the cursor returns.
        if (this.groupByList.size() > 0) {
            DSCursor cb = this.invocable.getInterface(this.buffer.base.CreateCursor(), DSCursor.class);
            String f = makeFilter();
            if (!f.isEmpty()) {
                cb.SetFilterByExpr(this.buffer.getColumnNames(), f);
            }
            cb.BeforeFirst();
            while (cb.Next()) {
                NativeArray rec = new NativeArray(cb.GetCurrentRecord());
                setFieldsGroupByBuffer(rec);
            }
        }
    }

    /**
     * Reset by openData on every run.
     */
    int recGroupCounter = 0;
    int currentSortCode = 0;//Счетчик сквозного номера для колонки сквозного номера
    /**
     * Persistent definition of add-in rows: makeAddInRows clears the per-level lists and
     * topAddInRow and rebuilds them from this list, which it leaves intact.
     */
    private List<AddInRow> addInRowList = new ArrayList<AddInRow>();    //Временный список для хранения информации о типах добавляемых строк

    //Основной процесс расчета данных
    private void openData() throws Exception {
        // Подготовка к обработке данных
        int[] infoFieldList_buf_idx = new int[infoFieldList.size()];
        // Positions of each info field in the buffer and in the output set, paired by list index
        // and handed to every DimensionLevel; a name missing from one set gets -1 there.
        int[] infoFieldList_data_idx = new int[infoFieldList.size()];
        for(int i = 0 ; i < infoFieldList.size(); i++) {
            String name = infoFieldList.get(i);
            infoFieldList_buf_idx[i] = this.buffer.indexColumnByName(name);
            infoFieldList_data_idx[i] = this.data.indexColumnByName(name);
        }

        String LevelControlFldValue = "";
        // Deepest active level, passed to every DimensionLevel that is created below.
        int lastLevel = getMaxActiveLevel();
        recGroupCounter = 0;
        currentSortCode = 0; // переменная, которая формирует глоб.значение для сортировки
        // This is the cursor setBufferIndex filtered and sorted by the active dimension fields, so
        // records with equal keys arrive one after another; the key comparison in DimStack depends
        // on that order.
        DSCursor cb = this.buffer.cursor;
        cb.BeforeFirst();

        //Быстрое сравнение двух записей по индексу RecGroup
        if (cb.Next()) {
            // An empty buffer produces no group rows at all; otherwise the first record seeds the
            // stack.
            NativeArray rec = new NativeArray(cb.GetCurrentRecord());

            recGroupCounter = 0;

            // Stack of open groups, one per active dimension from outer to inner. Each element
            // holds the key of the group it is accumulating, and a change of key closes the inner
            // groups and opens new ones for the record.
            class DimStack extends Stack<DimensionLevel> {
                private NativeArray current;

                /**
                 * Pushes one level for every active dimension in order and feeds the first record
                 * to each level's putSummary.
                 */
                DimStack(NativeArray initrec) throws Exception {
                    //первый уровень
                    for(int dimIdx = 0; dimIdx < dimensionList.size(); dimIdx++) {
                        DimensionProperty prop = getDimensionProperty(dimIdx);
                        if (prop.active) {
                            DimensionLevel newdim = new DimensionLevel(ODSNative.this, prop, initrec, dimIdx, infoFieldList_buf_idx, infoFieldList_data_idx, lastLevel);
                            push(newdim).putSummary(initrec);
                        }
                    }
                }

                /**
                 * Every level that enters the stack, from the constructor or from pushRecord, gets
                 * this stack as owner and has copyDimensionName called with its own record before
                 * it is pushed.
                 */
                public DimensionLevel push(DimensionLevel item) {
                    item.owner = this;
                    item.copyDimensionName(item.record);
                    return super.push(item);
                }

                /**
                 * Returns true when no new level had to be opened. If the stack is empty it just
                 * returns; if every open key matches, only the innermost level receives the
                 * record. Otherwise the innermost level is committed and popped and the same
                 * record is tried again, so popping continues until the remaining keys match; each
                 * unwinding call then pushes a new level for the next active dimension, restoring
                 * the previous depth.
                 */
                public boolean pushRecord(NativeArray rec) throws Exception {
                    current = rec;

                    if (isEmpty()) {
                        return true;
                    }

                    if (equalsRecord(rec)) {
                        // With active dimensions 0, 1 and 2, a record that keeps all three keys
                        // reaches only level 2 here.
                        lastElement().putSummary(rec);//Сумма по текущему аналитическому подразделу
                        return true;
                    } else {
                        // Example: when the key of level 1 changes, levels 2 and 1 are committed
                        // and popped, level 0 still matches and receives the record, and then the
                        // unwinding calls push fresh levels 1 and 2 for it.
                        DimensionLevel d;
                        lastElement().commit();
                        pop();
                        pushRecord(rec);
                        // If the recursion emptied the stack, the search starts before dimension
                        // 0, so the first active dimension is reopened.
                        int level = FindNextDimensionActive(size() > 0 ? lastElement().level : -1);
                        d = new DimensionLevel(ODSNative.this, getDimensionProperty(level), rec, level, infoFieldList_buf_idx, infoFieldList_data_idx, lastLevel);
                        push(d).putSummary(rec);//Сумма по текущему аналитическому подразделу
                        return false;
                    }
                }

                /**
                 * Compares each open level's key with the record's value in that dimension's
                 * buffer column, as read by getString (dates as dd.MM.yyyy). Two nulls count as
                 * equal and one null as a difference; an empty stack matches any record.
                 */
                public boolean equalsRecord(NativeArray rec) throws Exception {
                    for(int i = 0; i < size(); i++) {
                        DimensionLevel curr = get(i);
                        String currKey = rec.getString(curr.property.bufFieldIndex);
                        if (curr.key == null && currKey == null) continue;
                        if (currKey == null || curr.key == null) return false;
                        if (currKey.equals(curr.key) == false) return false;
                    }
                    return true;
                }

                /**
                 * Called after the last record, so the groups still open are committed from the
                 * innermost outward.
                 */
                private void finish() throws Exception {
                    while (!isEmpty()) {
                        lastElement().commit();
                        pop();
                    }
                }

            }

            // The constructor has already used the first record, so the loop below continues from
            // the second one.
            DimStack stack = new DimStack(rec);

            while(cb.Next()) {
                rec = new NativeArray(cb.GetCurrentRecord());

                stack.pushRecord(rec);

            }

            stack.finish();
        }
    }


    //-1 уровень итогов
    public int getStatusLevel(int level) throws Exception {
        //OL_CLOSED = 0, OL_OPENED = 1, OL_DISABLED = 2;
        if (level == this.dimensionList.size() - 1) {
            //Последний уровень. Нельзя больше раскрывать уровни
            return OL_DISABLED;
        }

        // The deepest dimension is always disabled; otherwise a level is opened when the next
        // dimension is active and closed when it is not. With dimensions A, B, C and B inactive,
        // level 0 gives closed and level 1 gives opened if C is active; level -1 checks dimension
        // 0.
        return this.getDimensionProperty(level + 1).active ? OL_OPENED : OL_CLOSED;
    }

    public void clearDataSetList() {
        // Packets stay in the list until cleared, so a later innerOpenQuerys merges every packet
        // added so far.
        dataPackets.clear();
    }

    public void addDataSetToList(DataPacket data) throws Exception {
        this.dataPackets.add(data);
    }

    public String getXMLData() throws Exception {
        return getDataPacket().toXMLString();
    }

    /**
     * attrName is cleared on the shared ColumnInfo objects of the output set so that the packet
     * addresses row values by column position. Rows are taken from data.cursor, i.e. through the
     * cursor set by the last setIndex.
     */
    public DataPacket getDataPacket() throws Exception {
        SQLMetaData meta = new SQLMetaData();
        for (ColumnInfo c : this.data.columns) c.attrName = null; //атрибуты строк пакета - по номеру колонки
        meta.setColumnInfoList(this.data.columns);
        DataPacket dp = new DataPacket(meta);
        dp.loadData(getJSONDataSet(new NativeArray(this.data.cursor.GetData())));
        return dp;
    }

    /**
     * Same export for the buffer, but rows come from the store itself rather than a cursor, and
     * the attrName change stays on the buffer columns.
     */
    public DataPacket getBufferDataPacket() throws Exception {
        SQLMetaData meta = new SQLMetaData();
        for (ColumnInfo c : this.buffer.columns) c.attrName = null;
        meta.setColumnInfoList(this.buffer.columns);
        DataPacket dp = new DataPacket(meta);
        dp.loadData(getJSONDataSet(new NativeArray(this.buffer.base.GetData())));
        return dp;
    }

//Обновляет значение и пересчитывает значения по дереву полей  aFieldNames строка - имена полей через ";"
    public void reCalcField(String fld) throws Exception {

      // fld is a semicolon-separated list of names. In simple mode the sums of all rows before the
      // total row go into the row reached by data.cursor.Last(); after createSimpleReport that is
      // the total row, since it has the highest sort code. Every other source type goes through
      // reCalcFieldLevel, which accepts only the metacube type.
      if (this.sourceType == OlapDataSet.ST_SIMPLE_REPORT) {
          if (!this.total) {
              throw new Exception("ReCalcField: Отсутствует строка итогов");
          }
          Double[] fldTotals = calcTotals(this.data.cursor, fld);

          //Найти последний уровень (Итоги)
          this.data.cursor.Last();
          //Проставить итоги в поле itogo
          int[] fldIndexes = this.data.indexColumnByNames(fld);
          for(int i = 0; i < fldIndexes.length; i++) {
              // A field with no non-null value keeps its old total instead of being cleared.
              if (fldTotals[i] != null) {
                  this.data.cursor.UpdateField(fldIndexes[i], fldTotals[i]);
              }
          }
      } else {
          for(int i = 0; i < this.dimensionList.size(); i++) {
              reCalcFieldLevel(fld, i);
          }
      }

    }

    //Рассчитать суммы для всех полей с именами  fldIndexes за один раз для всех записей
    private Double[] calcTotals(DSCursor c, int[] fldIndexes) throws Exception {
        // Each sum stays null until a non-null value is seen, so a column without values gives
        // null, not 0; values must be Double, e.g. 2.0, null and 3.5 give 5.5. The cursor is
        // rewound first and ends past its last row.
        Double[] fldTotals = new Double[fldIndexes.length];

        for(int i = 0; i < fldIndexes.length; i++) {
            fldTotals[i] = null;
        }

        Object v;

        c.BeforeFirst();
        while (c.Next()) {
            NativeArray r = new NativeArray(c.GetCurrentRecord());
            // In simple mode the first level -1 row, the total, stops the scan, so the total is
            // never added into itself and any rows after it are skipped too.
            if (this.sourceType == OlapDataSet.ST_SIMPLE_REPORT && r.getInt(LEVELFLDNAME_IDX) == -1) break; //Дошли до сумм
            for(int i = 0; i < fldIndexes.length; i++) {
                v = r.get(fldIndexes[i]);
                if (v != null) {
                    fldTotals[i] = new Double(fldTotals[i] != null ? fldTotals[i] + (Double)v : (Double)v);
                }
            }
        }
        return fldTotals;
    }

    /**
     * Unboxes the list into an array and delegates to the array version.
     */
    private Double[] calcTotals(DSCursor c, List<Integer> fldIndexes) throws Exception {
        int[] idxs = new int[fldIndexes.size()];

        for(int i = 0; i < idxs.length; i++) {
            idxs[i] = fldIndexes.get(i);
        }
        return calcTotals(c, idxs);
    }

    //Рассчитать суммы для всех полей с именами  fldIndexes за один раз для всех записей
    private Double[] calcTotals(DSCursor c, String fld) throws Exception {
        // Names are resolved against the output columns, not the buffer.
        return calcTotals(c, this.data.indexColumnByNames(fld));
    }

    //Обновляет значение и пересчитывает значения по дереву полей  aFieldNames строка - имена полей через ";"
    public void reCalcFieldLevel(String fld, int level) throws Exception {

      // Only the metacube layout has level and notsummary columns on every row, which getLevelDS
      // filters on.
      if (this.sourceType != OlapDataSet.ST_METACUBE_REPORT) {
          throw new Exception("ReCalcFieldLevel: Не поддерживается для режима простого отчета");
      }

      // Level -1 is the total row: the sums of all level-0 rows go into the row reached by
      // data.cursor.Last().
      if (level == -1) {
          //Это строка итогов
          if (!this.total) {
              throw new Exception("ReCalcField: Отсутствует строка итогов");
          }

          DSCursor ds = getLevelDS(0);
          Double[] fldTotals = calcTotals(ds, fld);

          //Найти последний уровень (Итоги)
          this.data.cursor.Last();
          int[] fldIndexes = this.data.indexColumnByNames(fld);
          for(int i = 0; i < fldIndexes.length; i++) {
              if (fldTotals[i] != null) {
                  this.data.cursor.UpdateField(fldIndexes[i], fldTotals[i]);
              }
          }
      } else {
          //Пересчет по записям вложенного уровня
          DSCursor dsTop = getLevelDS(level);
          // Every row of the given level acts as a parent: the next level's cursor is refiltered
          // to the rows that share the parent's values for dimensions 0..level, and their sums are
          // written into the parent through UpdateField.
          DSCursor ds = getLevelDS(level + 1);

          // The base filter is saved once so that each parent's conditions replace, rather than
          // pile onto, those of the previous parent.
          String sfilter = ds.GetFilterStr();

          dsTop.BeforeFirst();
          while (dsTop.Next()) {
              //Определить детальный уровень. Установить фильтр
              ds.SetFilterByExpr(this.data.getColumnNames(), sfilter + buildFilterTop(level + 1, dsTop));

              Double[] fldTotals = calcTotals(ds, fld);

              //Проставить итоги в поле itogo
              int[] fldIndexes = this.data.indexColumnByNames(fld);
              for(int i = 0; i < fldIndexes.length; i++) {
                  if (fldTotals[i] != null) {
                      dsTop.UpdateField(fldIndexes[i], fldTotals[i]);
                  }
              }
          }
      }
    }

//Запуск для определённого списка полей свёртка со всеми  уровнями иерархии
    public void upFieldSumFromLevel(String fld, int startLevel) throws Exception {
        // Walks upward from startLevel, summing each level into the nearest active level above it
        // until the minimum level is reached. With total on and dimensions A active, B inactive, C
        // active, startLevel 2 first sums C into A, skipping B, then A into the total row at -1;
        // with total off it stops at level 0.
        int[] fldIndexes = this.data.indexColumnByNames(fld);

        while (startLevel > getMinLevel()) {
          //detail level
          DSCursor ds = getLevelDS(startLevel);
          //top level
          int topLevel = FindPrevDimensionActive(startLevel);
          DSCursor dsTop = getLevelDS(topLevel);

          String sfilter = ds.GetFilterStr();

          dsTop.BeforeFirst();
          while (dsTop.Next()) {
              //Определить детальный уровень. Установить фильтр
              ds.SetFilterByExpr(this.data.getColumnNames(), sfilter + buildFilterTop(topLevel + 1, dsTop, true));

              Double[] fldTotals = calcTotals(ds, fld);
              //Проставить итоги в поле itogo
              NativeArray rTop = new NativeArray(dsTop.GetCurrentRecord());
              for(int i = 0; i < fldIndexes.length; i++) {
                  // Unlike reCalcFieldLevel, a null sum is written as well, which clears the
                  // parent's value when no child has one.
                  rTop.put(fldIndexes[i], fldTotals[i]);
              }
          }

          startLevel = topLevel;
        }
    }

    //Обновить поле уровня детализации
    public void rollUpFieldsLevel(String fld1, String fld2, int level, boolean top, String aControlFieldName, String aTypeRollupFieldName) throws Exception {
        // fld1 and fld2 are semicolon-separated lists paired by position, for example debit and
        // credit fields, and must hold the same number of names.
        int[] fld1Indexes = this.data.indexColumnByNames(fld1);
        int[] fld2Indexes = this.data.indexColumnByNames(fld2);

        if (fld1Indexes.length != fld2Indexes.length) {
            throw new Exception("RollUpFieldsLevel: Количество полей в аргументе 1 и 2 должны быть равны");
        }

        int fcount = fld1Indexes.length;

        // In metacube mode RollupForDS rewrites every row of the level; when a parent level is
        // requested, the per-parent sums are also written into each parent row.
        if (this.sourceType == OlapDataSet.ST_METACUBE_REPORT) {
            DSCursor dsTop = null;
            int topLevel = -1;

            // A parent is looked up only when top is set and level is above 0, so rolling up level
            // 0 here never writes into the total row.
            if (top && level > 0) {
                //Есть вышестоящий уровень
                topLevel = FindPrevDimensionActive(level);
                if (topLevel != level) {
                    dsTop = getLevelDS(topLevel);
                }
            }

            //установить фильтр на уровень (должен быть раскрыт уровень и хотя бы одна запись)
            DSCursor ds = getLevelDS(level);

            if (dsTop != null) {
                String sfilter = ds.GetFilterStr();

                dsTop.BeforeFirst();
                while (dsTop.Next()) {
                    ds.SetFilterByExpr(this.data.getColumnNames(), sfilter + buildFilterTop(topLevel + 1, dsTop, true));
                    ResultRollup rr = RollupForDS(ds, this.sourceType, fld1, fld2, aControlFieldName, aTypeRollupFieldName);
                    //Проставить итоги в поле itogo
                    NativeArray r = new NativeArray(dsTop.GetCurrentRecord());
                    for(int i = 0; i < fcount; i++) {
                        r.put(fld1Indexes[i], rr.Sum1[i]);
                        r.put(fld2Indexes[i], rr.Sum2[i]);
                    }
                }
            } else {
                // Without a parent the rows of the level are still rewritten and the returned sums
                // are dropped.
                RollupForDS(ds, this.sourceType, fld1, fld2, aControlFieldName, aTypeRollupFieldName);
            }
        } else if (this.sourceType == OlapDataSet.ST_SIMPLE_REPORT) {
            // Simple mode rolls up every row before the total row, and with top the sums go into
            // the row reached by Last(), which after createSimpleReport is the total row.
            ResultRollup rr = RollupForDS(this.data.cursor, this.sourceType, fld1, fld2, aControlFieldName, aTypeRollupFieldName);

            if (top) {
                //Найти последний уровень (Итоги)
                this.data.cursor.Last();
                NativeArray r = new NativeArray(this.data.cursor.GetCurrentRecord());
                for(int i = 0; i < fcount; i++) {
                    r.put(fld1Indexes[i], rr.Sum1[i]);
                    r.put(fld2Indexes[i], rr.Sum2[i]);
                }
            }
        }
    }

    //seq = AddInRow.SequationAddIn
    public void setAddInRows(int aLevel, int aCountRow, boolean aToTotal, int aSeq) throws Exception {
        // aSeq is the ordinal of AddInRow.SequationAddIn, so an out-of-range value throws before
        // anything is stored. The row is registered at once and also recorded in addInRowList so
        // that makeAddInRows can replay it.
        setAddInRows(aLevel, aCountRow, aToTotal, AddInRow.SequationAddIn.values()[aSeq]);
        AddInRow r = new AddInRow(aCountRow, aToTotal, aSeq);
        r.level = aLevel;
        addInRowList.add(r); //makeAddInRows строит строки заново по этому списку
    }

    //Добавить дополнительные строки на определенном уровне
    public void setAddInRows(int aLevel, int aCountRow, boolean aToTotal, AddInRow.SequationAddIn seq) throws Exception {
        // Valid levels run from -1 (the whole report) to getMaxLevel.
        if (aLevel > getMaxLevel() || aLevel < -1) {
            throw new Exception("AddLevelRows:Неверный уровень Level=" + aLevel);
        }

        // Types that place rows after or around nested detail need a deeper level, so they are
        // rejected on the deepest dimension: with three dimensions, saBoth at level 2 throws.
        if ((seq == AddInRow.SequationAddIn.saAfterDetail || seq == AddInRow.SequationAddIn.saBoth || seq == AddInRow.SequationAddIn.saInnerBoth) && (aLevel == getMaxLevel())) {
            throw new Exception("AddLevelRows:Неверный уровень Level=" + aLevel + ". Выбранный тип дополнительных строк требует вложенного уровня.");
        }

        // Level -1 rows go to topAddInRow, all others to the dimension's property, which is
        // created if it does not exist yet.
        if (aLevel >= 0) {
            getDimensionProperty(aLevel).addRows.add(new AddInRow(aCountRow, aToTotal, seq));
        } else {
            this.topAddInRow.add(new AddInRow(aCountRow, aToTotal, seq));
        }
    }

    public void setAddInRowsTemp(AddInRow row) throws Exception {
        addInRowList.add(row);
    }

    public void clearAddInRowsTemp() {
        addInRowList.clear();
    }

    //Формирует дополнительные строки для всех уровней на основе временной таблицы
    public void makeAddInRows() throws Exception {
        // Clears every level first and then replays addInRowList, so repeated calls, including the
        // one in innerOpenQuerys for the metacube layout, do not duplicate rows; it also creates a
        // property for every dimension.
        for(int i = 0; i < this.dimensionList.size(); i++) {
            getDimensionProperty(i).addRows.clear();
        }

        this.topAddInRow.clear();

        for(int i = 0; i < this.addInRowList.size(); i++) {
            AddInRow r = this.addInRowList.get(i);
            setAddInRows(r.level, r.count, r.toTotal, r.seq);
        }
    }

//Поменять поля Dimension местами
    public void exchangeDimension(int idx1, int idx2) throws Exception {
        // Only the names change places; properties are keyed by name, so each property moves with
        // its dimension. Both reads happen before either write, so a bad index throws with nothing
        // changed.
        String v1 = this.dimensionList.get(idx1), v2 = this.dimensionList.get(idx2);
        this.dimensionList.set(idx1, v2);
        this.dimensionList.set(idx2, v1);
    }

//установка атрибутов группировки по полю
    public void setDimensionProperty(int idx, DimensionProperty prop) throws Exception {
        // Stores prop under the name currently at idx, replacing any property for that name.
        this.dimensionPropertyList.put(this.dimensionList.get(idx), prop);
    }

    //Делает раскладку уровня активной/неактивной
    public void setDimensionActive(String dim, boolean active) throws Exception {
        // The name is matched case-insensitively; an unknown name gives index -1, which makes the
        // list access throw an IndexOutOfBoundsException.
        getDimensionProperty(findDimensionName(dim)).active = active;
    }

    //Установить фильтр для уровня
    public void setDimensionFilter(String dim, String f) throws Exception {
        // The value is used by makeFilter as an equality condition on this dimension when the
        // buffer cursors are built.
        getDimensionProperty(findDimensionName(dim)).filter = f;
    }

//получение атрибутов группировки по полю
    public DimensionProperty getDimensionProperty(String fldname) throws Exception {
        // Exact-case key lookup that returns null when absent and creates nothing, unlike the int
        // overload.
        return this.dimensionPropertyList.get(fldname);
    }

//получение атрибутов группировки по полю (создаются при отсутствии)
    public DimensionProperty getDimensionProperty(int idx) throws Exception {
        // Creates and stores a fresh property on first access, so callers never receive null for a
        // valid index.
        String n = this.dimensionList.get(idx);
        DimensionProperty dim = this.dimensionPropertyList.get(n);
        if (dim == null) {
            dim = new DimensionProperty();
            this.dimensionPropertyList.put(n, dim);
        }
        return dim;
    }

    /**
     * Case-insensitive; returns the first matching position or -1.
     */
    public int findDimensionName(String n) {
        for(int i = 0; i < this.dimensionList.size(); i++) {
            if (this.dimensionList.get(i).equalsIgnoreCase(n)) return i;
        }
        return -1;
    }

//установка атрибутов для свёртки по полю
    public void setSummaryProperty(int idx, SummaryProperty prop) throws Exception {
        // innerOpenQuerys rebuilds the summary map from summaryList, so a property set before
        // opening is replaced by a fresh one then.
        String n = this.summaryList.get(idx);
        this.summaryPropertyList.put(SummaryProperty.getSummaryName(n), prop);
    }

//получение атрибутов для свёртки по полю (создаются при отсутствии)
    public SummaryProperty getSummaryProperty(int idx) throws Exception {
        // Missing entries are built from the summaryList string and stored, so repeated calls
        // return the same object.
        String summaryValue = this.summaryList.get(idx);
        String n = SummaryProperty.getSummaryName(summaryValue);
        SummaryProperty smr = this.summaryPropertyList.get(n);
        if (smr == null) {
            smr = makeSummaryProperty(summaryValue, idx);
            this.summaryPropertyList.put(n, smr);
        }
        return smr;
    }

    /**
     * Matches a non-constant summary by its source field or any summary by its name, ignoring
     * case; with several matches, which one is returned follows HashMap iteration order.
     */
    public SummaryProperty findSummaryProperty(String fldName) {
        for(SummaryProperty p : this.summaryPropertyList.values()) {
            if (!p.IsConstant() && p.bufFldName.equalsIgnoreCase(fldName)) return p;
            if (p.summaryFldName.equalsIgnoreCase(fldName)) return p;
        }
        return null;
    }

    /**
     * Splits the summaryList entry into the summary name and the source field name with
     * SummaryProperty's helpers and records its list position.
     */
    private SummaryProperty makeSummaryProperty(String summaryValue, int idx) {
        SummaryProperty smr = new SummaryProperty();
        smr.summaryFldName = SummaryProperty.getSummaryName(summaryValue);
        smr.bufFldName = SummaryProperty.getSummaryValue(summaryValue);
        smr.summaryIndex = idx;
        return smr;
    }

    //Удаляет все записи заданного уровня
    public void deleteLevel(int level) throws Exception {
        // Goes through getLevelDS, so rows of that level flagged notsummary=1 are kept.
        DSCursor ds = getLevelDS(level);

        ds.BeforeFirst();
        while (ds.Next()) {
            ds.DeleteRecord();
        }
    }

    public void addAddFieldDefs(String name, int dt, int size, int prec) throws Exception {
        // Applied at the next innerOpenQuerys: added after the dimension columns of the output set
        // in metacube mode, or to the buffer in simple mode.
        this.addFieldDefs.add(new ColumnInfo("", name, dt, size, prec));
    }

    public void clearAddFieldDefs() {
        this.addFieldDefs.clear();
    }

    public ColumnInfo[] getAddFieldDefs() throws Exception {
        return this.addFieldDefs.toArray(new ColumnInfo[0]);
    }

    //Активный ли рабочий буфер
    public boolean getBufferActive() {
        // Reports whether innerOpenQuerys has completed since the last release.
        return this.activeBuffer;
    }

    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    /**
     * Drops both sets and clears activeBuffer, so createMetaCube refuses to run until the sets are
     * rebuilt.
     */
    private void release() {
        this.activeBuffer = false;
        this.buffer = null;
        this.data = null;
    }

    /**
     * Rebuilds everything from scratch: summary properties, the merged buffer, and a new output
     * store whose column layout depends on sourceType. All column indexes stored in properties and
     * _IDX fields are recomputed, and the lookup tables are built only once every column exists.
     */
    private void innerOpenQuerys() throws Exception {
        makeSummaryPropertyList();//временная здесь

        makeBuffer();
        this.data = new Data();
        this.data.base = invocable.getInterface(this.ods.newDSBase(), DSBase.class);

        //Добавление доп.полей
        List<ColumnInfo> addoncolumns = new ArrayList<ColumnInfo>();

        for(ColumnInfo c : addFieldDefs) {
            addoncolumns.add(c);
        }

        // Metacube column order: dimension columns, added fields, for each summary its horizontal
        // value columns followed by its total column, the remaining buffer columns, and finally
        // the service columns.
        if (this.sourceType == OlapDataSet.ST_METACUBE_REPORT) {
            String fNames = this.buffer.getColumnNames();
            //Набор данных для вывода
            //Добавить столбцы разрезов
            for(int i = 0; i < dimensionList.size(); i++) {
                DimensionProperty prop = getDimensionProperty(i);
                String cName = dimensionList.get(i);

                // Dimension columns are CHAR with the buffer column's size, so every dimension
                // must exist in the buffer.
                this.data.columns.add(new ColumnInfo("", cName, Types.CHAR, this.buffer.columnByName(cName).size));
                this.data.base.AddColumn(null, false);
                // fieldIndex addresses the output row and bufFieldIndex the buffer row; both are
                // needed because the layouts differ.
                prop.fieldIndex = this.data.columns.size() - 1;
                prop.bufFieldIndex = this.buffer.indexColumnByName(dimensionList.get(i));
            }

            for(ColumnInfo c : addoncolumns) {
                this.data.columns.add(c);
                this.data.base.AddColumn(null, false);
            }

            //Для каждого показателя создать поле добавить в data
            for(int idx = 0; idx < summaryList.size(); idx++) {
                SummaryProperty prop = summaryPropertyList.get(SummaryProperty.getSummaryName(this.summaryList.get(idx)));
                // Cleared because properties are rebuilt on every run, and column positions from a
                // previous layout must not remain.
                prop.summaryFldIndexes.clear();
                prop.bufFieldIndex = this.buffer.indexColumnByName(prop.bufFldName);
                prop.bufSummaryFieldIndex = this.buffer.indexColumnByName(prop.summaryFldName);

                // A constant summary gets one column named from its constant, e.g. H0_ followed by
                // the constant for the first summary.
                if (prop.IsConstant()) {
                    String summaryFldname = formatHorizFieldName(idx, prop.getConstantValue());
                    this.data.columns.add(new ColumnInfo("", summaryFldname, Types.DOUBLE));
                    this.data.base.AddColumn(null, false);
                    prop.constFieldIndex = this.data.columns.size() - 1;
                } else {
                    //По значениям поля группировки получить значения поля показателя
                    DSCursor c = invocable.getInterface(this.buffer.base.CreateCursor(), DSCursor.class);
                    // A separate cursor with the dimension filter, sorted by the summary's source
                    // field, yields its values in order; a new column is added each time the
                    // formatted name changes, so buffer values A, A, B for summary 0 give columns
                    // H0_A and H0_B.
                    String f = makeFilter();
                    if (!f.isEmpty()) {
                        c.SetFilterByExpr(this.buffer.getColumnNames(), f);
                    }
                    c.SetIndexOnFields(fNames, prop.bufFldName, null, null);
                    String summaryFldnameCurr = "";

                    c.BeforeFirst();
                    while (c.Next()) {
                        //проверить данные нужно ли это значение показателя?
                        NativeArray rec = new NativeArray(c.GetCurrentRecord());
                        Object value = rec.get(prop.bufFieldIndex);

                        // With COSKIPEMPTYSUMMARY, null or empty values get no column of their
                        // own.
                        if (this.options.contains(CubeOption.COSKIPEMPTYSUMMARY) && (value == null || value.equals(""))) {
                            //проверено
                            continue;
                        }

                        String summaryFldname = formatHorizFieldName(idx, value, this.buffer.columns.get(prop.bufFieldIndex));
                        if (summaryFldnameCurr.equals(summaryFldname) == false) {
                            this.data.columns.add(new ColumnInfo("", summaryFldname, Types.DOUBLE));
                            this.data.base.AddColumn(null, false);
                            summaryFldnameCurr = summaryFldname;
                            prop.summaryFldIndexes.add(this.data.columns.size() - 1);
                        }
                    }
                }

                // The total column of each summary follows its horizontal columns, and
                // totalSummaryFldIndex records its position.
                this.data.columns.add(new ColumnInfo("", prop.summaryFldName, Types.DOUBLE));
                this.data.base.AddColumn(null, false);
                prop.totalSummaryFldIndex = this.data.columns.size() - 1;
            }

            //Дополнительные поля.
            for(int i = 0; i < this.buffer.columns.size(); i++) {
                //Пропустить поля разрезов и показателей
                ColumnInfo c = this.buffer.columns.get(i);
                // A buffer column that is neither a dimension nor the source or name of a summary
                // is copied into the output set as the same ColumnInfo object.
                if (findDimensionName(c.name) < 0 && findSummaryProperty(c.name) == null) {
                    //Нет такого поля, добавим
                    this.data.columns.add(c);
                    this.data.base.AddColumn(null, false);
                }
            }

            //Добавление служебных полей или внутренних переменных
            this.data.columns.add(new ColumnInfo("", SORTINDEXFLDNAME, Types.INTEGER));
            // Each service column records its position right after it is added; rows are later
            // read and written by these positions, never by name.
            this.data.base.AddColumn(null, false);
            SORTINDEXFLDNAME_IDX = this.data.columns.size() - 1;

            this.data.columns.add(new ColumnInfo("", PARENTCODEFLDNAME, Types.INTEGER));
            this.data.base.AddColumn(null, false);
            PARENTCODEFLDNAME_IDX = this.data.columns.size() - 1;

            this.data.columns.add(new ColumnInfo("", LEVELFLDNAME, Types.INTEGER));
            this.data.base.AddColumn(null, false);
            LEVELFLDNAME_IDX = this.data.columns.size() - 1;

            // The level-control column is sized for every dimension level, LVCHARWIDTH characters
            // each.
            this.data.columns.add(new ColumnInfo("", LEVELCONTROLFLDNAME, Types.CHAR, (getMaxLevel() + 1) * LVCHARWIDTH));
            this.data.base.AddColumn(null, false);
            LEVELCONTROLFLDNAME_IDX = this.data.columns.size() - 1;

            this.data.columns.add(new ColumnInfo("", LEVELFLDNAMEDOP, Types.INTEGER));
            this.data.base.AddColumn(null, false);
            LEVELFLDNAMEDOP_IDX = this.data.columns.size() - 1;

            this.data.columns.add(new ColumnInfo("", SORTINDEXFLDNAMEDOP, Types.INTEGER));
            this.data.base.AddColumn(null, false);
            SORTINDEXFLDNAMEDOP_IDX = this.data.columns.size() - 1;

            this.data.columns.add(new ColumnInfo("", OPENLEVELFLAGFLDNAME, Types.INTEGER));
            this.data.base.AddColumn(null, false);
            OPENLEVELFLAGFLDNAME_IDX = this.data.columns.size() - 1;

            this.data.columns.add(new ColumnInfo("", NOTSUMMARYFLDNAME, Types.INTEGER));
            this.data.base.AddColumn(null, false);
            NOTSUMMARYFLDNAME_IDX = this.data.columns.size() - 1;

            this.data.columns.add(new ColumnInfo("", SEQADDINFLDNAME, Types.INTEGER));
            this.data.base.AddColumn(null, false);
            SEQADDINFLDNAME_IDX = this.data.columns.size() - 1;

            this.data.columns.add(new ColumnInfo("", SEQGROUPFLDNAME, Types.INTEGER));
            this.data.base.AddColumn(null, false);
            SEQGROUPFLDNAME_IDX = this.data.columns.size() - 1;

            this.data.columns.add(new ColumnInfo("", COLORFLDNAME, Types.INTEGER));
            this.data.base.AddColumn(null, false);
            COLORFLDNAME_IDX = this.data.columns.size() - 1;

            this.data.columns.add(new ColumnInfo("", PARENTRECORDIDFLDNAME, Types.INTEGER));
            this.data.base.AddColumn(null, false);
            PARENTRECORDIDFLDNAME_IDX = this.data.columns.size() - 1;

            this.data.columns.add(new ColumnInfo("", COUNTLEVELFLDNAME, Types.INTEGER));
            this.data.base.AddColumn(null, false);
            COUNTLEVELFLDNAME_IDX = this.data.columns.size() - 1;

            // Rebuilds the per-level add-in rows from addInRowList now that the dimension
            // properties exist.
            makeAddInRows();
        } else if (this.sourceType == OlapDataSet.ST_SIMPLE_REPORT) {
            //Добавить доп.поля в буфер
            for(ColumnInfo c : addFieldDefs) {
                // In simple mode the added fields extend the buffer itself, because the output set
                // shares it.
                this.buffer.columns.add(c);
                this.buffer.base.AddColumn(null, false);
            }

            //Добавить служебные поля
            //Поле сквозной сортировки
            this.buffer.columns.add(new ColumnInfo("", SORTINDEXFLDNAME, Types.INTEGER));
            // The sort code column defaults to 0 and is marked not-null; setSortCodeCube later
            // renumbers it.
            this.buffer.base.AddColumn(0, true);
            SORTINDEXFLDNAME_IDX = this.buffer.columns.size() - 1;

            //Поле уровня
            this.buffer.columns.add(new ColumnInfo("", LEVELFLDNAME, Types.INTEGER));
            // Every buffer row starts at level 0, so the only level -1 row is the total appended
            // by appendTotalSimple.
            this.buffer.base.AddColumn(0, false);
            LEVELFLDNAME_IDX = this.buffer.columns.size() - 1;

            //Создание базы для отчета - он полностью совпадает с буфером
            this.data.base = this.buffer.base;
            // Both sets now see the same rows, but data.columns is a separate list, so columns
            // later added to the buffer do not show up in it.
            this.data.columns.addAll(this.buffer.columns);
        }

        // Once the table is built, indexColumnByName uses it alone, so any column added afterwards
        // would not be found by name.
        this.data.makeHashFields();
        //уже рабочий набор
        this.activeBuffer = true;
    }

    /**
     * Month yields 1 to 12, quarter yields 1 to 4, and year yields the full year; a date in May
     * gives getMonth 4, so month 5 and quarter 4/3+1 = 2. Every visible row needs a non-null date
     * in each grouped field.
     */
    private void setFieldsGroupByBuffer(NativeArray row) throws Exception {
        for(GroupByProperty group : groupByList) {
            switch(group.type) {
                case gbMonth:
                {
                    Date d = (Date) row.get(group.fieldNameIndex);
                    row.put(group.newNameIndex, d.getMonth() + 1);
                    break;
                }
                case gbQuater: {
                    Date d = (Date) row.get(group.fieldNameIndex);
                    row.put(group.newNameIndex, (d.getMonth() / 3) + 1);
                    break;
                }
                case gbYear: {
                    Date d = (Date) row.get(group.fieldNameIndex);
                    row.put(group.newNameIndex, d.getYear() + 1900);
                    break;
                }
            }
        }
    }

    /**
     * Joins one equality condition per dimension with a non-empty filter, e.g. Region='North' and
     * Kind='A', in HashMap key order; an empty result means no filter is applied.
     */
    private String makeFilter() {
        String result = "";

        for (String key : this.dimensionPropertyList.keySet()) {
            DimensionProperty dim = this.dimensionPropertyList.get(key);
            if (!dim.filter.isEmpty()) {
                if (!result.isEmpty()) result += " and ";
                result += key + "='" + dim.filter + "'";
            }
        }

        return result;
    }

    /**
     * Column metadata is merged first and the script store gets one column per merged entry, so
     * list positions and record slots stay aligned; the date-part columns come next, and only then
     * are the packet rows appended.
     */
    private void makeBuffer() throws Exception {
        this.buffer = new Data();
        this.buffer.base = invocable.getInterface(this.ods.newDSBase(), DSBase.class);

        List<ColumnInfo> cols = this.buffer.columns;

        //объединение по полям и типам (для сквозных сумм)
        for (int i = 0; i < dataPackets.size(); i++) {
            // Columns are merged by name, ignoring case, and the first packet that has a name
            // decides its type and size.
            unionColumns(cols, dataPackets.get(i).getMetaData().getColumnInfoList());
        }
        for (int i = 0; i < cols.size(); i++) this.buffer.base.AddColumn(null, false); //значения по умолчанию и без строк

        //добавляем поле для дат
        for(int i = 0; i < groupByList.size(); i++) {
            GroupByProperty g = groupByList.get(i);
            // Date-part columns are added only for entries with a newName; their source date
            // column is found by a linear scan, because the lookup table is built just below.
            if (g.newName != null) {
                this.buffer.columns.add(new ColumnInfo("", g.newName, Types.INTEGER));
                this.buffer.base.AddColumn(null, false);
                g.newNameIndex = this.buffer.columns.size() - 1;
                g.fieldNameIndex = this.buffer.indexColumnByName(g.fieldName);
            }
        }

        this.buffer.makeHashFields();

        // переносим в буфер dataPackets
        for (final DataPacket pack : dataPackets) {
            pack.setMetaDataOut(false);

            // msk maps each buffer position to the packet's column position, with -1 where the
            // packet lacks the column: buffer A, B, C and packet C, A give 1, -1, 0.
            final int recsize = this.buffer.columns.size();
            final int[] msk = new int[recsize];
            Arrays.fill(msk, -1);
            List<ColumnInfo> cls = pack.getMetaData().getColumnInfoList();
            for(int i = 0; i < cls.size(); i++) {
                ColumnInfo c = cls.get(i);
                msk[this.buffer.indexColumnByName(c.name)] = i;
            }

            // The packet is serialized as a list of rows whose items are recsize wide and placed
            // by msk, and AppendData adds the result to the store.
            this.buffer.base.AppendData(pack.toJSON(this.context, new SerializeSchema() {
                public Object getValue() {
                    return pack.getRowData();
                }

                public int getItemLength() {
                    return -1;
                }
                public SerializeSchema getItemSchema() {
                    return new SerializeSchema() {
                        public Object getValue() {
                            return null;
                        }
                        public int getItemLength() {
                            return recsize;
                        }
                        public SerializeSchema getItemSchema() {
                            return null;
                        }
                        public void beginItem(Object[] t){}
                        public void endItem(Object[] t) {}
                        public int[] getArrayMask() {
                            return msk;
                        }
                    };
                }
                public int[] getArrayMask() {
                    return null;
                }
                public void beginItem(Object[] t){}
                public void endItem(Object[] t) {}
            }));
        }
        //нужна группировка по полям суммы

        if (this.groupByBuffer) {
            // Grouping uses all dimension names as keys and the raw summaryList entries as
            // aggregates.
            this.buffer.groupData(getDimensionList(), getSummaryList());
        }
    }

    //Объединение списков колонок без повторов по имени
    private void unionColumns(List<ColumnInfo> cols, List<ColumnInfo> columnInfoList) {
        // Keeps the first column of each name, ignoring case, and appends only new names in source
        // order.
        for(int i = 0; i < columnInfoList.size(); i++) {
            String name = columnInfoList.get(i).name;

            boolean found = false;

            for(int j = 0; j < cols.size(); j++) {
                if (name.equalsIgnoreCase(cols.get(j).name)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                //Не найдено 
                cols.add(columnInfoList.get(i));
            }
        }
    }

    private String formatHorizFieldName(int idxLevel, Object value) {
        return formatHorizFieldName(idxLevel, value, null);
    }

    /**
     * Builds H<index>_<value>: an INTEGER column turns 3.0 into H0_3, a TIMESTAMP column formats
     * dates as dd.MM.yyyy, and a null value gives H0_.
     */
    final String formatHorizFieldName(int idxLevel, Object value, ColumnInfo column) {
        if (column != null) {
            if (column.sqlType == Types.INTEGER && (value instanceof Double)) {
                value = Math.round((double)(Double) value);
            }

            if (column.sqlType == Types.TIMESTAMP && (value instanceof Date)) {
                value = DateFormatPool.getInstance("dd.MM.yyyy").format((Date) value);
            }

        }
        return "H" + idxLevel + '_' + (value != null ? String.valueOf(value) : "");
    }

    //Индекс для исходных данных
    private void setBufferIndex(boolean considerHiddenLevel) throws Exception {
        // Replaces the main buffer cursor with one that has the dimension filter and is sorted by
        // the qualifying dimensions, which is the order openData groups by.
        String aFields = getActiveIndexFields(getMaxActiveLevel(), considerHiddenLevel);
        this.buffer.cursor = this.invocable.getInterface(this.buffer.base.CreateCursor(), DSCursor.class);
        String f = makeFilter();
        if (!f.isEmpty()) {
            this.buffer.cursor.SetFilterByExpr(this.buffer.getColumnNames(), f);
        }
        this.buffer.cursor.SetIndexOnFields(this.buffer.getColumnNames(), aFields, null, null);
    }

    private void setIndex(String sIndex) throws Exception {
        // Always creates a new data.cursor; with null it has no index.
        this.data.cursor = this.invocable.getInterface(this.data.base.CreateCursor(), DSCursor.class);
        if (sIndex != null) {
            this.data.cursor.SetIndexOnFields(this.data.getColumnNames(), sIndex, null, null);
        }
    }

//Запросить все записи для заданного уровня безотносительно родителя
    private DSCursor getLevelDS(int level) {
        // Returns a fresh cursor on every call, so filters that callers change do not leak; level
        // 2 gives the filter level=2 and notsummary<>1, sorted by sortcode.
        DSCursor c = this.invocable.getInterface(this.data.base.CreateCursor(), DSCursor.class);
        String filter = LEVELFLDNAME + '=' + level + " and " + NOTSUMMARYFLDNAME + "<>1";
        c.SetFilterByExpr(this.data.getColumnNames(), filter);
        c.SetIndexOnFields(this.data.getColumnNames(), SORTINDEXFLDNAME, null, null);
        return c;
    }

//Индексное поле для базы data - включает в себя только активные поля
    private String getActiveIndexFields(int maxActiveLevel, boolean considerHiddenLevel) throws Exception {
        // With dimensions A, B, C, B inactive and maximum level 2, the result is A;C. Hidden-level
        // handling also admits inactive dimensions that are not hidden; at least one dimension
        // must qualify for the leading separator to be cut.
        String s = "";
        for(int i = 0; i <= maxActiveLevel; i++) {
            DimensionProperty prop = getDimensionProperty(i);
            if (prop.active || (considerHiddenLevel && !prop.hidden)) {
                s += ";" + this.dimensionList.get(i);
            }
        }
        
        return s.substring(1);
    }


//Индексное поле для базы data - включает в себя только активные поля
    private String getActiveIndexFields(int maxActiveLevel) throws Exception {
        // Only active dimensions count here.
        return getActiveIndexFields(maxActiveLevel, false);
    }

//Максимальный номер активного разреза
    private int getMaxActiveLevel() throws Exception {
        // Returns 0 both when only dimension 0 is active and when none is.
        int i;
        for(i = this.dimensionList.size() - 1; i >= 0; i--) {
            DimensionProperty prop = getDimensionProperty(i);
            if (prop.active) return i;
        }
        return 0;
    }

//итоги для простой свертки и ее вставка
    private void appendTotalSimple() throws Exception {
        // Sums only the buffer columns named by the summaries; every summary name must be a buffer
        // column. The sort code is provisional, since setSortCodeCube renumbers all rows
        // afterwards.
        boolean[] flds = new boolean[this.buffer.columns.size()];

        for(String fld : summaryList) {
            flds[this.buffer.indexColumnByName(SummaryProperty.getSummaryName(fld))] = true;
        }

        NativeArray sumrec = new NativeArray(this.buffer.base.GetSumma(flds));

        sumrec.put(this.data.indexColumnByName(SORTINDEXFLDNAME), this.buffer.base.GetRecordCount());
        sumrec.put(this.data.indexColumnByName(LEVELFLDNAME), -1);

        //Поиск поля для записи сообщения об итоге
        for(String flddim : this.dimensionList) {
            int idx = this.data.indexColumnByName(flddim);
            ColumnInfo c = this.data.columns.get(idx);

            // The total label goes into the first dimension column that is CHAR of any size or
            // VARCHAR wider than five characters; if none qualifies the row has no label.
            if (c.sqlType == Types.CHAR || (c.sqlType == Types.VARCHAR && c.size > 5)) {
                sumrec.put(idx, "ИТОГО");
                break;
            }
        }

        //Вставить строку итоговую
        this.data.base.Append(sumrec.handle);
    }

// Построение фильтра по набору записи (по фильтрующим полям)
    private String buildFilterTop(int level, DSCursor dsTop) throws Exception {
        // Includes every dimension below the level, active or not.
        return buildFilterTop(level, dsTop, false);
    }

// Построение фильтра по набору записи (по фильтрующим полям)
    private String buildFilterTop(int level, DSCursor dsTop, boolean aCheckActiveLevel) throws Exception {
        // Produces text starting with " and ", to be appended to an existing filter: each
        // dimension below the level adds its value from the current parent row, with quotes
        // doubled, so a'b becomes Region='a''b'.
        String result = "";
        DimensionProperty d;
        String v;

        NativeArray r = new NativeArray(dsTop.GetCurrentRecord());
        for(int i = 0; i < level; i++) {
            d = getDimensionProperty(i);

            if (aCheckActiveLevel && !d.active) continue;

            v = r.get(d.fieldIndex).toString();
            v = v.replaceAll("'", "''");
            result += " and " + this.dimensionList.get(i) + "='" + v + "'";
        }

        return result;
    }

//Поиск первого предыдущего активного разреза
    private int FindPrevDimensionActive(int startLevel) throws Exception {
        // Returns the nearest active level above startLevel, or the minimum level (-1 with total,
        // else 0) when none exists; with level 1 inactive, starting from 2 returns 0.
        int i;
        for(i = startLevel - 1; i > getMinLevel(); i--) {
            if (getDimensionProperty(i).active) return i;
        }

        return getMinLevel();
    }

//Поиск следующего активного разреза
    private int FindNextDimensionActive(int startLevel) throws Exception {
        // Returns the next active level below startLevel, or the deepest level when none exists,
        // even if that one is inactive.
        int i;
        for(i = startLevel + 1; i <= getMaxLevel();  i++) {
            if (getDimensionProperty(i).active) return i;
        }

        return getMaxLevel();
    }

//Вернуть первый активный на уровне разрез
    final int getTopLevel() throws Exception {
        // Same search from before level 0, so with no active dimension it falls back to the
        // deepest level.
        return FindNextDimensionActive(-1);
    }

//Добавление показателей строки итогов
    private void appendTotalRecord() throws Exception {

        // Gives the total row a sort code one above the current record count, the flags of level
        // -1, and the total label in the first active text dimension found by walking the active
        // levels from the top.
        if (!this.total) return;

        totalrec.put(SORTINDEXFLDNAME_IDX, this.data.base.GetRecordCount() + 1);
        totalrec.put(LEVELFLDNAME_IDX, -1);
        totalrec.put(OPENLEVELFLAGFLDNAME_IDX, ODSNative.OL_DISABLED);

        //Вставка в поле первую попавшуюся группировку
        int l = FindNextDimensionActive(-1);

        while (true) {
            DimensionProperty p = getDimensionProperty(l);
            if (p.active) {
                String flddim = this.dimensionList.get(l);
                int idx = this.data.indexColumnByName(flddim);
                ColumnInfo c = this.data.columns.get(idx);

                if (c.sqlType == Types.CHAR || (c.sqlType == Types.VARCHAR && c.size > 5)) {
                    totalrec.put(idx, "ИТОГО");
                    break;
                }
            }

            // Stops after the deepest level has been checked, because FindNextDimensionActive
            // keeps returning it.
            if (l == getMaxLevel()) break;

            l = FindNextDimensionActive(l);
        }

        // notsummary 0 keeps the total row visible to getLevelDS(-1), which reCalcFieldLevel and
        // upFieldSumFromLevel use to reach it.
        totalrec.put(NOTSUMMARYFLDNAME_IDX, 0);
        totalrec.put(SEQADDINFLDNAME_IDX, 0);
        totalrec.put(SEQGROUPFLDNAME_IDX, -1);

        this.data.base.Append(totalrec.handle);
    }

//Вставка дополнительных строк для всего отчета
    private void appendAddInRowsTotal() throws Exception {
        // saBefore rows get sort codes and seqAddIn of -1, -2 and so on by their position in the
        // list, so they sort before every row; saAfter rows get the current record count plus 1
        // plus their position, and seqAddIn of position plus 1. Other types get neither value.
        for (int i = 0; i < this.topAddInRow.size(); i++) {
            AddInRow addin = this.topAddInRow.get(i);

            NativeArray r = new NativeArray(this.data.base.NewRecord());
            if (addin.seq == AddInRow.SequationAddIn.saBefore) {
                r.put(SORTINDEXFLDNAME_IDX, -i - 1);
                r.put(SEQADDINFLDNAME_IDX, -i - 1);
            } else if (addin.seq == AddInRow.SequationAddIn.saAfter){
                //ставим в конец, с учетом строк уже вставленных
                r.put(SORTINDEXFLDNAME_IDX, this.data.base.GetRecordCount() + 1 + i);
                r.put(SEQADDINFLDNAME_IDX, i + 1);
            }

            r.put(LEVELFLDNAME_IDX, -1);
            // notsummary 1 keeps these rows out of every getLevelDS cursor, so level
            // recalculations never include them.
            r.put(NOTSUMMARYFLDNAME_IDX, 1);
            r.put(OPENLEVELFLAGFLDNAME_IDX, OL_DISABLED);
            r.put(SEQGROUPFLDNAME_IDX, -1);
            this.data.base.Append(r.handle);
        }
    }

    //Очистка значений разрезов в дополнительных строках активных уровней
    private void cleanupDim() throws Exception {
        // For each active level that has add-in rows, blanks all dimension columns of its rows
        // whose seqAddIn is not 0.
        for(int i = 0; i < this.dimensionList.size(); i++) {
            DimensionProperty d = getDimensionProperty(i);
            if (d.active && d.addRows.size() > 0) {
                DSCursor ds = getLevelDS(i);
                ds.SetFilterByExpr(this.data.getColumnNames(), ds.GetFilterStr() + " and " + SEQADDINFLDNAME + "<>0");

                ds.BeforeFirst();
                while (ds.Next()) {
                    clearDimensionNames(new NativeArray(ds.GetCurrentRecord()));
                }
            }
        }
    }

//IN fld1,fld2 need summarize. IN-OUT  flds summarize fld1 and fld2
    private ResultRollup RollupForDS(DSCursor ds, int sourcet, String fld1, String fld2, String aControlFieldName, String aTypeRollupFieldName) throws Exception {

        // For each row, when the control value is 1 (or no control field is given) the pair is
        // rewritten by type: -1 keeps v2-v1 in fld2, 1 keeps v1-v2 in fld1, and 0 keeps the
        // positive difference on the larger side, so 100 and 30 give fld1 70, while equal values
        // give fld2 0. Nulls count as 0, and the sums are taken from the rewritten values.
        int[] fld1Indexes = this.data.indexColumnByNames(fld1);
        int[] fld2Indexes = this.data.indexColumnByNames(fld2);

        if (fld1Indexes.length != fld2Indexes.length) {
            throw new Exception("RollupForDS: Количество полей в аргументе 1 и 2 должны быть равны");
        }

        int fcount = fld1Indexes.length;

        ResultRollup rr = new ResultRollup();
        rr.Sum1 = new Double[fcount];
        rr.Sum2 = new Double[fcount];
        for(int i = 0; i < fcount; i++) {
            rr.Sum1[i] = null;
            rr.Sum2[i] = null;
        }

        //Поле, по которому можно определить, что учитываем данную запись
        int controlFldIndex = aControlFieldName != null ? this.data.indexColumnByName(aControlFieldName) : -1;
        int typeRollupFldIndex = aTypeRollupFieldName != null ? this.data.indexColumnByName(aTypeRollupFieldName) : -1;

        Object v;

        //Рассчитать поля (сумма по детально)
        ds.BeforeFirst();
        while (ds.Next()) {
            NativeArray r = new NativeArray(ds.GetCurrentRecord());

            // In simple mode the total row ends the scan so it is not rolled into itself.
            if (this.sourceType == OlapDataSet.ST_SIMPLE_REPORT && r.getInt(LEVELFLDNAME_IDX) == -1) break; //Дошли до сумм

            // When given, the control and type fields must hold numbers in every row, because
            // getInt casts them.
            int SubBill_Close = controlFldIndex < 0 ? 1 : r.getInt(controlFldIndex);
            int SubBill_Type = typeRollupFldIndex < 0 ? 0 : r.getInt(typeRollupFldIndex);

            for(int i = 0; i < fcount; i++) {
                Double v1 = ((Double) r.get(fld1Indexes[i]));
                Double v2 = (Double) r.get(fld2Indexes[i]);
                if (v1 == null) v1 = 0.0;
                if (v2 == null) v2 = 0.0;

                //Логика проставления полей fld1 и fld2
                if (SubBill_Close == 1) {
                    switch (SubBill_Type) {
                        case -1: //v2 - v1
                            r.put(fld2Indexes[i], v2 - v1);
                            r.put(fld1Indexes[i], null);
                            break;
                        case 0:
                            if (v1 > v2)  { //дебет
                                r.put(fld1Indexes[i], v1 - v2);
                                r.put(fld2Indexes[i], null);
                            } else { //v2 - v1 кредит
                                r.put(fld2Indexes[i], v2 - v1);
                                r.put(fld1Indexes[i], null);
                            }
                            break;
                        case 1: //Дебет v1- v2
                            r.put(fld1Indexes[i], v1 - v2);
                            r.put(fld2Indexes[i], null);
                            break;
                        default:break;
                    }
                }

                //Сумма для fld1 и fld2
                v = (Double) r.get(fld1Indexes[i]);
                if (v != null) {
                    rr.Sum1[i] = new Double(rr.Sum1[i] != null ? rr.Sum1[i] + (Double)v : (Double)v);
                }

                v = (Double) r.get(fld2Indexes[i]);
                if (v != null) {
                    rr.Sum2[i] = new Double(rr.Sum2[i] != null ? rr.Sum2[i] + (Double)v : (Double)v);
                }
            }
        }

        return rr;
    }

//Последовательные номера для сквозной сортировки
    private void setSortCodeCube() throws Exception {
        // In simple mode rows are numbered 1..n in the order of an unindexed cursor, and then the
        // sortcode index is set; the metacube layout already carries sort codes, and rows with
        // equal codes are ordered by seqAddIn.
        if (this.sourceType == OlapDataSet.ST_SIMPLE_REPORT) {
            setIndex(null);
            this.data.cursor.BeforeFirst();

            int recno = 1;

            //Обновляем значения в поле SORTINDEXFLDNAME  без использования индекса
            int sortFld = this.data.indexColumnByName(SORTINDEXFLDNAME);
            while (data.cursor.Next()) {
                data.cursor.UpdateField(sortFld, recno);
                recno++;
            }

            setIndex(SORTINDEXFLDNAME);
        } else {
            //Индекс по внутренней сквозной сортировке
            setIndex(SORTINDEXFLDNAME + ';' + SEQADDINFLDNAME);
        }
    }

    /**
     * Rebuilt from summaryList; if two entries share a summary name, the later one wins.
     */
    private void makeSummaryPropertyList() throws Exception {
        SummaryProperty prop;

        this.summaryPropertyList.clear();

        for(int i = 0; i < summaryList.size(); i++) {
            //Определить поле для показателя
            String v = summaryList.get(i);
            prop = makeSummaryProperty(v, i);
            this.summaryPropertyList.put(prop.summaryFldName, prop);
        }
    }

    /**
     * Per-field sums of the rewritten fld1 and fld2 values; an entry stays null when no row had a
     * value.
     */
    static class ResultRollup {
        Double[] Sum1, Sum2;

        ResultRollup() { }
    }

    /**
     * Every entry added to columns is paired with one AddColumn on base, so a column's list
     * position is its slot in each record; cursor is replaced by setIndex or setBufferIndex.
     */
    static class Data {
        DSBase base;
        private DSCursor cursor;
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        private Map<String, Integer> hashFieldNames = new HashMap<String, Integer>();

        /**
         * Uses the upper-case name table once it is filled and a case-insensitive scan before
         * that; returns -1 when absent.
         */
        public int indexColumnByName(String name) {
            if (hashFieldNames.size() > 0) {
                Integer v = hashFieldNames.get(name.toUpperCase());
                return v != null ? v.intValue() : -1;
            }

            for(int i = 0; i < columns.size(); i++) {
                ColumnInfo c = columns.get(i);
                if (c.name.equalsIgnoreCase(name)) {
                    return i;
                }
            }

            return -1;
        }

        //Группировка данных по ключевым полям с агрегацией показателей
        public void groupData(String[] keys, String[] aggreggates) {
            // Both arrays must be non-empty, since the leading separator is cut from each joined
            // list.
            StringBuffer nbuf = new StringBuffer();
            for(int i = 0; i < keys.length; i++) {
                nbuf.append(";").append(keys[i]);
            }
            StringBuffer nagg = new StringBuffer();
            for(int i = 0; i < aggreggates.length; i++) {
                nagg.append(";").append(aggreggates[i]);
            }

            base.groupData(getColumnNames(), nbuf.substring(1), nagg.substring(1));
        }

        /**
         * Splits on semicolons, so A;B gives two positions, with -1 for any unknown name.
         */
        public int[] indexColumnByNames(String name) {
            String[] fldNames = name.split(";");
            int[] fldIndexes = new int[fldNames.length];

            for(int i = 0; i < fldNames.length; i++) {
                fldIndexes[i] = indexColumnByName(fldNames[i]);
            }

            return fldIndexes;
        }

        public ColumnInfo columnByName(String name) {
            int idx = indexColumnByName(name);

            if (idx < 0) return null;

            return columns.get(idx);
        }

        /**
         * Keys are upper-cased so lookups ignore case; duplicate names keep the last position.
         */
        private void makeHashFields() {
            hashFieldNames.clear();
            for(int i = 0; i < columns.size(); i++) {
                hashFieldNames.put(columns.get(i).name.toUpperCase(), i);
            }
        }

        /**
         * Joins names with semicolons in column order, the form the script cursor and store
         * methods take for their columns argument.
         */
        private String getColumnNames() {
            StringBuffer nbuf = new StringBuffer();
            for (ColumnInfo clm : columns) nbuf.append(";").append(clm.name);
            return nbuf.substring(1);
        }

    }

    /**
     * Reflection methods are looked up once, from the class of the first wrapped object, and
     * cached statically, so every later handle must be of that same class; isUndefined is called
     * as a static method.
     */
    public static class NativeArray {
        static Method callMember = null, getMember = null, getSlot = null, setSlot = null, isUndefined = null;
        static final Object[] dummyArgs = new Object[0];

        Object handle;
        private int length;

        public NativeArray(Object o) throws Exception {
            handle = o;

            if (callMember == null) {
                callMember = handle.getClass().getMethod("callMember", new Class<?>[]{String.class, Object[].class});
            }

            if (getMember == null) {
                getMember = handle.getClass().getMethod("getMember", new Class<?>[]{String.class});
            }

            if (setSlot == null) {
                setSlot = handle.getClass().getMethod("setSlot", new Class<?>[]{int.class, Object.class});
            }

            if (getSlot == null) {
                getSlot = handle.getClass().getMethod("getSlot", new Class<?>[]{int.class});
            }

            if (isUndefined == null) {
                isUndefined = o.getClass().getMethod("isUndefined", new Class<?>[]{Object.class});
            }

            // length is read once at construction, so later changes to the script array are not
            // reflected.
            this.length = ((Number)getMember(handle, "length")).intValue();
        }

        public int getLength() {
            return this.length;
        }

        public void put(int idx, Object v) throws Exception {
            setSlot.invoke(handle, new Object[]{idx, v});
        }

        static Object callMember(Object me, String functionName, Object... args) throws Exception {
            return callMember.invoke(me, new Object[]{functionName, args});
        }

        static Object getMember(Object me, String name) throws Exception {
            return getMember.invoke(me, new Object[]{name});
        }

        /**
         * Undefined values become null, and any script object with a getTime member becomes a
         * java.sql.Date built from its millisecond value.
         */
        public Object get(int idx) throws Exception {
            Object o = getSlot.invoke(handle, new Object[]{idx});

            if (isUndefined(o)) return null;

            if (o instanceof Bindings) {
                Bindings b = (Bindings) o;
                if (!isUndefined(b.get("getTime"))) {
                    return new Date(((Double)callMember.invoke(b, new Object[]{"getTime", dummyArgs})).longValue());
                }
            }

            return o;
        }

        /**
         * Dates are formatted as dd.MM.yyyy so that date keys compare as text; other values use
         * toString.
         */
        public String getString(int idx) throws Exception {
            Object o = get(idx);

            if (isUndefined(o)) return null;

            if (o instanceof Date) {
                return DateFormatPool.getInstance("dd.MM.yyyy").format((Date)o);
            }

            return o.toString();
        }

        /**
         * The slot must hold a number; a null or undefined value makes the cast fail.
         */
        public int getInt(int idx) throws Exception {
            return ((Number)get(idx)).intValue();
        }

        static boolean isUndefined(Object o) throws Exception {
            if (o == null) return true;
            return ((Boolean) isUndefined.invoke(null, new Object[]{o})).booleanValue();
        }

        /**
         * Accepts numbers as they are, an empty string as 0.0, and numeric text parsed as Double
         * ("1.5" gives 1.5); any other value is logged and rejected.
         */
        public Number getNumber(int idx) throws Exception {
            Object o = get(idx);
            if (isUndefined(o)) return null;
            if (o instanceof Number) return (Number) o;
            if (o instanceof String) {
                return ((String)o).isEmpty() ? new Double(0) : new Double((String)o);
            }
            Logger.debug("err, " + o + ", " + o.getClass());
            throw new Exception("Field (idx=" + idx +") is not number field");
        }

        /**
         * A missing value counts as 0, so adding 3.5 to an empty slot stores 3.5, and adding it to
         * 2 stores 5.5, always as a Double.
         */
        public void inc(int idx, Number v) throws Exception {
            Number source = null;
            source = getNumber(idx);
            double d1 = source != null ? source.doubleValue() : 0;
            d1 += v.doubleValue();
            put(idx, new Double(d1));
        }
    }


    /**
     * Blanks the output column of every known dimension, active or not, using the fieldIndex
     * positions set by innerOpenQuerys.
     */
    final NativeArray clearDimensionNames(NativeArray rec) throws Exception {
        for(DimensionProperty d : this.dimensionPropertyList.values()) {
            rec.put(d.fieldIndex, "");
        }

        return rec;
    }

    /**
     * Implemented by script cursor objects wrapped through Invocable.getInterface; columns
     * arguments are semicolon-joined names from getColumnNames.
     */
    public interface DSCursor {
        void SetIndexOnFields(String columns, String index, String order, String sort);

        void DeleteRecord();

        void SetFilterByExpr(String columns, String expr);

        String GetFilterStr();

        boolean First();

        void BeforeFirst();

        boolean Last();

        void AfterLast();

        boolean Next();

        boolean Prior();

        Object GetCurrentRecord();

        void UpdateField(int fieldIndex, Object value);

        Object GetData();
    }

    /**
     * Script store wrapped the same way; AddColumn calls must stay in step with the ColumnInfo
     * lists kept on the Java side.
     */
    public interface DSBase {
        void AppendData(String json);

        Object GetData();

        void AddColumn(Object defValue, boolean notNull);

        Object GetSumma(boolean[] fields);

        void Append(Object record);

        int GetRecordCount();

        Object CreateCursor();

        Object NewRecord();

        void groupData(String columns, String keys, String aggregates);
    }

    public interface ODSInterface {
        Object newDSBase();
    }

    /**
     * Reads ods.js from this class's package, evaluates it in the JavaScript engine, keeps the
     * engine as invocable, and wraps the object returned by getODS as the store factory.
     */
    public ODSInterface create() throws Exception {
        BufferedInputStream in = new BufferedInputStream(this.getClass().getResourceAsStream("ods.js"));
        byte[] data = new byte[in.available()];
        in.read(data);
        in.close();

        // create a script engine manager
        ScriptEngineManager manager = new ScriptEngineManager();

        ScriptEngine jsEngine = manager.getEngineByName("JavaScript");

        // The script text is decoded as UTF-8.
        jsEngine.eval(new String(data, "utf-8"));

        this.invocable = (Invocable) jsEngine;

        return this.invocable.getInterface(this.invocable.invokeFunction("getODS"), ODSInterface.class);
    }

}
