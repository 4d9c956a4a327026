/*
 * JAXB binding for a group of units: the balansmethod attribute becomes a
 * ComputingUnits.BalansMethod value, and each C-UNIT child element becomes one UnitElement in the
 * list, in document order.
 */
package zalratro.os.server.config;

import zalratro.os.ComputingUnits;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "UnitsElement")
public class UnitsElement implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "balansmethod")
	public ComputingUnits.BalansMethod balansMethod;

	@XmlElement(name = "C-UNIT")
	public List<UnitElement> units;
}
