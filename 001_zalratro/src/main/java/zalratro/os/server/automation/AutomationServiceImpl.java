package zalratro.os.server.automation;

import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import zalratro.http.servlet.Parameters;
import zalratro.os.server.automation.rmi.AutomationService;
import zalratro.os.server.automation.rmi.CallableService;
import zalratro.os.server.automation.rmi.DispatchService;
import zalratro.os.server.automation.rmi.DispatchWrapper;
import zalratro.os.server.automation.rmi.VariantService;
import zalratro.os.server.automation.rmi.VariantWrapper;
import zalratro.utils.MimeMap;
import zalratro.utils.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutomationServiceImpl extends UnicastRemoteObject implements Closeable, AutomationService {
	private static final long serialVersionUID = 1L;

	public static final String GETFILE_PREFIX = "getfile_";
	private static final String IID__Document = "{0002096B-0000-0000-C000-000000000046}";
	private static final String IID_OLEReportSheet = "{4A78A8D0-B1D7-11D7-A1FA-00D0B768513A}";
	private static final String IID_Excel_Application = "{000208D5-0000-0000-C000-000000000046}";
	private static final String IID_Excel_Workbook = "{000208DA-0000-0000-C000-000000000046}";
	private static final String IID_Excel_Worksheet = "{000208D8-0000-0000-C000-000000000046}";

	private static final int xlExcel8 = 56;
	private static final int xlOpenXMLWorkbook = 51;
    private static final int xlTypePDF = 0;
    private static final int xlTypeXPS = 1;

    private static final int wdFormatDocument = 0;
    private static final int wdFormatXMLDocument = 12;
    private static final int wdFormatPDF = 17;
    private static final int wdFormatXPS = 18;
    

	private static final String XLSX = "xlsx";
	private static final String XLS = "xls";
	private static final String DOCX = "docx";
	private static final String DOC = "doc";
	private static final String ORP = "orp";
	private static final String PDF = "pdf";
	private static final String XPS = "xps";
	public static final Logger logger = LoggerFactory.getLogger(AutomationServiceImpl.class);
	
	static final Pattern CALL_PATTERN = Pattern.compile("(R-?\\d+):(.+?):(?s)(.*)");
	static final Pattern INTO_PATTERN = Pattern.compile("(R-?\\d+)@(.+?):(?s)(.*)");
	static final Pattern NEWO_PATTERN = Pattern.compile("@(.+)");
	static final Pattern DROP_PATTERN = Pattern.compile("(R-?\\d+)\\$");
	static final Pattern PSET_PATTERN = Pattern.compile("(R-?\\d+)#(.+?):(?s)(.*)");
	static final Pattern SHUT_PATTERN = Pattern.compile("\\$");
	
	
	private AutomationContext automationContext;
	private final File tempDir;

	public AutomationServiceImpl(File tempDir) throws RemoteException {
		logger.info("Create new instance");
		this.tempDir = tempDir;
	}
	
	private File createTempFile() throws IOException {
		return createTempFile("");
	}
	
	private File createTempFile(String suffix) throws IOException {
		return createTempFile("z", suffix);
	}
	
	public File createTempFile(String prefix, String suffix) throws IOException {
		return File.createTempFile("___"+prefix, suffix, tempDir);
	}
	
	private final CallHook saveHook = new CallHook() {
		@Override
		public boolean hook(Dispatch object, String method, Object[] params) {
			if(params != null && params.length >= 1 && params[0] instanceof String) {
				String s = (String)params[0];
				File file = new File(s);
				String name = file.getName();
				if(name.startsWith(GETFILE_PREFIX)) {
					name = name.substring(GETFILE_PREFIX.length());
				}
				
				File f = new File(tempDir, name);
				f.delete();
				name = f.getAbsolutePath();
				
				logger.info(String.format("Save[Copy]As, Change [%s] to [%s]", params[0], name));
				params[0] = name;
				
				try {
				Dispatch workbooks = Dispatch.get(object, "Parent").toDispatch();
				Dispatch app = Dispatch.get(workbooks, "Application").toDispatch();
				showWorkbooks(app);
				} catch (Exception e) {
					logger.error("Prepare workbooks error", e);
				}
				return true;
			}
			return false;
		}
	};
	
	private final CallHook changeNameHook = new CallHook() {
		@Override
		public boolean hook(Dispatch object, String method, Object[] params) {
			if(params != null && params.length >= 1 && params[0] instanceof String) {
				String s = (String)params[0];
				File file = new File(s);
				String name = file.getName();
				if(name.startsWith(GETFILE_PREFIX)) {
					name = name.substring(GETFILE_PREFIX.length());
				}
				
				File f = new File(tempDir, name);
				name = f.getAbsolutePath();

				logger.info(String.format("Change [%s] to [%s]", params[0], name));
				params[0] = name;
				return true;
			}
			return false;
		}
	};

	@Override
	public void activate() {
		logger.info("Activate");
		automationContext = new AutomationContext();
		automationContext.addMethodHook("Open", new CallHook() {
			@Override
			public boolean hook(Dispatch object, String method, Object[] params) {
				if(params != null && params.length >= 1 && params[0] instanceof String 
						&& ((String) params[0]).startsWith(GETFILE_PREFIX)) {
					String s = (String)params[0];
					int end = s.lastIndexOf('.');
					String name = s.substring(GETFILE_PREFIX.length(), end >= 0 ? end : s.length());
					
					Parameters opts = new Parameters();
					int p = name.lastIndexOf("?");
					if(p != -1) {
						String flags = name.substring(p+1);
						name = name.substring(0, p);
						try {
							opts.parse(flags, "utf-8");
						} catch (UnsupportedEncodingException e) {
							throw new RuntimeException(e);
						}
					}
					
					File f = new File(tempDir, name);

					if(opts.getParameter("z") != null) {
						try {
							f = Utils.zlibExtract(f);
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
					name = f.getAbsolutePath();

					logger.info(String.format("Change [%s] to [%s]", params[0], name));
					params[0] = name;
					return true;
				}
				return false;
			}
		});
		automationContext.addMethodHook("SaveAs", saveHook);
		automationContext.addMethodHook("SaveCopyAs", saveHook);
		automationContext.addMethodHook("AddPicture", changeNameHook);
	}

	@Override
	public void release() {
		logger.info("Release");
		automationContext.shutdown();
		automationContext = null;
	}

	/**
	 * Создает и регистрирует объект по имени
	 * @param name имя класса (ProgID)
	 * 
	 * @return id созданного объекта
	 */
	@Override
	public String createObject(String name) {
		String dispatch = automationContext.create(name);
		logger.info(String.format("name=[%s] -> dispatch=[%s]", name, dispatch));
		return dispatch;
	}

	/**
		dispatch:method:params
		
		&0C'Подпись':$L,_\_(*(*#,##0.00_)\ \р\.;_\_(*\.)
		
		R-1@method:params
		
		@Excel.Workabook

		R-1$
		
		R-1#Path:string

		$
	 */
	@Override
	public String call(String[] params) {
		int counter = params.length;

		for(String item : params) {
			Matcher matcher = CALL_PATTERN.matcher(item);
			if(matcher.matches()) {
				// метод
				String dispatch = matcher.group(1);
				String method = matcher.group(2);
				String values = matcher.group(3);
				if(--counter <= 0) {
					return automationContext.execute(dispatch, method, values);
				} else {
					automationContext.call(dispatch, method, values);
				}
				continue;
			}
			
			matcher = INTO_PATTERN.matcher(item);
			if(matcher.matches()) {
				// свойство объекта
				String dispatch = matcher.group(1);
				String method = matcher.group(2);
				String values = matcher.group(3);
				String result = automationContext.into(dispatch, method, values);
				if(--counter == 0) {
					return result;
				} else {
					continue;
				}
			}
			
			matcher = NEWO_PATTERN.matcher(item);
			if(matcher.matches()) {
				// создание объекта
				String classname = matcher.group(1);
				String result = automationContext.create(classname);
				if(--counter == 0) {
					return result;
				}
				continue;
			}
			
			matcher = PSET_PATTERN.matcher(item);
			if(matcher.matches()) {
				// свойство объекта
				String dispatch = matcher.group(1);
				String method = matcher.group(2);
				String value = matcher.group(3);
				automationContext.put(dispatch, method, value);
				if(--counter == 0) {
					return null;
				}
				continue;
			}
			
			matcher = DROP_PATTERN.matcher(item);
			if(matcher.matches()) {
				// освобождаем объект
				String dispatch = matcher.group(1);
				automationContext.drop(dispatch);
				if(--counter == 0) {
					return null;
				}
				continue;
			}

			matcher = SHUT_PATTERN.matcher(item);
			if(matcher.matches()) {
				// все освобождаем
				automationContext.shutdown();
				if(--counter == 0) {
					return null;
				}
				continue;
			}
			
			logger.error("Unknown command ["+item+"]");
			throw new RuntimeException("Unknown command or bad syntax");
		}
		return null;
	}
	
	@Override
	public void releaseObject(String dispatch) {
		automationContext.drop(dispatch);
	}

	@Override
	public byte[] getFileContent(String fileRef) throws IOException {
		if (fileRef == null) {
			return null;
		}
		
		if (fileRef.startsWith(GETFILE_PREFIX)) {
			fileRef = fileRef.substring(GETFILE_PREFIX.length());
		}

		String fileId = fileRef.split("/")[0];

		File f = new File(tempDir, fileId);
		if(!f.exists()) {
			throw new IOException("Файл не найден " + fileId);
		}

		return Utils.loadBytes(f);
	}

	private static String getExtension(String fileName, String ... validExtensions) {
		String ext = MimeMap.getExtension(fileName);
		if(ext == null) {
			return null;
		}

		for(String t : validExtensions) {
			if(t.equalsIgnoreCase(ext)) {
				return t;
			}
		}

		return null;
	}

	@Override
	public String print(final String id, final String _fileName) {
		return automationContext.process(new Callable<String>() {
			@Override
			public String call() throws Exception {
				String fileName = _fileName;
				final Dispatch d = automationContext.unwrapDispatch(id );

				Dispatch printInterface = null;

				try {
					printInterface = d.QueryInterface(IID_Excel_Application);
					logger.info("Print as Excel.Application");
					try{
						return printExcelApplication(printInterface, fileName);
					} catch(Exception e) {
						logger.error("Saving error", e);
					}
				} catch(com.jacob.com.ComFailException e) {
					// no application interface
				}

				try {
					printInterface = d.QueryInterface(IID_Excel_Workbook);
					logger.info("Print as Excel.Workbook");
					try{
						return printExcelViaSaveAs(printInterface, fileName);
					} catch(Exception e) {
						logger.error("Saving error", e);
					}
				} catch(com.jacob.com.ComFailException e) {
					// no workbook interface
				}
					
				try {
					printInterface = d.QueryInterface(IID_Excel_Worksheet);
					logger.info("Print as Excel.Worksheet");
					try{
						return printExcelViaSaveAs(Dispatch.call(printInterface, "Parent").getDispatch(), fileName);
					} catch(Exception e) {
						logger.error("Saving error", e);
					}
				} catch(com.jacob.com.ComFailException e) {
					// no worksheet interface
				}
					
				try {
					printInterface = d.QueryInterface(IID_OLEReportSheet);
					logger.info("Print as Olereport.Sheet");
					try{
						return printOleReport(printInterface, fileName);
					} catch(Exception e) {
						logger.error("Saving error", e);
					}
				} catch(com.jacob.com.ComFailException e) {
					// no report interface
				}

				try {
					printInterface = d.QueryInterface(IID__Document);
					logger.info("Print as Word.Document");
					try{
						return printWordDocument(printInterface, fileName);
					} catch(Exception e) {
						logger.error("Saving error", e);
					}
				} catch(com.jacob.com.ComFailException e) {
					// no word document interface
				}
				
				logger.error("Don't know how to print object!");
				return null;
			}
		});
	}

	private final static Map<String, Integer> xlFormat = new HashMap<String, Integer>();
	static {
		xlFormat.put(XLS, xlExcel8);
		xlFormat.put(XLSX, xlOpenXMLWorkbook);
		xlFormat.put(PDF, xlTypePDF);
		xlFormat.put(XPS, xlTypeXPS);
	}
	
    private final static Map<String, Integer> wdFormat = new HashMap<String, Integer>();
    static {
        wdFormat.put(DOCX, wdFormatXMLDocument);
        wdFormat.put(DOC, wdFormatDocument);
        wdFormat.put(PDF, wdFormatPDF);
        wdFormat.put(XPS, wdFormatXPS);
    }
	
	
	private String printExcelViaSaveAs(Dispatch dispatch, String fileName) throws IOException {
		Dispatch workbooks = Dispatch.get(dispatch, "Parent").toDispatch();
		Dispatch app = Dispatch.get(workbooks, "Application").toDispatch();
		
		int ver = new Double(Dispatch.get(app, "Version").getString()).intValue();
		
		if(fileName == null || fileName.isEmpty()) {
			fileName = "Книга1";
		}
		
		String ext = getExtension(fileName, XLSX, XLS, PDF, XPS);
		
		if(ext == null) {
			ext = ver <= 11 ? XLS : XLSX;
			fileName += "."+ext;
		}
		
		Integer format = xlFormat.get(ext);
		if(format == null) {
			format = xlOpenXMLWorkbook;
		}
		
		File f = createTempFile(".x");
		f.delete();

		logger.info(String.format("Save copy as %s", f.getAbsolutePath()));
		
		if(ver <15) {
			Dispatch.put(app, "Visible", false);
		}
		showWorkbooks(app);

		switch(format) {
		case xlTypePDF:
		case xlTypeXPS:
			Dispatch.callN(dispatch, "SaveAs", new Object[]{f.getAbsolutePath(), xlOpenXMLWorkbook});
			File f1 = new File(f.getParentFile(), f.getName().replaceAll("\\..*$", "")+"."+ext);
			Dispatch.callN(dispatch, "ExportAsFixedFormat", new Object[]{format, f1.getAbsolutePath()});
			f = f1;
			break;
			
		case xlExcel8:
		case xlOpenXMLWorkbook:
			Dispatch.callN(dispatch, "SaveAs", new Object[]{f.getAbsolutePath(), format});
			break;
		}
		
		return GETFILE_PREFIX+f.getName()+"/"+fileName;
	}
	
	private void showWorkbooks(Dispatch xl) {
		Dispatch windows = Dispatch.get( xl, "Windows").toDispatch(); 
		
		int len = Dispatch.get(windows, "Count").getInt();
		
		for(int i=1; i <= len; i++) {
			Dispatch wnd = Dispatch.call(xl, "Windows", i).getDispatch();
			Dispatch.put(wnd, "Visible", true);
		}
	}
	
	private String printExcelApplication(Dispatch dispatch, String fileName) throws IOException {
		return printExcelViaSaveAs(Dispatch.get(dispatch, "ActiveWorkbook").getDispatch(), fileName);
	}
	
	private String printOleReport(Dispatch dispatch, String fileName) throws IOException {
		if(fileName == null || fileName.isEmpty()) {
			fileName = "Книга1";
		}
		
		String ext = getExtension(fileName, ORP, PDF);
		
		if(ext == null) {
			ext = ORP;
			fileName += "."+ext;
		}

		File f = createTempFile();
		f.delete();

		logger.info(String.format("Save as %s", f.getAbsolutePath()));
		
		if(PDF.equalsIgnoreCase(ext)) {
			Dispatch.callN(dispatch, "Export", new Object[]{f.getAbsolutePath(), 7});
		} else {
			
			Dispatch.callN(dispatch, "SaveAs", new Object[]{f.getAbsolutePath()});
		}
		
		return GETFILE_PREFIX+f.getName()+"/"+fileName;
	}
	
	private String printWordDocument(Dispatch dispatch, String fileName) throws IOException {
		if(fileName == null || fileName.isEmpty()) {
			fileName = "Doc1";
		}
		
		String ext = getExtension(fileName, DOCX, DOC, PDF, XPS);
		
		if(ext == null) {
			ext = DOCX;
			fileName += "."+ext;
		}
		
		Integer format = wdFormat.get(ext);
		if(format == null) {
			format = wdFormatXMLDocument;
		}
		
		File f = createTempFile(".x");
		f.delete();
		logger.info(String.format("Save as %s", f.getAbsolutePath()));
		Dispatch.callN(dispatch, "SaveAs", new Object[]{f.getAbsolutePath(), format});
		
		return GETFILE_PREFIX+f.getName()+"/"+fileName;
	}
	
	@Override
	public String restore(byte[] blob) {
		logger.info(String.format("Got blob size=%d", blob.length));
		
		return automationContext.create(automationContext.process(new Callable<Dispatch>() {
			@Override
			public Dispatch call() throws Exception {
				Dispatch convertor;
				try {
					convertor = new Dispatch("ZalratroComUtils.Convertor");
				} catch(Exception e) {
					throw new Exception("ZalratroComUtils.Convertor not found or not registered");
				}
				
				try {
					return Dispatch.call(convertor, "CreateObjectFromTemplate", blob).getDispatch();
				} finally {
					convertor.safeRelease();
				}
			}
		}));
	}

	@Override
	public void close() throws IOException {
		if(automationContext != null) {
			logger.info("Shutdown automation context");
			automationContext.shutdown();
			automationContext = null;
		}
	}

	@Override
	public DispatchService unwrapDispatch(String id) {
		return DispatchWrapper.wrap(automationContext.unwrapDispatch(id));
	}

	@Override
	public VariantService call(DispatchService object, String method, Object... params) {
		return VariantWrapper.wrap(automationContext.call(DispatchWrapper.unwrap(object), method, DispatchWrapper.unwrap(params)));
	}

	@Override
	public void call(final CallableService c) {
		automationContext.call(new Callable<Variant>() {
			@Override
			public Variant call() throws Exception {
				return VariantWrapper.unwrap(c.call());
			}
		});
	}

	@Override
	public VariantService newVariant(Object val) {
		return VariantWrapper.wrap(new Variant(val));
	}
}
