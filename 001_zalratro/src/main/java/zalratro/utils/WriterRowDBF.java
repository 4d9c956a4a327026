package zalratro.utils;

import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Записать строку в DBF-файл
 */
public class WriterRowDBF
{
  
  /**
   * Число записей (сквозное)
   */
  public int NumZap = 0;
  
  /**
   * Признак удаления записи
   */
  public boolean Delete = false;

  private RandomAccessFile outFile;

  /**
   * Число полей
   */
  public int NumPole;

  /**
   * Список названий полей
   */
  public String[] NamePole;

  /**
   * Список типов полей
   */
  public char[] TypePole;

  /**
   * Список длин полей
   */
  public short[] LongPole;

  /**
   * Список десятичности полей
   */
  public short[] TochPole;

  private byte[] bufRec;
  private byte[] buf = new byte[32];
  private int SizeRec;
  private int SizeTitle;
  /**
   * Loop counters and the record position are instance fields, so one writer must not be used by
   * two threads at once.
   */
  private int i, j, size;

  /**
   * Кодировка
   */
  public String CharSet;

  /**
   * Создать файл DBF для записи
   * @param file                    файл
   * @param Metadata                метаданные для полей, заголовки, типы, длина, десятичность
   * @param ansi                    ansi кодировка
   * @throws Exception              ошибка
   */
  public WriterRowDBF(File file, Object[][] Metadata, boolean ansi) throws Exception
  {
    outFile = new RandomAccessFile(file, "rw");
    
    NumPole = Metadata.length;
    NamePole = new String[NumPole];
    TypePole = new char[NumPole];
    LongPole = new short[NumPole];
    TochPole = new short[NumPole];
    // 32-byte table header, 32 bytes per field descriptor, and the terminator byte 13 written
    // after the descriptors: 3 fields give 129.
    SizeTitle = NumPole * 32 + 33; // Размер Заголовка
    SizeRec = 0;
    
    // Определяем размер Записи
    for ( i = 0; i < NumPole; i++ )
      SizeRec += ((Integer) Metadata[i][2]).intValue();
    // One extra byte per record for the deletion flag set first in addRow: field lengths 10 and 8
    // give 19.
    SizeRec++;
    
    buf[0] = 3; // 0. Тип таблицы
    buf[1] = 11; // 1. Дата обновления (Год)
    buf[2] = 1; // 2. Дата обновления (Месяц)
    buf[3] = 1; // 3. Дата обновления (День)
    
    ShortToBuf(buf, 8, SizeTitle); // 8. Размер Заголовка
    ShortToBuf(buf, 10, SizeRec); // 10. Размер Записи
    // CharSet must match the code page byte written here.
    buf[29] = (byte) (ansi ? 201 : 38); // 29. Идентификатор кодировки
    CharSet = (ansi ? "CP1251" : "CP866");
    outFile.write(buf); // Запишем заголовок
    
    // Создание Полей
    for ( i = 0; i < NumPole; i++ )
    {
      // Metadata rows hold name, Character type, Integer length and Integer decimals; other
      // classes throw ClassCastException. Each name char is stored as one byte, at most 11, and
      // length and decimals keep only their low byte.
      NamePole[i] = (String) Metadata[i][0];
      TypePole[i] = (Character) Metadata[i][1]; // Тип Поля
      LongPole[i] = ((Integer) Metadata[i][2]).shortValue(); // Длина Поля
      TochPole[i] = ((Integer) Metadata[i][3]).shortValue(); // десятичных
      // Запишем все описание в один Буфер и после этого отсылаем в файл
      for ( j = 0; j < 11; j++ )
      {
        // 0-10. Имя Поля
        if ( j < NamePole[i].length() )
          buf[j] = (byte) NamePole[i].charAt(j);
        else
          buf[j] = 0;
      }
      buf[11] = (byte) TypePole[i]; // 11. Тип Поля
      for ( j = 12; j < 16; j++ ) // 12-15. Зарезервировано
        buf[j] = 0;
      buf[16] = (byte) LongPole[i]; // 16. Длина Поля
      buf[17] = (byte) TochPole[i]; // 17. Десятичных знаков
      for ( j = 18; j < 32; j++ ) // 18-31. Зарезервировано
        buf[j] = 0;
      outFile.write(buf);
    }
    outFile.write(13);
   
    bufRec = new byte[SizeRec];
    NumZap = 0;
  }
  
  /**
   * Добавить строку
   * @param data         значения
   * @throws Exception   ошибка
   */
  public void addRow(String[] data) throws Exception
  {
    // type 'C' - символьный, 'N' - numeric, 'L' - Logical, 'D' - Date, 'F' -
    // double
    if ( data == null || data.length < NumPole )
      throw new Exception("Ошибка данных");
    
    outFile.seek(SizeTitle + NumZap * SizeRec);
    // A space in the first byte marks the record as not deleted.
    bufRec[0] = 32;
    size = 1;
    byte[] value = null;
    
    for ( j = 0; j < NumPole; j++ )
    {
      if ( data[j] == null || data[j].trim().length() == 0 )
        for ( i = 0; i < LongPole[j]; i++ )
          bufRec[i + size] = 32; // для NULL
      else
      {
        if ( (TypePole[j] == 'N') || (TypePole[j] == 'F') )
        {
          if ( TochPole[j] == 0 )
            value = String.valueOf(Double.valueOf(data[j].trim()).intValue())
                .getBytes(); // только целая часть
          else
            value = BigDecimal.valueOf(Double.valueOf(data[j].trim()))
                .setScale(TochPole[j], RoundingMode.HALF_UP).toPlainString()
                .getBytes();
          // Numbers are right-aligned. Text longer than the field keeps only its leading bytes:
          // "123456" in a 4-byte field is stored as "1234". With zero decimals intValue truncates
          // toward zero, so "-2.7" becomes "-2". Non-numeric text throws NumberFormatException.
          for ( i = 0; i < LongPole[j] - value.length; i++ )
            // Пробелы для красоты
            bufRec[i + size] = 32;
          // Запишем значения поля
          for ( int k = 0; (k < value.length) && (i < LongPole[j]); k++, i++ )
            bufRec[i + size] = value[k];
        }
        else
        {
          // Text is encoded in CharSet, cut at the field length in bytes and padded with spaces on
          // the right.
          value = data[j].trim().getBytes(CharSet);
          for ( i = 0; (i < value.length) && (i < LongPole[j]); i++ )
            bufRec[i + size] = value[i];
          for ( ; i < LongPole[j]; i++ )
            bufRec[i + size] = 32; // Пробелы для красоты
        }
      }
      size += LongPole[j];
    }
    outFile.write(bufRec);
    NumZap++;
  }
  
  /**
   * Закрыть файл
   * @throws Exception     ошибка
   */
  public void close() throws Exception
  {
    // The record count at offset 4 is written only here; until close() the header reports 0
    // records.
    outFile.seek(4);
    outFile.write(IntToBuf(NumZap));
    outFile.close();
  }

  private byte[] IntToBuf(long val)
  {
    byte[] result = new byte[4];
    result[0] = (byte) val;
    result[1] = (byte) (val >>= 8);
    result[2] = (byte) (val >>= 8);
    result[3] = (byte) (val >>= 8);
    return result;
  }
  
  private void ShortToBuf(byte[] buf, int index, int value)
  {
    buf[index] = (byte) value;
    buf[index + 1] = (byte) (value >> 8);
  }
}
