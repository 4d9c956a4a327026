package zalratro.os.server;

import zalratro.db.Blob;

import java.io.IOException;

/**
 * Пакет бинарных данных с результатом вызова
 */
public class BinDataPacket extends Blob {
	/**
	 * End-of-data flag, record count and query reference travel with the data. They default to
	 * false, 0 and null until set.
	 */
	private boolean eof = false;
	private int recordcount = 0;
	private RemoteRef sqlquery;

	/**
	 * Создает экземпляр, который связан с бинарными данными из массива,
	 * с возможностью их компрессии/декомпрессии
	 * @param array - исходный массив
	 * @param packed true - компрессия включена и необходимо выполнить 'распаковку'
	 * @throws IOException
	 */
	public BinDataPacket(byte[] array, boolean packed) throws IOException {
		super(array, packed);
	}
	
	public boolean isEof() {
		return eof;
	}
	
	public void setEof(boolean eof) {
		this.eof = eof;
	}
	
	public int getRecordCount() {
		return recordcount;
	}
	
	public void setRecordCount(int recordcount) {
		this.recordcount = recordcount;
	}

	public RemoteRef getSqlquery() {
		return sqlquery;
	}

	public void setSqlquery(RemoteRef sqlquery) {
		this.sqlquery = sqlquery;
	}
}
