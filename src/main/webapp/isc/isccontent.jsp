<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Security</title>
<%-- SmartClient browser runtime (not served by any package registry): put it under isomorphic/ of the web application --%>
<script type="text/javascript">var isomorphicDir = "<%= request.getContextPath() %>/isomorphic/";</script>
<script type="text/javascript" src="<%= request.getContextPath() %>/isomorphic/system/modules/ISC_Core.js"></script>
<script type="text/javascript" src="<%= request.getContextPath() %>/isomorphic/system/modules/ISC_Foundation.js"></script>
<script type="text/javascript" src="<%= request.getContextPath() %>/isomorphic/system/modules/ISC_Containers.js"></script>
<script type="text/javascript" src="<%= request.getContextPath() %>/isomorphic/system/modules/ISC_Grids.js"></script>
<script type="text/javascript" src="<%= request.getContextPath() %>/isomorphic/system/modules/ISC_Forms.js"></script>
<script type="text/javascript" src="<%= request.getContextPath() %>/isomorphic/system/modules/ISC_DataBinding.js"></script>
<script type="text/javascript" src="<%= request.getContextPath() %>/isomorphic/skins/Enterprise/load_skin.js"></script>
</head>
<body>
<!-- isc_content -->
<% if (request.getAttribute("DIALOG") != null) { %><script type="text/javascript"><%= request.getAttribute("DIALOG") %></script><% } %>
</body>
</html>
