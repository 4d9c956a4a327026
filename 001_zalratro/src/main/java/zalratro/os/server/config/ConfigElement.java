package zalratro.os.server.config;

import zalratro.utils.Utils;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "ConfigElement" )
@XmlRootElement( name = "CONFIG" )
public class ConfigElement implements Serializable
{
    private static final long serialVersionUID = 1L;

    @XmlElementRef
    public CommonElement common;

    @XmlElementRef
    public SocketOptionsElement socketOptions;

    @XmlElementRef
    public ServiceElement service;

    @XmlElementRef
    public ErrorMapElement errorMap;

    @XmlElementRef
    public MimeMapElement mimeMap;

    @XmlAnyElement(lax=true)
    public List<Object> others;

    public <T> Collection<T> getOthersByType( Class<T> type )
    {
        return Utils.extract( others, type );
    }
}
