/*
 * Converts between tabular data and files kept in the session's temp storage. DBF files are read
 * into a DataSetImpl returned by remote reference. A JSON dataset (a map whose "metadata" lists
 * column descriptors and whose "rowdata" lists rows as value lists) can be written out as a DBF
 * file, an XLS workbook built with Apache POI, or a DataPacket file written through
 * DataPacketSerializer. Other methods read a temp file as text, turn a DataPacket file back into
 * JSON, and add or strip a length-prefixed extension header on a stored file. Each method that
 * writes a file creates a new temp file through the session context and returns only its name,
 * which callers pass back as a file id.
 */
package zalratro.os.server.rimpl;

import zalratro.db.DataPacket;
import zalratro.os.server.RemoteRef;
import zalratro.os.server.rintf.FileConverter;
import zalratro.utils.ReaderRowDBF;
import zalratro.utils.Utils;
import zalratro.utils.WriterRowDBF;
import zalratro.utils.json.JSON;
import zalratro.utils.translit;
import zalratro.xml.DataPacketSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPrintSetup;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.DateFormatConverter;

/**
 * Each public method is one remote operation of FileConverter; temp files are found and created
 * through the inherited context and getSessionContext().
 */
public class FileConverterImpl extends RemoteInterfaceImpl implements FileConverter {

    /**
     * Eight-digit year-month-day pattern with no separators, matching the width 8 given to 'D'
     * columns on export; it parses DBF date text on import and formats dates on export.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
    /**
     * Date-time pattern expected for date values in JSON rowdata; both DBF export overloads and
     * the XLS export parse with it.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Builds all column metadata from the DBF header before any row, so value j of every row lines
     * up with column j.
     */
    @Override
    public RemoteRef getDBFtoDataSet(String fileId) throws Exception {
        File dbf = getSessionContext().getTempFile(fileId);
        ReaderRowDBF reader = new ReaderRowDBF(dbf);

        DataSetImpl ds = new DataSetImpl();
        ds.activate(context);
        // Header mapping: 'N' with zero decimals becomes INTEGER, 'N' with decimals and every 'F'
        // become DOUBLE with TochPole as scale, 'D' becomes DATE, and any other type letter
        // becomes VARCHAR; LongPole is passed as the column size.
        for (int i = 0; i < reader.NumPole; i++) {
            if (reader.TypePole[i] == 'N') {
                if (reader.TochPole[i] == 0) {
                    ds.getMetaData().addColumn(reader.NamePole[i], Types.INTEGER, reader.LongPole[i], 0, 0);
                } else {
                    ds.getMetaData().addColumn(reader.NamePole[i], Types.DOUBLE, reader.LongPole[i], 0, reader.TochPole[i]);
                }
            } else if (reader.TypePole[i] == 'F') {
                ds.getMetaData().addColumn(reader.NamePole[i], Types.DOUBLE, reader.LongPole[i], 0, reader.TochPole[i]);
            } else if (reader.TypePole[i] == 'D') {
                ds.getMetaData().addColumn(reader.NamePole[i], Types.DATE, reader.LongPole[i], 0, 0);
            } else {
                ds.getMetaData().addColumn(reader.NamePole[i], Types.VARCHAR, reader.LongPole[i], 0, 0);
            }
        }
        String rec[];
        // reader.Delete is checked after getRow(i) for each record, and a record for which it is
        // true adds no row to the data set.
        for (int i = 0; i < reader.NumZap; i++) {
            Object row[] = new Object[reader.NumPole];
            rec = reader.getRow(i);
            if (!reader.Delete) {
                for (int j = 0; j < reader.NumPole; j++) {
                    if (reader.TypePole[j] == 'N') {
                        if (reader.TochPole[j] == 0) {
                            // Blank or null text gives 0; otherwise the text is parsed as a double
                            // and truncated, so " 7 " gives 7 and "12.9" gives 12.
                            row[j] = rec[j] != null ? ((rec[j] == null || rec[j].trim().length() == 0) ? 0 : Double.valueOf(rec[j].trim()).intValue()) : 0;
                        } else {
                            // The parsed value is rounded HALF_UP to the header's decimal count:
                            // with TochPole 2, "2.125" gives 2.13; blank or null gives 0.0.
                            row[j] = rec[j] != null ? ((rec[j] == null || rec[j].trim().length() == 0) ? 0.0D : new BigDecimal(Double.parseDouble(rec[j].trim())).setScale(reader.TochPole[j], RoundingMode.HALF_UP).doubleValue()) : 0.0D;
                        }
                    } else if (reader.TypePole[j] == 'D') {
                        // Non-blank dates are parsed with the eight-digit pattern into a
                        // java.util.Date, and a parse failure leaves the method as an exception;
                        // blank gives an empty string, so such a column may hold Date or ""
                        // values.
                        row[j] = rec[j] != null ? ((rec[j] == null || rec[j].trim().length() == 0) ? "" : format.parse(rec[j].trim())) : "";
                    } else if (reader.TypePole[j] == 'F') {
                        // 'F' fields get the same blank-to-0.0 and HALF_UP rounding rule as
                        // decimal 'N' fields.
                        row[j] = rec[j] != null ? ((rec[j] == null || rec[j].trim().length() == 0) ? 0.0D : new BigDecimal(Double.parseDouble(rec[j].trim())).setScale(reader.TochPole[j], RoundingMode.HALF_UP).doubleValue()) : 0.0D;
                    } else {
                        // Character fields are stored trimmed; null or blank becomes "".
                        row[j] = rec[j] != null ? ((rec[j] == null || rec[j].trim().length() == 0) ? "" : rec[j].trim()) : "";
                    }
                }
                if (!reader.Delete) {
                    ds.getData().addRow(row);
                }
            }
        }

        // The populated data set is handed back as a RemoteRef rather than serialized here.
        return new RemoteRef(ds);
    }

    /**
     * Works in two passes: metadata becomes a metaDBF table of [name, type letter, length,
     * decimals] per column for WriterRowDBF, then each rowdata list becomes one String array; ansi
     * is passed to the writer unchanged.
     */
    @Override
    public String setDataSetToDBF(String dataset, boolean ansi) throws Exception {
        Map<String, Object> total = (Map<String, Object>) JSON.deserialize(dataset);

        List<Map<String, Object>> metadata = (List<Map<String, Object>>) total.get("metadata");
        Object metaDBF[][] = new Object[metadata.size()][4];
        for (int i = 0; i < metadata.size(); i++) {
            Map<String, Object> rec = metadata.get(i);
            Object value = rec.get("name");
            if (value == null) {
                throw new Exception("Имя поля неизвестно");
            }
            // A leading "PARAMETR_" (9 characters) is dropped, the rest is transliterated and
            // upper-cased, then cut to at most 10 characters, the DBF field-name limit; a
            // 14-character result keeps its first 10.
            String n = translit.doTranslit(value.toString().startsWith("PARAMETR_") ? value.toString().substring(9) : value.toString()).toUpperCase();
            metaDBF[i][0] = n.substring(0, Math.min(10, n.length()));
            // 'C' is the fallback when midasTypeName is absent or maps to a type not listed below.
            metaDBF[i][1] = 'C';
            value = rec.get("midasTypeName");
            if (value != null) {
                String midastypename = (String) value;
                // INTEGER maps to 'N', DOUBLE to 'F', TIMESTAMP to 'D'.
                switch (DataPacket.getTypeByMidasName(midastypename)) {
                    case Types.INTEGER:
                        metaDBF[i][1] = 'N';
                        break;
                    case Types.DOUBLE:
                        metaDBF[i][1] = 'F';
                        break;
                    case Types.TIMESTAMP:
                        metaDBF[i][1] = 'D';
                        break;
                    default:
                        metaDBF[i][1] = 'C';
                }
            }
            // With a size present, 'D' always gets 8 and other types take the size truncated to
            // int, a zero becoming 16; with no size the length is 16 for every type, 'D' included.
            value = rec.get("size");
            if (value != null) {
                if ((Character) metaDBF[i][1] == 'D') {
                    metaDBF[i][2] = 8;
                } else {
                    metaDBF[i][2] = Double.valueOf(value.toString()).intValue();
                }
                if ((Integer) metaDBF[i][2] == 0) {
                    metaDBF[i][2] = 16;
                }
            } else {
                metaDBF[i][2] = 16;
            }
            // Decimals are kept only for 'N' and 'F'; a precision of "2.0" gives 2, and a missing
            // precision gives 0.
            value = rec.get("precision");
            if (value != null) {
                if ((Character) metaDBF[i][1] == 'D' || (Character) metaDBF[i][1] == 'C') {
                    metaDBF[i][3] = 0;
                } else {
                    metaDBF[i][3] = Double.valueOf(value.toString()).intValue();
                }
            } else {
                metaDBF[i][3] = 0;
            }
        }

        File f = getSessionContext().createTempFile();
        WriterRowDBF out = new WriterRowDBF(f, metaDBF, ansi);

        // The inner loop stops at the shorter of field count and row length, so a short row leaves
        // its last fields null and extra values in a long row are dropped.
        List<List<Object>> data = (List<List<Object>>) total.get("rowdata");
        for (int k = 0; k < data.size(); k++) {
            List<Object> dat = data.get(k);
            String outrec[] = new String[out.NumPole];
            for (int j = 0; j < out.NumPole && j < dat.size(); j++) {
                Object value = dat.get(j);
                // Only String, Double, Integer and Float values are written; null and any other
                // type give a null field.
                if (value != null && (value instanceof String || value instanceof Double || value instanceof Integer || value instanceof Float)) {
                    // Text in the date-time pattern is rewritten in the eight-digit form; text
                    // that does not parse, such as a value already in eight-digit form, is written
                    // trimmed as it is.
                    if (out.TypePole[j] == 'D') {// типа определение даты
                        try {
                            value = df.parse(value.toString().trim());
                            outrec[j] = format.format((Date) value);
                        } catch (Exception ex) {
                            outrec[j] = value.toString().trim();
                        }
                    } else {
                        outrec[j] = value.toString().trim();
                    }
                } else {
                    outrec[j] = null;
                }
            }
            out.addRow(outrec);
        }
        // The writer is closed before the name is returned, so the caller never gets the name of a
        // file this method still has open.
        out.close();
        return f.getName();
    }

    /**
     * col is a JSON list of column maps with "name", "title" and optional "width" that picks and
     * orders the output fields; a null or empty col falls back to the two-argument overload.
     */
    @Override
    public String setDataSetToDBF(String dataset, boolean ansi, String col) throws Exception {
        if (col == null || col.length() == 0) {
            return setDataSetToDBF(dataset, ansi);
        } else {
            List<Map<String, Object>> columns = null;
            columns = (List<Map<String, Object>>) JSON.deserialize(col);

            Map<String, Object> total = (Map<String, Object>) JSON.deserialize(dataset);

            List<Map<String, Object>> metadata = (List<Map<String, Object>>) total.get("metadata");
            // A fifth slot per field holds the metadata index of the matching column, used later
            // to fetch values from each row.
            Object metaDBF[][] = new Object[columns.size()][5];
            for (int i = 0; i < columns.size(); i++) {
                Map<String, Object> column = columns.get(i);
                String colName = column.get("name").toString();
                // Every metadata entry is compared case-insensitively with the column name; if
                // several match, the last one overwrites the slot, and a column that matches none
                // leaves its metaDBF row all null.
                for (int j = 0; j < metadata.size(); j++) {
                    Map<String, Object> rec = metadata.get(j);
                    Object value = rec.get("name");
                    if (value == null) {
                        throw new Exception("Имя поля неизвестно");
                    }
                    if (colName.equalsIgnoreCase(value.toString())) {
                        // Field names come from the column's title rather than the data name,
                        // transliterated, upper-cased and cut to 9 characters.
                        String trTitle = translit.doTranslit(column.get("title").toString()).toUpperCase();
                        metaDBF[i][0] = trTitle.substring(0, Math.min(9, trTitle.length()));
                        metaDBF[i][1] = 'C';
                        value = rec.get("midasTypeName");
                        if (value != null) {
                            String midastypename = (String) value;
                            switch (DataPacket.getTypeByMidasName(midastypename)) {
                                case Types.INTEGER:
                                    metaDBF[i][1] = 'N';
                                    break;
                                case Types.DOUBLE:
                                    metaDBF[i][1] = 'F';
                                    break;
                                case Types.TIMESTAMP:
                                    metaDBF[i][1] = 'D';
                                    break;
                                default:
                                    metaDBF[i][1] = 'C';
                            }
                        }
                        // A column width takes precedence over the metadata size, with the same
                        // rules: 'D' gets 8 and a zero becomes 16; without a width the size rules
                        // of the other overload apply.
                        value = column.get("width");
                        if (value != null) {
                            if ((Character) metaDBF[i][1] == 'D') {
                                metaDBF[i][2] = 8;
                            } else {
                                metaDBF[i][2] = Double.valueOf(value.toString()).intValue();
                            }
                            if ((Integer) metaDBF[i][2] == 0) {
                                metaDBF[i][2] = 16;
                            }
                        } else {
                            value = rec.get("size");
                            if (value != null) {
                                if ((Character) metaDBF[i][1] == 'D') {
                                    metaDBF[i][2] = 8;
                                } else {
                                    metaDBF[i][2] = Double.valueOf(value.toString()).intValue();
                                }
                                if ((Integer) metaDBF[i][2] == 0) {
                                    metaDBF[i][2] = 16;
                                }
                            } else {
                                metaDBF[i][2] = 16;
                            }
                        }
                        value = rec.get("precision");
                        if (value != null) {
                            if ((Character) metaDBF[i][1] == 'D' || (Character) metaDBF[i][1] == 'C') {
                                metaDBF[i][3] = 0;
                            } else {
                                metaDBF[i][3] = Double.valueOf(value.toString()).intValue();
                            }
                        } else {
                            metaDBF[i][3] = 0;
                        }
                        // Stores the source position so output field i can read a different row
                        // slot, for example output field 0 reading metadata column 3.
                        metaDBF[i][4] = j;
                    }
                }
            }

            File f = getSessionContext().createTempFile();
            WriterRowDBF out = new WriterRowDBF(f, metaDBF, ansi);

            Object value;
            List<List<Object>> data = (List<List<Object>>) total.get("rowdata");
            for (int k = 0; k < data.size(); k++) {
                List<Object> dat = data.get(k);
                String outrec[] = new String[out.NumPole];
                // The loop bound compares the output field index with the row length, while the
                // value is fetched at the stored source index: output field 0 mapped to index 3
                // reads dat.get(3).
                for (int j = 0; j < out.NumPole && j < dat.size(); j++) {
                    value = dat.get(Integer.valueOf(metaDBF[j][4].toString()));
                    if (value != null && (value instanceof String || value instanceof Double || value instanceof Integer || value instanceof Float)) {
                        if (out.TypePole[j] == 'D') {// типа определение даты
                            try {
                                value = df.parse(value.toString().trim());
                                outrec[j] = format.format((Date) value);
                            } catch (Exception ex) {
                                outrec[j] = value.toString().trim();
                            }
                        } else {
                            outrec[j] = value.toString().trim();
                        }
                    } else {
                        outrec[j] = null;
                    }
                }
                out.addRow(outrec);
            }
            out.close();
            return f.getName();
        }
    }

    /**
     * Reads the whole temp file into a buffer sized by the file length and decodes it with the
     * charset named by the caller; an unknown charset name throws UnsupportedEncodingException.
     */
    @Override
    public String getFileString(String fileId, String CharSet) throws Exception {
        File text = getSessionContext().getTempFile(fileId);
        byte buf[] = new byte[(int) text.length()];
        FileInputStream in = new FileInputStream(text);
        in.read(buf);
        in.close();
        return new String(buf, CharSet);
    }

    /**
     * Builds a one-sheet workbook: optional title rows, one header row, one row per rowdata entry,
     * and an optional footer row. col, when given, picks and orders columns by name and supplies
     * header titles and widths; fn is JSON with optional "height" and "font" for body text; print
     * equal to 1 selects landscape.
     */
    @Override
    public String setDataSetToXLS(String dataset,
            String title,
            String col,
            String fn,
            String footer,
            int print) throws Exception {
        Map<String, Object> total = (Map<String, Object>) JSON.deserialize(dataset);
        List<Map<String, Object>> metadata = (List<Map<String, Object>>) total.get("metadata");
        List<Map<String, Object>> columb = null;
        if (col != null && col.length() > 0) {
            columb = (List<Map<String, Object>>) JSON.deserialize(col);
        }
        Map<String, Object> font = (fn != null && fn.length() > 0) ? (Map<String, Object>) JSON.deserialize(fn) : null;

        // Maps each trimmed, upper-cased metadata name to its position so col names match
        // regardless of case and surrounding spaces; with duplicate names the later position wins.
        Map<String, Integer> columbs_data = new HashMap<String, Integer>();
        Integer index = 0;
        for (Map<String, Object> item : metadata) {
            columbs_data.put(item.get("name").toString().trim().toUpperCase(), index++);
        }

        File f = getSessionContext().createTempFile();
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet("Экспорт из таблицы");

        sheet.setDisplayGridlines(true);
        sheet.setDisplayZeros(true);
        sheet.setDisplayGuts(true);
        sheet.setDisplayFormulas(false);
        sheet.setDialog(true);
        sheet.setFitToPage(true);
        sheet.setAlternativeExpression(false);
        sheet.setAlternativeFormula(false);
        sheet.setActive(true);
        sheet.setForceFormulaRecalculation(true);

        sheet.setGridsPrinted(false);

        sheet.setPrintGridlines(false);
        // A4 paper, 100 percent scale, 600 dpi, landscape only when print is 1, portrait
        // otherwise.
        HSSFPrintSetup printSetup = sheet.getPrintSetup();
        printSetup.setPaperSize(PrintSetup.A4_PAPERSIZE);
        printSetup.setLandscape(print == 1);
        printSetup.setPageStart((short) 1);
        printSetup.setCopies((short) 1);
        printSetup.setUsePage(true);
        printSetup.setScale((short) 100);
        printSetup.setHResolution((short) 600);
        printSetup.setVResolution((short) 600);
        printSetup.setNotes(true);

        HSSFFont normalFont = wb.createFont();
        // Body font height comes from fn "height" truncated to a short ("10.5" gives 10), else 8
        // points; the name comes from fn "font", else Calibri.
        normalFont.setFontHeightInPoints(font != null && font.get("height") != null ? Double.valueOf(font.get("height").toString()).shortValue() : 8);
        normalFont.setFontName(font != null && font.get("font") != null ? font.get("font").toString() : "Calibri");

        HSSFFont boldFont = wb.createFont();
        boldFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
        boldFont.setFontHeightInPoints((short) 12);
        boldFont.setFontName("Tahoma");

        HSSFFont headFont = wb.createFont();
        headFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
        headFont.setFontHeightInPoints((short) 8);
        headFont.setFontName("Tahoma");

        HSSFCellStyle titleStyle = wb.createCellStyle();
        titleStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);
        titleStyle.setWrapText(true);
        titleStyle.setFont(boldFont);

        HSSFCellStyle headStyle = wb.createCellStyle();
        headStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);
        headStyle.setWrapText(true);
        headStyle.setFont(headFont);
        headStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
        headStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
        headStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
        headStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
        headStyle.setFillForegroundColor(IndexedColors.LIGHT_GREEN.getIndex());
        headStyle.setFillPattern((short) 1);
        headStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);

        HSSFCellStyle textStyle = wb.createCellStyle();
        textStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
        textStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
        textStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
        textStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
        textStyle.setWrapText(true);
        textStyle.setFont(normalFont);
        textStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);

        HSSFCellStyle dateStyle = wb.createCellStyle();
        DataFormat poiFormat = wb.createDataFormat();
        // The Java pattern dd.MM.yyyy is converted into a spreadsheet number format for the
        // Russian locale, so date cells hold real date values shown in that form.
        dateStyle.setDataFormat(poiFormat.getFormat(DateFormatConverter.convert(new Locale("ru", "RU"), "dd.MM.yyyy")));
        dateStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
        dateStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
        dateStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
        dateStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
        dateStyle.setFont(normalFont);
        dateStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);
        dateStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);

        HSSFCellStyle integerStyle = wb.createCellStyle();

        // Format "0" shows numbers with no decimals; DOUBLE columns also use this style, so a
        // stored 3.75 is displayed as 4 while the cell keeps 3.75.
        integerStyle.setDataFormat(poiFormat.getFormat("0"));
        integerStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
        integerStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
        integerStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
        integerStyle.setFont(normalFont);
        integerStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
        integerStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);
        integerStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);

        List<String> types = new ArrayList<String>();

        Object value;
        int rowInit = 0;
        // A non-empty title takes rows 0 and 1, each merged across every output column (col count
        // or metadata count), which pushes the header down to row 2.
        if (title != null && title.length() > 0) {
            HSSFRow row = sheet.createRow(rowInit);
            row.setHeightInPoints(15.0f);
            HSSFCell c = row.createCell(0);
            c.setCellType(HSSFCell.CELL_TYPE_STRING);
            c.setCellStyle(titleStyle);
            c.setCellValue(title);
            sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, (columb != null) ? columb.size() - 1 : metadata.size() - 1));
            row = sheet.createRow(rowInit + 1);
            row.setHeightInPoints(15.0f);
            c.setCellValue(title);
            sheet.addMergedRegion(new CellRangeAddress(1, 1, 0, (columb != null) ? columb.size() - 1 : metadata.size() - 1));
            rowInit = rowInit + 2;
        }
        // The header row is 30 points high; titles come from col "title" when col is given, else
        // from the metadata names, and a missing one throws.
        HSSFRow row = sheet.createRow(rowInit);
        row.setHeightInPoints(30.0f);
        if (columb != null) {
            for (int i = 0; i < columb.size(); i++) {
                value = columb.get(i).get("title");
                if (value == null) {
                    throw new Exception("Имя поля неизвестно");
                }
                HSSFCell c = row.createCell(i);
                c.setCellType(HSSFCell.CELL_TYPE_STRING);
                c.setCellStyle(headStyle);
                c.setCellValue(value.toString());
            }
        } else {
            for (int i = 0; i < metadata.size(); i++) {
                Map<String, Object> rec = metadata.get(i);
                value = rec.get("name");
                if (value == null) {
                    throw new Exception("Имя поля неизвестно");
                }
                HSSFCell c = row.createCell(i);
                c.setCellType(HSSFCell.CELL_TYPE_STRING);
                c.setCellStyle(headStyle);
                value = rec.get("name");
                c.setCellValue(value.toString());
            }
        }

        // Data starts right below the header: at row 1 without a title, row 3 with one.
        rowInit++;

        if (columb != null) {
            for (int i = 0; i < columb.size(); i++) {
                Object width = columb.get(i).get("width");
                if (width != null) {
                    // Width is in characters and converted to units of 1/256 character, capped at
                    // 254 characters, plus 200: width 20 gives 256*20+200 = 5320, the same as the
                    // default used when no width is given.
                    sheet.setColumnWidth(i, (256 * ((Double.valueOf(width.toString()).intValue() >= 255) ? 254 : Double.valueOf(width.toString()).intValue())) + 200);
                } else {
                    sheet.setColumnWidth(i, 5320);
                }
            }
        }

        // types runs parallel to metadata and is indexed by metadata position: "I" for INTEGER and
        // DOUBLE, "D" for TIMESTAMP, "C" for anything else or a missing type name.
        for (int i = 0; i < metadata.size(); i++) {
            Map<String, Object> rec = metadata.get(i);
            value = rec.get("midasTypeName");
            if (value != null) {
                String midastypename = (String) value;
                switch (DataPacket.getTypeByMidasName(midastypename)) {
                    case Types.INTEGER:
                        types.add("I");
                        break;
                    case Types.DOUBLE:
                        types.add("I");
                        break;
                    case Types.TIMESTAMP:
                        types.add("D");
                        break;
                    default:
                        types.add("C");
                }
            } else {
                types.add("C");
            }
        }

        List<List<Object>> data = (List<List<Object>>) total.get("rowdata");

        int rowCurrent = 0;
        for (; rowCurrent < data.size(); rowCurrent++) {
            List<Object> dat = data.get(rowCurrent);
            row = sheet.createRow(rowCurrent + rowInit);
            if (columb != null) {
                for (int j = 0; j < columb.size(); j++) {
                    // The column name is looked up in the name map; an unknown name gives a null
                    // index and a null value, so the cell is left as an empty bordered text cell
                    // and types is never consulted.
                    index = columbs_data.get(columb.get(j).get("name").toString().trim().toUpperCase());
                    value = (index != null) ? dat.get(index != null ? index : null) : null;
                    HSSFCell c = row.createCell(j);
                    if (value != null && (value instanceof String || value instanceof Double || value instanceof Integer || value instanceof Float)) {
                        // Date text must be in the date-time pattern; unlike the DBF export, a
                        // value that does not parse ends the whole export with an exception.
                        if ("D".equalsIgnoreCase(types.get(index))) {
                            Date date = df.parse(value.toString().trim());
                            c.setCellStyle(dateStyle);
                            c.setCellValue(date);
                        } else if ("I".equalsIgnoreCase(types.get(index))) {
                            c.setCellStyle(integerStyle);
                            // Numeric columns are written as double values parsed from the trimmed
                            // text, so non-numeric text here throws NumberFormatException.
                            c.setCellValue(Double.valueOf(value.toString().trim()));
                        } else {
                            c.setCellType(HSSFCell.CELL_TYPE_STRING);
                            c.setCellStyle(textStyle);
                            c.setCellValue(value.toString());
                        }
                    } else {
                        // Null or unsupported values still get a styled cell so borders run
                        // unbroken across the row.
                        c.setCellType(HSSFCell.CELL_TYPE_STRING);
                        c.setCellStyle(textStyle);
                    }
                }
            } else {
                for (int j = 0; j < metadata.size() && j < dat.size(); j++) {
                    value = dat.get(j);
                    HSSFCell c = row.createCell(j);
                    if (value != null && (value instanceof String || value instanceof Double || value instanceof Integer || value instanceof Float)) {
                        if ("D".equalsIgnoreCase(types.get(j))) {
                            Date date = df.parse(value.toString().trim());
                            c.setCellStyle(dateStyle);
                            c.setCellValue(date);
                        } else if ("I".equalsIgnoreCase(types.get(j))) {
                            c.setCellStyle(integerStyle);
                            c.setCellValue(Double.valueOf(value.toString().trim()));
                        } else {
                            c.setCellType(HSSFCell.CELL_TYPE_STRING);
                            c.setCellStyle(textStyle);
                            c.setCellValue(value.toString());
                        }
                    } else {
                        c.setCellType(HSSFCell.CELL_TYPE_STRING);
                        c.setCellStyle(textStyle);
                    }
                }
                // Rows shorter than the metadata are padded with empty bordered cells up to the
                // full column count.
                for (int j = dat.size(); j < metadata.size(); j++) {
                    HSSFCell c = row.createCell(j);
                    c.setCellType(HSSFCell.CELL_TYPE_STRING);
                    c.setCellStyle(textStyle);
                }
            }
        }

        // The footer goes one row past the last data row, in the first column only, with the body
        // text style.
        if (footer != null && footer.length() > 0) {
            row = sheet.createRow(data.size() + rowInit);
            HSSFCell c = row.createCell(0);
            c.setCellType(HSSFCell.CELL_TYPE_STRING);
            c.setCellStyle(textStyle);
            c.setCellValue(footer);
        }

        // After the data loop rowCurrent equals data.size(), so the print area runs from row 0 to
        // one row past the footer row; with no title and 5 data rows, rowInit is 1, the footer
        // sits in row 6 and the area ends at row 7.
        wb.setPrintArea(0, 0, (columb != null) ? columb.size() - 1 : metadata.size() - 1,
                        0, rowCurrent + rowInit + 1);

        // The stream is closed in finally even when writing the workbook fails.
        OutputStream fout = new FileOutputStream(f);
        try {
            wb.write(fout);
        } finally {
            fout.close();
        }

        return f.getName();
    }

    /**
     * Reverses writeExtToBlob: the stored file begins with one length byte, then that many Cp1251
     * bytes of extension, then the payload. Returns "ext" with the extension and "fileId" naming a
     * new temp file that holds only the payload; a missing source file throws.
     */
    @Override
    public Hashtable<String, String> readExtFromBlob(String fileId) throws Exception {
        File f = context.getTempFile(fileId);
        if (!f.exists()) {
            throw new Exception("Файл не найден");
        }
        Hashtable<String, String> ret = new Hashtable<String, String>();

        InputStream s = new FileInputStream(f);
        try {

            // the first byte holds the length of the extension that follows
            int len = s.read();
            // On an empty file read() returns -1, and creating an array of length -1 throws
            // NegativeArraySizeException.
            byte buf[] = new byte[len];
            // Reading continues until len bytes have been consumed; reaching the end of the stream
            // earlier throws.
            while (len > 0) {
                int r = s.read(buf);
                if (r <= 0) {
                    throw new Exception("Ошибка чтения файла");
                }
                len -= r;
            }

            // Decoded with Cp1251, the charset writeExtToBlob encodes with.
            ret.put("ext", new String(buf, "Cp1251"));

            // Everything after the header is copied to a new temp file in 4096-byte chunks; on
            // failure the partial file is deleted and the exception is rethrown.
            File f1 = context.createTempFile();
            try {
                OutputStream out = new FileOutputStream(f1);
                try {
                    Utils.copyBytes(s, out, 4096);
                } finally {
                    out.close();
                }
            } catch (Exception ex) {
                f1.delete();
                throw ex;
            }
            ret.put("fileId", f1.getName());

        } finally {
            // The source stream is closed whether or not the copy succeeds.
            s.close();
        }

        return ret;
    }

    /**
     * Writes a new temp file holding a one-byte length, the extension in Cp1251, then the original
     * file's bytes, and returns its name. A missing file is reported before a null extension.
     * Cp1251 uses one byte per character, so the length byte equals the encoded byte count;
     * write(int) keeps only the low 8 bits, so a length of 256 is stored as 0.
     */
    @Override
    public String writeExtToBlob(String fileId, String ext) throws Exception {
        File f = context.getTempFile(fileId);
        if (!f.exists()) {
            throw new Exception("Файл не найден");
        }
        if (ext == null) {
            throw new NullPointerException("Расширение не указано");
        }

        InputStream s = new FileInputStream(f);
        try {

            File f1 = context.createTempFile();
            try {
                OutputStream out = new FileOutputStream(f1);
                try {

                    out.write(ext.length());
                    out.write(ext.getBytes("Cp1251"));

                    Utils.copyBytes(s, out, 4096);
                } finally {
                    out.close();
                }
            } catch (Exception ex) {
                // A failed copy deletes the new file before rethrowing, so no half-written file
                // name escapes.
                f1.delete();
                throw ex;
            }

            return f1.getName();

        } finally {
            s.close();
        }
    }

    /**
     * Loads a DataPacket from the temp file and returns it as JSON; a missing file throws before
     * loading. setEof(true) and setMetaDataOut(true) are applied before toJSON(context) produces
     * the result.
     */
    @Override
    public String loadCDSFromFile(String fileId) throws Exception {
        File f = context.getTempFile(fileId);
        if (!f.exists()) {
            throw new Exception("Файл не найден");
        }
        zalratro.db.DataPacket dp = new zalratro.db.DataPacket();
        dp.load(f);
        dp.setEof(true);

        dp.setMetaDataOut(true);
        return (dp.toJSON(context));
    }

    /**
     * Writes a JSON dataset through DataPacketSerializer, whose calls must nest in this order:
     * packet start, metadata with its fields, row data with one start/end pair per row, then
     * closing calls in reverse order. Fields get attribute names c1, c2, and so on in metadata
     * order, and row values reuse those names by position.
     */
    @Override
    public String saveCDStoFile(String jsonData) throws Exception {
        Map<String, Object> cds = (Map<String, Object>) JSON.deserialize(jsonData);
        List<Map<String, Object>> metadata = (List<Map<String, Object>>) cds.get("metadata");
        List<List<Object>> rowdata = (List<List<Object>>) cds.get("rowdata");
        File f = getSessionContext().createTempFile();
        OutputStream out = new FileOutputStream(f);
        try {
            DataPacketSerializer s = new DataPacketSerializer(out);
            s.startDataPacket();
            s.startMetaData();
            s.startFields();

            int n = 0;
            for (Map<String, Object> rec : metadata) {
                n++;
                String attrname = "c" + n;

                String fieldname = (String) rec.get("name");
                String fieldtype = (String) rec.get("midasTypeName");
                Number width = (Number) rec.get("size");
                // A missing size is written as width 0; size must otherwise be a Number, or the
                // cast throws ClassCastException.
                if (width == null) {
                    width = 0;
                }
                String subtype = (String) rec.get("midasSubType");
                s.field(attrname, fieldname, fieldtype, width.intValue(), subtype);
            }

            s.endFields();
            s.endMetaData();
            s.startRowData();

            for (List<Object> t : rowdata) {
                s.startRow();

                n = 0;
                for (Object val : t) {
                    n++;
                    // JSON.NULL and null values are skipped, so that attribute is absent from the
                    // row; the counter still advances, so the third value of a row always goes to
                    // c3.
                    if (val == JSON.NULL) {
                        val = null;
                    }
                    if (val != null) {
                        // Each non-null value is written as its toString() text, whatever its JSON
                        // type.
                        s.value("c" + n, val.toString());
                    }
                }

                s.endRow();
            }

            s.endRowData();
            s.endDataPacket();

        } finally {
            // The output stream is closed even if serializing fails, after which the file name is
            // returned.
            out.close();
        }
        return f.getName();
    }

}
