/*
 * Runs an administrative command for a servlet only when the caller's remote address passes the
 * project's IP access list, and logs each command that completes. Any failure, including a refused
 * address, sets the GEL_ERRORFLAG header and renders the servlet's standard error page instead of
 * propagating.
 */
package Servlets;

import ServiceClass.GResourceLocator;
import ServiceClass.IPAccess;

import zalratro.http.servlet.gwas.WebAppImpl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public
class AdminServlet
{
  private static final Logger logger = LoggerFactory.getLogger(AdminServlet.class);

  static int CMD_CODE_RELOAD      = 1;
  static int CMD_CODE_RECONNECT   = 2;
  static int CMD_CODE_GETXML      = 3;
  static int CMD_CODE_ENVIRONMENT = 4;
  static int CMD_CODE_HEADERS     = 5;
  static int CMD_CODE_COMPILE     = 6;

  public static void doGet(GServlet servlet, 
                           String command,
                           GResourceLocator locator,
                           HttpServletRequest request, 
                           HttpServletResponse response) throws Exception {
    try
    {
      // GConfig instances are cached per project root, so the access list is built once and reused
      // across requests.
      IPAccess ipAccess = GConfig.getConfig(servlet.getProjectRoot()).getIPAccess();
      String ip = request.getRemoteAddr();
      if(!ipAccess.isValidIP(ip)) {
        throw new Exception("access denied for command request: " + command + " from ip: " + ip);
      }

      WebAppImpl.callCommand(request, response, command, locator);
      logger.info("command request: " + command + " from ip: " + ip);
    }
    catch(Exception ex)
    {
      // The header is set before the error page is written, because headers can no longer be added
      // once the body is committed.
      response.setHeader("GEL_ERRORFLAG", "yes");
      servlet.stdErrorPage(request, response, ex);
    }
  }
}
