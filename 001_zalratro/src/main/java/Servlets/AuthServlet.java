/*
 * Dispatches an authorization command string. The commands are: WSDL for the authentication
 * service, a SOAP call to it, a plain HTML login form, and the handler for that form's post. The
 * WSDL and SOAP paths share one endpoint URL, the request URL plus ?authorization=hsoap, so the
 * WSDL points clients back into the SOAP branch. The form posts to ?authorization=hform, which
 * stores the credentials in the session and redirects to any saved target.
 */
package Servlets;

import ServiceClass.GResourceLocator;

import zalratro.utils.Utils;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AuthServlet {

  private static String COMMAND_GET_WSDL          = "wsdl";
  private static String COMMAND_GET_HTML_FORM     = "html";
  private static String COMMAND_HANDLER_SOAP      = "hsoap";
  private static String COMMAND_HANDLER_HTML_FORM = "hform";
  private static String HTML_CONTENT_TYPE = "text/html; charset=utf-8";

  public AuthServlet() {
  }

  public void doGet(String command, GResourceLocator locator, 
    HttpServletRequest req, HttpServletResponse res) throws Exception {
    
    // Matching is exact and case-sensitive, so a command such as HTML falls through to the
    // exception; a null command throws NullPointerException.
    if(command.equals(COMMAND_HANDLER_SOAP)) {
      processHSOAPRequest(req, res, locator);
    }
    else if(command.equals(COMMAND_GET_WSDL)) {
      processWSDLRequest(req, res);
    }
    else if(command.equals(COMMAND_GET_HTML_FORM)) {
      processHTMLRequest(req, res);
    }
    else if(command.equals(COMMAND_HANDLER_HTML_FORM)) {
      processHFORMRequest(req, res, locator);
    }
    else {
      throw new Exception("Неизвестная команда авторизации '"+command+"'.");
    }
  }
  
  private void processWSDLRequest(HttpServletRequest req, HttpServletResponse res) throws Exception {
    WebServiceHandler h = new WebServiceHandler();
    // The endpoint advertised in the WSDL uses the hsoap command so that calls made from it reach
    // processHSOAPRequest.
    h.setupService(AuthService.class, req.getRequestURL().append("?authorization="+COMMAND_HANDLER_SOAP).toString());
    h.getWSDL(res);
  }
  
  private void processHSOAPRequest(HttpServletRequest req, HttpServletResponse res, GResourceLocator locator) throws Exception {
    WebServiceHandler h = new WebServiceHandler();
    h.setupService(AuthService.class, req.getRequestURL().append("?authorization="+COMMAND_HANDLER_SOAP).toString());
    // A new service object is built per request, bound to this request's session and the caller's
    // locator.
    AuthService service = new AuthService(req.getSession(), locator);
    h.invoke(service, req, res);
  }
  
  private void processHTMLRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
    String action = request.getServletPath();
    // getServletPath starts with a slash, which is stripped so the action is relative: /login
    // gives action login?authorization=hform. An empty path leaves only the query.
    if(action != null && action.length() > 0) {
      action = action.substring(1);
    }
    else {
      action = "";
    }
    response.setContentType(HTML_CONTENT_TYPE);
    PrintWriter writer = response.getWriter();
    writer.println("<html>");
    writer.println("  <head/>");
    writer.println("  <body>");
    writer.println("    <form method='post' action='"+action +"?authorization="+COMMAND_HANDLER_HTML_FORM+ "'>");
    writer.println("      <input type='text' name='login'/><br/>");
    writer.println("      <input type='password' name='password'/></br>");
    writer.println("      <input type='submit' value='отправить'/>");
    writer.println("      <input type='reset' value='очистить'/>");
    writer.println("    </form>");
    writer.println("  </body>");
    writer.println("</html>");
  }

  private void processHFORMRequest(HttpServletRequest req, 
                                   HttpServletResponse res,
                                   GResourceLocator locator) throws Exception {
    String login = req.getParameter("login");
    String password = req.getParameter("password");
    // Both fields are required; if either is missing the reply is a short HTML error page and the
    // session is left unchanged.
    if(login == null || password == null) {
      res.setContentType(HTML_CONTENT_TYPE);
      PrintWriter out = res.getWriter();
      try {
        out.println("<html>");
        out.println("  <head/>");
        out.println("  <body>");
        out.println("    в запросе отсутствуют обязательные параметры");
        out.println("  </body>");
        out.println("</html>");
      }
      finally {
        out.close();
      }
    }
    else {
      // When the locator's password-digest property is md5 in any letter case, the session stores
      // the md5 digest instead of the plain password.
      String passDigest = locator.getProperty("password-digest");
      if("md5".equalsIgnoreCase(passDigest)) {
        password = Utils.md5(password);
      }
      HttpSession s = req.getSession();
      s.setAttribute("login", login);
      s.setAttribute("password", password);
      // Without a String redirect attribute in the session, nothing is written and the response
      // stays empty.
      Object redirect = s.getAttribute("redirect");
      if(redirect != null && redirect instanceof String) {
        res.sendRedirect((String)redirect);
      }
    }
  }
}
