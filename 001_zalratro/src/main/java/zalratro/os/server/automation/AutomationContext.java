/*
 * Runs every COM call made through JACOB on one executor thread, which is set up as a
 * single-threaded apartment (STA) when the object is built. Each public operation submits a task
 * to that thread and blocks on its result, so calls from any thread run one at a time, in
 * submission order. Arguments arrive as ';'-separated tokens, each starting with a one-letter type
 * tag. unwrapValue turns these into COM values, and wrapValue turns a returned Variant back into
 * the same tagged text. Dispatch objects stay in the objects map and are handed out as 'R' plus an
 * integer id.
 */
package zalratro.os.server.automation;

import com.jacob.com.ComThread;
import com.jacob.com.DateUtilities;
import com.jacob.com.Dispatch;
import com.jacob.com.SafeArray;
import com.jacob.com.Variant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Контекст Automation
 *
 */
public class AutomationContext {

	public static final Logger logger = LoggerFactory.getLogger(AutomationContext.class);

	/**
	 * Type tags put in front of every encoded value; unwrapValue and wrapValue both switch on
	 * them, so changing a letter changes the format in both directions.
	 */
	final static char TYPE_CHAR_ARRAY = 'A';
	final static char TYPE_CHAR_ARRAY_2 = 'M';
	final static char TYPE_CHAR_NULL = 'N';
	final static char TYPE_CHAR_DISPATCH = 'R';
	final static char TYPE_CHAR_BOOLEAN = 'L';
	final static char TYPE_CHAR_DOUBLE = 'D';
	final static char TYPE_CHAR_INTEGER = 'I';
	final static char TYPE_CHAR_STRING = 'S';
	final static char TYPE_CHAR_DATE = 'T';
	final static char TYPE_CHAR_VOID = 'V';
	/**
	 * default value for optional parameter
	 */
	final static char TYPE_CHAR_OPTIONAL = 'X';

	/**
	 * Lets a whole nested array or string sit inside a single ';'-separated token: rendering
	 * escapes the joined body, and parsing restores it before splitting.
	 */
	private final MulticharEscape paramEscape = new MulticharEscape('@', 'a');
	/**
	 * A single thread, so the STA set up by the first task is the thread that runs every later
	 * task.
	 */
	private final ExecutorService executor;

	/**
	 * Maps the ids handed out to callers to live Dispatch objects; entries leave only through drop
	 * or shutdown.
	 */
	private final Map<Integer, Dispatch> objects = new HashMap<Integer, Dispatch>();

	/**
	 * Counts up from 0, so the first object created gets id 1; ids are never reused.
	 */
	private int lastObjectId;
	/**
	 * Counts down from 0, so the first dispatch found inside a result gets -1; this keeps these
	 * ids apart from the positive ones.
	 */
	private int lastFreeObjectId;

	public AutomationContext() {
		logger.info("Context created");

		// The hidden characters must be registered before any escaping happens, which is why this
		// runs first in the constructor.
		paramEscape.setHiddenChar(';', 's');
		paramEscape.setHiddenChar('\r', 'r');
		paramEscape.setHiddenChar('\n', 'l');

		executor = Executors.newSingleThreadExecutor();
		// Submitted as the first task, so InitSTA runs before any queued call; the constructor
		// does not wait for it to finish.
		executor.execute(new Runnable() {
			public void run() {
				logger.info("Init STA from " + Thread.currentThread().getId());
				ComThread.InitSTA();
			}
		});
	}

	/**
	 * извлекает из СТРОКИ параметра массив параметров
	 * @param data
	 */
	private Object[] parseArray(String data) {
		// The empty-string check matters because "".split gives one empty token, and unwrapValue
		// would fail on it; for example "A" with no items decodes to an empty array.
		if (data.length() > 0) {
			// The body is restored once, then split. String items are restored a second time in
			// unwrapValue, which undoes the escaping wrapValue applied to each item. Example:
			// items S"ab" and I5 decode to {"ab", 5}.
			String pdata = paramEscape.restore(data);
			String[] array = pdata.split(";");
			Object[] result = new Object[array.length];
			for (int i = 0; i < array.length; i++) {
				result[i] = unwrapValue(array[i]);
			}
			return result;
		}
		// В случае пустой строки возвращаем пустой массив
		else {
			return new Object[0];
		}
	}

	/**
	 * извлекает из СТРОКИ параметра двухмерный массив параметров
	 * @param data
	 */
	private Object parseArray2(String data) {
		// Expected layout: lowRow;lowColumn;rowSize;items. The items field is escaped again
		// inside, so after the first restore it stays one token until it is restored here.
		data = paramEscape.restore(data);
		String[] array = data.split(";");
		int lowRow = Integer.parseInt(array[0]);
		int lowColumn = Integer.parseInt(array[1]);
		int rowSize = Integer.parseInt(array[2]);
		String[] items = paramEscape.restore(array[3]).split(";");
		// The row count is not sent; it comes from the item count. For example, 6 items with
		// rowSize 3 give 2 rows, 7 items throw, and a rowSize of 0 throws ArithmeticException.
		int rows = items.length / rowSize;
		if ((items.length % rowSize) != 0) {
			throw new RuntimeException(String.format("Wrong item count,  array %d x %d, need %d got %d"
					, rows, rowSize, rows * rowSize, items.length));
		}
		// The element counts are rows by rowSize, and indexing starts at the bounds that were
		// sent.
		SafeArray result = new SafeArray(Variant.VariantVariant, new int[] {lowRow, lowColumn}, new int[] {rows, rowSize});
		logger.info(String
				.format("Contruct two dimensional array %d x %d lowRow=%d lowColumn=%d"
						, rows, rowSize, lowRow, lowColumn));
		int cursor = 0;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < rowSize; c++) {
				// Items fill the array row by row: cursor walks the flat list while r and c are
				// offset by the lower bounds.
				result.setVariant(lowRow + r, lowColumn + c, new Variant(unwrapValue(items[cursor++])));
			}
		}
		return result;
	}

	/**
	 * разбирает СТРОКУ
	 * @param v
	 */
	private Object unwrapValue(String v) {
		// The first character is the tag and the rest is the payload, so an empty token fails
		// here. Booleans are true only for "1". An 'R' id not found in the map gives null. 'X'
		// gives Variant.DEFAULT for an omitted optional argument.
		String value = v.substring(1);
		switch (v.charAt(0)) {
		case TYPE_CHAR_STRING:
			return paramEscape.restore(value);
		case TYPE_CHAR_INTEGER:
			return Integer.valueOf(value);
		case TYPE_CHAR_DATE:
			return parseDate(value);
		case TYPE_CHAR_DOUBLE:
			return Double.valueOf(value);
		case TYPE_CHAR_BOOLEAN:
			return "1".equals(value);
		case TYPE_CHAR_ARRAY:
			return parseArray(value);
		case TYPE_CHAR_ARRAY_2:
			return parseArray2(value);
		case TYPE_CHAR_DISPATCH:
			return objects.get(Integer.valueOf(value));
		case TYPE_CHAR_NULL:
			return null;
		case TYPE_CHAR_OPTIONAL:
			return Variant.DEFAULT;
		default:
			throw new RuntimeException("Unknown type");
		}
	}

	/**
	 * The payload is the COM date written as a double, the same form wrapValue writes with
	 * getDate.
	 */
	private Object parseDate(String value) {
		return DateUtilities.convertWindowsTimeToDate(Double.parseDouble(value));
	}

	/**
	 * Упаковывает ВАРИАНТ в виде строки
	 * @param v ВАРИАНТ
	 * @return строка
	 */
	private String wrapValue(Variant v) {
		// Null is checked first. After that, the VariantArray bit sends any SafeArray to
		// renderArray, and scalars go through the switch. A scalar type not listed throws.
		if (v.isNull()) {
			return String.valueOf(TYPE_CHAR_NULL);
		}
		else if ((v.getvt() & Variant.VariantArray) == 0) {
			switch (v.getvt()) {
			case Variant.VariantBoolean:
				return String.valueOf(TYPE_CHAR_BOOLEAN) + (v.getBoolean() ? "1" : "0");
			case Variant.VariantInt:
				return String.valueOf(TYPE_CHAR_INTEGER) + v.getInt();
			case Variant.VariantDouble:
				return String.valueOf(TYPE_CHAR_DOUBLE) + v.getDouble();
			case Variant.VariantDate:
				return String.valueOf(TYPE_CHAR_DATE) + v.getDate();
			case Variant.VariantString:
				return String.valueOf(TYPE_CHAR_STRING) + paramEscape.escape(v.getString());
			case Variant.VariantDispatch:
				// A dispatch returned by a call gets a negative id and stays referenced until it
				// is dropped or shutdown runs.
				return String.valueOf(TYPE_CHAR_DISPATCH) + getFreeObjectReference(v.getDispatch());
			default:
				throw new RuntimeException(String.format("Unknown vt=[%d]", v.getvt()));
			}
		}
		else {
			return renderArray(v.toSafeArray());
		}
	}

	/**
	 * Only arrays with lower bound 1 are accepted. The output is "A" followed by the items joined
	 * with ';', and the whole string is escaped. For example, 7 and "x" give "AI7;Sx" before
	 * escaping; an empty array gives just "A".
	 */
	private String renderSingleDimArray(SafeArray array) {
		if (array.getLBound() != 1) {
			throw new RuntimeException("LBound must be 1");
		}
		StringBuilder s = new StringBuilder();
		s.append(String.valueOf(TYPE_CHAR_ARRAY));
		for (int i = 1; i <= array.getUBound(); i++) {
			if (i > 1)
				s.append(';');
			s.append(wrapValue(array.getVariant(i)));
		}
		return paramEscape.escape(s.toString());
	}

	/**
	 * The body is written row by row and escaped. It is then put behind the tag and a header of
	 * lowRow;lowColumn;rowSize, and escaped once more. This matches the two restores in
	 * parseArray2. For example, a 2x3 array with bounds 0 is sent as header 0;0;3 plus 6 items.
	 */
	private String renderDoubleDimArray(SafeArray array) {
		int lowRow = array.getLBound(1);
		int lowColumn = array.getLBound(2);
		StringBuilder s = new StringBuilder();
		int rows = array.getUBound(1) - array.getLBound(1) + 1;
		int rowSize = array.getUBound(2) - array.getLBound(2) + 1;
		int cursor = 0;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < rowSize; c++) {
				if (cursor++ > 0) {
					s.append(';');
				}
				s.append(wrapValue(array.getVariant(r + lowRow, c + lowColumn)));
			}
		}
		String body = paramEscape.escape(s.toString());
		s.setLength(0);
		s.append(String.valueOf(TYPE_CHAR_ARRAY_2))
		.append(lowRow).append(';')
		.append(lowColumn).append(';')
		.append(rowSize).append(';')
		.append(body);
		return paramEscape.escape(s.toString());
	}

	/**
	 * Упаковывает массив
	 */
	private String renderArray(SafeArray array) {
		// Only one- or two-dimensional arrays can be rendered; any other dimension count throws.
		if (array.getNumDim() == 1) {
			return renderSingleDimArray(array);
		}
		else if (array.getNumDim() == 2) {
			return renderDoubleDimArray(array);
		}
		else {
			throw new RuntimeException("Can render one-dimension array only");
		}
	}

	/**
	 * Used for objects created by create or reached through into; each call registers a new entry,
	 * even for a dispatch that is already in the map.
	 */
	private Integer getObjectReference(Dispatch value) {
		Integer reference = ++lastObjectId;
		objects.put(reference, value);
		logger.info(String.format("New dispatch reference=[%d] is programId=[%s]",	reference, value.getProgramId()));
		return reference;
	}

	private Integer getFreeObjectReference(Dispatch value) {
		Integer reference = --lastFreeObjectId;
		objects.put(reference, value);
		logger.info(String.format("New dispatch reference=[%d] is programId=[%s]",	reference, value.getProgramId()));
		return reference;
	}

	private static final Object[] NO_PARAMS = new Object[0];

	/**
	 * Top-level parameters are split without restoring first. null and a lone "V" mean no
	 * arguments; an empty string is still parsed as one token.
	 */
	private Object[] parseParams(String params) {
		if (params == null)
			return NO_PARAMS;
		String[] values = params.split(";");
		List<Object> list = new ArrayList<Object>();
		if (!(values.length == 1 && "V".equals(values[0]))) {
			for (String v : values) {
				list.add(unwrapValue(v));
			}
		}
		return list.toArray(new Object[list.size()]);
	}

	/**
	 * Runs on the COM thread and returns "R" plus a new positive id. ExecutionException and
	 * interruption are wrapped in RuntimeException.
	 */
	public String create(final String classname) {
		try {
			return String.valueOf(TYPE_CHAR_DISPATCH)
					+ executor.submit(new Callable<Integer>() {
						public Integer call() throws Exception {
							logger.info(String.format("Create class=[%s]", classname));
							return getObjectReference(new Dispatch(classname));
						}
					}).get();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Wraps an existing dispatch in a new Dispatch and registers that wrapper under its own
	 * positive id.
	 */
	public String create(final Dispatch dispatch) {
		try {
			return String.valueOf(TYPE_CHAR_DISPATCH)
					+ executor.submit(new Callable<Integer>() {
						public Integer call() throws Exception {
							return getObjectReference(new Dispatch(dispatch));
						}
					}).get();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only accepts "R<id>". The tag check and id parse run on the caller's thread; the removal
	 * runs on the COM thread. An unknown id only logs and returns normally.
	 */
	public void drop(final String dispatch) {
		if (dispatch.charAt(0) != TYPE_CHAR_DISPATCH) {
			throw new IllegalArgumentException("Bad dispatch reference");
		}
		final Integer dispatchId = Integer.valueOf(dispatch.substring(1));
		try {
			executor.submit(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					Dispatch d = objects.remove(dispatchId);
					if (d != null) {
						d.safeRelease();
						logger.error(String.format(
								"Released dispatch=[%s]", dispatch));
						return true;
					}
					else {
						logger.error(String.format(
								"Nothing to release for dispatch=[%s]", dispatch));
						return false;
					}
				}
			}).get();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Hooks receive the same array that is then passed to callN. The returned dispatch is
	 * registered under a positive id and returned as an 'R' token.
	 */
	public String into(final String dispatch, final String method, final String params) {
		try {
			return String.valueOf(TYPE_CHAR_DISPATCH)
					+ executor.submit(new Callable<Integer>() {
						public Integer call() throws Exception {
							logger.info(String.format("Into dispatch=[%s] method=[%s] params=[%s]"
									, dispatch
									, method
									, developCharValue(params)));
							final Object[] objectParams = parseParams(params);
							Dispatch object = (Dispatch) unwrapValue(dispatch);
							hook(object, method, objectParams);
							return getObjectReference(Dispatch.callN(object, method, objectParams).getDispatch());
						}
					}).get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Hooks registered for the lower-cased method name run in the order they were added, until one
	 * returns true.
	 */
	private void hook(
			Dispatch object,
			final String method,
			final Object[] objectParams) {

		// The lookup uses the lower-cased name, matching addMethodHook, so a hook applies whatever
		// case the caller uses.
		List<CallHook> list = hooks.get(method.toLowerCase());
		if (list != null) {
			for (CallHook item : list)
				if (item.hook(object, method, objectParams))
					break;
		}
	}

	/**
	 * Unlike into, the result of any type is encoded by wrapValue, so dispatches found in it get
	 * negative ids.
	 */
	public String execute(final String dispatch, final String method, final String params) {
		try {
			return executor.submit(new Callable<String>() {
				public String call() throws Exception {
					logger.info(String.format("Execute dispatch=[%s] method=[%s] params=[%s]"
							, dispatch
							, method
							, developCharValue(params)));
					Object[] objectParams = parseParams(params);
					Dispatch object = (Dispatch) unwrapValue(dispatch);
					hook(object, method, objectParams);
					// locale 1033, flags 3 = method | property get
					Variant result = Dispatch.invoke(object, method, 0, 1033, Dispatch.Method | Dispatch.Get, objectParams, new int[objectParams.length]);
					return wrapValue(result);
				}
			}).get();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Does the same as execute but discards the result, releasing the Variant on the COM thread
	 * before returning.
	 */
	public void call(final String dispatch, final String method, final String params) {
		try {
			executor.submit(new Callable<Void>() {
				public Void call() throws Exception {
					logger.info(String.format(
							"Call dispatch=[%s] method=[%s] params=[%s]"
							, dispatch
							, method
							, developCharValue(params)));
					final Object[] objectParams = parseParams(params);
					Dispatch object = (Dispatch) unwrapValue(dispatch);
					hook(object, method, objectParams);
					// locale 1033, flags 3 = method | property get
					Variant result = Dispatch.invoke(object, method, 0, 1033, Dispatch.Method | Dispatch.Get, objectParams, new int[objectParams.length]);
					result.safeRelease();
					return null;
				}
			}).get();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gives direct access for Java callers: no decoding, no hooks and no registration; the raw
	 * Variant is returned.
	 */
	public Variant call(final Dispatch object, final String method, final Object... params) {
		try {
			return executor.submit(new Callable<Variant>() {
				public Variant call() throws Exception {
					return Dispatch.callN(object, method, params);
				}
			}).get();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs caller-supplied work on the COM thread, so it may use dispatches from the map.
	 */
	public Variant call(final Callable<Variant> c) {
		try {
			return executor.submit(c).get();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A plain property read: no hooks run and nothing is logged.
	 */
	public String get(final String dispatch, final String method) {
		try {
			return executor.submit(new Callable<String>() {
				public String call() throws Exception {
					Dispatch object = (Dispatch) unwrapValue(dispatch);
					Variant result = Dispatch.get(object, method);
					return wrapValue(result);
				}
			}).get();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The value is a single tagged token, so several values must be sent nested as an 'A' or 'M'
	 * array.
	 */
	public void put(final String dispatch, final String method, final String value) {
		try {
			executor.submit(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					logger.info(String.format(
							"Property set: dispatch=[%s] property=[%s] params=[%s]",
							dispatch, method, developCharValue(value)));
					Dispatch object = (Dispatch) unwrapValue(dispatch);
					// locale 1033, flags 4 = property put
					Dispatch.invoke(object, method, 0, 1033, Dispatch.Put, new Object[] {unwrapValue(value)}, new int[1]);
					return true;
				}
			}).get();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The release work runs as a task so it happens on the STA thread before the executor stops.
	 * If the task throws, it returns false, and the executor is still shut down.
	 */
	public void shutdown() {
		try {
			executor.submit(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					logger.info("Start shutdown");
					try {
						for (Dispatch item : objects.values()) {
							item.safeRelease();
						}
						objects.clear();
						ComThread.Release();
						logger.info("Shutdown complete");
						return true;
					}
					catch (Exception e) {
						return false;
					}
				}
			}).get();
			executor.shutdown();
		}
		catch (RejectedExecutionException e) {
			logger.info("Shutdown already complete");
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the map on the caller's thread rather than the COM thread; an unknown id gives null.
	 */
	public Dispatch unwrapDispatch(String dispatch) {
		if (dispatch.charAt(0) != TYPE_CHAR_DISPATCH) {
			throw new IllegalArgumentException("Bad dispatch reference");
		}
		return objects.get(Integer.valueOf(dispatch.substring(1)));
	}

	public <T> T process(Callable<T> callable) {
		try {
			return executor.submit(callable).get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Keys are lower-cased method names; each list keeps its hooks in the order they were added.
	 */
	private final Map<String, List<CallHook>> hooks = new HashMap<String, List<CallHook>>();

	public void addMethodHook(String method, CallHook hook) {
		List<CallHook> list = hooks.get(method.toLowerCase());
		if (list == null) {
			hooks.put(method.toLowerCase(), list = new ArrayList<CallHook>());
		}
		list.add(hook);
	}

	/**
	 * Makes parameters readable in the log by writing each control character below 0x20 as {hh}.
	 * For example, "a\nb" becomes "a{0a}b". The first pass counts these characters so the builder
	 * can be sized, since each one grows from 1 char to 4.
	 */
	private static String developCharValue(String value) {
		int counter = 0;
		for (int i = value.length() - 1; i >= 0; i--) {
			if (value.charAt(i) < 0x20) {
				counter++;
			}
		}
		if (counter == 0)
			return value;
		StringBuilder s = new StringBuilder(value.length() + counter * 3);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c >= 0x20) {
				s.append(c);
			}
			else {
				int code = c;
				s.append('{')
				.append(Character.forDigit((code >> 4) & 0x0F, 16))
				.append(Character.forDigit(code & 0x0F, 16))
				.append('}');
			}
		}
		return s.toString();
	}

}
