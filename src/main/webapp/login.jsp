<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Вход в систему</title>
</head>
<body>
<h2>Вход в систему</h2>
<form method="post" action="<%= request.getContextPath() %>/j_security_check">
  <table>
    <tr><td><label for="j_username">Имя пользователя</label></td><td><input type="text" id="j_username" name="j_username" autofocus></td></tr>
    <tr><td><label for="j_password">Пароль</label></td><td><input type="password" id="j_password" name="j_password"></td></tr>
    <tr><td></td><td><input type="submit" value="Войти"></td></tr>
  </table>
</form>
<h3>Восстановление пароля</h3>
<form method="post" action="<%= request.getContextPath() %>/forgotpassword">
  <table>
    <tr><td><label for="username">Имя пользователя</label></td><td><input type="text" id="username" name="username"></td></tr>
    <tr><td><label for="email">Адрес эл. почты</label></td><td><input type="text" id="email" name="email"></td></tr>
    <tr><td></td><td><input type="submit" value="Получить новый пароль"></td></tr>
  </table>
</form>
</body>
</html>
