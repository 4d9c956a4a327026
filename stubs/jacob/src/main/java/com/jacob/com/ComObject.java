// Заглушка хоста COM за мостом JACOB (Excel, Word, OleReport, ZalratroComUtils): объекты в памяти по описанию progids.properties
package com.jacob.com;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Объект хоста COM заглушки. Запись свойства хранит значение (ключ - имя и аргументы);
 * чтение и вызов отдают записанное значение, Parent, Application, Count и Item(i) (объекты,
 * добавленные членом "+ТИП"), значение по умолчанию ("=значение"), последний объект типа
 * для Active* или дочерний объект (один на имя и аргументы). Вызовы записываются;
 * SaveAs, SaveCopyAs, ExportAsFixedFormat, Export и PrintOut пишут текст объекта в файл
 * (первый строковый аргумент; PrintOut без него печатать некуда).
 */
class ComObject {
	private static final Map<String, String> model = load();
	private static final List<String> FILE_METHODS = Arrays.asList("saveas", "savecopyas", "exportasfixedformat", "export", "printout");

	final String type;
	private final ComObject parent, root;
	/** последний созданный объект каждого типа в приложении */
	private final Map<String, ComObject> active;
	private final Map<String, Object> props = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, ComObject> children = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final List<ComObject> items = new ArrayList<>();
	private final List<String> calls = new ArrayList<>();

	private ComObject(String type, ComObject parent) {
		this.type = type;
		this.parent = parent == null ? this : parent;
		root = parent == null ? this : parent.root;
		active = parent == null ? new TreeMap<>(String.CASE_INSENSITIVE_ORDER) : root.active;
		active.put(type, this);
	}

	private static Map<String, String> load() {
		Properties p = new Properties();
		try (InputStream in = ComObject.class.getResourceAsStream("progids.properties")) {
			p.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
		Map<String, String> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		p.forEach((k, v) -> m.put((String) k, (String) v));
		return m;
	}

	static ComObject create(String progId) {
		if (!model.containsKey(progId + ".progid")) {
			throw new ComFailException(0x800401F3, "Can't get object clsid from progid " + progId);
		}
		return new ComObject(progId, null);
	}

	void queryInterface(String iid) {
		if (!iid.equalsIgnoreCase(model.get(type + ".iid"))) {
			throw new ComFailException(0x80004002, "QueryInterface: Can't QI object to " + iid);
		}
	}

	Object invoke(String name, int flags, Object[] args) {
		if ((flags & (Dispatch.Put | Dispatch.PutRef)) != 0) {
			props.put(key(name, Arrays.copyOf(args, args.length - 1)), args[args.length - 1]);
			return null;
		}
		String key = key(name, args), def = model.get(type + "." + name);
		calls.add(key);
		if (props.containsKey(key)) {
			return props.get(key);
		}
		switch (name.toLowerCase()) {
		case "parent":
			return parent;
		case "application":
			return root;
		case "count":
			return items.size();
		case "item":
			return items.get(((Number) args[0]).intValue() - 1);
		}
		if (FILE_METHODS.contains(name.toLowerCase())) {
			write(args);
			return null;
		}
		if (def != null && def.startsWith("=")) {
			return def.substring(1);
		}
		if (def != null && name.toLowerCase().startsWith("active") && active.containsKey(def)) {
			return active.get(def);
		}
		if (def != null && def.startsWith("+")) {
			ComObject item = new ComObject(def.substring(1), this);
			items.add(item);
			children.put(key + " #" + items.size(), item);
			return item;
		}
		return children.computeIfAbsent(key, k -> new ComObject(def != null ? def : name, this));
	}

	private void write(Object[] args) {
		for (Object a : args) {
			if (a instanceof String) {
				try {
					Files.write(Paths.get((String) a), dump(new StringBuilder(), "").toString().getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					throw new ComFailException(0x800A03EC, e.toString());
				}
				return;
			}
		}
	}

	/** Текст объекта: тип, свойства, вызовы и дочерние объекты (к которым обращались) с отступом */
	private StringBuilder dump(StringBuilder sb, String indent) {
		sb.append(type).append('\n');
		props.forEach((k, v) -> sb.append(indent).append("  ").append(k).append(" = ").append(text(v)).append('\n'));
		if (!calls.isEmpty()) {
			sb.append(indent).append("  calls: ").append(String.join("; ", calls)).append('\n');
		}
		children.forEach((k, c) -> {
			if (!c.props.isEmpty() || !c.calls.isEmpty()) {
				c.dump(sb.append(indent).append("  ").append(k).append(": "), indent + "  ");
			}
		});
		return sb;
	}

	private static String key(String name, Object[] args) {
		return args.length == 0 ? name : name + Arrays.stream(args).map(ComObject::text).collect(Collectors.joining(", ", "(", ")"));
	}

	static String text(Object v) {
		return v instanceof Dispatch ? "<" + ((Dispatch) v).getProgramId() + ">"
				: v instanceof byte[] ? "byte[" + ((byte[]) v).length + "]"
				: v instanceof Object[] ? Arrays.stream((Object[]) v).map(ComObject::text).collect(Collectors.joining(", ", "[", "]"))
				: v instanceof Date ? String.format("%tF %<tT", v) : String.valueOf(v);
	}
}
