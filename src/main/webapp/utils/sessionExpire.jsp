<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Сеанс завершён</title>
</head>
<body>
<h2>Сеанс завершён</h2>
<%
    String minutes = request.getParameter("sessionValidMinutes");
    String hours = request.getParameter("sessionStateIbValidHours");
    if (minutes != null) {
%><p id="sessionExpired">Сеанс работы завершён: не было действий более <%= Integer.parseInt(minutes) %> мин.</p><%
    } else if (hours != null && !"null".equals(hours)) {
%><p id="sessionExpired">Сеанс работы завершён: не было действий более <%= Integer.parseInt(hours) %> ч.</p><%
    } else {
%><p id="sessionExpired">Сеанс работы завершён.</p><%
    }
%>
<p><a href="<%= request.getContextPath() %>/utils/logoff.jsp">Войти снова</a></p>
</body>
</html>
