<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false"
    import="com.fennoria.soz.ui.wrappers.ArmPane, com.fennoria.soz.web.ui.isc.providers.JQueryUIProvider, com.fennoria.soz.web.ui.isc.providers.JQueryUIProviderFactory" %><!DOCTYPE html>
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
<%-- jQuery (npm package "jquery", dist/jquery.min.js) for the main menu of the uib workstations --%>
<script type="text/javascript" src="<%= request.getContextPath() %>/jquery/jquery.min.js"></script>
</head>
<body>
<%
    // uib workstations show their main menu as an HTML list above the SmartClient layout
    Object topWrapper = request.getAttribute("topWrapper");
    if (topWrapper instanceof ArmPane && ((ArmPane) topWrapper).getArm().startsWith("uib") && ((ArmPane) topWrapper).getMenuWrapper() != null) {
        JQueryUIProvider menuProvider = (JQueryUIProvider) JQueryUIProviderFactory.getProviderFactory().getUIProvider(((ArmPane) topWrapper).getMenuWrapper());
%><table class="navigation_table"><tr>
<%= menuProvider.getUIString() %>
<td><a href="<%= request.getContextPath() %>/utils/logoff.jsp">Выход</a></td>
</tr></table>
<%
    }
%>
<!-- isc_content -->
<% if (request.getAttribute("DIALOG") != null) { %><script type="text/javascript"><%= request.getAttribute("DIALOG") %></script><% } %>
</body>
</html>
