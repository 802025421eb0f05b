<%@ page contentType="text/html; charset=UTF-8" import="com.ibm.coderally.web.model.UserTrackStatsRow, java.net.URLEncoder, org.apache.commons.lang.StringEscapeUtils" %>
<%
	String error = (String) request.getAttribute("error");
%>
<!DOCTYPE html>
<html>
<head><title>Racer statistics on a track</title></head>
<body>
<% if (error != null) { %>
<p><%= error %></p>
<% } else {
	String user = request.getParameter("user");
	String userParam = URLEncoder.encode(user, "UTF-8");
	String track = URLEncoder.encode(request.getParameter("track"), "UTF-8");
	UserTrackStatsRow[] rows = (UserTrackStatsRow[]) request.getAttribute("rows");
	int pageCount = (Integer) request.getAttribute("pageCount");
	int currentPage = (Integer) request.getAttribute("currentPage");
%>
<h1><%= StringEscapeUtils.escapeHtml(user) %> on <%= StringEscapeUtils.escapeHtml((String) request.getAttribute("trackName")) %></h1>
<table border="1">
<tr><th>Race</th><th>Place</th><th>Time</th></tr>
<% for (UserTrackStatsRow row : rows) { %>
<tr><td><a href="/CodeRallyWeb/GetRace?race_id=<%= row.getRaceId() %>"><%= row.getRaceId() %></a></td><td><%= row.getPlace() %></td><td><%= row.getTime() %></td></tr>
<% } %>
</table>
<p>Page:
<% for (int p = 1; p <= pageCount; p++) { %>
<% if (p == currentPage) { %><b><%= p %></b><% } else { %><a href="/CodeRallyWeb/UserTrackStats?user=<%= userParam %>&amp;track=<%= track %>&amp;page=<%= p %>"><%= p %></a><% } %>
<% } %>
</p>
<p><a href="/CodeRallyWeb/UserStats?user=<%= userParam %>">Back to statistics of <%= StringEscapeUtils.escapeHtml(user) %></a></p>
<% } %>
</body>
</html>
