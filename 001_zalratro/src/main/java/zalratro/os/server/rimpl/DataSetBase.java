/*
 * Turns a data set's packets into either a binary packet or JSON for remote clients. The binary
 * path pulls packets from the subclass's nextPacket in chunks of at most 100 records until the
 * requested count or end of data is reached. It serializes them into one buffer and compresses the
 * buffer when the session allows packing. Subclasses supply the packets, the cursor and the
 * metadata.
 */
package zalratro.os.server.rimpl;

import zalratro.db.DataPacket;
import zalratro.db.meta.SQLMetaData;
import zalratro.os.server.BinDataPacket;
import zalratro.os.server.RemoteRef;
import zalratro.os.server.rintf.DataSet;
import zalratro.os.server.rintf.SQLQuery;
import zalratro.xml.DataPacketSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.zip.DeflaterOutputStream;

public abstract class DataSetBase
extends RemoteInterfaceImpl
implements DataSet {

	@Override
	public BinDataPacket nextPacketBinary(int len, boolean metadata, boolean fetchblob) throws SQLException {
		if (len<0) {
			// A negative len means no limit, so reading stops only at end of data.
			len=Integer.MAX_VALUE;
		}
		int dpSize = Math.min(100, len);
		DataPacket dp = nextPacket(dpSize, metadata, fetchblob);
		try {
			ByteArrayOutputStream buf=new ByteArrayOutputStream(4096);
			boolean pack = getSessionContext().isPackAllow();
			boolean stringUni = getSessionContext().isStringUni();
			dp.setStringUni(stringUni);
			OutputStream def;
			if (pack) {
				// Flushing a deflater does not finish the compressed stream, so finish() is called
				// first; without it buf could hold a truncated stream.
				def=new DeflaterOutputStream(buf){
					@Override
					public void flush() throws IOException {
						finish();
						super.flush();
					}
				};
			} else {
				def=buf;
			}
			DataPacketSerializer serializer=new DataPacketSerializer(def);
			serializer.startDataPacket();

			if(metadata){
				dp.getMetaData().serialize(serializer);
			}
			serializer.startRowData();
			int count=0;
			for(;;) {
				dp.serializeRows(serializer);
				count+=dp.getRecordCount();
				// The count is checked only after a whole packet is written, so it can pass len:
				// with len=250 and packets of 100, the third packet brings it to 300. Only the
				// first packet carries metadata.
				if(count>=len||dp.isEof()) break;
				dp=nextPacket(dpSize, false, fetchblob);
			}


			serializer.endRowData();
			serializer.endDataPacket();
			serializer.flush();
			def.flush();
			BinDataPacket bindp=new BinDataPacket(buf.toByteArray(),pack);
			bindp.setEof(dp.isEof());
			bindp.setRecordCount(count);
			return bindp;
		} catch (Exception ex) {
			throw new SQLException(ex.getMessage(), ex);
		}
	}

	@Override
	public String nextPacketJSON(int len, boolean metadata, boolean fetchblob) throws Exception {
		DataPacket dt = nextPacket(len,metadata,fetchblob);
		if(this instanceof SQLQuery){
			// Only SQL queries attach a remote reference to themselves in the JSON packet.
			dt.setSqlquery(new RemoteRef(this));
		}
		return dt.toJSON(context);
	}


	public abstract ResultSet getCursor() throws SQLException;

	public abstract SQLMetaData getMetaData();

}
