/*
 * Draws a paged tournament scoreboard over a background image. init stores the component once, and
 * load reads the background through that component's graphics configuration, so init must run
 * before load, and load before paint, because paint reads the static image array. paint draws the
 * background, then the title with round and match counts, then one page of up to 12 ranked
 * players, then up to six current and six upcoming player names. Colors and fonts are read from
 * Settings once, when the class loads.
 */
package com.ibm.coderally.ui;

import com.ibm.jgfw.IPlayer;
import com.ibm.jgfw.IProgress;
import com.ibm.jgfw.ITournamentState;
import com.ibm.jgfw.PagingScoreboard;
import com.ibm.jgfw.ui.util.Images;
import com.ibm.jgfw.util.Settings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

public class RallyScoreboard extends PagingScoreboard
{
    /**
     * Index into images; matches the single path that load passes to the image loader.
     */
    public static final int SCOREBOARD_BACKGROUND = 0;
    
	private static final String ROOT = "images/";
	
    /**
     * Static, so every instance shares the images that the last load call filled.
     */
    protected static transient BufferedImage[] images;
    protected transient Component comp;
	
    private static final Color messageNameColor = Settings.getColor("messageNameTextColor");
    
	private static final Color scoreboardTitleTextColor = Settings.getColor("scoreboardTitleTextColor");
	private static final Color scoreboardTextColor = Settings.getColor("scoreboardTextColor");
	
	private static final Color scoreboardNameTextColor = Settings.getColor("scoreboardNameTextColor");
	private static final Color scoreboardSchoolNameTextColor = Settings.getColor("scoreboardSchoolNameTextColor");
	/**
	 * Dark variants are used for players whose isEligable returns false.
	 */
	private static final Color scoreboardNameDarkTextColor = Settings.getColor("scoreboardNameDarkTextColor");
	private static final Color scoreboardSchoolNameDarkTextColor = Settings.getColor("scoreboardSchoolNameDarkTextColor");
	
	private static final Color scoreboardPointsTextColor = Settings.getColor("scoreboardPointsTextColor");
	private static final Color scoreboardPointsDarkTextColor = Settings.getColor("scoreboardPointsDarkTextColor");

	private static final Font scoreboardTitleFont = Settings.getFont("scoreboardTitleFont");
	private static final Font scoreboardNameFont = Settings.getFont("scoreboardNameFont");
	private static final Font scoreboardSchoolFont = Settings.getFont("scoreboardSchoolNameFont");
	private static final Font scoreboardDetailFont = Settings.getFont("scoreboardDetailFont");
	
	
    public void init(Component c)
    {
        // Only the first component is kept; later calls leave comp unchanged.
        if(comp != null)
            return;
        
        comp = c;
    }
   
    public void load(IProgress progress)
    {
		// Needs comp set by init first.
		images = Images.loadImages2(comp.getGraphicsConfiguration(),
			new String[] { ROOT + "scoreboard_bg.jpg" }, progress);
    }
   
    private static Image getImage(int i)
    {
        return images[i];
    }
    
    /**
     * Paint the scoreboard image and scores on a screen graphics object
     */
    public void paint(Graphics2D g, int page)
    {
        // The background is drawn before the state checks, so with no state or no players only the
        // background appears.
        g.drawImage(getImage(SCOREBOARD_BACKGROUND), 0, 0, null);
        
        ITournamentState state = getTournamentState();
        if(state == null)
            return;
        
        IPlayer[] players = state.getPlayers();
        int[] points = state.getPoints();
        if (players == null)
			return;
        // standings holds indices into players in rank order; points is indexed like players.
        int[] standings = state.getStandings();
                
        Map map = new HashMap();
        map.put(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        g.addRenderingHints(map);

		g.setColor(scoreboardTitleTextColor);
		g.setFont(scoreboardTitleFont);
		String title = state.getTournamentTitle();
		// Round and match lines appear only when the title is non-empty.
		if(title != null && title.length() > 0)
		{
			g.drawString(title, 550, 92);
			g.setFont(scoreboardSchoolFont);
			g.setColor(scoreboardTextColor);
			g.drawString("Round: " + state.getRound() + " / " + state.getTotalRounds(), 550, 123);
			g.drawString("Match: " + state.getMatch() + " / " + state.getTotalMatches(), 550, 154);
		}
        
		final int PLAYERS_PER_PAGE = 12;
		int start = page * PLAYERS_PER_PAGE;
		// With 30 players, page 1 gives start 12 and size min(18, 12) = 12, and page 2 gives start
		// 24 and size 6; a start past the end makes size negative, so the loop draws nothing.
		int size = Math.min(players.length - start, PLAYERS_PER_PAGE);
        
        for (int i=0; i < size; i++)
        {
            // draw rankings and player names and scores
            IPlayer player = players[standings[i + start]];
            if(player.isEligable())
				g.setColor(scoreboardNameTextColor);
			else
				g.setColor(scoreboardNameDarkTextColor);
            g.setFont(scoreboardNameFont);
            // Rows are 30 pixels apart, starting at y = 205.
            g.drawString(player.getName(), 176, i*30+205);
            
            FontMetrics fm = g.getFontMetrics();
            String s = new StringBuffer().append(i + start + 1).toString();
            // The rank is 1-based and centered on x = 145, measured with the name font.
            g.drawString(s, 145-(fm.stringWidth(s)/2), i*30+205);
            
            if(player.isEligable())
	            g.setColor(scoreboardPointsTextColor);
	        else
				g.setColor(scoreboardPointsDarkTextColor);
            s = new StringBuffer().append(points[standings[i + start]]).toString();
            // Points are drawn in the name font, right-aligned to end at x = 915.
            g.drawString(s, 915 - fm.stringWidth(s), i*30+205);

			if(player.isEligable())
				g.setColor(scoreboardSchoolNameTextColor);
			else
				g.setColor(scoreboardSchoolNameDarkTextColor);
			// The school font stays set until the next row resets it at the name step.
			g.setFont(scoreboardSchoolFont);
            g.drawString(player.getOrganization(), 540, i*30+205);
        }
        
        g.setColor(Color.white);
        g.setFont(scoreboardNameFont);
        
        int[] current = state.getCurrentPlayers();
        // Headings are drawn only when their lists are non-empty.
        if(current != null && current.length > 0)
        	g.drawString("Current players", 201, 579);

        int[] upNext = state.getNextPlayers();
        if(upNext != null && upNext.length > 0)
        	g.drawString("Up next", 558, 579);
        
        g.setColor(messageNameColor);
        g.setFont(scoreboardDetailFont);
        
        // At most six names per list, 19 pixels apart from y = 600; entries are indices into
        // players.
        size = current == null ? 0 : Math.min(current.length, 6);
        for(int i = 0; i < size; i++)
        {
			IPlayer player = players[current[i]];
        	g.drawString(player.getName(), 201, 600 + 19 * i);
        }
        
        size = upNext == null ? 0 : Math.min(upNext.length, 6);
        for(int i = 0; i < size; i++)
        {
			IPlayer player = players[upNext[i]];
        	g.drawString(player.getName(), 558, 600 + 19 * i);
        }
    }

	/**
	 * Matches PLAYERS_PER_PAGE in paint; change both together.
	 */
	public int getPlayersPerPage()
	{
		return 12;
	}
}
