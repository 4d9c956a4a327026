/*
 * Exposes a Java resource as a web service. invoke builds the endpoint URL from the request URL
 * plus this resource's alias and sets up a WebServiceHandler for the class from loadClass. It then
 * either returns the WSDL or dispatches the call to the object from getObject, after injecting
 * request, response and locator into it.
 */
package ServiceClass;

import Servlets.WebServiceHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public
abstract class WebServiceResource extends JavaResource {

  /**
   * писать в response результат выполнения метода <code>invoke(req, res)</code>
   */
  public void writeToResponse(HttpServletRequest request,
                              HttpServletResponse response) throws Exception {
    invoke(request, response);
  }

  /**
   * вызвать метод сервиса <code>handler</code> через сервис <code>service</code>
   */
  public void invoke(HttpServletRequest request,
                     HttpServletResponse response) throws Exception {
    // For example, a request URL ending in /app with alias calc gives an endpoint ending in
    // /app?resource=calc; getRequestURL carries no query string, so earlier parameters are
    // dropped.
    StringBuffer url = request.getRequestURL().append("?resource=" + alias);

    WebServiceHandler h = new WebServiceHandler();
    h.setupService(loadClass(), url.toString());

    if (isWsdlRequest(request)) {
      h.getWSDL(response);
    }
    else {
      Object object = getObject();
      setupObject(object, request, response);
      h.invoke(object, request, response);
    }
  }

  private boolean isWsdlRequest(HttpServletRequest req) {
    // Presence alone counts, whatever the parameter's value.
    return req.getParameter("wsdl") != null;
  }

  /**
   * Each interface is checked on its own, so one object can receive any combination of request,
   * response and locator before the call.
   */
  private void setupObject(Object object, HttpServletRequest request, 
    HttpServletResponse response) {
    if (object instanceof IRequestInfo) {
        ((IRequestInfo)object).setRequest(request);
    }
    if (object instanceof IResponseInfo) {
        ((IResponseInfo)object).setResponse(response);
    }
    if (object instanceof ILocatorInfo) {
        ((ILocatorInfo)object).setLocator(locator);
    }
  }
}
