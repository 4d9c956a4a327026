/*
 * Translates between JDBC metadata codes and the BDE-style and Delphi codes in MetaDataConst. It
 * covers procedure parameter directions and nullability, JDBC types to BDE field types and
 * subtypes, and Delphi field-type ordinals to JDBC types. All methods are static and keep no
 * state. jdbcDataType first normalizes OTHER columns whose type name is BLOB or CLOB, so that
 * getBDEDataTypeFromJDBC can classify them.
 */
package zalratro.db.meta;

import java.sql.Types;

import static zalratro.db.meta.MetaDataConst.*;

/**
 * Временный класс для извлечния метаданных
 * из релизации иерархии Meta Data Interfaces
 */
public class MetaDataUtils {
    /**
     * For example, procedureColumnOut (4) becomes paramOUT (2). Any value not listed, such as 3,
     * gives paramUNKNOWN.
     */
    public static Integer convertParamType(short paramType) {
        /*
        procedureColumnUnknown 	0
        procedureColumnIn 	1
        procedureColumnInOut 	2
        procedureColumnOut 	4
        procedureColumnReturn 	5
        */
        switch (paramType) {
            case 1:
                return MetaDataConst.paramIN;
            case 2:
                return MetaDataConst.paramINOUT;
            case 4:
                return MetaDataConst.paramOUT;
            case 5:
                return MetaDataConst.paramRET;
        }
        return MetaDataConst.paramUNKNOWN;
    }

    /**
     * Both procedureNoNulls and procedureNullableUnknown give 0, so an unknown state counts as not
     * nullable.
     */
    public static Integer convertParamNullable(short paramNullable) {
        /*
        procedureNoNulls 	0
        procedureNullable 	1
        procedureNullableUnknown 	2
        */
        switch (paramNullable) {
            case 1:
                return MetaDataConst.INTEGER_1;
        }
        return MetaDataConst.INTEGER_0;
    }

    /**
     * NCHAR, NVARCHAR and LONGNVARCHAR are not counted here.
     */
    public static boolean isCharType(int sqlType) {
        switch (sqlType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                return true;
        }
        return false;
    }

    public static int jdbcDataType(int dataType, String typeName) {
        // Only OTHER is rewritten, and the type name is matched ignoring case. A null typeName is
        // tolerated because equalsIgnoreCase on the literal returns false for it.
        if (dataType == Types.OTHER) {
            if ("BLOB".equalsIgnoreCase(typeName)) {
                return Types.BLOB;
            } else if ("CLOB".equalsIgnoreCase(typeName)) {
                return Types.CLOB;
            }
        }
        return dataType;
    }



    /**
     * fldDATE, fldBCD, fldFMTBCD, fldDATETIME and the unsigned codes fall through to OTHER. This
     * mapping is not the inverse of getBDEDataTypeFromJDBC: a DATE becomes fldTIMESTAMP and
     * returns here as TIMESTAMP.
     */
    public static Integer getJDBCDataTypeFromBDE(int dataType) {
        switch (dataType) {
            case fldBLOB :
                return Types.BLOB;
            case fldBOOL:
                return Types.BOOLEAN;
            case fldINT16:
                return Types.SMALLINT;
            case fldINT32:
                return Types.INTEGER;
            case fldFLOAT:
                return Types.DOUBLE;
            case fldTIME:
                return Types.TIME;
            case fldTIMESTAMP:
                return Types.TIMESTAMP;
            case fldZSTRING :
                return Types.VARCHAR;
            case fldINT64 :
                return Types.BIGINT;
            case  fldBYTES:
                return Types.BINARY;
            case fldVARBYTES :
                return Types.VARBINARY;
            case fldARRAY :
                return Types.ARRAY;
            case fldREF :
                return Types.REF;
            default:
                return Types.OTHER;
        }

    }

    public static Integer getBDEDataTypeFromJDBC(int dataType, String typeName, int precision, int scale) {
        int jdbcDataType = jdbcDataType(dataType, typeName);
        switch (jdbcDataType) {
            case Types.TINYINT://-6
            case Types.SMALLINT://5
                return fldINT16;
            case Types.BIGINT://-5
                return fldINT64;

            case Types.CHAR:
                return fldZSTRING;//1;
            case Types.FLOAT:
            case Types.DOUBLE://8
            case Types.REAL:
                return fldFLOAT;

            case Types.LONGVARCHAR://-1;
            case Types.VARCHAR://12
            case Types.NVARCHAR://-9;
            case Types.NCHAR://-15
                return fldZSTRING;

            case Types.BINARY://-2
                return fldBYTES;

            case Types.LONGVARBINARY://-4;
            case Types.VARBINARY://-3;
                return fldVARBYTES;//15;

            case Types.NUMERIC://2
            case Types.DECIMAL://3
                // Only precision 9 with scale 0 counts as an integer: NUMERIC(9,0) gives fldINT32,
                // while NUMERIC(10,0) or NUMERIC(9,2) gives fldFLOAT.
                if (precision == 9 && scale == 0) {
                    return fldINT32;//6
                } else {
                    return fldFLOAT;
                }
            case Types.INTEGER://4
                return fldINT32;

            case Types.DATE:
            case Types.TIMESTAMP:
                // DATE loses its distinction from TIMESTAMP here.
                return fldTIMESTAMP;
            case Types.TIME:
                return fldTIME;


            case Types.BOOLEAN://16
                return fldBOOL;

            case Types.BLOB:
            // CLOB shares fldBLOB with BLOB; only getBDESubTypeFromJDBC tells them apart, as MEMO
            // versus BINARY.
            case Types.CLOB:
                return fldBLOB;
            case Types.ARRAY:
                return fldARRAY;
            case Types.REF:
                return fldREF;
        }
        // Any other type, such as BIT, or an OTHER whose name is not BLOB or CLOB, gives
        // fldUNKNOWN.
        return fldUNKNOWN;

    }

    /**
     * Определеет субтип для BDE
     *
     * @param sqlType jdbcType
     * @return BDE subtype
     */
    public static Integer getBDESubTypeFromJDBC(int sqlType) {
        // Only CLOB, BLOB, CHAR, NVARCHAR and NCHAR get a subtype; every other type returns null,
        // so callers must handle it.
        switch (sqlType) {
            case Types.CLOB:
                return fldstMEMO;
            case Types.BLOB:
                return fldstBINARY;
            case Types.CHAR:
                return fldstFIXED;
            case Types.NVARCHAR:
            case Types.NCHAR:
                return fldstUNICODE;
        }
        return null;
    }

    public static int getJDBCTypeFromDelphiFieldMap(int dataType) {
        // values() has 42 constants, so a negative dataType or one of 42 or more throws
        // ArrayIndexOutOfBoundsException.
        DelphiFieldType dfType=DelphiFieldType.values()[dataType];

        switch (dfType) {
            case ftString:
            case ftFixedChar:
            case ftFixedWideChar:
            // Fixed and wide strings all collapse to VARCHAR, so their width and Unicode
            // distinctions are lost.
            case ftWideString:
                return Types.VARCHAR;
            case ftSmallint:
                return Types.SMALLINT;
            case ftInteger:
            case ftWord:
                return Types.INTEGER;
            case ftBoolean:
                return Types.BOOLEAN;
            case ftFloat:
                return Types.DOUBLE;
            // ftBCD, ftFMTBcd and ftAutoInc are not listed and reach the default OTHER.
            case ftCurrency:
                return Types.DECIMAL;

            case ftDate:
                return Types.DATE;
            case ftTime:
                return Types.TIME;

            case ftTimeStamp:
            case ftDateTime:
                return Types.TIMESTAMP;

            // Byte fields map to BLOB, like the memo kinds below; among the text and binary kinds,
            // only ftOraClob yields CLOB.
            case ftBytes:
            case ftVarBytes:
                return Types.BLOB;

            case ftMemo:
            case ftWideMemo:
            case ftFmtMemo:
            case ftBlob:
            case ftGraphic:
            case ftOraBlob:
                return Types.BLOB;
            case ftOraClob:
                return Types.CLOB;
            case ftLargeint:
                return Types.BIGINT;
            case ftArray:
                return Types.ARRAY;
            default:
                return Types.OTHER;
        }
    }
}
