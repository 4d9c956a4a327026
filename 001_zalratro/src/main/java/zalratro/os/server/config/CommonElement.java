package zalratro.os.server.config;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "CommonElement" )
@XmlRootElement( name = "COMMON" )
public class CommonElement implements Serializable
{
    private static final long serialVersionUID = 1L;

    @XmlElement(name="DEFAULT-INACTIVE-INTERVAL")
    public int sessionTimeout = 120;

    @XmlElement(name="MAXDEPTH-QUEUE")
    public int queueMaxDepth = 100;

    @XmlElement(name="SERVER-PORT")
    public int port = 80;

    @XmlElement(name="DEBUG")
    public boolean debug;

    @XmlElement(name="MAXUPLOAD")
    public int maxUpload = 32 * 1024 * 1024;

    @XmlElement(name="LOG")
    public String logDirectory = "log";

    @XmlElement(name="DEVICEID-SOURCE")
    public String deviceIdSource = "hostAddress";

    @XmlElement(name="FETCH-BUFFER-SIZE")
    public int fetchBufferSize = -1;

    @XmlElement(name="REMOTEGOALVMVER")
    public int remotegoalvmver = 1;
}
