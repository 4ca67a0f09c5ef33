<%@ page contentType="text/html; charset=UTF-8" %>
<%--
	The monthly view of a planner: the month (curMonth, yyyy-MM) and its items, from the data file
	(dataFileName, in planner/data) that the object's MonthlyData xsl made; sprs_plan=false when
	there is no plan for the month.
--%>
<%
	String calObjName = String.valueOf(request.getParameter("calObjName")).replaceAll("[^\\w-]", "");
	String curMonth = String.valueOf(request.getParameter("curMonth")).replaceAll("[^\\d-]", "");
	String dataFileName = String.valueOf(request.getParameter("dataFileName")).replaceAll("[^\\w-]", "");
%>
<!DOCTYPE html>
<html>
<head>
	<title>Monthly plan <%= calObjName %> <%= curMonth %></title>
</head>
<body>
	<h3 id="month">Plan of <%= curMonth %></h3>
	<% if ("false".equals(request.getParameter("sprs_plan"))) { %>
	<p id="noPlan">There is no plan for this month.</p>
	<% } else { %>
	<ul id="items"></ul>
	<script>
<jsp:include page="<%= \"/planner/data/\" + dataFileName + \".js\" %>"/>
		(typeof planData === "undefined" ? [] : planData).forEach(function (item) {
			var entry = document.createElement("li");
			entry.textContent = item.date + " " + item.text;
			document.getElementById("items").appendChild(entry);
		});
	</script>
	<% } %>
</body>
</html>
