<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false"
    import="com.fennoria.soz.common.utils.SOZException" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Ошибка</title>
</head>
<body>
<h2>Ошибка</h2>
<%
    Object error = request.getAttribute("error");
    if (error instanceof SOZException) {
        SOZException sozexc = (SOZException) error;
        String message = sozexc.getMessage() != null ? sozexc.getMessage() : "";
        message = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        if (sozexc.isBusinessException()) {
%><p id="errorMessage"><%= message %></p><%
        } else {
%><p id="errorMessage">Системная ошибка (код <%= sozexc.getCode() %>): <%= message %></p>
<p><a href="<%= request.getContextPath() %>/file?errorFile=true">Сведения об ошибке</a></p><%
        }
    }
%>
<p><a href="<%= request.getContextPath() %>/go">Продолжить работу</a> | <a href="<%= request.getContextPath() %>/utils/logoff.jsp">Выход</a></p>
</body>
</html>
