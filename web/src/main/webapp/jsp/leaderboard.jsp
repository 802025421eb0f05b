<%@ page contentType="text/html; charset=UTF-8" import="com.ibm.coderally.web.model.LeaderboardRow, com.ibm.coderally.web.model.Track, java.net.URLEncoder, org.apache.commons.lang.StringEscapeUtils" %>
<%
	LeaderboardRow[] rows = (LeaderboardRow[]) request.getAttribute("rows");
	String view = (String) request.getAttribute("view");
	int track = (Integer) request.getAttribute("track");
	int pageCount = (Integer) request.getAttribute("pageCount");
	int currentPage = (Integer) request.getAttribute("currentPage");
	String user = (String) request.getAttribute("user");
	Long rank = (Long) request.getAttribute("rank");
	boolean fastest = view.equals("fastestTime");
	String base = "/CodeRallyWeb/Leaderboard?view=" + view + "&amp;track=" + track;
%>
<!DOCTYPE html>
<html>
<head><title>Leaderboard</title></head>
<body>
<h1>Leaderboard: <%= fastest ? "fastest time" : "most wins" %></h1>
<p>View: <a href="/CodeRallyWeb/Leaderboard?view=mostWins&amp;track=<%= track %>">most wins</a> |
<a href="/CodeRallyWeb/Leaderboard?view=fastestTime&amp;track=<%= track %>">fastest time</a></p>
<p>Track: <a href="/CodeRallyWeb/Leaderboard?view=<%= view %>&amp;track=-1">all tracks</a>
<% for (Track t : (Track[]) request.getAttribute("tracks")) { %>
| <a href="/CodeRallyWeb/Leaderboard?view=<%= view %>&amp;track=<%= t.getId() %>"><%= StringEscapeUtils.escapeHtml(t.getName()) %></a>
<% } %></p>
<% if (user != null) { %>
<p>Rank of <%= StringEscapeUtils.escapeHtml(user) %>: <%= rank == null ? "not ranked" : rank.toString() %></p>
<% } %>
<table border="1">
<tr><th>Rank</th><th>Racer</th><th>Races</th><% if (fastest) { %><th>Fastest time</th><% } else { %><th>Wins</th><th>Average place</th><% } %></tr>
<% for (int i = 0; i < rows.length; i++) { LeaderboardRow row = rows[i]; %>
<tr><td><%= (currentPage - 1) * 20 + i + 1 %></td>
<td><a href="/CodeRallyWeb/UserStats?user=<%= URLEncoder.encode(row.getName(), "UTF-8") %>"><%= StringEscapeUtils.escapeHtml(row.getName()) %></a></td>
<td><%= row.getTotalRaces() %></td>
<% if (fastest) { %><td><%= LeaderboardRow.getFormatedTime((int) row.getFastestTime()) %></td><% } else { %><td><%= row.getWins() %></td><td><%= row.getAvgPlace() %></td><% } %>
</tr>
<% } %>
</table>
<p>Page:
<% for (int p = 1; p <= pageCount; p++) { %>
<% if (p == currentPage) { %><b><%= p %></b><% } else { %><a href="<%= base %>&amp;page=<%= p %>"><%= p %></a><% } %>
<% } %>
</p>
<form action="/CodeRallyWeb/Leaderboard"><input type="hidden" name="view" value="<%= view %>"><input type="hidden" name="track" value="<%= track %>">
Find your rank: <input name="user"> <input type="submit" value="Go"></form>
</body>
</html>
