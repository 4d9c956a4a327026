/*
 * Web service endpoint that records the given login and password in the HTTP session, then checks
 * them through the resource locator and returns its verdict.
 */
package Servlets;

import ServiceClass.GResourceLocator;

import javax.servlet.http.HttpSession;

public class AuthService {

  final HttpSession session;
  final GResourceLocator locator;

  AuthService(HttpSession session, GResourceLocator locator) {
    this.session = session;
    this.locator = locator;
  }

  public boolean AuthenticateUserWS(String user, String password)
  {
    session.setAttribute("login", user);
    session.setAttribute("password", password);
    return locator.authenticateUser(user, password);
  }
}
