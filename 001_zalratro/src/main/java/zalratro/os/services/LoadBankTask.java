/*
 * A timer task that refreshes the bank directory in the database of one alias from a downloaded
 * catalog. Each run fetches a catalog XML from the configured service, picks the archive with the
 * latest date, unzips six DBF files into a temp folder, and merges current and closed bank records
 * into DataSetMain. DelRecord then drops records already up to date in the database. AddRecord
 * updates or inserts the rest through stored procedures, and DelBank optionally end-dates closed
 * banks. All of this shares one connection with auto-commit off. A CP1251 log is written
 * throughout, mailed when mail settings exist, and temp files and statements are released in run's
 * finally block.
 */
package zalratro.os.services;

import zalratro.db.AliasInfo;
import zalratro.db.StoredProc;
import zalratro.utils.ReaderRowDBF;
import zalratro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Readers, statements and ids live in instance fields that run resets or reassigns, so the private
 * helpers below only work inside a run that has set them up.
 */
public class LoadBankTask extends TimerTask {
	
	private static final Logger logger = LoggerFactory.getLogger(LoadBankTask.class);
	
	private final AliasInfo alias;
	/**
	 * When true, run also calls DelBank after AddRecord. It is true only for the property value
	 * "true" in any case, and false when the property is absent.
	 */
	private final boolean close;
	/**
	 * When true, index build results and each parsed row's toString are also written to the log.
	 */
	private final boolean debug;
	/**
	 * Kept whole because it also goes to Session.getInstance, so any mail.* keys in it configure
	 * JavaMail as well as the checks in run's finally block.
	 */
	private final Properties p;
	
	/**
	 * configsystem_id of the row whose trimmed value becomes ClusterBank, the CLUSTER_ID given to
	 * every bank subject written by AddRecord.
	 */
	private static final Integer configsystembank = 15;
	/** Адрес справочника БИК по умолчанию (атрибут serviceurl) */
	private static final String URL_BASE = "http://www.cbr.ru/mcirabis/";
	/**
	 * Both are built in the constructor by plain concatenation onto the serviceurl property, so
	 * that value must end with a slash.
	 */
	private final String URL_CAT;
	private final String URL_ZIP;
	
	
	/**
	 * Shared by all instances. formatter reads catalog dates and writes the BNKLDM attribute that
	 * DelRecord later parses. formatterDel turns dates into yyyyMMdd text so that they compare
	 * correctly as strings.
	 */
	private static final SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
	private static final SimpleDateFormat formatterDel = new SimpleDateFormat("yyyyMMdd");
	private static final SimpleDateFormat formatterTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	private Connection connection = null;
	private FileOutputStream logfile ;	
	/**
	 * One reader per extracted DBF file. Each stays null until its zip entry is found, and run
	 * aborts if any is still null after extraction.
	 */
	private ReaderRowDBF DataSetBnkSeek = null;
	private ReaderRowDBF DataSetTnp = null;
	private ReaderRowDBF DataSetReg = null;
	private ReaderRowDBF DataSetBnkDel = null;
	private ReaderRowDBF DataSetKeyBaseF = null;
	private ReaderRowDBF DataSetKeyBaseB = null;
	/**
	 * Rows from BNKSEEK (vid 1) followed by rows from BNKDEL (vid 0). DelRecord shrinks it and
	 * AddRecord writes what remains.
	 */
	private ArrayList<DataSetMainRow> DataSetMain = new ArrayList<DataSetMainRow>();
	/**
	 * Reused in run for several one-off lookups, and closed and re-prepared between them.
	 */
	private PreparedStatement QueryID = null;
	private PreparedStatement QueryBank = null;
	private PreparedStatement QueryBankDel = null;
	private PreparedStatement FindBank = null;
	/**
	 * Stored procedure wrappers bound to the current run's connection. Each call site clears all
	 * parameters before setting its own, because the same wrapper is reused for every bank.
	 */
	private StoredProc SubjectCodeIns = null;
	private StoredProc SubjectCodeUpd = null;
	private StoredProc SubjectAttrValSet = null;
	private StoredProc SubjectUpd = null;
	private StoredProc BankIns = null;
	private StoredProc BankUpd = null;
	private StoredProc SubjectIns = null;
	private StoredProc BankFNSet = null;
	private StoredProc SubjectSet = null;
	private StoredProc SubjectNameUpd = null;
	private ResultSet result = null;
	
	/**
	 * OKPOId falls back to -1 when no ОКПО class exists, and AddRecord's OKPOId > 0 test then
	 * skips OKPO codes. A missing attribute id or cluster value aborts the run instead.
	 */
	private Integer OKPOId = null;
	private Integer BankNameId = null;
	private Integer BankKeyId = null;
	private Integer BnkLdmId = null;
	private Integer BnkRegnId = null;	
	private Integer ClusterBank = null;	
		
		
	/**
	 * Reads the flags and service address only. Nothing is fetched until run, so a bad serviceurl
	 * surfaces later as a run error.
	 */
	public LoadBankTask(AliasInfo alias, Properties p) throws Exception {
		super();
		this.alias = alias;
		String prop = p.getProperty("close");
		if(prop != null) {
			close = prop.equalsIgnoreCase("true");
		}
		else {
			close = false;
		}
		prop = p.getProperty("debug");
		if(prop != null) {
			debug = prop.equalsIgnoreCase("true");
		}
		else {
			debug = false;
		}
		this.p = p;
		String url = p.getProperty("serviceurl", URL_BASE);
		URL_CAT = url + "PluginInterface/GetBicCatalog.aspx";
		URL_ZIP = url + "BIK/";
	}
	
	/**
	 * Non-static so that it can read the enclosing task's p. It returns the mail.user and
	 * mail.password values whenever JavaMail asks for credentials.
	 */
	private class AuthenticatorImpl extends Authenticator {
		protected PasswordAuthentication getPasswordAuthentication()
		{
		   return new 	PasswordAuthentication(p.getProperty("mail.user"),
		   			p.getProperty("mail.password"));
		}
	}
	/**
	 * Each message is encoded as CP1251 and ended with CR LF. The mail body is decoded with the
	 * same charset, so the two must stay in step. This needs logfile to be open.
	 */
	private void outLog(String mes) throws Exception {
		logfile.write(mes.getBytes("CP1251"));
		logfile.write(13);
		logfile.write(10);
	}
	
	@Override
	public void run() {
		// Clears state left by a previous run of the same instance. The attribute ids, ClusterBank
		// and stored procedures are not cleared here, but each is reassigned before any use later
		// in this run.
		connection = null;
		DataSetBnkSeek = null;
		DataSetTnp = null;
		DataSetReg = null;
		DataSetBnkDel = null;
		DataSetKeyBaseF = null;
		DataSetKeyBaseB = null;
		DataSetMain.clear();
		QueryID = null;
		QueryBankDel = null;
		QueryBank = null;
		FindBank = null;
		result = null;
		OKPOId = null;
		logfile = null;
		// Local handle to the log file, kept apart from the stream field so that finally can read
		// the file back and mail it.
		File logFile = null;
		try {
			File tmpDir = new File(Utils.getTempDir(),"LoadBank");
			if(!tmpDir.exists()) {
				tmpDir.mkdirs();
			}
			// The name contains the alias name and the java.sql.Date text (yyyy-mm-dd). A second
			// run on the same day truncates and replaces that day's log.
			logfile = new FileOutputStream(logFile = new File(tmpDir,
			     "LoadBank."+alias.getName()+"."+new Date(System.currentTimeMillis())+".log"));
			URL urlzip = new URL(URL_CAT);
			URLConnection c = urlzip.openConnection();
			c.setDoOutput(false);
			c.setDoInput(true);
			ByteArrayOutputStream outb = new ByteArrayOutputStream();
			InputStream in = c.getInputStream();
			// The whole response is buffered in memory one byte at a time before parsing.
			for(int res = in.read(); res != -1; res = in.read()) {
				outb.write(res);
			}
			in.close();
			DocumentBuilderFactory docbf = DocumentBuilderFactory.newInstance();
			// These features stop the parser from fetching external entities or an external DTD
			// while it reads the downloaded catalog. A parser that does not support one of them
			// throws, and the run is aborted.
			docbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docb = docbf.newDocumentBuilder();
			Document doc = docb.parse(new ByteArrayInputStream(outb.toByteArray()));
			Node node = doc.getDocumentElement();
			java.util.Date date = null;
			java.util.Date datemax = null;
			String file = null;
			NodeList List = node.getChildNodes();
			// Only direct children of the root named item (in any case) count. Each must have a
			// date attribute in dd.MM.yyyy and a file attribute, or parsing fails. Only a strictly
			// later date replaces the choice, so on a tie the first item keeps its file. For items
			// dated day 1 and day 5 of the same month, the file of day 5 is chosen.
			for(int j=0;j<List.getLength();j++) {
				node = List.item(j);
				if((node instanceof Element) &&
					node.getNodeName().equalsIgnoreCase("item")) {
					NamedNodeMap attribute = node.getAttributes();
					date = formatter.parse(attribute.getNamedItem("date").getNodeValue());
					if ((datemax == null) || (date.compareTo(datemax)>0)) {
						datemax = date;
						file = attribute.getNamedItem("file").getNodeValue();
					}
				}
			}
			// Both stay null when the root has no item children.
			if((file == null) || (datemax == null)) {
				throw new Exception("BIK_DB unknown");
			}
			// The file attribute is appended to URL_ZIP as it stands, without escaping.
			URL urlfile = new URL(URL_ZIP + file);
			logger.info("URL: [{}{}]", URL_ZIP, file);
			outLog("Загружен архив: "+URL_ZIP + file);
			c = urlfile.openConnection();
			c.setDoOutput(false);
			c.setDoInput(true);
			// The catalog bytes are no longer needed, so the same buffer is reused for the
			// archive.
			outb.reset();
			in = c.getInputStream();
			for(int res = in.read(); res != -1; res = in.read()) {
				outb.write(res);
			}
			in.close();
			ZipInputStream inzip = new ZipInputStream(
				       new ByteArrayInputStream(outb.toByteArray()));
			ZipEntry cur;
			String name;
			byte[] buf = new byte[10000];
			int res;
			FileOutputStream out;
			File filename;
				// Entries are matched by name ignoring case, and any other entry is left by break
				// names without being written.
				while(true) {
					cur = inzip.getNextEntry();
					if(cur == null) break;
					names:
					{
						res = 0;
						name = cur.getName();
						if(!("BNKSEEK.DBF".equalsIgnoreCase(name)
							     || ("TNP.DBF".equalsIgnoreCase(name))
							     || ("REG.DBF".equalsIgnoreCase(name))
							     || ("BNKDEL.DBF".equalsIgnoreCase(name))
							     || ("KEYBASEB.DBF".equalsIgnoreCase(name))
							     || ("KEYBASEF.DBF".equalsIgnoreCase(name)))) break names;
						// The alias name prefix keeps tasks for different aliases from writing to
						// the same files in the shared LoadBank folder.
						filename = new File(tmpDir,alias.getName()+"."+name);
						res = 0;
			            out = new FileOutputStream(filename);
			            // Copies until read returns -1 at the end of the entry, and skips
			            // zero-length reads.
			            while(true) {
			            if (res != -1) {
			                res = inzip.read(buf);
			                if (res != -1) {
			                	if (res != 0) out.write(buf, 0, res);
			                }
			                else break;
			            }
			            else break;
			            }
			            out.close();
			            inzip.closeEntry();
			            // If the archive holds two entries with the same name in different case,
			            // the later one replaces the earlier reader.
			            if("BNKSEEK.DBF".equalsIgnoreCase(name)) {
			            	DataSetBnkSeek = new ReaderRowDBF(filename);
			            }
			            else 
			            if("TNP.DBF".equalsIgnoreCase(name)) {
			            	DataSetTnp = new ReaderRowDBF(filename);
			            }
			            else
			            if("REG.DBF".equalsIgnoreCase(name)) {
			            	DataSetReg = new ReaderRowDBF(filename);
			            }
			            else
				        if("BNKDEL.DBF".equalsIgnoreCase(name)) {
				        	DataSetBnkDel = new ReaderRowDBF(filename);
				        }
				        else 
				        if("KEYBASEB.DBF".equalsIgnoreCase(name)) {
				        	DataSetKeyBaseB = new ReaderRowDBF(filename);
				        }
				        else 
				        if("KEYBASEF.DBF".equalsIgnoreCase(name)) {
				        	DataSetKeyBaseF = new ReaderRowDBF(filename);
				        }
					}  
				}

			// All six files are required. A missing one aborts before any database work, and
			// finally still releases the readers already opened.
			if(DataSetBnkSeek == null) {
	    		throw new Exception("Файл \"BNKSEEK.DBF\" не найден.");
	    	}
	    	if(DataSetTnp == null) {
	    		throw new Exception("Файл \"TNP.DBF\" не найден.");
	    	}
	    	if(DataSetReg == null) {
	    		throw new Exception("Файл \"REG.DBF\" не найден.");
	    	}
	    	if(DataSetBnkDel == null) {
	    		throw new Exception("Файл \"BNKDEL.DBF\" не найден.");
	    	}
	    	if(DataSetKeyBaseB == null) {
	    		throw new Exception("Файл \"KEYBASEB.DBF\" не найден.");
	    	}
	    	if(DataSetKeyBaseF == null) {
	    		throw new Exception("Файл \"KEYBASEF.DBF\" не найден.");
	    	}			
	    	
	    	connection = alias.getConnection(alias.getLogin());
	    	// With auto-commit off, DelBank and AddRecord commit after each bank. The commit at
	    	// the end of run and the rollback in catch therefore cover only work done since the
	    	// last per-bank commit.
	    	connection.setAutoCommit(false);
	    	// The ОКПО class is optional: a missing row gives -1 rather than an error.
	    	QueryID = connection.prepareStatement("SELECT capclass_id FROM capclass WHERE TRIM(capclass_name)='ОКПО'");
	    	result = QueryID.executeQuery();
	    	if (result.next()) {
	    		OKPOId = result.getInt(1);
	    	}
	    	else {
	    		OKPOId = -1;
	    	}
	    	result.close(); 
	    	outLog("OKPO: "+OKPOId);
	    	QueryID.close();
	    	// One statement serves all four attribute codes, BNKNAME, BNKKEY, BNKLDM and BNKREGN,
	    	// by changing only the parameter. Any code that is not found stops the run.
	    	QueryID = connection.prepareStatement("SELECT capresource_id FROM capresource WHERE resourcetype_id = 12 AND UPPER(TRIM(capresource_code))=?");
	    	QueryID.setString(1, "BNKNAME");
	    	result = QueryID.executeQuery();
	    	if (result.next()) {
	    		BankNameId = result.getInt(1);
	    	}
	    	else {
	    		BankNameId = null;
	    	}
	    	result.close(); 
	    	outLog("BankNameId: "+BankNameId);
	    	if (BankNameId == null) {
	    		throw new Exception("Признак с кодом 'BNKNAME' не найден.");
	    	}
	    	QueryID.setString(1, "BNKKEY");
	    	result = QueryID.executeQuery();
	    	if (result.next()) {
	    		BankKeyId = result.getInt(1);
	    	}
	    	else {
	    		BankKeyId = null;
	    	}
	    	result.close(); 
	    	outLog("BankKeyId: "+BankKeyId);
	    	if (BankKeyId == null) {
	    		throw new Exception("Признак с кодом 'BNKKEY' не найден.");
	    	}
	    	QueryID.setString(1, "BNKLDM");
	    	result = QueryID.executeQuery();
	    	if (result.next()) {
	    		BnkLdmId = result.getInt(1);
	    	}
	    	else {
	    		BnkLdmId = null;
	    	}
	    	result.close(); 
	    	outLog("BnkLdmId: "+BnkLdmId);
	    	if (BnkLdmId == null) {
	    		throw new Exception("Признак с кодом 'BNKLDM' не найден");
	    	}
	    	QueryID.setString(1, "BNKREGN");
	    	result = QueryID.executeQuery();
	    	if (result.next()) {
	    		BnkRegnId = result.getInt(1);
	    	}
	    	else {
	    		BnkRegnId = null;
	    	}
	    	result.close(); 	    	
	    	outLog("BnkRegnId: "+BnkRegnId);
	    	if (BnkRegnId == null) {
	    		throw new Exception("Признак с кодом 'BNKREGN' не найден");
	    	}
	    	QueryID.close();
	    	// The trimmed text value is read with getInt, so the configsystem value has to convert
	    	// to an integer.
	    	QueryID = connection.prepareStatement(
	    		    "SELECT TRIM(configsystem_value) FROM configsystem " +
	    		    "WHERE configsystem_id=?");
	    	QueryID.setInt(1, configsystembank);
	    	result = QueryID.executeQuery();
	    	if (result.next()) {
	    		ClusterBank = result.getInt(1);
	    	}
	    	else {
	    		ClusterBank = null;
	    	}
	    	QueryID.close();
	    	outLog("ClusterBank: "+ClusterBank);
	    	if (ClusterBank == null) {
	    		throw new Exception("Не известен уровень аналтики БАНКИ по умолчанию");
	    	}
	    	
	    	outLog("Строятся индексы");
	    	// Builds the lookup keys that getMapFind uses in ZapDataSet: VKEY for both key bases,
	    	// TNP for towns and RGN for regions. A false result is only logged in debug mode and
	    	// does not stop the run.
	    	boolean ind = DataSetKeyBaseB.setKey("VKEY");
	    	if (debug) outLog("DataSetKeyBaseB:"+ind);
	    	ind = DataSetKeyBaseF.setKey("VKEY");
	    	if (debug) outLog("DataSetKeyBaseF:"+ind);
	    	ind = DataSetTnp.setKey("TNP");
	    	if (debug) outLog("DataSetTnp:"+ind);
	    	ind = DataSetReg.setKey("RGN");
	    	if (debug) outLog("DataSetReg:"+ind);
	    	
	    	SubjectCodeIns = StoredProc.getInstance(connection, "SUBJECTCODEINS");
	    	SubjectCodeUpd = StoredProc.getInstance(connection, "SUBJECTCODEUPD");
	    	SubjectAttrValSet = StoredProc.getInstance(connection,
	    			"SUBJECTATTRIBUTEVALUESET");
	    	SubjectUpd = StoredProc.getInstance(connection, "SUBJECTUPD");
	    	BankIns = StoredProc.getInstance(connection, "BANKINS");
	    	BankUpd = StoredProc.getInstance(connection, "BANKUPD");
	    	SubjectIns = StoredProc.getInstance(connection, "SUBJECTINS");
	    	BankFNSet = StoredProc.getInstance(connection, "BANK_FULLNAME_SET");
	    	SubjectSet = StoredProc.getInstance(connection, "SUBJECTSET");
	    	SubjectNameUpd = StoredProc.getInstance(connection, "SUBJECTNAMEUPD");
	    	// Finds the subject whose attribute (BankKeyId in DelBank) equals a record's VKEY.
	    	// Column order 1 to 5 is what DelBank reads by index.
	    	QueryBankDel = connection.prepareStatement("SELECT s.subject_id, " +
	    			"s.cluster_id, TRIM(s.subject_name), s.subjecttype_id, " +
	    			"s.subject_datebeg " +
	    			"FROM subject S " +
	    			"INNER JOIN subjectattributevalue SAV " +
	    			"ON SAV.subject_id = S.subject_id " +
	    			"WHERE SAV.attribute_id = ? AND " +
	    			"TRIM(SAV.subjectattributevalue_value)=?");
	    	
	    	// AddRecord reads this result by position: 6 notation, 7 bank_id, 10 flagclient, 11
	    	// inn, 12 kpp, 14 subject_name, 15 subject_datebeg. Changing the column list means
	    	// changing those indexes.
	    	QueryBank = connection.prepareStatement("SELECT BNK.bank_code, " +
	    			"BNK.bank_rkc, BNK.bank_corrschet, BNK.bank_address, " +
	    			"BNK.bank_name, BNK.bank_notation, BNK.bank_id, " +
	    			"T.town_name, " +
	    			"BNK.bank_filial, BNK.bank_flagclient, BNK.bank_inn, BNK.bank_kpp, " +
	    			"SAV.subjectattributevalue_id, " +
	    			"SUB.subject_name, SUB.subject_datebeg " +
	    			"FROM bank BNK " +
	    			"INNER JOIN subject SUB on " +
	    			" SUB.subject_id = BNK.bank_id " +
	    			"INNER JOIN town T ON " +
	    			" BNK.town_id = T.town_id " +
	    			"LEFT OUTER JOIN subjectattributevalue SAV " +
	    			"ON SAV.subject_id = SUB.subject_id " +
	    			"WHERE SAV.attribute_id = ? AND " +
	    			"TRIM(SAV.subjectattributevalue_value)=?");
	    	// Lists other subjects with the same trimmed name and other banks with the same
	    	// trimmed notation. The ids exclude the bank being named, and getSubjectName counts
	    	// the rows.
	    	FindBank = connection.prepareStatement("SELECT S.subject_id, " +
	    			"TRIM(S.subject_name) FROM subject S WHERE " +
	    			"TRIM(S.subject_name) = ? AND S.subject_id <> ? " +
	    			"UNION " +
	    			"SELECT B.bank_id, " +
	    			"TRIM(B.bank_notation) FROM bank B " +
	    			"WHERE TRIM(B.bank_notation) = ? AND " +
	    			"B.bank_id <> ? " +
	    			"ORDER BY 2");
	    	logger.info("Begin loading the banks");
			outLog("Начало загрузки банков: " +
						formatterTime.format(new java.util.Date(System.currentTimeMillis())));
	    	outLog("Подготовка актуальных банков");
	    	// Current banks are added before closed ones. A VKEY present in both files is
	    	// therefore written first as current and then, as the later row, end-dated as closed.
	    	ZapDataSet(DataSetBnkSeek, 1); 
	    	outLog("Подготовка закрытых банков");
	    	ZapDataSet(DataSetBnkDel, 0); 
	    	outLog("Загружено из DBF: "+DataSetMain.size());
	    	outLog("Удаление известных");
	    	// Must run after both ZapDataSet calls and before AddRecord, because it removes rows
	    	// from DataSetMain that AddRecord would otherwise rewrite.
	    	DelRecord();
	    	outLog("Загрузка данных: "+DataSetMain.size());
	    	AddRecord();
	    	// DelBank reads BNKDEL directly, so it also covers closed banks that DelRecord removed
	    	// from DataSetMain.
	    	if(close) {
		    	outLog("Закрытие банков");
	    		DelBank();
	    	}
	    	logger.info("Completion of the loading the banks");
	    	outLog("Окончание загрузки банков: " +
	    	formatterTime.format(new java.util.Date(System.currentTimeMillis())));
	    	connection.commit();
			
		} catch (Exception ex) {
			logger.error("ERROR: ", ex);
			try {
				outLog("Ошибка: "+ex);
				if(connection != null) {
					connection.rollback();
				}
			}
			catch(Exception ex1) {
				logger.error("ERROR: ", ex1);
			}
		}
		finally {
			try {
				// Closing first flushes the stream, so the file read below holds the whole log.
				if(logfile != null) {
					logfile.close();
				}
				// p.get reads only values set directly in p, not its defaults, so all three keys
				// must be present there for a mail to be sent.
				if(p.get("mail.to")!=null &&
						p.get("mail.host")!=null && 
						p.get("mail.from")!=null && 
						logFile != null){
					// Send the mail message.
					try {
						
						 // The log is read in one read call into a buffer sized from the file
						 // length, and decoded as CP1251 to match outLog.
						 byte[] buf = new byte[(int)logFile.length()];
						 FileInputStream in = new FileInputStream(logFile);
						 in.read(buf);
						 in.close();
						
						Session session;
					    session = Session.getInstance(p, new AuthenticatorImpl());
	
					    MimeMessage message = new MimeMessage(session);
					    message.setFrom(new InternetAddress((String)p.get("mail.from")));
					    message.setSubject("Протокол загрузки банков от "+
					    		formatter.format(new java.util.Date(System.currentTimeMillis())));
					    message.setRecipients(Message.RecipientType.TO,
					      new Address[] { new InternetAddress((String)p.get("mail.to")) });
					    message.setText(new String(buf, "CP1251"), "windows-1251", "plain");
					    Transport.send(message);
					  } 
					catch (Exception e) {
										logger.error("ERROR: ", e);
						      }
					}
				// Readers are released in reverse order of the checks in run, each only if it was
				// created.
				if(DataSetKeyBaseF != null) {
		    		DataSetKeyBaseF.delete();
		    	}
		    	if(DataSetKeyBaseB != null) {
		    		DataSetKeyBaseB.delete();
		    	}
		    	if(DataSetBnkDel != null) {
		    		DataSetBnkDel.delete();
		    	}
		    	if(DataSetReg != null) {
		    		DataSetReg.delete();
		    	}
		    	if(DataSetTnp != null) {
		    		DataSetTnp.delete();
		    	}
		    	if(DataSetBnkSeek != null) {
		    		DataSetBnkSeek.delete();
		    	}
		    	// Statements are closed before the connection. A single try covers every cleanup
		    	// step, so an exception here skips the steps after it.
		    	if(QueryID != null) {
		    		QueryID.close();
		    	}
		    	if(QueryBankDel != null) {
		    		QueryBankDel.close();
		    	}
		    	if(QueryBank != null) {
		    		QueryBank.close();
		    	}
		    	if(FindBank != null) {
		    		FindBank.close();
		    	}
		    	if(connection != null) {
		    		connection.close();
		    	}
			}
			catch(Exception ex) {
				logger.error("ERROR: ", ex);
			}
		}
	}
	/**
	 * Appends one DataSetMainRow to DataSetMain for each record of the reader. vid 1 marks current
	 * banks, whose datadel is set to the far-future date. vid 0 marks closed banks, whose datadel
	 * comes from DATEDEL. It also looks up the full name and builds the address and town text. A
	 * TNP or PERMFO value that is not blank but not numeric throws, and the exception reaches
	 * run's catch.
	 */
	private void ZapDataSet(ReaderRowDBF DataSet, int vid) throws Exception {
		HashMap<String, Object> row;
		HashMap<String, Object> row1;
		DataSetMainRow Add;
		java.util.Date dt_izm;
		String value;
		String town = null;
		StringBuffer adres = new StringBuffer();
		// NumZap is the record count of the reader, and records are read by index starting at 0.
		for(int i=0;i<DataSet.NumZap;i++) {
			row = DataSet.getMapRow(i);
			dt_izm = (java.util.Date)row.get("DT_IZM");
			Add = new DataSetMainRow();
			value = (String)row.get("TNP");
			// A blank or missing TNP gives null instead of failing Integer.valueOf.
			Add.tnp = ((value != null) && (value.trim().length() > 0))?
				    Integer.valueOf(value):null;
	    	Add.vkey = (String)row.get("VKEY"); 
		    Add.namen = (String)row.get("NAMEN");
		    Add.namep = (String)row.get("NAMEP");
		    Add.newnum = (String)row.get("NEWNUM");
		    Add.rkc = (String)row.get("RKC");
		    Add.telef = (String)row.get("TELEF");
		    Add.ksnp = (String)row.get("KSNP");
		    Add.dt_izm = dt_izm;
		    Add.adr1 = (String)row.get("ADR");
		    Add.nnp = (String)row.get("NNP");
		    value = (String)row.get("PERMFO"); 
		    Add.permfo = ((value != null) && (value.trim().length() > 0))?
		    		Integer.valueOf(value):null;
		    Add.ind = (String)row.get("IND"); 
		    Add.okpo = (String)row.get("OKPO");
		    Add.rgn = (String)row.get("RGN");
		    Add.regn = (String)row.get("REGN");
		    Add.pzn = (String)row.get("PZN");
		    Add.vid = vid;
		    if(vid == 1) {
		    	Add.datadel = formatter.parse("31.12.2099");
		    }
		    else {
		    	Add.datadel = (java.util.Date)row.get("DATEDEL");
		    }
		    // The KEYBASEB name wins. The KEYBASEF name is used only when KEYBASEB has no row for
		    // this VKEY or its NAMEMAXB is null.
		    row1 = DataSetKeyBaseB.getMapFind(Add.vkey);
		    if(row1 != null) {
		    	Add.fullname = (String)row1.get("NAMEMAXB");
		    }
		    row1 = DataSetKeyBaseF.getMapFind(Add.vkey);
		    if((row1 != null) && (Add.fullname == null)) {
		    	Add.fullname = (String)row1.get("NAMEMAXF");
		    }
		    // The address is built as IND, town, region and ADR. With a TNP row whose SHORTNAME is
		    // S, nnp N, a region R and ADR A, it reads "IND, S. N, R, A". A null IND is appended
		    // as the text "null".
		    adres.setLength(0);
		    adres.append(Add.ind);
		    adres.append(", ");
		    value = (String)row.get("TNP");
		    if((value != null) && (value.trim().length() > 0)) {
		    	row1 = DataSetTnp.getMapFind(value);
				    if(row1 != null) {
				    	Add.town_type = (String)row1.get("FULLNAME");
				    	adres.append(row1.get("SHORTNAME")+". "+(
				    		(Add.nnp != null)?Add.nnp:"")+", ");
				    	// townname later ends SUBJECT_DESCRIPTION, so it uses the same "SHORTNAME.
				    	// nnp" form as the address.
				    	town = row1.get("SHORTNAME")+". "+(
					    		(Add.nnp != null)?Add.nnp:"");
				    }
				    else {
				    	Add.town_type = "";
				    	// Without a TNP row the pieces become ", N, ", so the address reads "IND,
				    	// , N, " before the region is added.
				    	adres.append(((Add.nnp != null)?(", "+Add.nnp):"")+", ");
				    	town = ((Add.nnp != null)?Add.nnp:"");
				    }
		    }
		    else {
		    	Add.town_type = "";
		    	adres.append(((Add.nnp != null)?(", "+Add.nnp):"")+", ");
		    	town = ((Add.nnp != null)?Add.nnp:"");
		    }
		    // The region name is left out of the address when it contains САНКТ-ПЕТЕРБУРГ or
		    // МОСКВА (upper case only), but rgn_name keeps it in every case. A missing region adds
		    // an empty ", " segment.
		    row1 = DataSetReg.getMapFind(Add.rgn);
		    if(row1 != null) {
		    	value = (String)row1.get("NAME");
		    }
		    else {
		    	value = null;
		    }
		    if(value != null) {
		    	if((value != null) && (value.indexOf("САНКТ-ПЕТЕРБУРГ") == -1)
		    		   && (value.indexOf("МОСКВА") == -1)) {
		    			     adres.append(value+", ");
		    	}
		    	Add.rgn_name=value;
		    }
		    else {
		    	Add.rgn_name="";
		    	adres.append(", ");
		    }
		    // adr1 holds this raw ADR, while adr holds the assembled address.
		    value = (String)row.get("ADR");
		    if(value != null) {
		    	adres.append(value);
		    }
		    Add.adr=adres.toString();
		    Add.townname=town;
		    if(debug) {
		    	outLog(Add.toString());
		    }
		    DataSetMain.add(Add);
		}
	}
	/**
	 * Removes from DataSetMain the banks already current in the database. A bank is found by its
	 * BNKKEY attribute equal to VKEY, and the subquery fetches its BNKLDM date. A row is dropped
	 * only when the stored date is not earlier than DT_IZM and the full name and notation also
	 * match. Rows whose stored date is older or missing, and unknown VKEYs, are kept and logged.
	 */
	private void DelRecord() throws Exception {
		DataSetMainRow row;
		String value, value1;
		ResultSet result = null;
		PreparedStatement Query = null;
		int i,delete;
		delete = 0;
		value = null;
		value1 = null;
		try {
			Query = connection.prepareStatement("SELECT " +
					"TRIM(BNK.bank_fullname),TRIM(BNK.bank_notation), " +
					"(SELECT TRIM(savd.subjectattributevalue_value) " +
					"FROM subjectattributevalue savd " +
					"WHERE savd.subject_id = sub.subject_id AND " +
					"savd.attribute_id =?) DataIzm " +
					"FROM bank BNK " +
					"INNER JOIN subject SUB on SUB.subject_id = BNK.bank_id " +
					"INNER JOIN subjectattributevalue SAV ON SAV.subject_id = SUB.subject_id " +
					"WHERE SAV.attribute_id = ? AND " +
					"TRIM(SAV.subjectattributevalue_value)=?");
			// Both attribute ids are fixed for the loop, so only the VKEY parameter changes per
			// row.
			i=0;
			Query.setInt(1, BnkLdmId);
			Query.setInt(2, BankKeyId);
			// The index is advanced by hand because remove shifts the next row into the current
			// slot.
			while(i < DataSetMain.size()) {
				row = DataSetMain.get(i);
				try {
					Query.setString(3, row.vkey);
					result = Query.executeQuery();
					if(result.next()) {
						value = result.getString(3);
						// Both dates are reformatted to yyyyMMdd because dd.MM.yyyy text does not
						// sort by date: day 31 of one month would sort after day 01 of the next.
						if((value != null) &&  
								(formatterDel.format(formatter.parse(value.trim())).compareTo(
								     formatterDel.format(row.dt_izm)) >= 0)) {
							value = result.getString(1);
							value1 = result.getString(2);
							// unchanged bank: drop it from the list to load
							if (((((value == null) || 
								(value.trim().length() == 0)) && (
								(row.fullname == null) || 
								(row.fullname.trim().length() == 0)
									))
									||
								((value != null) && 
								value.equalsIgnoreCase(row.fullname))
							    || ((value != null) && (row.fullname == null))) && ((value1 != null) && (value1.indexOf(row.namen) != -1))) {
								// i is not incremented, so the row that moved into slot i is
								// checked next.
								DataSetMain.remove(i);
								delete++;
								result.close();
								continue;
							}
							else {
								result.close();
								outLog("Изменения: "+row.namep+" FULL_NAME: "+
								(value == null?"":value.trim())+" / "+row.fullname);
								// The notation counts as unchanged when it contains namen as a
								// substring, the same test AddRecord uses for renaming.
								if ((value1 != null) && (value1.indexOf(row.namen) == -1)) {
									outLog("Изменения: "+row.namep+" BANK_NOTATION: "+
										value1.trim()+" / "+row.namen);
								}
								i++;
								continue;
							}
						}
					}
					else {
						value = null;
						outLog("Не найден: "+row.namep+" VKEY: "+row.vkey);
					}
					result.close();
					outLog("Изменения: "+row.namep+" DT_IZM: "+
							(value == null?"":value.trim())+" / "+
									formatter.format(row.dt_izm));
				}
				catch(Exception ex) {
					// Per-row failures, such as a stored BNKLDM that is not dd.MM.yyyy, are logged
					// and the row stays in the list to be loaded.
					outLog("ОШИБКА: "+ex.getMessage()+"("+value.trim()+" / "+row.dt_izm+")");
				}
				i++;
				
			}
		outLog("Найдено совпадений: "+delete);
		}
    	finally {	
		if(result != null) {
			result.close();
		}
		if(Query != null) {
			Query.close();
		}
		}
	}
	/**
	 * For each BNKDEL record whose VKEY matches a BNKKEY attribute, it rewrites the subject
	 * through SUBJECTUPD. Cluster, type, name and start date are kept, the end date becomes
	 * DATEDEL, and PK_SUBJECT_ID is the subject's own id. It then stores DT_IZM as BNKLDM. Records
	 * without a match are skipped without a log line.
	 */
	private void DelBank() throws Exception {
		HashMap<String, Object> row = null;
		ResultSet result = null;
		int CountDel = 0;
		for (int i = 0; i < DataSetBnkDel.NumZap; i++) {
			try {
				   row = DataSetBnkDel.getMapRow(i);
				   QueryBankDel.setString(2, (String)row.get("VKEY")); 
				   QueryBankDel.setInt(1, BankKeyId);
				   result = QueryBankDel.executeQuery();
				   if(result.next()) {
					   SubjectUpd.clearAllParams();
					   SubjectUpd.setParam("SUBJECT_ID", result.getInt(1));
					   SubjectUpd.setParam("CLUSTER_ID",result.getInt(2));
					   SubjectUpd.setParam("SUBJECTTYPE_ID",result.getInt(4));
					   SubjectUpd.setParam("SUBJECT_NAME",result.getString(3));
					   SubjectUpd.setParam("SUBJECT_DATEBEG",result.getDate(5));
					   SubjectUpd.setParam("SUBJECT_DATEEND", (java.util.Date)row.get("DATEDEL"));
					   SubjectUpd.setParam("SUBJECT_CODE", null);
					   SubjectUpd.setParam("PK_SUBJECT_ID",result.getInt(1));
					   SubjectUpd.execute();
					   SubAttibuteSet(result.getInt(1),BnkLdmId,
					      formatter.format((java.util.Date)row.get("DT_IZM")));
					   CountDel++;
					   // Each bank is committed on its own, so a later failure rolls back only the
					   // bank that failed.
					   connection.commit();
				   }
			}
		   catch(Exception ex) {
			   connection.rollback();
			   outLog("Ошибка (DelBank): "+ex.getMessage()+". bnkkey = "+
			       row.get("VKEY")+", наименование = "+row.get("NAMEP"));
		   }
		   finally {
		   if(result != null) {
				result.close();
		   }
		   }
		}
		outLog("Закрыто банков: "+CountDel);
 	}

	
	/**
	 * Writes every remaining DataSetMain row in its own transaction. It first finds a town id,
	 * then looks the bank up by VKEY. An existing bank is updated with its bank row, full name,
	 * subject dates, description, optional rename, attributes and OKPO code. A new bank gets a
	 * subject under a unique name, then a bank row and the same extras. A failing row is rolled
	 * back and logged, and the loop goes on.
	 */
	private void AddRecord() throws Exception {
		DataSetMainRow row = null;
		// Declared outside the loop, but TownID and SubjectID are reassigned (or the row fails) on
		// every iteration. BankNotation is only read on paths that have just set it.
		Integer TownID = null;
		Integer SubjectID = null;
		Integer SubjectTypeID = null;
		PreparedStatement QueryTown = connection.prepareStatement(
					"SELECT town_id FROM town WHERE " +
					"town_index=? AND TRIM(town_name)=?");
		PreparedStatement QueryTown1 = connection.prepareStatement(
					"SELECT T.town_id FROM town T " +
					"INNER JOIN towntype TT " +
					"ON TT.towntype_id = T.towntype_id " +
					"WHERE TRIM(T.town_name)=? AND TRIM(TT.towntype_name)=?");
		PreparedStatement QueryC = connection.prepareStatement(
					"SELECT S.subjectcode_id FROM subjectcode S " +
					"WHERE S.subject_id = ? AND S.capclass_id = ?"); 
		PreparedStatement QuerySubjectType = connection.prepareStatement(
					"SELECT subjecttype_id FROM subject WHERE subject_id = ?");
		
		ResultSet result = null;
		int CountAdd = 0;
		int CountUpd = 0;
		int CountDel = 0;
		String BankNotation = null;
		boolean changeNotation = false;
		try {
			for (int i = 0; i < DataSetMain.size(); i++) {
				try {
					row = DataSetMain.get(i);
					if(result != null) {
						result.close();
					}
					// The town is matched by index and name first, then by name and the TNP type
					// name, and finally falls back to the town "-" of type ГОРОД. If even that is
					// missing, the row fails.
					QueryTown.setString(1, row.ind);
					QueryTown.setString(2, row.nnp);
					result = QueryTown.executeQuery();
					if(result.next()) {
						TownID = result.getInt(1);
					}
					else {
						result.close();
						QueryTown1.setString(1, row.nnp);
						QueryTown1.setString(2, row.town_type);
						result = QueryTown1.executeQuery();
						if(result.next()) {
							TownID = result.getInt(1);
						}
						else {
							result.close();
							QueryTown1.setString(1, "-");
							QueryTown1.setString(2, "ГОРОД");
							result = QueryTown1.executeQuery();
							if(!result.next()) {
								throw new Exception("Не определён город по умолчанию");
							}
							TownID = result.getInt(1);
						}
					}
					result.close();
					QueryBank.setInt(1, BankKeyId);
					QueryBank.setString(2, row.vkey);
					result = QueryBank.executeQuery();
					if(result.next()) {
						SubjectID = result.getInt(7);
						// A stored notation that contains namen counts as unchanged. For example,
						// "X(:2)", made earlier by getSubjectName, still contains "X", so the
						// suffix is not renamed again on every run.
						changeNotation = (result.getString(6).indexOf(row.namen) == -1);
						BankUpd.clearAllParams();
						BankUpd.setParam("BANK_ID", SubjectID);
						BankUpd.setParam("TOWN_ID", TownID);
						BankUpd.setParam("BANK_MFO",row.permfo);
						BankUpd.setParam("BANK_CODE",row.newnum);
						BankUpd.setParam("BANK_CORRSCHET",row.ksnp);
						BankUpd.setParam("BANK_RKC",row.rkc);
						BankUpd.setParam("BANK_ADDRESS",row.adr);
						// Client flag, INN and KPP are copied from the existing bank row, so an
						// update keeps their stored values.
						BankUpd.setParam("BANK_FLAGCLIENT",result.getInt(10));
						  // The phone is cut to its first 20 characters, and a null phone is
						  // passed as null.
						  BankUpd.setParam("BANK_PHONE",(row.telef != null) &&
							        (row.telef.length() > 20)?row.telef.substring(0, 20):row.telef);
						BankUpd.setParam("BANK_INN", result.getString(11));
						BankUpd.setParam("BANK_KPP", result.getString(12));
						if(changeNotation) {
							// Passing SubjectID excludes this bank's own subject and notation from
							// the clash check.
							BankNotation = getSubjectName(row.namen, SubjectID);
							BankUpd.setParam("BANK_NOTATION", BankNotation);
						}
						else {
							BankUpd.setParam("BANK_NOTATION", result.getString(6));
						}						
						BankUpd.setParam("BANK_NAME",row.namep);
						// pzn is compared as text, so "31" and "300" give filial 1, while "4" and
						// "29" give 0.
						if((row.pzn.compareTo("30")>=0)&&(row.pzn.compareTo("36")<=0)) {
							BankUpd.setParam("BANK_FILIAL", 1);
						}
						else {
							BankUpd.setParam("BANK_FILIAL", 0);
						}						
						BankUpd.execute();			
						// Read before result is closed and reused for the subject type query.
						String SUBJECT_NAME = result.getString(14);
						java.util.Date SUBJECT_DATEBEG = result.getDate(15);
						BankFNSet.clearAllParams();
						BankFNSet.setParam("BANK_ID", SubjectID);
						BankFNSet.setParam("BANK_FULLNAME", row.fullname);
						BankFNSet.execute();
						result.close();
						QuerySubjectType.setInt(1, SubjectID);
				    	result = QuerySubjectType.executeQuery();
				    	if(result.next()) {
				    		SubjectTypeID = result.getInt(1);
				    	}
				    	else {
				    		SubjectTypeID = null;
				    	}	
						// An existing subject keeps its name and start date, but its cluster
						// becomes ClusterBank. A closed row (vid 0) gets its DATEDEL end date and
						// is counted in CountDel. A current row gets the far-future end date,
						// which also reopens a bank that was closed before.
						SubjectUpd.clearAllParams();
						SubjectUpd.setParam("SUBJECT_ID", SubjectID);
						SubjectUpd.setParam("CLUSTER_ID",ClusterBank);
						SubjectUpd.setParam("SUBJECTTYPE_ID",SubjectTypeID);
						SubjectUpd.setParam("SUBJECT_NAME",SUBJECT_NAME);
						if(row.vid == 0) {
							SubjectUpd.setParam("SUBJECT_DATEBEG", SUBJECT_DATEBEG);
							SubjectUpd.setParam("SUBJECT_DATEEND", row.datadel);
							CountDel++;
						}
						else {
							SubjectUpd.setParam("SUBJECT_DATEBEG", SUBJECT_DATEBEG);
							SubjectUpd.setParam("SUBJECT_DATEEND", formatter.parse("31.12.2099"));
						}
						SubjectUpd.setParam("SUBJECT_CODE", null);
						SubjectUpd.setParam("PK_SUBJECT_ID", 0);
						SubjectUpd.execute();
						SubjectSet.clearAllParams();
						SubjectSet.setParam("SUBJECT_ID", SubjectID);
						// The description is "namep, БИК newnum, townname", and the town part is
						// dropped when townname is blank.
						if((row.townname != null) && 
								(row.townname.trim().length() != 0)) {
						SubjectSet.setParam("SUBJECT_DESCRIPTION", row.namep+
								", БИК "+row.newnum+", "+row.townname);
						}
						else {
						SubjectSet.setParam("SUBJECT_DESCRIPTION", row.namep+
									", БИК "+row.newnum);	
						}
						SubjectSet.execute();
						// The subject name follows the new unique bank notation, so both stay the
						// same.
						if(changeNotation) {
							SubjectNameUpd.clearAllParams();
							SubjectNameUpd.setParam("SUBJECT_ID", SubjectID);
							SubjectNameUpd.setParam("SUBJECT_NAME", BankNotation);
							SubjectNameUpd.execute();							
						}
						// namen is cut to 140 characters. DT_IZM is stored as dd.MM.yyyy because
						// DelRecord parses BNKLDM in that form on the next run.
						SubAttibuteSet(SubjectID, BankNameId, (row.namen.length() > 140)?
											row.namen.substring(0, 140):row.namen);
						SubAttibuteSet(SubjectID, BankKeyId, row.vkey);
						SubAttibuteSet(SubjectID, BnkLdmId,
								   formatter.format(row.dt_izm));
						SubAttibuteSet(SubjectID, BnkRegnId,row.regn);
						// The OKPO code is written only when the ОКПО class exists and okpo is not
						// empty. The existing subjectcode row is updated if there is one, and
						// inserted otherwise.
						if((OKPOId > 0) && (row.okpo != null) && (row.okpo.length() > 0)) {
							QueryC.setInt(1, SubjectID);
							QueryC.setInt(2, OKPOId);
							result.close();
							result = QueryC.executeQuery();							
							if(!result.next()) {
								SubjectCodeIns.clearAllParams();
							    SubjectCodeIns.setParam("SUBJECT_ID", SubjectID);
							    SubjectCodeIns.setParam("CAPCLASS_ID", OKPOId);
							    SubjectCodeIns.setParam("SUBJECTCODE_CODE", row.okpo);
							    SubjectCodeIns.execute();								
							}
							else {
								SubjectCodeUpd.clearAllParams();
							    SubjectCodeUpd.setParam("SUBJECT_ID", SubjectID);
							    SubjectCodeUpd.setParam("CAPCLASS_ID", OKPOId);
							    SubjectCodeUpd.setParam("SUBJECTCODE_CODE",row.okpo);
							    SubjectCodeUpd.setParam("SUBJECTCODE_ID",result.getInt(1));
							    SubjectCodeUpd.execute();								
							}
							result.close();
						}
						// Closed rows are counted here as well as in CountDel.
						CountUpd++;
					}
					else {
						// Id 0 means no subject is excluded from the clash check for a bank that
						// does not exist yet.
						BankNotation = getSubjectName(row.namen,0);
						SubjectIns.clearAllParams();
						SubjectIns.setParam("CLUSTER_ID",ClusterBank);
						SubjectIns.setParam("SUBJECTTYPE_ID", 2);
						SubjectIns.setParam("SUBJECT_NAME", BankNotation);
						// A closed bank added for the first time gets the fixed early start date
						// and its DATEDEL end. A current bank starts at DT_IZM.
						if (row.vid == 0) {
							SubjectIns.setParam("SUBJECT_DATEBEG", formatter.parse("01.01.1900"));
							SubjectIns.setParam("SUBJECT_DATEEND", row.datadel);
							CountDel++;
						}
						else {
							SubjectIns.setParam("SUBJECT_DATEBEG", row.dt_izm);
							SubjectIns.setParam("SUBJECT_DATEEND", formatter.parse("31.12.2099"));
						}
						SubjectIns.setParam("SUBJECT_CODE", null);
						SubjectIns.setParam("PK_SUBJECT_ID",0);
						SubjectIns.execute();
						// The new subject id is read back from the procedure's SUBJECT_ID output
						// after execute.
						SubjectID = new Integer(((Number)SubjectIns.getParam("SUBJECT_ID")).intValue());
						SubjectSet.clearAllParams();
						SubjectSet.setParam("SUBJECT_ID", SubjectID);
						if((row.townname != null) && 
								(row.townname.trim().length() != 0)) {
						SubjectSet.setParam("SUBJECT_DESCRIPTION", row.namep+
								", БИК "+row.newnum+", "+row.townname);
						}
						else {
						SubjectSet.setParam("SUBJECT_DESCRIPTION", row.namep+
									", БИК "+row.newnum);	
						}
						SubjectSet.execute();
						BankIns.clearAllParams();
						BankIns.setParam("BANK_ID", SubjectID);
						BankIns.setParam("TOWN_ID",TownID);
						BankIns.setParam("BANK_NOTATION",BankNotation);
						BankIns.setParam("BANK_NAME",row.namep);
						BankIns.setParam("BANK_MFO",row.permfo);
						BankIns.setParam("BANK_CODE",row.newnum);
						BankIns.setParam("BANK_CORRSCHET",row.ksnp);
						BankIns.setParam("BANK_RKC",row.rkc);
						BankIns.setParam("BANK_ADDRESS",row.adr);
						BankIns.setParam("BANK_FLAGCLIENT",1);
						// Unlike the update path, BANK_PHONE is left unset when the phone is null.
						if(row.telef != null) {
						BankIns.setParam("BANK_PHONE",
								   (row.telef.length() > 20)?row.telef.substring(0, 20):row.telef);
						}
						if((row.pzn.compareTo("30")>=0)&&(row.pzn.compareTo("36")<=0)) {
							BankIns.setParam("BANK_FILIAL", 1);
						}
						else {
							BankIns.setParam("BANK_FILIAL", 0);
						}						
						BankIns.execute();
						BankFNSet.clearAllParams();
						BankFNSet.setParam("BANK_ID", SubjectID);
						BankFNSet.setParam("BANK_FULLNAME", row.fullname);
						BankFNSet.execute();
						SubAttibuteSet(SubjectID, BankNameId, (row.namen.length() > 140)?
											row.namen.substring(0, 140):row.namen);
						SubAttibuteSet(SubjectID, BankKeyId, row.vkey);
						SubAttibuteSet(SubjectID, BnkLdmId,
								   formatter.format(row.dt_izm));
						SubAttibuteSet(SubjectID, BnkRegnId,row.regn);
						if((OKPOId > 0) && (row.okpo != null) && (row.okpo.length() > 0)) {
							QueryC.setInt(1, SubjectID);
							QueryC.setInt(2, OKPOId);
							result.close();
							result = QueryC.executeQuery();							
							if(!result.next()) {
								SubjectCodeIns.clearAllParams();
							    SubjectCodeIns.setParam("SUBJECT_ID", SubjectID);
							    SubjectCodeIns.setParam("CAPCLASS_ID", OKPOId);
							    SubjectCodeIns.setParam("SUBJECTCODE_CODE",row.okpo);
							    SubjectCodeIns.execute();								
							}
							else {
								SubjectCodeUpd.clearAllParams();
							    SubjectCodeUpd.setParam("SUBJECT_ID", SubjectID);
							    SubjectCodeUpd.setParam("CAPCLASS_ID", OKPOId);
							    SubjectCodeUpd.setParam("SUBJECTCODE_CODE",row.okpo);
							    SubjectCodeUpd.setParam("SUBJECTCODE_ID",result.getInt(1));
							    SubjectCodeUpd.execute();								
							}
							result.close();
						}
						CountAdd++;
						}
					// Committing per row keeps earlier banks written even if a later one fails.
					connection.commit();
					}
				catch(Exception ex) {
					connection.rollback();
					outLog("Ошибка (AddBank): "+ex.getMessage()+". bnkkey = "+
							row.vkey+", наименование = "+row.namep);
                }
				finally {
				   if(result != null) {
						result.close();
				   }
				}
				}
			// CountDel covers only closed rows handled here; DelBank logs its own count under the
			// same label.
			outLog("Добавлено новых банков: " + CountAdd);
			outLog("Обновлено банков: " + CountUpd);
			outLog("Закрыто банков: " + CountDel);
		} 
		finally {
			if(QueryTown != null) {
				QueryTown.close();
			}
			if(QueryTown1 != null) {
				QueryTown1.close();
			}
			if(QueryC != null) {
				QueryC.close();
			}
			if(QuerySubjectType != null) {
				QuerySubjectType.close();
			}
		}
	}
	/**
	 * Writes one attribute value for a subject through SUBJECTATTRIBUTEVALUESET, clearing the
	 * wrapper's earlier parameters first.
	 */
	private void SubAttibuteSet(int Subject, int AttrID, String Val) throws Exception {
		SubjectAttrValSet.clearAllParams();
		SubjectAttrValSet.setParam("SUBJECT_ID", Subject);
		SubjectAttrValSet.setParam("ATTRIBUTE_ID", AttrID);
		SubjectAttrValSet.setParam("SUBJECTATTRIBUTEVALUE_VALUE", Val);
		SubjectAttrValSet.execute();
	}
	/**
	 * Returns a name, cut to 140 characters, that no other subject name or bank notation uses,
	 * where id marks the bank to ignore. If the plain name is taken, N starts at the number of
	 * clashing rows, and "name(:N)" is retried with N raised until FindBank finds nothing. For
	 * example, one clash gives "Bank(:1)", and if that is also taken, "Bank(:2)".
	 */
	private String getSubjectName(String Notation,int id) throws Exception {
		ResultSet res = null;
		String NotationTmp;
		int N ;
		String result;
		if(Notation.length() > 140) {
			NotationTmp = Notation.substring(0, 140);
		}
		else {
			NotationTmp = Notation;
		}
		try {
		FindBank.setString(1, NotationTmp);
		FindBank.setInt(2, id);
		FindBank.setString(3, NotationTmp);
		FindBank.setInt(4, id);
		res = FindBank.executeQuery();
		if(res.next()) {
			// name is taken: append a "(:N)" suffix until it is unique
			N = 1;
			// Counts the remaining clash rows; UNION has already merged rows that share the same
			// id and name.
			while(true) {
				if(res.next()) {
					N++;
				}
				else {
					break;	
				}
 			}
			result = NotationTmp+"(:"+N+")";
			// Each probe re-runs FindBank on the suffixed name, so a suffixed name that is already
			// in use moves N on by one.
			while(true) {
				res.close();
				FindBank.setString(1, result);
				FindBank.setInt(2, id);
				FindBank.setString(3, result);
				FindBank.setInt(4, id);
				res = FindBank.executeQuery();
				if(res.next()) {
					N++;
					result = NotationTmp+"(:"+N+")";
				}
				else {
					break;	
				}
			}
		}
		else {
			result = NotationTmp;
		}
		return result;
		}
		finally {
		if(res != null) {
			res.close();
		}
		}
	}
	/**
	 * Holds one DBF record in fields named after its columns, plus the values ZapDataSet derives:
	 * address, town text, region name, full name, vid and datadel.
	 */
	private class DataSetMainRow {
		 public String town_type;
		 public String rgn_name;
		 public Integer tnp;
		 public String rgn;
		 public String vkey;
		 public String namen;
		 public String namep;
		 public String newnum;
		 public Integer permfo;
		 public String rkc;
		 public String nnp;
		 public String ind;
		 public String adr;
		 public String adr1;
		 public Integer at1;
		 public Integer at2;
		 public String telef;
		 public String ksnp;
		 public java.util.Date dt_izm;
		 public String okpo;
		 public String fullname;
		 public String townname;
		 public Integer vid;
		 public java.util.Date datadel;
		 public String regn;
		 public String pzn;
		 
		 public DataSetMainRow() {
			
		}

		/**
		 * Lists a subset of the fields, one per CR LF line, for the debug log in ZapDataSet.
		 */
		@Override
		public String toString() {
			return "namen: "+namen+"\r\n"+
				   "namep: "+namep+"\r\n"+
				   "town_type: "+town_type+"\r\n"+
				   "rgn_name: "+rgn_name+"\r\n"+
				   "tnp: "+tnp+"\r\n"+
				   "rgn: "+rgn+"\r\n"+
				   "vkey: "+vkey+"\r\n"+
				   "newnum: "+newnum+"\r\n"+
				   "permfo: "+permfo+"\r\n"+
				   "rkc: "+rkc+"\r\n"+
				   "nnp: "+nnp+"\r\n"+
				   "ind: "+ind+"\r\n"+
				   "adr: "+adr+"\r\n"+
				   "adr1: "+adr1+"\r\n"+
				   "at1: "+at1+"\r\n"+
				   "at2: "+at2+"\r\n"+
				   "telef: "+telef+"\r\n"+
				   "ksnp: "+ksnp+"\r\n"+
				   "dt_izm: "+dt_izm+"\r\n"+
				   "okpo: "+okpo+"\r\n"+
				   "regn: "+regn+"\r\n"+
				   "\n";
		}
	
	 }
}
