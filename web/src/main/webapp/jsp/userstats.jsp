<%@ page contentType="text/html; charset=UTF-8" import="com.ibm.coderally.web.model.UserStatsRow, com.ibm.coderally.web.db.shared.SafeTrackList, com.ibm.coderally.web.model.Track, java.net.URLEncoder, org.apache.commons.lang.StringEscapeUtils" %>
<%
	String user = request.getParameter("user");
	UserStatsRow[] rows = (UserStatsRow[]) request.getAttribute("rows");
%>
<!DOCTYPE html>
<html>
<head><title>Racer statistics</title></head>
<body>
<% if (rows == null) { %>
<p>No user name supplied</p>
<% } else { String userParam = URLEncoder.encode(user, "UTF-8"); %>
<h1>Racer statistics: <%= StringEscapeUtils.escapeHtml(user) %></h1>
<table border="1">
<tr><th>Track</th><th>Races</th><th>Best place</th><th>Best time</th></tr>
<% for (UserStatsRow row : rows) { Track track = SafeTrackList.getTrack(row.getTrackId()); %>
<tr>
<td><a href="/CodeRallyWeb/UserTrackStats?user=<%= userParam %>&amp;track=<%= row.getTrackId() %>"><%= track == null ? "Track " + row.getTrackId() : StringEscapeUtils.escapeHtml(track.getName()) %></a></td>
<td><%= row.getRaceCount() %></td><td><%= row.getBestPlace() %></td><td><%= row.getBestTime() %></td>
</tr>
<% } %>
</table>
<% if (rows.length == 0) { %><p>No finished races.</p><% } %>
<% } %>
<p><a href="/CodeRallyWeb/Leaderboard">Back to leaderboard</a></p>
</body>
</html>
