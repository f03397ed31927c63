<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false"
    import="com.fennoria.soz.server.controller.data.ForgotPasswordResult" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Восстановление пароля</title>
</head>
<body>
<h2>Восстановление пароля</h2>
<%
    ForgotPasswordResult result = (ForgotPasswordResult) request.getAttribute("forgotPasswordResult");
    if (result == null) {
%><p id="passwordSent">Новый пароль отправлен на адрес эл. почты учётной записи.</p><%
    } else if (result.isWrongLogin()) {
%><p id="wrongLogin">Неверное имя пользователя или адрес эл. почты.</p><%
    } else if (result.getLockUserTimeMin() > 0) {
%><p id="lockUserTimeMin">Учётная запись заблокирована. Повторите попытку через <%= result.getLockUserTimeMin() %> мин.</p><%
    } else if (result.getPasswordRecoveryAttempts() >= 0) {
%><p id="passwordRecoveryAttempts">Неверные данные. Осталось попыток восстановления пароля: <%= result.getPasswordRecoveryAttempts() %>.</p><%
    } else if (result.isAccountLocked()) {
%><p id="accountLocked">Учётная запись заблокирована. Обратитесь к администратору.</p><%
    }
%>
<p><a href="<%= request.getContextPath() %>/go">Вход в систему</a></p>
</body>
</html>
