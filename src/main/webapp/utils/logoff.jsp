<%@ page session="false" %><%
    // ends the session and returns to the login page
    HttpSession userSession = request.getSession(false);
    if (userSession != null) {
        userSession.invalidate();
    }
    response.sendRedirect(request.getContextPath() + "/go");
%>
