/*
 * JAXB binding for a VERCONTROL element with four string attributes (alias, path, branch,
 * starttime); the start time is kept as raw text and is not parsed into any time type here.
 */
package zalratro.os.server.config;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

// VCS: \VERCONTROL
@XmlType(name = "VcsElement")
@XmlRootElement(name = "VERCONTROL")
public class VcsElement implements Serializable {

	@XmlAttribute(name = "alias")
	public String aliasName;

	@XmlAttribute(name = "path")
	public String path;

	@XmlAttribute(name = "branch")
	public String branchName;

	@XmlAttribute(name = "starttime")
	public String startTime;
}
