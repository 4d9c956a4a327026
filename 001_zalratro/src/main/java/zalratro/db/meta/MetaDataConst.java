/*
 * Integer codes in groups: procedure kinds, table kinds, column flags, index kinds, parameter
 * directions, BDE-style field types and subtypes, and DelphiFieldType, whose ordinal order
 * getJDBCTypeFromDelphiFieldMap relies on. Groups reuse the same numbers, so a value has meaning
 * only when its group is known.
 */
package zalratro.db.meta;

public class MetaDataConst {
    /**
     * These are powers of two, so kinds combine with bitwise OR and are tested with AND; procedure
     * plus function is 3.
     */
    public final static int eSQLProcedure = 1;
    public final static int eSQLFunction = 2;
    public final static int eSQLPackage = 4;
    public final static int eSQLSysProcedure = 8;

    /**
     * These are powers of two; table plus view is 3, and all six together are 63.
     */
    public final static int eSQLTable = 1;
    public final static int eSQLView = 2;
    public final static int eSQLSystemTable = 4;
    public final static int eSQLSynonym = 8;
    public final static int eSQLTempTable = 16;
    public final static int eSQLLocal = 32;

    /**
     * These are bit flags as well; a row id that auto-increments is 1 | 4 = 5.
     */
    public final static int eSQLRowId = 1;
    public final static int eSQLRowVersion = 2;
    public final static int eSQLAutoIncr = 4;
    public final static int eSQLDefault = 8;

    /**
     * These are bit flags; unique plus primary key is 6.
     */
    public final static int eSQLNonUnique = 1;
    public final static int eSQLUnique = 2;
    public final static int eSQLPrimaryKey = 4;

    /**
     * convertParamType returns these. INOUT is 3 here, whereas JDBC's procedureColumnInOut is 2.
     */
    public final static int paramUNKNOWN = 0;
    public final static int paramIN = 1;
    public final static int paramOUT = 2;
    public final static int paramINOUT = 3;
    public final static int paramRET = 4;

    /**
     * convertParamNullable returns INTEGER_1 only for a nullable parameter and INTEGER_0
     * otherwise.
     */
    public final static int INTEGER_0 = 0;
    public final static int INTEGER_1 = 1;
    public final static int STRING_LENGTH = 35;

    /**
     * Field type codes run from 0 to 25, and MAXLOGFLDTYPES, 26, is one past the last.
     */
    public final static int fldUNKNOWN = 0;
    public final static int fldZSTRING = 1;
    public final static int fldDATE = 2;
    public final static int fldBLOB = 3;
    public final static int fldBOOL = 4;
    public final static int fldINT16 = 5;
    public final static int fldINT32 = 6;
    public final static int fldFLOAT = 7;
    public final static int fldBCD = 8;
    public final static int fldBYTES = 9;
    public final static int fldTIME = 10;
    public final static int fldTIMESTAMP = 11;
    public final static int fldUINT16 = 12;
    public final static int fldUINT32 = 13;
    public final static int fldFLOATIEEE = 14;
    public final static int fldVARBYTES = 15;
    public final static int fldLOCKINFO = 16;
    public final static int fldCURSOR = 17;
    public final static int fldINT64 = 18;
    public final static int fldUINT64 = 19;
    public final static int fldADT = 20;
    public final static int fldARRAY = 21;
    public final static int fldREF = 22;
    public final static int fldTABLE = 23;
    public final static int fldDATETIME = 24;
    public final static int fldFMTBCD = 25;
    public final static int MAXLOGFLDTYPES = 26;

    /**
     * Subtype numbers are not contiguous: PASSWORD is 1, the rest run from 21 to 37, and 35 and 37
     * sit in a later block.
     */
    public final static int fldstMONEY = 21;
    public final static int fldstMEMO = 22;
    public final static int fldstBINARY = 23;
    public final static int fldstFMTMEMO = 24;
    public final static int fldstOLEOBJ = 25;
    public final static int fldstGRAPHIC = 26;
    public final static int fldstDBSOLEOBJ = 27;
    public final static int fldstTYPEDBINARY = 28;
    public final static int fldstACCOLEOBJ = 30;
    public final static int fldstHMEMO = 33;
    public final static int fldstHBINARY = 34;
    public final static int fldstBFILE = 36;
    public final static int fldstPASSWORD = 1;
    public final static int fldstFIXED = 31;
    public final static int fldstUNICODE = 32;

    public final static int fldstAUTOINC = 29;
    public final static int fldstADTNestedTable =35;
    public final static int fldstADTDATE =37;

    /**
     * Order is significant: getJDBCTypeFromDelphiFieldMap indexes values() by the stored number,
     * so ftUnknown is 0 and ftWideString is 24. Inserting or moving a constant shifts every code
     * after it.
     */
    public enum  DelphiFieldType{
        ftUnknown,
        ftString,
        ftSmallint,
        ftInteger,
        ftWord,
        ftBoolean,
        ftFloat,
        ftCurrency,
        ftBCD,
        ftDate,
        ftTime,
        ftDateTime,
        ftBytes,
        ftVarBytes,
        ftAutoInc,
        ftBlob,
        ftMemo,
        ftGraphic,
        ftFmtMemo,
        ftParadoxOle,
        ftDBaseOle,
        ftTypedBinary,
        ftCursor,
        ftFixedChar,
        ftWideString,
        ftLargeint,
        ftADT,
        ftArray,
        ftReference,
        ftDataSet,
        ftOraBlob,
        ftOraClob,
        ftVariant,
        ftInterface,
        ftIDispatch,
        ftGuid,
        ftTimeStamp,
        ftFMTBcd,
        ftFixedWideChar, // unicode string
        ftWideMemo, // unicode memo
        ftOraTimeStamp,
        ftOraInterval
    }
}
