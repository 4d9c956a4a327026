package zalratro.os;

import zalratro.http.HttpSessionImpl;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Класс для работы с вычислительными модулями, начиная с создания сеанса и
 * заканчивая распределением нагрузки.
 * 
 */
public class ComputingUnits
{
	/**
	 * Constants are matched by exact name against the "balansmethod" attribute through valueOf, so
	 * renaming one breaks existing configuration files; an unknown name makes init throw
	 * IllegalArgumentException.
	 */
	public enum BalansMethod
	{ uniformSession, uniformLoading } // методы распределение нагрузки
											// равномерный по сеансам и
											// равномерный по загруженности
											// вычислительных модулей.

	/**
	 * Ведение журнала клбытий.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ComputingUnits.class);

	/**
	 * Вычислительные модули конфигурации.
	 */
	private final Vector<UnitDesc> units = new Vector<UnitDesc>();

	/**
	 * Перечень входящих адресов для ссыока на вычислительный модуль
	 * <code>InetAddress - UnitDesc</code> (ключ - входящий адрес, значение -
	 * вычислительный модуль.
	 */
	private final Hashtable<InetAddress, UnitDesc> restrictionHosts = new Hashtable<InetAddress, UnitDesc>();

	/**
	 * Содержимое секции SERVICE в файле конфигурации:
	 * 
	 * <pre>
	 * &lt;SERVICE&gt;
	 *   ...параметры сервиса... 
	 * &lt;/SERVICE&gt;
	 * </pre>
	 */
	private Element options;

	/**
	 * Выполнение балансировки загруженности модулей.
	 */
	private Balancer balancer = null;

	/**
	 * Инициализация вычислительных модулей с конфигурации - секции SERVICE:
	 * 
	 * <pre>
	 * &lt;SERVICE&gt;
	 *   &lt;HTTPSOAP/&gt;
	 *   
	 *   &lt;C-UNITS&gt;
	 *     &lt;C-UNIT name="service" host="127.0.0.1" port="5060"" resource-count="64" /&gt;
	 *   &lt;/C-UNITS/&gt;
	 *   
	 * &lt;/SERVICE&gt;
	 * </pre>
	 */
	public void init(Element options) throws Exception
	{
		this.options = options;
		// The balancer is chosen before the units are loaded. Without the attribute the
		// session-uniform balancer is used.
		if (options.hasAttribute("balansmethod"))
			setBalancer(BalansMethod.valueOf(options.getAttribute("balansmethod"))); // предопределенный
																						// метод
																						// балансировки
		else
			setDefaultBalancer(); // по умолчанию (по сеансам),
									// универсальный метод работы с фильтрами
									// балансировки
		loadUnits(options.getElementsByTagName("C-UNIT"));
	}

	/**
	 * Задание контекста для при создании нового сеанса.
	 * 
	 * @return вернет объект класса Engine, который обеспечивает контекст
	 *         сеанса.
	 */
	public Engine newComputingUnit(HttpSessionImpl session, HandleService handler) throws Exception
	{
		// A binding made by setRestrictionHost for the client address takes priority over
		// balancing.
		UnitDesc tmp = findRelevantUnit(session);
		return new Engine(session.getId(), handler, tmp, options);
	}

	/**
	 * Задание привязки входящего адреса к серверу. Уровень высшего
	 * приоритета.
	 * 
	 * @param addr
	 *            входящий адрес
	 * @param unit
	 *            вычислительный модуль
	 */
	public void setRestrictionHost(InetAddress addr, UnitDesc unit)
	{
		// A later call for the same address replaces the earlier binding. Hashtable throws
		// NullPointerException for a null address or unit.
		restrictionHosts.put(addr, unit);
	}

	/**
	 * Возврат описателей сконфигурированных вычислительных модулей.
	 */
	public Collection<UnitDesc> getUnits()
	{
		// Read-only view over the live vector, so units added later are visible through it.
		return (Collections.unmodifiableCollection(units));
	}

	/**
	 * Образование группы вычислительных модулей с дерева конфигурации (секция
	 * C-UNITS).
	 * 
	 * @param list
	 *            конфигурационная локальная часть вычислительных модулей.
	 */
	private void loadUnits(NodeList list) throws Exception
	{
		for (int i = 0; i < list.getLength(); i++)
			loadUnit((Element) list.item(i));
	}

	/**
	 * Образование одного вычислительного модуля с дерева конфигурации (секция
	 * C-UNIT).
	 * 
	 * @param node
	 *            конфигурационная локальная часть вычислительного модуля.
	 */
	private void loadUnit(Element node) throws Exception
	{
		// Units keep the order of the C-UNIT elements, and both balancers resolve ties in that
		// order.
		UnitDesc unit = new UnitDesc(node, this);
		units.add(unit);
	}

	/**
	 * Образование дефолтного метода балансировки загруженности
	 * вычислительных модулей - деление равномерно по сеансов http.
	 */
	private void setDefaultBalancer()
	{
		balancer = new UniformSessionBalancer();
	}

	/**
	 * Установка метода распределения подключаемых клиентов по
	 * вычислительным модулям.
	 */
	private void setBalancer(BalansMethod method)
	{
		switch (method)
		{
		case uniformSession:
			balancer = new UniformSessionBalancer();
			break;
		case uniformLoading:
			balancer = new UniformLoadingBalancer();
			break;
		} // switch
		logger.debug("load balancing = {}", method);
	}

	/*
	 * Определение вычислительного модуля по входящему IP.
	 */
	private UnitDesc findRestrictionHost(InetAddress addr)
	{
		return (restrictionHosts.get(addr));
	}

	/**
	 * Возврат вычислительного модуля с учетом фильтра.
	 */
	public UnitDesc findRelevantUnit(UnitFilter filter) throws Exception
	{
		return (balancer.getUnit(filter));
	}

	/**
	 * Возврат вычислительного модуля с учетом работы балансировки
	 * загруженности.
	 */
	private UnitDesc findRelevantUnit(HttpSessionImpl session) throws Exception
	{
		// A bound unit is returned without checking availability or free resources.
		UnitDesc ret = findRestrictionHost(session.getAddr());
		if (ret != null) // сервер по привязанному входящему IP
		{
			return (ret);
		}
		else
		{ // сервер по умолчанию, метод распределения (равномерное распределение
			// вычислительных модулей или однородное по сеансам.
			return (findRelevantUnit(new UnitFilter() {
				@Override
				public boolean filter(UnitDesc desc)
				{
					return (true);
				}
			}));
		}
	}

	/**
	 * Контракт подбора вычислительного модуля с учетом предметно-орентированной
	 * фильтрации.
	 */
	public interface UnitFilter
	{
		/**
		 * непосредственно функция фильтрации.
		 * 
		 * @param desc
		 *            текущий вычислительный модуль
		 * @return решение о возврате этого вычислительного модуля, как
		 *         приемлемого удовлетворяющего условиям.
		 */
		boolean filter(UnitDesc desc);
	}

	/**
	 * Контракт общего метода балансировки андагруженности вычислительных
	 * модулей.
	 */
	public interface Balancer
	{
		/**
		 * Выбор вычислительного модуля с учетом фильтра подбора.
		 * 
		 * @param filter
		 *            фильтр подбора.
		 * @return Очередной подходящий вычислительный модуль.
		 */
		UnitDesc getUnit(UnitFilter filter) throws Exception;
	}

	/**
	 * Выполнение балансировки по однородности сеансов обработки на
	 * вычислительных модулях.
	 */
	private class UniformSessionBalancer implements Balancer
	{
		/**
		 * Выбор вычислительного модуля с учетом раномерно распределения сеансы
		 * между работоспособными вычислительными модулями.
		 */
		@Override
		public UnitDesc getUnit(UnitFilter filter) throws Exception
		{
			UnitDesc ret = null;

			// Starting at 0 and requiring f > 0 excludes units with no free resource. The strict
			// comparison keeps the earliest unit on a tie: free counts 3, 5, 5 select the second
			// unit.
			int maxFreeResource = 0; // число колическтво сессий
			for (UnitDesc u : units)
			{
				// A failure on one unit is logged and that unit is skipped, so selection continues
				// over the rest.
				try
				{
					if (!u.isAvailable() || !filter.filter(u))
						continue;
					int f = u.getFreeResourceCount();
					if (f > 0 && f > maxFreeResource)
					{
						maxFreeResource = f;
						ret = u;
					}
				}
				catch (Throwable th)
				{
					logger.error(String.format("unit %s unavailable", u), th);
				}
			} // for

			// Reached when no unit is available, accepted by the filter and free, including an
			// empty unit list.
			if (ret == null)
				throw new Exception("Отсутствуют свободные вычислительные узлы.");

			return (ret);
		} // getUnit
	}

	/**
	 * Выполнение балансировки вычислительных модулей для минимальной
	 * загруженности.
	 */
	private class UniformLoadingBalancer implements Balancer
	{
		/**
		 * Выбор вычислительного модуля с параметрами
		 * <uf>UniformLoadingBalancer</uf> - увеличение производительности, то
		 * есть минимальная загруженность.
		 */
		@Override
		public UnitDesc getUnit(UnitFilter filter) throws Exception
		{
			UnitDesc ret = null;

			long minLoading = Long.MAX_VALUE;
			for (UnitDesc u : units)
			{
				try
				{
					if (!u.isAvailable() || !filter.filter(u))
						continue;
					// Average of the per-request averages reported by Engine: commonTime 1200 over
					// sampleCount 4 gives 300. With sampleCount 0 this throws ArithmeticException,
					// which the catch logs before skipping the unit.
					long currLoading = u.getCommonTime() / u.getSampleCount();
					int t = u.getFreeResourceCount();
					// Free resources are still required. The strict comparison keeps the earlier
					// unit on equal loading.
					if (t > 0 && currLoading < minLoading)
					{
						minLoading = currLoading;
						ret = u;
					}
				}
				catch (Throwable th)
				{
					logger.error(String.format("unit %s unavailable", u), th);
				}
			} // for

			if (ret == null)
				throw new Exception("Отсутствуют свободные вычислительные узлы.");

			return (ret);
		}
	}
}
