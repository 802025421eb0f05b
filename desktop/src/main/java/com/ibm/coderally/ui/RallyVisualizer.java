/*
 * Renders a rally match onto a fixed 1024x768 canvas from one static table of images, addressed
 * through the int constants declared below. init must supply a component before load runs, and
 * load must finish before any painting, because every paint method reads the shared image table.
 * paintMatchBackground caches an off-screen image holding the background art and each player's
 * static console. paintState draws the per-frame pieces over it: console gauges, puddle, oil
 * spills, pickups, cars, smoke, stopwatch and a tree overlay. paintMessage draws the end screen,
 * with players sorted by points.
 */
package com.ibm.coderally.ui;

import com.ibm.coderally.RallyPlayer;
import com.ibm.coderally.RallySkin;
import com.ibm.coderally.RallyState;
import com.ibm.coderally.objects.Car;
import com.ibm.coderally.objects.CheckPoint;
import com.ibm.coderally.objects.FuelDepot;
import com.ibm.coderally.objects.IRallyObject;
import com.ibm.coderally.objects.OilSpill;
import com.ibm.coderally.objects.SpareTire;
import com.ibm.coderally.objects.SpareTireDepot;
import com.ibm.jgfw.IMatch;
import com.ibm.jgfw.IMessage;
import com.ibm.jgfw.IPlayer;
import com.ibm.jgfw.IProgress;
import com.ibm.jgfw.IState;
import com.ibm.jgfw.IVisualizer;
import com.ibm.jgfw.ui.util.Images;
import com.ibm.jgfw.util.Settings;
import com.ibm.jgfw.util.Trace;
import com.ibm.rally.ICar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * The RallyVisualizer handles all of the painting for the Rally.
 * 
 */
public class RallyVisualizer implements IVisualizer {

    /**
     * Only the first non-null component is kept and handed to RallyPlayer; later calls return at
     * once and leave the stored component unchanged.
     */
    public void init(Component c) {

        if (comp != null) {
            return;
        }

        comp = c;
        RallyPlayer.setComponent(comp);

    }

    /**
     * @see com.ibm.jgfw.IVisualizer#load(IProgress)
     */
    public void load(IProgress progress) {
        // Each array position must match the index constants below. The null slots are filled
        // after loading (13 and 43-48), or stay null (49 and 59).
        String[] paths = new String[] {
            ROOT + "car_red.png",
            ROOT + "car_teal.png",
            ROOT + "car_purple.png",
            ROOT + "car_blue.png",
            ROOT + "car_orange.png",
            ROOT + "car_yellow.png", //images 0-5

            ROOT + "console_red.png",
            ROOT + "console_teal.png",
            ROOT + "console_purple.png",
            ROOT + "console_blue.png",
            ROOT + "console_orange.png",
            ROOT + "console_yellow.png", //images 6-11

            ROOT + "console_tire.png",
            null,  //faded copy of the tire, created below
            ROOT + "gas_guage.png",
            ROOT + "gas_guage_dead.png",
            ROOT + "gas_guage_needle.png", //images 12-16

            ROOT + "rally_bg.jpg",
            ROOT + "trees.png",
            ROOT + "headlights.png",
            ROOT + "car_grey.png",
            ROOT + "cop_car.png",  // 17 - 21

            ROOT + "flashing_blue.png",
            ROOT + "flashing_red.png",
            ROOT + "stopwatch.png",
            ROOT + "stopwatch_needle.png",
            ROOT + "gas_pump.png",  // 22 - 26

            ROOT + "gas_pump_glow.png",
            ROOT + "tire_ammo1.png",
            ROOT + "tire_ammo2.png",
            ROOT + "oil_spill.png",
            ROOT + "oil_spilling1.png",  // 27 - 31

            ROOT + "oil_spilling2.png",
            ROOT + "oil_spilling3.png",
            ROOT + "smoke1.png",
            ROOT + "smoke2.png",
            ROOT + "smoke3.png",     // 32 - 36

            ROOT + "smoke4.png",
            ROOT + "smoke5.png",
            ROOT + "flag1.png",
            ROOT + "flag2.png",
            ROOT + "flag3.png",     // 37 - 41

            ROOT + "flag4.png",
            null,
            null,
            null,
            null,
            null,
            null,
            null,     // 42 - 49 (43 - 48 are faded copies of the consoles)

            ROOT + "rally_splash.png",
            ROOT + "puddle1.png",
            ROOT + "puddle2.png",
            ROOT + "puddle3.png",    // 50 - 53

            ROOT + "tire_flat_0sec.png",
            ROOT + "tire_inair_01sec.png",
            ROOT + "tire_midair_0sec.png",
            ROOT + "tire_reg_5secs.png",
            ROOT + "scoreboard_bg.jpg",
            null,    // 54 - 59
        };
        
        // The component stored by init is required here; its graphics configuration lets the
        // loaded and derived images be created compatible with the screen.
        GraphicsConfiguration gc = comp.getGraphicsConfiguration();
        images = Images.loadImages2(gc, paths, progress);
        
        // The faded tire is built from the already loaded tire, so it must come after loadImages2.
        // The console background draws it in all five slots, and paintConsole draws full tires
        // over it for the spares a car holds.
        images[CONSOLE_TIRE_OFF] = Images.createTransparentImage(gc, images[CONSOLE_TIRE], 51);

        // Copies each of the six console colours to its faded slot, CONSOLE_START + i to
        // CONSOLE_GREY_START + i; for example, teal 7 goes to 44.
        for (int i = 0; i < 6; i++) {
        	images[CONSOLE_GREY_START + i] 
        	       = Images.createTransparentImage(gc, images[CONSOLE_START + i], 127);
        }
    }

    /**
     * No bounds or null check: slots 49 and 59 return null, and every slot fails before load has
     * run.
     */
    public static Image getImage(int i) {
        return images[i];
    }

    /**
     * Indices into images; they must stay in step with the path order in load.
     */
    public static final int CAR_START = 0;
    public static final int CAR_RED = 0;
    public static final int CAR_TEAL = 1;
    public static final int CAR_PURPLE = 2;
    public static final int CAR_BLUE = 3;
    public static final int CAR_ORANGE = 4;
    public static final int CAR_YELLOW = 5;

    /**
     * A player's colour (0-5) is added to this to pick its console image.
     */
    public static final int CONSOLE_START = 6;
    public static final int CONSOLE_GREY_START = 43;
    public static final int CONSOLE_RED = 6;
    public static final int CONSOLE_TEAL = 7;
    public static final int CONSOLE_PURPLE = 8;
    public static final int CONSOLE_BLUE = 9;
    public static final int CONSOLE_ORANGE = 10;
    public static final int CONSOLE_YELLOW = 11;
    public static final int CONSOLE_TIRE = 12;
    public static final int CONSOLE_TIRE_OFF = 13;
    public static final int CONSOLE_FUEL_GAUGE = 14;
    public static final int CONSOLE_FUEL_GAUGE_OFF = 15;
    public static final int CONSOLE_FUEL_GAUGE_NEEDLE = 16;

    public static final int BACKGROUND = 17;
    public static final int TREES = 18;
    public static final int CAR_HEADLIGHTS = 19;
    public static final int CAR_GREY = 20;
    public static final int CAR_COP = 21;
    public static final int CAR_COP_BLUE = 22;
    public static final int CAR_COP_RED = 23;
    public static final int STOPWATCH = 24;
    public static final int STOPWATCH_HAND = 25;
    public static final int GASPUMP_1 = 26;
    public static final int GASPUMP_2 = 27;
    public static final int SPARE_TIRE_1 = 28;
    public static final int SPARE_TIRE_2 = 29;
    public static final int OIL_SPILL_1 = 30;
    public static final int OIL_SPILL_2 = 31;
    public static final int OIL_SPILL_3 = 32;
    public static final int OIL_SPILL_4 = 33;
    public static final int SMOKE_1 = 34;
    public static final int SMOKE_2 = 35;
    public static final int SMOKE_3 = 36;
    public static final int SMOKE_4 = 37;
    public static final int SMOKE_5 = 38;
    public static final int CHECKPOINT_1 = 39;
    public static final int CHECKPOINT_2 = 40;
    public static final int CHECKPOINT_3 = 41;
    public static final int CHECKPOINT_4 = 42;
    /**
     * Jumps from 42 to 50 because slots 43-49 hold faded consoles or stay empty.
     */
    public static final int MESSAGE_SPLASH = 50;
    public static final int PUDDLE_1 = 51;
    public static final int PUDDLE_2 = 52;
    public static final int PUDDLE_3 = 53;
    /**
     * The four tire_* images at 54-57 are the depot frames that paintSpareTireDepot chooses
     * through anim.
     */
    public static final int SPARE_TIRE_DEPOT_1 = 54;
    public static final int SPARE_TIRE_DEPOT_2 = 55;
    public static final int SPARE_TIRE_DEPOT_3 = 56;
    public static final int SPARE_TIRE_DEPOT_4 = 57;
    public static final int SCOREBOARD_BACKGROUND = 58;

    /**
     * Maps an oil spill's count to an offset from OIL_SPILL_1. Counts 0-2 give 1, 3-5 give 2, 6-8
     * give 3, and 9-13 give 0, the settled spill. The count is used directly as the index, so it
     * must stay within 0-13.
     */
    protected static final int[] oil_spill = new int[]{ 1,1,1,2,2,2,3,3,3,0,0,0,0,0 };

    /**
     * @see com.ibm.jgfw.IVisualizer#getDelay()
     */
    public int getDelay() {
        // A fixed value reported to the framework; it does not change with the match.
        return 150;
    }

    private static final String ROOT = "images/";

    /**
     * Static, so every visualizer instance shares the table filled by the latest load call.
     */
    protected static transient BufferedImage[] images;

    /**
     * The match whose background is currently drawn in bgImage; it is compared by identity.
     */
    protected IMatch oldMatch;
    protected transient BufferedImage bgImage;
    protected transient Component comp;

    /**
     * Creates the off screen buffer for the background of the Rally.
     */
    protected void createBackgroundImage() {
        // Releases the old buffer's resources before allocating a new blank one of the same fixed
        // size.
        if (bgImage != null) {
            bgImage.flush();
        }
        GraphicsConfiguration gc = comp.getGraphicsConfiguration();
        bgImage = gc.createCompatibleImage(1024, 768);
    }

    /**
     * Paints the background for the Rally
     */
    public void paintMatchBackground(Graphics2D g, IMatch match) {

    	// If the match has changed, we need a new background image.
        if (match != oldMatch || bgImage == null) {

        	// The match is recorded before drawing so that later frames of the same match reuse
        	// the cached image; a null match is cached the same way.
        	oldMatch = match;
            if (bgImage != null) {
                bgImage.flush();
            }

            GraphicsConfiguration gc = comp.getGraphicsConfiguration();
            bgImage = gc.createCompatibleImage(1024, 768);
            Graphics bg = bgImage.getGraphics();

            // draw background
            bg.drawImage(getImage(BACKGROUND), 0, 0, null);

            // A null match gets the background art only, with no consoles.
            if (match != null) {
                IPlayer[] players = match.getPlayers();
                int size = players.length;

                // Centres the consoles: each missing player shifts all of them by 85, half the
                // spacing between slots. With 4 players, x = 170, so the consoles sit at 182, 350,
                // 519 and 688. paintState applies the same shift, and more than six players would
                // overrun the consoles array.
                int x = (6 - size) * 85;
                for (int i = 0; i < size; i++) {
                	RallyPlayer p = (RallyPlayer) players[i];
                	paintConsoleBackground((Graphics2D) bg, p, consoles[i] + x);
                }
            }
            // Only the temporary graphics context is disposed; bgImage itself stays cached.
            bg.dispose();
        }

        // draw this background on the screen
        if (bgImage != null) {
            g.drawImage(bgImage, 0, 0, null);
        }
    }

    /**
     * The x locations for the player consoles
     */
    private static final int[] consoles = new int[] {12, 180, 349, 518, 688, 856};

    // x, y locations for spare tires on the consoles
    protected static final Point[] tires = new Point[] {
        new Point(8, 102), new Point(32, 81), new Point(64, 75), new Point(95, 82), new Point(119, 103) };

    /**
     * Paints a dynamic part of the console.
     * @param g The graphics context
     * @param car the car to paint
     * @param p The x location on the screen to draw the console
     */
    protected void paintConsole(Graphics2D g, Car car, int p) {

        // Only the held spares are drawn at full strength, over the five faded ones in the cached
        // background. The loop caps the display at five, and a count of zero or less draws none.
        int num_tires = car.getNumberOfSpareTires();

        for (int i = 0; i < 5; i++) {
            if (i < num_tires) {
                g.drawImage(getImage(CONSOLE_TIRE), p + tires[i].x, tires[i].y, null);
            }
        }

        // rotate the fuel gauge
        Graphics2D bg = (Graphics2D) g.create();
        double f = car.getFuelDouble();
        // At exactly zero fuel, the dead gauge image covers the live gauge at the same spot and no
        // needle is drawn.
        if (f == 0) {
            bg.drawImage(getImage(CONSOLE_FUEL_GAUGE_OFF), p + 26, 111, null);
            bg.dispose();
        } else {
            // Radians: 1.570795 is about pi/2 and 0.0314159 about pi/100. For f = 100, (5 + 91) *
            // 0.0314159 = 3.016, so angle = -1.445 and the needle turns about 83 degrees
            // clockwise. For f near 0, angle is about 1.414, a turn of about 81 degrees the other
            // way.
            double angle = 1.570795 - (5 + f * .910) * 0.0314159;
            // The needle pivots at (p + 79, 159). The rotation is applied to a copy made by
            // g.create, so g's transform is never altered.
            bg.translate(p + 79, 159);
            bg.rotate(-angle);
            bg.drawImage(getImage(CONSOLE_FUEL_GAUGE_NEEDLE), -7, -43, null);
            bg.rotate(angle);
            bg.translate(-p-79, -159);
            bg.dispose();
        }
        
        // draw points
        g.setFont(consolePointsFont);
        g.setColor(consoleColor);
        FontMetrics fm = g.getFontMetrics();
        // Centred on the console's midpoint p + 78, the same centre used for the name and school.
        String s = "Points: " + car.getPoints();
        g.drawString(s, p + 78 - fm.stringWidth(s) / 2, 66);

    }

    /**
     * Paints the state for the Rally.  It handles all of the spare tire depots, check points, 
     * cars, oil spills and spare tires.
     */
    public void paintState(Graphics2D g, IState state) {

        // The state must be a RallyState; any other type fails the cast before anything is drawn.
        RallyState rs = (RallyState) state;
        IRallyObject[] objects = rs.objects;
        
        Trace.trace((byte) 2, "Painting " + state);

        int size = objects.length;
        // Cars are counted first because the console shift depends on the total.
        int num_cars = 0;

        for (int i = 0; i < size; i++) {
            if (objects[i] != null && objects[i] instanceof Car) {
            	num_cars++;
            }
        }
        
        // draw consoles
        int ind = 0;
        // The nth car found gets the nth console slot with the same shift, so its gauges land on
        // the static console drawn for that slot.
        int x = (6 - num_cars) * 85;
        for (int i = 0; i < size; i++) {
            if (objects[i] != null && objects[i] instanceof Car) {
            	Car car = (Car) objects[i];
            	paintConsole(g, car, consoles[ind++] + x);
            }
        }

        // All track objects are drawn through this context, whose origin is (7, 200) on screen, so
        // object coordinates are relative to the track area.
        Graphics2D bg = (Graphics2D) g.create(7, 200, RallySkin.MAX_X, RallySkin.MAX_Y);
        
        // count % 6 / 2 runs 0,0,1,1,2,2, so each of the three puddle frames is held for two
        // counts; for example, count 7 gives 0.
        int p = rs.getCount() % 6 / 2;
        bg.drawImage(getImage(PUDDLE_1 + p), 234, 245, null);
         
        // Oil spills are drawn first so that every other object lies on top of them.
        for (int i = 0; i < size; i++) {
            if (objects[i] != null && objects[i] instanceof OilSpill) {
                OilSpill obj = (OilSpill) objects[i];
                int xx = (int) obj.getX();
                int yy = (int) obj.getY();
                bg.translate(xx, yy);
                bg.drawImage(getImage(OIL_SPILL_1 + oil_spill[obj.count]), -33, -23, null);
                bg.translate(-xx, -yy);
            }
        }
        
        // draw added objects
        for (int i = size - 1; i >= 0; i--) {
            // Pickups and checkpoints are drawn in reverse array order, so earlier entries end up
            // on top. Each one is translated to its own position, so the helper methods draw
            // around the origin.
            if (objects[i] != null && !(objects[i] instanceof OilSpill) 
                && !(objects[i] instanceof Car)) {
                IRallyObject obj = objects[i];
                int xx = (int) obj.getX();
                int yy = (int) obj.getY();
                bg.translate(xx, yy);
                if (obj instanceof SpareTire) {
                    paintSpareTire(bg, (SpareTire) obj);
                } else if (obj instanceof SpareTireDepot) {
                	paintSpareTireDepot(bg, (SpareTireDepot) obj);
                } else if (obj instanceof FuelDepot) {
                	paintFuelDepot(bg, (FuelDepot) obj);
                } else if (obj instanceof CheckPoint) {
                	paintCheckPoint(bg, (CheckPoint) obj);
                }
                bg.translate(-xx, -yy);
            }
        }
        
        // A failure while drawing cars is traced at level 4 and stops the remaining cars only;
        // smoke, the stopwatch and the trees are still drawn.
        try {
        
            // Pass 0 draws names and headlights for all cars, and pass 1 draws bodies. Because no
            // body is drawn until every light is down, another car's headlights never cover a
            // body.
            for (byte j = 0; j < 2; j++) {
                for (int i = 0; i < size; i++) {
                    if (objects[i] != null && objects[i] instanceof ICar) {
                        Car car = (Car) objects[i];
                        int xx = (int) car.getX();
                        int yy = (int) car.getY();
                        // Heading is in degrees; dividing by 57.2957... degrees per radian turns
                        // 90 into 1.5708.
                        double angle = car.getHeading() / 57.295779513;
                        bg.translate(xx, yy);

                        // The name is drawn before rotating, so it stays upright, 35 pixels below
                        // the car with its right edge on the car's centre.
                        if (j == 0)
                            bg.drawImage(car.player.getNameImage(), - car.player.getNameImageWidth(), 35, null);
                        bg.rotate(angle);
                        paintCar(car, j, bg);
                        bg.rotate(-angle);
                        bg.translate(-xx, -yy);
                    }
                }
            }

        } catch (Exception e) {
            Trace.trace((byte) 4, "Error during painting", e);
        }
        
        try {

            // One smoke heading is shared by every smoking car.
            double angle = rs.smokeHeading;

            for (byte j = 0; j < 2; j++) {
                for (int i = 0; i < size; i++) {
                    if (objects[i] != null && objects[i] instanceof ICar) {
                    	Car car = (Car) objects[i];
                    	if (car.isSmoking()) {
                    		int xx = (int) car.getX();
                    		int yy = (int) car.getY();
                    		bg.translate(xx, yy);
                    		bg.rotate(angle);
                    		// car.smoke runs 1-18 and picks a frame through smokeImages (minus 1);
                    		// 0 draws nothing even while smoking.
                    		if (car.smoke > 0) 
                    			bg.drawImage(getImage(SMOKE_1 + smokeImages[car.smoke-1]), -58, -7, null);
                    		bg.rotate(-angle);
                    		bg.translate(-xx, -yy);
                    	}
                    }
                }
            }

        } catch (Exception e) {
            Trace.trace((byte) 4, "Error during painting smoke", e);
        }
        
        // The stopwatch uses track coordinates; its hand pivots at (962, 511).
        bg.drawImage(getImage(STOPWATCH), 916, 437, null);

		// The hand makes one full turn every NUM_FRAMES counts, so a quarter of NUM_FRAMES gives
		// pi/2, a quarter turn.
		double angle = rs.getCount() * 3.14159 * 2 / RallyState.NUM_FRAMES;

		bg.translate(962, 511);
		bg.rotate(angle);
		bg.drawImage(getImage(STOPWATCH_HAND), -3, -35, null);
		bg.rotate(-angle);
		bg.translate(-962, -511);

        bg.dispose();
        // Drawn with the screen context after the track context is gone, so the trees cover
        // everything at the track's top edge.
        g.drawImage(getImage(TREES), 0, 193, null);
    }

    /**
     * Colours and fonts are read from Settings once, when the class initialises.
     */
    private static final Color consoleColor = Settings.getColor("consoleTextColor");
    private static final Font consoleNameFont = Settings.getFont("consoleNameFont");
    private static final Font consoleNameCondensedFont = Settings.getFont("consoleNameCondensedFont");
    private static final Font consoleSchoolFont = Settings.getFont("consoleSchoolNameFont");
    private static final Font consoleSchoolCondensedFont = Settings.getFont("consoleSchoolNameCondensedFont");
    private static final Font consolePointsFont = Settings.getFont("consolePointsFont");
    
    private static final Color messageTitleColor = Settings.getColor("messageTitleTextColor");
    private static final Color messageNameColor = Settings.getColor("messageNameTextColor");
    private static final Color messageSchoolNameColor = Settings.getColor("messageSchoolNameTextColor");
    private static final Color messagePointsColor = Settings.getColor("messagePointsTextColor");
    private static final Font messageTitleFont = Settings.getFont("messageTitleFont");
    private static final Font messageNameFont = Settings.getFont("messageNameFont");
    private static final Font messageSchoolFont = Settings.getFont("messageSchoolNameFont");
    private static final Font messagePointsFont = Settings.getFont("messagePointsFont");
    
    private static final Font cpFont = Settings.getFont("checkpointFont");
    private static final Color cpColor = Settings.getColor("checkpointTextColor");

    /**
     * Paints the name, school, tires and fuel gauge for a player.
     * @param g The Graphics context to paint
     * @param player The player to draw.
     * @param p The x location to draw the console on the screen
     */
    protected void paintConsoleBackground(Graphics2D g, RallyPlayer player, int p) {

    	// A null player leaves its console slot showing only the background.
    	if (player == null)
            return;
        
        // The console image is chosen by player colour and drawn 6 pixels left of the slot
        // position.
        g.drawImage(getImage(CONSOLE_START + player.getColor()), p - 6, 9, null);

        // draw the name and school
        Shape clip = g.getClip();
        // Text is clipped to a 146-pixel strip inside the console; the previous clip is saved and
        // restored once the school name is drawn.
        g.setClip(p + 5, 0, 146, 300);
        g.setColor(consoleColor);
        g.setFont(consoleNameFont);
        FontMetrics fm = g.getFontMetrics();
        String s = "#" + player.getNumber() + ": " + player.getName();
        // Text wider than 148 pixels switches to the condensed font; anything still too wide is
        // cut by the clip.
        if (fm.stringWidth(s) > 148) {
            g.setFont(consoleNameCondensedFont);
            fm = g.getFontMetrics();
        }
        // Centred on p + 78, like the points drawn later by paintConsole.
        g.drawString(s, p + 78 - fm.stringWidth(s) / 2, 29);

        g.setFont(consoleSchoolFont);
        fm = g.getFontMetrics();
        s = player.getOrganization();
        if (fm.stringWidth(s) > 148) {
            g.setFont(consoleSchoolCondensedFont);
            fm = g.getFontMetrics();
        }
        g.drawString(s, p + 78 - fm.stringWidth(s) / 2, 44);
        g.setClip(clip);
        
        // initialize fuel gauge
        g.drawImage(getImage(CONSOLE_FUEL_GAUGE), p+26, 111, null);

        // draw tires
        for (int i = 0; i < 5; i++) {
            // All five slots start faded; paintConsole brightens those the car holds each frame.
            g.drawImage(getImage(CONSOLE_TIRE_OFF), p + tires[i].x, tires[i].y, null);
        }
    }

    /**
     * Paints the ending message.
     */
    public void paintMessage(Graphics2D g, IMessage message) {
    	
        // The splash fills the screen from the origin, replacing whatever was drawn before.
        g.drawImage(getImage(MESSAGE_SPLASH), 0, 0, null);
        
        // The antialiasing hint is added to g and not removed, so later drawing on the same
        // context stays antialiased.
        Map map = new HashMap();
        map.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.addRenderingHints(map);

        g.setFont(messageTitleFont);
        g.setColor(messageTitleColor);
        g.drawString(message.getMessage(), 538, 126);
        
        if (message.getPlayers() != null) {

	        IPlayer[] players = message.getPlayers();
	        int[] points = message.getPoints();	        
	        int size =  players.length;
	        // standings holds player indices, starting in the given order, and is reordered by
	        // points.
	        int[] standings = new int[size];
	        
	        for (int i = 0; i < size; i++)
	        	standings[i] = i;
	        
	        // With no points, players keep their given order and no numbers are drawn.
	        if (points != null) {
		        // Exchange sort, highest first, swapping only on strictly smaller. Points {3, 7,
		        // 5} become standings [1, 2, 0], ordered 7, 5, 3. points needs at least as many
		        // entries as there are players.
		        for (int i = 0; i < size - 1; i++) {
		        	for (int j = i + 1; j < size; j++) {
		        		if (points[standings[i]] < points[standings[j]]) {
		        			int temp = standings[i];
		        			standings[i] = standings[j];
		        			standings[j] = temp;
		        		}
		        	}
		        }
	        }
	        
	        for (int i = 0; i < size; i++) {        	        
	        	RallyPlayer player = (RallyPlayer) players[standings[i]];
	        	// Rows are 90 pixels apart, so row i starts at y = 180 + 90i.
	        	g.drawImage(player.getImage(), 328, 180 + i * 90, null);
	        	
	        	if (points != null) {
		        	g.setColor(messagePointsColor);
		            g.setFont(messagePointsFont);
		            FontMetrics fm = g.getFontMetrics();
		            String s = "" + points[standings[i]];
		            // Points are right-aligned so they end at x = 296, left of the player image.
		            g.drawString(s, 296 - fm.stringWidth(s), 235 + i * 90);
	        	}
	        	
	            g.setColor(messageSchoolNameColor);
	            g.setFont(messageSchoolFont);
	            g.drawString(player.getOrganization(), 388,  246 + i * 90);
	            
	            g.setFont(messageNameFont);
	            g.setColor(messageNameColor);
	            g.drawString(player.getName(), 388,  210 + i * 90);
	        }
        }
    }

    /**
     * Frame offsets from SMOKE_1: each of the five images is held for three steps on the rise,
     * then offset 3 is held for three more; 18 entries cover car.smoke 1-18.
     */
    protected static final int[] smokeImages = new int[] {
        0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 3, 3, 3
    };

    /**
     * Frame offsets from SPARE_TIRE_DEPOT_1: 30 counts on offset 3, then a short cycle through 2,
     * 1 and 0 before returning to 3; 50 entries in all.
     */
    protected static final int[] anim = new int[] {
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
        3, 3, 3, 3, 3, 3, 3, 3, 2, 1, 1, 1, 1, 2, 2, 0, 0, 3, 3, 2, 1, 1,
        1, 1, 2, 2, 0, 0
    };

    /**
     * Paints a check point.
     */
    protected void paintCheckPoint(Graphics gr, CheckPoint cp) {
        // count / 2 holds each of the four checkpoint frames for two counts, so counts 0-7 are in
        // range. The label shows index + 1, centred on the checkpoint.
        gr.drawImage(getImage(CHECKPOINT_1 + cp.count / 2), -28, -31, null);
        
        gr.setColor(cpColor);
        gr.setFont(cpFont);
        FontMetrics fm = gr.getFontMetrics();
        String s = "" + (cp.index+1);
        gr.drawString(s, -fm.stringWidth(s) / 2, 12);
        
    }

    /**
     * Paints a fuel depot.
     */
    protected void paintFuelDepot(Graphics gr, FuelDepot fd) {
        // Counts 0-5 draw the plain pump and 6-11 the glowing pump.
        gr.drawImage(getImage(GASPUMP_1 + fd.count / 6), -18, -29, null);
    }

    /**
     * Paints a spare tire.
     */
    protected void paintSpareTire(Graphics2D gr, SpareTire st) {
        // (count % 4) / 2 gives 0,0,1,1, so the two tire frames alternate every two counts.
        int c = (st.count % 4) / 2;
        gr.drawImage(getImage(SPARE_TIRE_1 + c), -26, -26, null);
        
    }
    
    /**
     * Paints a spare tire depot.
     */
    protected void paintSpareTireDepot(Graphics2D gr, SpareTireDepot std) {
    	// The modulo keeps any non-negative count inside the 50-entry anim table.
    	int c = anim[std.count % anim.length];
        gr.drawImage(getImage(SPARE_TIRE_DEPOT_1 + c), -27, -47, null);
    }
    
    /**
     * Paints a car
     */
    protected void paintCar(Car car, byte layer, Graphics2D g) {
    	
    	// Layer 0 draws only the headlights; layer 1 draws the body and its overlays. The grey
    	// overlay shows while hitByTireDelay is positive, and the cop overlay while protectMode is
    	// positive. The siren alternates every two counts: protectMode 5 gives (5 % 4) / 2 = 0,
    	// red, and 6 gives 1, blue.
    	if (layer == 0) {
        	if (car.headlights)
        		g.drawImage(getImage(CAR_HEADLIGHTS), -35, -88, null);
        } else if (layer == 1) {
        	g.drawImage(car.player.getImage(), -27, -37, null);
        	
        	if (car.hitByTireDelay > 0) {
        		g.drawImage(getImage(CAR_GREY), -27, -37, null);
        	}
        	
        	if (car.protectMode > 0) {
        		g.drawImage(getImage(CAR_COP), -27, -37, null);
        		
        		if ((car.protectMode % 4) / 2 == 0)
        			g.drawImage(getImage(CAR_COP_RED), -31, -14, null);

        		if ((car.protectMode % 4) / 2 == 1)
        			g.drawImage(getImage(CAR_COP_BLUE), -7, -14, null);

        	}
        }
    }
}
