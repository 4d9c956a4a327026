/*
 * Builds a SOAP RPC endpoint for a plain object from Apache Axis parts, created once in the
 * constructor and kept for the life of the handler: one MessageContext, ServiceDesc, SOAPService
 * and RPCProvider. The operations and their parameters come from introspecting the class given to
 * setClass or setupService. getWSDL and the GET request path both rely on this. invoke turns a GET
 * query or a POST body into an Axis Message, lets the provider dispatch it to the given object,
 * and returns the response envelope or a fault message. The static send helpers write any
 * SOAPMessage as uncached text/xml.
 */
package Servlets;

import zalratro.utils.XmlUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.description.ServiceDesc;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.providers.java.RPCProvider;
import org.w3c.dom.Document;

public class WebServiceHandler
{

    /**
     * One context reused for every call; each request message is attached to it before dispatch.
     */
    private final MessageContext context;
    private final ServiceDesc serviceDesc;
    private final SOAPService service;
    private final RPCProvider provider;

    public WebServiceHandler() throws AxisFault
    {
        context = new MessageContext(null);
        serviceDesc = new ServiceDesc();
        service = new SOAPService();
        provider = new RPCProvider();

        // Set in the constructor, before any setClass call introspects, so these accessor names
        // are never published as operations.
        serviceDesc.setDisallowedMethods(Arrays.asList(disallowedMethods));

        service.setServiceDescription(serviceDesc);

        context.setService(service);
    }

    public void setClass(Class<?> clazz)
    {
        serviceDesc.loadServiceDescByIntrospection(clazz);
    }

    public void setEndpointURL(String endpointURL)
    {
        serviceDesc.setEndpointURL(endpointURL);
    }

    /**
     * Устанавливает класс и адрес для работы сервиса.
     * @param clazz -- класс для использования.
     * @param endpointURL -- адрес для использования.
     */
    public void setupService(Class<?> clazz, String endpointURL)
    {
        setClass(clazz);
        setEndpointURL(endpointURL);
    }

    /**
     * Возвращает документ с WSDL-описанием
     * @return WSDL-документ
     * @throws Exception
     */
    public Document getWSDL() throws Exception
    {
        // The provider leaves the generated document under the "WSDL" context property, read back
        // on the next line; it may be null.
        provider.generateWSDL(context);

        return (Document) context.getProperty("WSDL");
    }

    /**
     * Возвращает в ответе документ с WSDL-описанием
     * @param res ответ на запрос
     * @throws Exception
     */
    public void getWSDL(HttpServletResponse res) throws Exception
    {
        Document doc = getWSDL();
        // A null document gives 204 via sendError instead of an empty XML body.
        if (doc != null)
        {
            res.setContentType("text/xml");
            res.setHeader("Cache-Control", "no-cache");
            res.setHeader("Pragma", "no-cache");
            OutputStream out = res.getOutputStream();
            try
            {
                // Written as UTF-8; closing in finally ends the response even if writing fails.
                XmlUtils.documentToStream(doc, out, "utf-8");

            }
            finally
            {
                out.close();
            }

        }
        else
        {
            res.sendError(HttpServletResponse.SC_NO_CONTENT);
        }
    }

    /**
     * Запись сообщения в ответ
     * @param object
     * @param request
     * @param response
     * @throws Exception
     */
    public void invoke(Object object, HttpServletRequest request,
            HttpServletResponse response)
            throws Exception
    {
        // Exceptions from building or dispatching the request arrive here as a fault message, so
        // only the sending step can throw.
        sendSOAPMessage(invoke(object, request), response);
    }

    /**
     * Выводит SOAP сообщение в ответ
     * @param msg SOAP сообщение
     * @param res ответ на запрос
     * @throws IOException
     * @throws SOAPException
     */
    public static void sendSOAPMessage(SOAPMessage msg,
            HttpServletResponse res)
            throws IOException, SOAPException
    {
        res.setContentType("text/xml");
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        OutputStream out = res.getOutputStream();
        try
        {
            msg.writeTo(out);
        }
        finally
        {
            out.close();
        }
    }

    public static void sendSOAPFault(String faultString,
            HttpServletResponse res)
            throws Exception
    {
        // Builds a fault from plain text; the overload below builds it from an exception via
        // AxisFault.makeFault.
        sendSOAPMessage(new Message(new AxisFault(faultString)), res);
    }

    public static void sendSOAPFault(Exception ex, HttpServletResponse res)
            throws Exception
    {
        sendSOAPMessage(new Message(AxisFault.makeFault(ex)), res);
    }

    /**
     * Вызов объекта, передача параметров и возврат сообщения SOAP с ответом.
     * @param object
     * @param request
     * @return SOAP сообщение с ответом
     */
    public SOAPMessage invoke(Object object,
            HttpServletRequest request)
    {
        try
        {
            Message req = createRequestMessage(request);
            req.setMessageContext(context);

            SOAPEnvelope reqEnv = req.getSOAPEnvelope();
            SOAPEnvelope resEnv = new SOAPEnvelope();

            // Dispatch goes to the given object instance, so the caller decides which object
            // serves the call.
            provider.processMessage(context, reqEnv, resEnv, object);

            return new Message(resEnv);
        }
        catch (InvocationTargetException ex)
        {
            // Both catches produce the same fault message, so no exception leaves this method.
            return new Message(AxisFault.makeFault(ex));
        }
        catch (Exception ex)
        {
            return new Message(AxisFault.makeFault(ex));
        }
    }

    private Message createRequestMessage(HttpServletRequest request)
            throws Exception
    {
        // Only GET and POST are accepted; any other method ends as a fault message through invoke.
        String method = request.getMethod();

        if (method.equalsIgnoreCase("GET"))
        {
            return createRequestMessageFromGet(request);
        }
        else if (method.equalsIgnoreCase("POST"))
        {
            return createRequestMessageFromPost(request);
        }
        else
        {
            throw new Exception("HTTP запрос '" + method
                    + "' не поддерживается.");
        }
    }

    private Message createRequestMessageFromGet(HttpServletRequest request)
            throws Exception
    {
        // For a GET the envelope is built by hand. For example, ?method=add&a=1&b=2, for an
        // operation add(a, b), yields an env:Envelope whose env:Body holds
        // <add><a>1</a><b>2</b></add>.
        String method = request.getParameter("method");
        if (method == null || method.length() == 0)
        {
            throw new Exception("Отсутствует параметр 'method'.");
        }

        StringBuffer buf = new StringBuffer();
        buf.append("<env:Envelope")
                .append(" xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\">");
        buf.append("<env:Body>");
        buf.append("<").append(method).append(">");

        // Unknown operations are rejected here, so the method name written into the envelope is
        // always one the service description knows.
        OperationDesc op = serviceDesc.getOperationByName(method);
        if (op == null)
        {
            throw new Exception("Метод \"" + method + "\" отсутствует.");
        }

        @SuppressWarnings("unchecked")
        List<ParameterDesc> paramList = op.getAllInParams();
        for (int i = 0; i < paramList.size(); i++)
        {
            ParameterDesc pd = paramList.get(i);
            // Each input parameter is looked up by its name first, then as "in" followed by its
            // order number; if neither is present the call fails.
            String val = request.getParameter(pd.getName());
            if (val == null)
            {
                val = request.getParameter("in" + pd.getOrder());
                if (val == null)
                {
                    throw new Exception("Отсутствует параметр '" + pd.getName() + "'.");
                }
            }
            // Values are XML-escaped before being placed between the parameter's element tags.
            buf.append("<").append(pd.getName()).append(">")
                    .append(org.apache.axis.utils.XMLUtils.xmlEncodeString(val))
                    .append("</").append(pd.getName()).append(">");
        }

        buf.append("</").append(method).append(">");
        buf.append("</env:Body>");
        buf.append("</env:Envelope>");

        return new Message(buf.toString());
    }

    private Message createRequestMessageFromPost(HttpServletRequest request)
            throws IOException
    {
        // The raw body stream is passed on together with the Content-Type and Content-Location
        // headers, so the SOAP envelope is read exactly as sent.
        return new Message(request.getInputStream(), false,
                request.getHeader("Content-Type"),
                request.getHeader("Content-Location"));
    }

    /**
     * Accessor names kept out of the service description in the constructor.
     */
    private static final String disallowedMethods[] =
    {
        "getRequest", "setRequest",
        "getResponse", "setResponse",
        "getLocator", "setLocator"
    };
}
