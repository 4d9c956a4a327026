/*
 * Reads a dBase-style table file record by record through a RandomAccessFile that stays open until
 * close or delete. The constructor parses the 32-byte header and the field descriptors into the
 * public NamePole, TypePole, LongPole and TochPole arrays. getRow decodes one fixed-size record
 * into strings, and getMapRow turns those into typed values keyed by field name. setKey scans
 * every row to map one column's text to its row number, and getMapFind looks rows up through that
 * map. Scratch fields such as buf, j, size and format are shared between methods, so one instance
 * serves one caller at a time.
 */
package zalratro.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.HashMap;

//----------------------------------------------------------------------------
public class ReaderRowDBF
{

  public int NumZap;
  public int NumPole;
  public boolean Delete = false;
  private final RandomAccessFile inFile;
  private final File File;
  public String CharSet = "CP866";
  public String[] NamePole;
  public char[] TypePole;
  public int[] LongPole;
  public short[] TochPole;
  private byte[] bufRec;
  private byte[] buf = new byte[32];
  private int SizeRec;
  private int SizeTitle;
  private int i, j, size;
  private SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
  private HashMap<String, Integer> Index = new HashMap<String, Integer>();
  //----------------------------------------------------------------------------
  public ReaderRowDBF(File file) throws Exception
  {
    File = file;
    inFile = new RandomAccessFile(file, "r");
    inFile.read(buf);
    // The header is read little-endian: record count at byte 4, header length at byte 8, record
    // length at byte 10.
    NumZap = toInt(buf, 4);
    SizeTitle = toShort(buf, 8);
    SizeRec = toShort(buf, 10);
    // The header length covers the 32-byte header, 32 bytes per field and one terminator byte, so
    // 97 bytes gives (97 - 33) / 32 = 2 fields.
    NumPole = (SizeTitle - 33) / 32;

    NamePole = new String[NumPole];
    TypePole = new char[NumPole];
    LongPole = new int[NumPole];
    TochPole = new short[NumPole];

    // Byte 29 picks the charset for 'C' fields; any value not listed keeps CP866.
    switch (buf[29] & 0xFF) {
      case 1:
        CharSet = "CP437";
        break;
      case 2:
        CharSet = "CP850";
        break;
      case 0x57:
      case 0xC9:
        CharSet = "CP1251";
        break;
      default:
        CharSet = "CP866";
    }
    for (i = 0; i < NumPole; i++) {
      inFile.read(buf);
      // A descriptor starting with 0x0D ends the list early and NumPole shrinks to the count read,
      // while the arrays keep their first length.
      if (buf[0] == 0x0D) {
        NumPole = i;
        break;
      }
      // A name is up to 11 bytes, cut at the first zero byte, decoded with the platform charset
      // and upper-cased.
      for (j = 0; j < 11; j++) {
        if (buf[j] == 0) {
          break;
        }
      }
      NamePole[i] = new String(buf, 0, j).toUpperCase();
      TypePole[i] = (char) buf[11];
      // 'C' fields take a 16-bit length from bytes 16-17, so they can exceed 255. Other types use
      // byte 16 as the length and byte 17 as the number of decimals, masked with 0xFF because Java
      // bytes are signed.
      if (TypePole[i] == 'C') {
        LongPole[i] = toShort(buf, 16);
        TochPole[i] = 0;
      } else {
        LongPole[i] = buf[16];
        LongPole[i] &= 0xFF;
        TochPole[i] = buf[17];
        TochPole[i] &= 0xFF;
      }
    }
    bufRec = new byte[SizeRec];
  }

  //----------------------------------------------------------------------------
  public boolean setKey(String col) throws Exception
  {
    int ind;
    // The column match ignores case; false means no such column, and Index is left unchanged.
    for (ind = 0; ind < NumPole; ind++) {
      if (NamePole[ind].equalsIgnoreCase(col)) {
        break;
      }
    }
    if (ind == NumPole) {
      return false;
    }
    for (int i = 0; i < NumZap; i++) {

      String res[] = getRow(i);

      // The key is the column's trimmed text, and for duplicate values the last row wins. Index is
      // not cleared between calls, so the keys of several setKey calls add up.
      Index.put(res[ind], i);
    }
    return true;
  }
  //----------------------------------------------------------------------------
  public boolean setKey(int col) throws Exception
  {

    // col is a field position from 0 to NumPole - 1.
    for (int i = 0; i < NumZap; i++) {

      String res[] = getRow(i);

      Index.put(res[col], i);
    }
    return true;
  }
  //----------------------------------------------------------------------------
  public HashMap<String, Object> getMapFind(String value) throws Exception
  {
    // Returns null when the value is not in Index, which is also the result before any setKey
    // call.
    Integer row = Index.get(value);
    if (row == null) {
      return null;
    }
    return getMapRow(row);
  }

  //----------------------------------------------------------------------------
  public HashMap<String, Object> getMapRow(int row) throws Exception
  {
    String res[] = getRow(row);
    HashMap<String, Object> Rec = new HashMap<String, Object>();
    for (j = 0; j < NumPole; j++) {
      // A numeric field with no decimals becomes an Integer. With decimals, the value is rounded
      // HALF_UP to TochPole places and kept as a Double, so "3.14159" with 2 places gives 3.14.
      // 'D' fields are parsed as yyyyMMdd, and other types stay strings.
      if (TypePole[j] == 'N' || TypePole[j] == 'F') {
        if (TochPole[j] == 0) {
          Rec.put(NamePole[j], Double.valueOf(res[j]).intValue());
        } else {
          Rec.put(NamePole[j], new BigDecimal(Double.parseDouble(res[j].trim())).setScale(TochPole[j], RoundingMode.HALF_UP).doubleValue());
        }
      } else if (TypePole[j] == 'D') {
        Rec.put(NamePole[j], format.parse(res[j]));
      } else {
        Rec.put(NamePole[j], res[j]);
      }
    }
    return Rec;
  }

  //----------------------------------------------------------------------------
  public String[] getRow(int row) throws Exception
  {
    if (row >= NumZap) {
      throw new Exception("Нет данных");
    }
    String Rec[] = new String[NumPole];
    // Records follow the header, each SizeRec bytes long, so row 2 of 10-byte records behind a
    // 97-byte header starts at 97 + 20 = 117.
    inFile.seek(SizeTitle + (row * SizeRec));
    size = inFile.read(bufRec);
    if (size != SizeRec) {
      throw new IOException();
    }
    // Byte 0 of a record is the deletion flag; fields follow from offset 1 in descriptor order,
    // each LongPole[j] bytes wide.
    Delete = bufRec[0] == 0x2A;
    size = 1;
    String value;
    for (j = 0; j < NumPole; j++) {
      switch (TypePole[j]) {
        case 'C':
          value = new String(bufRec, size, LongPole[j], CharSet).trim();
          break;
        case 'N':
        case 'F':
          // Numeric text is decoded with the platform charset, not CharSet.
          value = new String(bufRec, size, LongPole[j]).trim();
          break;
        case 'D':
          // Dates are 8 characters, yyyyMMdd. A blank first byte yields "00000000", and a blank
          // second digit of the month or day turns that part into "01".
          if (bufRec[size] == 0x20) {
            value = "00000000";
            break;
          }
          value = new String(bufRec, size, 4);
          value += (bufRec[size + 5] == 0x20) ? "01" : new String(bufRec, size + 4, 2);
          value += (bufRec[size + 7] == 0x20) ? "01" : new String(bufRec, size + 6, 2);
          break;
        case 'L':
          value = new String(bufRec, size, 1);
          break;
        // Other types, such as memo, are not read; the placeholder keeps the column count, and
        // size still moves past their bytes.
        default:
          value = "memo";
          break;
      }
      size += LongPole[j];
      Rec[j] = value;
    }
    return Rec;
  }

  //----------------------------------------------------------------------------
  public void close() throws Exception
  {
    inFile.close();
    Index.clear();
  }
  //----------------------------------------------------------------------------
  public void delete() throws Exception
  {
    inFile.close();
    // The handle is closed first so the file is no longer held open when it is deleted.
    File.delete();
    Index.clear();
  }
  //----------------------------------------------------------------------------
  // int 32 bit
  private int toInt(byte[] buf, int index)
  {
    // Little-endian: the bytes 0x10 0x00 0x00 0x00 give 16.
    int Int = (buf[index + 3] & 0xFF);
    Int <<= 8;
    Int |= (buf[index + 2] & 0xFF);
    Int <<= 8;
    Int |= (buf[index + 1] & 0xFF);
    Int <<= 8;
    Int |= (buf[index] & 0xFF);
    return Int;
  }

  // short 16 bit
  private int toShort(byte[] buf, int index)
  {
    // Little-endian: the bytes 0x61 0x00 give 97.
    int Int = (buf[index++] & 0xFF);
    Int |= ((buf[index]) & 0xFF) << 8;
    return Int;
  }
}
