<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false"
    import="com.fennoria.soz.server.controller.data.WrongLoginDescriptor" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Ошибка входа</title>
</head>
<body>
<h2>Ошибка входа</h2>
<%
    WrongLoginDescriptor descriptor = (WrongLoginDescriptor) request.getAttribute("wrongLoginDescriptor");
    if (descriptor == null || descriptor.isWrongLogin()) {
%><p id="wrongLogin">Неверное имя пользователя или пароль.</p><%
    }
    if (descriptor != null) {
        if (descriptor.isAccountLocked()) {
%><p id="accountLocked">Учётная запись заблокирована. Обратитесь к администратору.</p><%
        }
        if (descriptor.isPasswordExpired()) {
%><p id="passwordExpired">Срок действия пароля истёк. Обратитесь к администратору.</p><%
        }
        if (descriptor.getLockUserTimeMin() > 0) {
%><p id="lockUserTimeMin">Учётная запись заблокирована на <%= descriptor.getLockUserTimeMin() %> мин.</p><%
        }
        if (descriptor.getLoginAttempts() > 0) {
%><p id="loginAttempts">Осталось попыток входа: <%= descriptor.getLoginAttempts() %>.</p><%
        }
    }
%>
<p><a href="<%= request.getContextPath() %>/go">Повторить вход</a></p>
</body>
</html>
