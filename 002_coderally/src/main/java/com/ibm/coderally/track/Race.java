package com.ibm.coderally.track;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.entity.Entity;
import com.ibm.coderally.entity.cars.CarBody;
import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.entity.obstacle.HardObstacle;
import com.ibm.coderally.entity.obstacle.Obstacle;
import com.ibm.coderally.entity.obstacle.ObstacleFactory;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rectangle;
import com.ibm.coderally.graphics.FileSystem;
import com.ibm.coderally.graphics.GraphicsEngine;
import com.ibm.coderally.graphics.OverlayElement;
import com.ibm.coderally.graphics.Renderable;
import com.ibm.coderally.graphics.RenderableImpl;
import com.ibm.coderally.graphics.TestFrame;
import com.ibm.coderally.track.internal.ObjectBodyLoader;
import com.ibm.coderally.track.surface.Surface;
import com.ibm.coderally.track.surface.SurfaceContact;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.jbox2d.callbacks.ContactImpulse;
import org.jbox2d.callbacks.ContactListener;
import org.jbox2d.collision.Manifold;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.Fixture;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.contacts.Contact;

public class Race {

    public final static String copyrightStatement = "[Restricted Materials of Northwind] - Use restricted, please refer to the "
            + "\"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\n"
            + "conditions in the Northwind International License Agreement for non warranted Northwind\n"
            + "software (ILA).\n"
            + "\n"
            + "Code Rally\n"
            + "\n"
            + "© Copyright Northwind Group 2012.\n"
            + "\n"
            + "U.S. Government Users Restricted Rights:  Use, duplication or disclosure"
            + "restricted by GSA ADP Schedule Contract with Northwind Group.\n"
            + "From the ILA for non warranted Northwind software:\n"
            + "\n"
            + "SOURCE COMPONENTS AND SAMPLE MATERIALS\n"
            + "\n"
            + "The Program may include some components in source code form (\"Source\n"
            + "Components\") and other materials identified as Sample Materials. Licensee\n"
            + "may copy and modify Source Components and Sample Materials for internal use\n"
            + "only provided such use is within the limits of the license rights under this\n"
            + "Agreement, provided however that Licensee may not alter or delete any\n"
            + "copyright information or notices contained in the Source Components or Sample\n"
            + "Materials. Northwind provides the Source Components and Sample Materials without\n"
            + "obligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\n"
            + "EXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\n"
            + "NON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\n"
            + "AND FITNESS FOR A PARTICULAR PURPOSE.\n"
            + "\n"
            + "PROHIBITED USES\n"
            + "\n"
            + "Licensee may not use or authorize others to use the Program or any part of\n"
            + "the Program, alone or in combination with other products, in support of any\n"
            + "of the following High Risk Activities: design, construction, control, or\n"
            + "maintenance of nuclear facilities, mass transit systems, air traffic control\n"
            + "systems, weapons systems, or aircraft navigation or communications, or any\n"
            + "other activity where program failure could give rise to a material threat of\n"
            + "death or serious personal injury.\n";
    
	private static final long RACE_TIMESTEP = 33;
	private static final long MOVEMENT_TIMESTEP = 50;
	private static final Logger log = Logger.getLogger("coderally");
	private static final int LIGHT_DISPLAY_FRAMES = 60;
	private static final double OFF_TRACK_THRESHOLD = 0.5D;

    /** The square of the proximity distance */
	private static final int CAR_PROXIMITY_THRESHOLD = 4000;
    /** The square of the proximity distance */
    private static final int OBSTACLE_PROXIMITY_THRESHOLD = 9000;

	private RaceCar player;

	private final int laps;
	private final Track track;
	private final List<Obstacle> obstacles = new ArrayList<Obstacle>();
    private final World world;
	private final List<Frame> frames = new ArrayList<Frame>();
	private final RaceFile raceFile;
    
    private int finished = 1;
	
    private final FileSystem system;
	private final List<Surface> surfaces;	
	private int startingLine;
	private final Map<RaceCar, Long> raceTimes = new HashMap<RaceCar, Long>();
	private final GraphicsEngine graphicsEngine;
	private boolean debugMode = false;
    private static final int LERP_AMOUNT = 4;
	private int count = 0;

	public Race(final FileSystem system, final Track track, final int laps) {
		this.track = track;
		this.laps = laps;
        this.system = system;
		surfaces = new ArrayList<Surface>(track.getSurfaces());
		raceFile = new RaceFile();
		raceFile.checkpoints = track.getCheckpoints().toArray(new CheckPoint[0]);
		
		graphicsEngine = new GraphicsEngine(
			track.getImage().getWidth(),
			track.getImage().getHeight() + 1);

		// Gravity is zero: cars move in the plane of the image and nothing pulls them down.
		Vec2 gravity = new Vec2(0F, 0F);
		world = new World(gravity, true);
	}

    /**
     * This must run before runRace, which adds the obstacles to the graphics engine.
     */
    public void setupObstacles(int maxObstacles) {
        if (track.getObstacleTypes().size() > 0) {
            ObstacleFactory factory = new ObstacleFactory(track);
            // Placement draws from the track's own Random, so it follows that generator's
            // sequence.
            Random random = track.getRandom();

            ArrayList<Rectangle> areas = new ArrayList<Rectangle>(track.getObstacleAreas());
            // Swaps each area with a random one so that the first maxObstacles areas are a random
            // pick. Each chosen area gets one obstacle group, and maxObstacles of zero or less
            // places none.
            for (int i = 0; i < areas.size(); i++) {
                int swap = random.nextInt(areas.size());
                Rectangle temp = areas.get(i);
                areas.set(i, areas.get(swap));
                areas.set(swap, temp);
            }

            for (int i = 0; i < Math.min(maxObstacles, areas.size()); i++) {
                Point position = areas.get(i).getRandomPoint(random);
                Obstacle[] randomObstacle = factory.getRandomObstacle(world, new Vec2(
                    (float) position.getX() + 25,
                    (float) position.getY() + 25
                ), random);

                for (Obstacle obst : randomObstacle) {
                    Surface surface = obst.getSurface();
                    // Obstacle surfaces join the traction calculation alongside the track's own
                    // surfaces.
                    if (surface != null) surfaces.add(surface);
                }

                obstacles.addAll(Arrays.asList(randomObstacle));
            }
        }
    }

    public void toggleDebugMode() {
        debugMode = !debugMode;
    }
	
	public void runRace(RaceCar... cars) {
		
		graphicsEngine.addElement(track);
        for (Obstacle obst : obstacles) graphicsEngine.addElement(obst);

		Map<RaceCar, Integer> checkPoints = new HashMap<RaceCar, Integer>();
		Map<RaceCar, Integer> lapCount = new HashMap<RaceCar, Integer>();
		Map<RaceCar, Boolean> trackRecords = new HashMap<RaceCar, Boolean>();
		// This must run before the element snapshot below, because it adds the cars to the
		// graphics engine.
		setupRace(cars, track, checkPoints, lapCount, trackRecords);

        CollisionListener collisionListener = new CollisionListener(cars, obstacles);
        world.setContactListener(collisionListener);

		int x = track.getImage().getWidth() / 2;
		int y = track.getImage().getHeight() / 2;

		// Configure lighting images.
		OverlayElement redImage = setupLight(x, y, "/ui/red_light.png");
		OverlayElement yellowImage = setupLight(x, y, "/ui/yellow_light.png");
		OverlayElement greenImage = setupLight(x, y, "/ui/green_light.png");

		// Configure corner images
		OverlayElement yellowCorner = new OverlayElement(
			system, new Point(0, 0), "/ui/yellow_light_small.png", 1f, 1f);
		yellowCorner.setPosition(
			new Point(yellowCorner.getImage().getWidth() / 2, yellowCorner.getImage().getHeight() / 2));

		OverlayElement redCorner = new OverlayElement(
			system, new Point(0, 0), "/ui/red_light_small.png", 1f, 1f);
		redCorner.setPosition(
			new Point(redCorner.getImage().getWidth() / 2, redCorner.getImage().getHeight() / 2));

		OverlayElement greenCorner = new OverlayElement(
			system, new Point(0, 0), "/ui/green_light_small.png", 1f, 1f);
		greenCorner.setPosition(
			new Point(greenCorner.getImage().getWidth() / 2, greenCorner.getImage().getHeight() / 2));
		
		graphicsEngine.addElement(yellowCorner, greenCorner, redCorner);

		// Get the current elements and update file
		List<Renderable> elements = new ArrayList<Renderable>(graphicsEngine.getElements());
		List<RenderObj> renderObjs = new ArrayList<RenderObj>();
		for (int i = 0; i < elements.size(); i++) {

			RenderObj renderObj = new RenderObj();
			Renderable renderable = elements.get(i);

			renderObj.imageURL = renderable.getImageURL();
			renderObj.opacity = renderable.getOpacity();
			// rID is the element's index in this snapshot. saveFrame numbers its renderables by
			// the same list order, so frames stay matched to these objects only if no element is
			// added after this point.
			renderObj.rID = i;

			// This makes sure the TrackImage (and also the Custom Cars)
			// have a scale they can use to calculate their size.
			renderObj.scale = 1/track.getScale();

			// Cars are tested before Entity so they always get scale 1. Other entities get their
			// own scale divided by the track scale; a track scale of 0.5 gives 2 for plain
			// elements.
			if (renderable instanceof RaceCar) renderObj.scale = 1;
			else if (renderable instanceof Entity) {
				renderObj.scale = ((Entity) renderable).getScale()/track.getScale();
			}

			renderObjs.add(renderObj);
		}

		raceFile.renderables = renderObjs.toArray(new RenderObj[0]);
		
		TestFrame dispFrame = debugMode ? new TestFrame(track, graphicsEngine) : null;
		
		// Turn off all images initially (hide them).
		yellowCorner.setOpacity(0f);
		redCorner.setOpacity(0f);
		greenCorner.setOpacity(0f);
		yellowImage.setOpacity(0f);
		greenImage.setOpacity(0f);

		// Display the light out of view
		displayLight(redImage, false);
		displayLight(yellowImage, false);
		// Display light before each race
		displayLight(greenImage, true);
		
        int step = 0;
		while (!isRaceCompleted(lapCount)) {
			try {
				
				// The corner light is red once any car has finished, yellow once any car is on its
				// final lap, and green otherwise.
				if (isRaceOver(cars)) {
					redCorner.setOpacity(1f);
					yellowCorner.setOpacity(0f);
					greenCorner.setOpacity(0f);
				} else if (isLastLap(cars)) {
					yellowCorner.setOpacity(1f);
					greenCorner.setOpacity(0f);
					redCorner.setOpacity(0f);
				} else {
					greenCorner.setOpacity(1f);
					yellowCorner.setOpacity(0f);
					redCorner.setOpacity(0f);
				}

                // Resetting each step allows at most one collision callback per car per world
                // step; postSolve runs inside world.step.
                collisionListener.clear();
				updateMovement(lapCount, checkPoints);
				updateTraction(trackRecords);
                proximityCheck(cars);
                for (Obstacle obst : obstacles) obst.timestep(track, cars);
				if (debugMode) {
					// Closing the debug window ends the race. The sleep only paces the on-screen
					// display.
					if (!dispFrame.isVisible()) {
						dispFrame.dispose();
						return;
					}
					dispFrame.repaint();
					Thread.sleep(RACE_TIMESTEP);
				}
				world.step(1 / 60f, 6, 2);
			
			} catch (Exception e) {
				// Any failure ends the race. The frames already saved stay available to
				// getRaceData.
				log.log(Level.SEVERE, "Unexpected exception processing race", e);
				return;
			}

            // circuit breaker
            if (step++ > 10000) {
                return;
            }
			
			saveFrame();
		}
	}

	private boolean isLastLap(RaceCar[] cars) {
		for (RaceCar c : cars) {
			if (c.getLap() == laps) {
				return true;
			}
		}
		return false;
	}

	private boolean isRaceOver(RaceCar[] cars) {
		for (RaceCar c : cars) {
			if (c.getLap() > laps) {
				return true;
			}
		}
		return false;
	}

	public byte[] getRaceData() throws IOException {

		// Only the frames saved up to this call are written. The file is JSON compressed with
		// GZIP.
		raceFile.frames = frames.toArray(new Frame[0]);
		raceFile.scale = track.getScale();
		raceFile.checkpoints = track.getCheckpoints().toArray(new CheckPoint[0]);
		System.out.println("Checkpoints: " + raceFile.checkpoints.length);
		ObjectMapper mapper = new ObjectMapper();
		GZIPOutputStream gzos = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			gzos = new GZIPOutputStream(baos);
			mapper.writeValue(gzos, raceFile);
			return baos.toByteArray();
		} finally {
			IOUtils.closeQuietly(gzos);
		}
	}

	private OverlayElement setupLight(int x, int y, String resource) {
		OverlayElement tmp = new OverlayElement(system, null,
				resource, 1f, 1f);
		tmp.setPosition(new Point(x, y));
		graphicsEngine.addElement(tmp);
		return tmp;
	}

	/**
	 * Emits LIGHT_DISPLAY_FRAMES calls to saveFrame; with LERP_AMOUNT 4 that stores 15 frames. The
	 * light is hidden afterwards.
	 */
	public void displayLight(OverlayElement light, boolean go) {
		light.setOpacity(1f);
		for (int i = 0; i < LIGHT_DISPLAY_FRAMES; i++) {
			saveFrame();
			if (go) {
				// The opacity is set after saving, so the first saved frame shows the light at
				// full strength. At i = 30 the opacity is 0.5.
				light.setOpacity(1f - (i / (float)LIGHT_DISPLAY_FRAMES));
			}
		}
		light.setOpacity(0f);
	}

	/**
	 * Rounds positions to one decimal and rotations to two, keeping the saved frames small.
	 */
	private void saveFrame() {
		// Only every LERP_AMOUNT-th frame is saved.

    if (count++ % LERP_AMOUNT != 0) return;

		// Setup decimal foramts to round
		final DecimalFormat radformat = new DecimalFormat("#.##");
        final DecimalFormat posformat = new DecimalFormat("#.#");

		Frame frame = new Frame();
		List<RenderableImpl> renderables = new ArrayList<RenderableImpl>();
		for (Renderable element : graphicsEngine.getElements()) {
			Double rotation = null;
            Point point = null;
			try {
                point = new Point(
                    Double.valueOf(posformat.format(element.getPosition().getX())),
                    Double.valueOf(posformat.format(element.getPosition().getY())));
			} catch (NumberFormatException nfe) {
				// Fall back to a fixed position.
				point = new Point(50,50);
			}

			try {
				rotation = Double.valueOf(radformat.format(element.getRotation().getRadians()));
			} catch (NumberFormatException nfe) {
				// TODO: address the real root cause of NaN in rotation.
				rotation = 0d;
			}
			RenderableImpl renderable = new RenderableImpl(
				renderables.size(), point, rotation,
				element.getImageURL(), element.getOpacity(), track.getScale());

			if (element instanceof RaceCar) {
				renderable.setUsername(((RaceCar) element).getUser());
			}

			renderables.add(renderable);
		}
		frame.renderables = renderables.toArray(new RenderableImpl[0]);
		frames.add(frame);
	}

    private void proximityCheck(RaceCar[] cars) {
        for (RaceCar car : cars) {
            // Cars that are not racing neither receive proximity events nor count as opponents.
            // Obstacles are checked whatever their state.
            if (car.isRacing()) {
                Point carCenter = car.getPosition().move(
                    car.getSize().getWidth() / 2,
                    car.getSize().getHeight() / 2);
                for (RaceCar otherCar : cars) {
                    if (otherCar.isRacing() && otherCar != car) {

                        Point otherCarCenter = otherCar.getPosition().move(
                            otherCar.getSize().getWidth() / 2,
                            otherCar.getSize().getHeight() / 2);

                        // The thresholds are squared distances: 4000 is about 63 pixels and 9000
                        // is about 95. Callbacks fire on every step while in range, and each car
                        // in a pair gets its own call.
                        if (carCenter.getDistanceSquared(otherCarCenter) < CAR_PROXIMITY_THRESHOLD) {
                            car.getListener().onOpponentInProximity(otherCar);
                        }
                    }
                }
                for (Obstacle obst : obstacles) {
                    Point obstCenter = obst.getPosition().move(
                        obst.getSize().getWidth() / 2,
                        obst.getSize().getHeight() / 2);

                    if (carCenter.getDistanceSquared(obstCenter) < OBSTACLE_PROXIMITY_THRESHOLD) {
                        car.getListener().onObstacleInProximity(obst);
                    }
                }
            }
        }
    }

	private void setupRace(RaceCar[] cars, Track track, Map<RaceCar, Integer> checkPoints,
						   Map<RaceCar, Integer> lapCount, Map<RaceCar, Boolean> trackRecords) {
        for (int i = 0; i < cars.length; i++) {
            RaceCar car = cars[i];
			// Car indices wrap modulo the vehicle-name count, so extra cars share pole positions
			// with earlier ones.
			PolePosition pole = track.getPolePositions().get(i % track.getVehicleNames().length);
            
			graphicsEngine.addElement(car);
			car.setPosition(pole.getPosition());
			car.getRotation().rotate(pole.getRotation().getRadians());
			car.setCheckpoint(track.getNearestCheckpoint(car.getPosition()));
			
			checkPoints.put(car, track.getCheckpointIndex(car.getCheckpoint()));
			// The first car's nearest checkpoint defines the starting line for lap counting.
			if (i == 0) {
				startingLine = track.getCheckpointIndex(car.getCheckpoint());
			}
			
			lapCount.put(car, 0);
			car.setLap(0);
			trackRecords.put(car, true);
			
			car.getListener().init(car, track);


            try {
                String resname = "/cars/" + car.getAttributes().getName() + "Object.json";
                InputStream in = system.getResourceAsStream(resname);
                ObjectBodyLoader loader = new ObjectBodyLoader(in);
                in.close();

                car.setCarBody(new CarBody(world, loader,
					new Vec2(((float)pole.getPosition().getX()) / 15F, ((float)pole.getPosition().getY()) / 15F),
					(float)(3.65D * track.getScale()), car.getAttributes()));
            } catch (IOException e) {
                e.printStackTrace();
                // If a car body fails to load, the remaining cars are not set up and no track
                // boundaries are added.
                return;
            }
            
			car.getListener().onRaceStart();
        }
		
		track.addBoundaries(world);
	}

	private void updateMovement(Map<RaceCar, Integer> lapCount, Map<RaceCar, Integer> checkPoints) {

		for (RaceCar car : lapCount.keySet()) {
			
			// Prevent the car from moving
			if (lapCount.get(car) > laps) {
				continue;
			}

			car.getListener().onTimeStep();
			// Recorded race time advances by RACE_TIMESTEP (33) per step, while the car moves by
			// MOVEMENT_TIMESTEP (50).
			addTime(car, RACE_TIMESTEP);
			int previousCheckpoint = track.getCheckpointIndex(car.getCheckpoint());
            car.move(track, MOVEMENT_TIMESTEP, calculateTractionModifier(car));
			int currentCheckpoint = track.getCheckpointIndex(car.getCheckpoint());
			// A lap is counted each time a car leaves the starting checkpoint. Cars begin at lap
			// 0, so the first departure makes it lap 1. With laps = 3, a car finishes when the
			// count reaches 4.
			if (previousCheckpoint != currentCheckpoint && previousCheckpoint == startingLine) {
				int nextLap = lapCount.get(car)+1;
				lapCount.put(car, nextLap);
				car.setLap(nextLap);
				car.setPlace(-1);
				if (nextLap > laps) {
					// Places are handed out in the order cars pass the limit, starting at 1
					// because finished starts at 1.
					car.setPlace(finished);
					car.setRacing(false);
					finished++;
				}
			}
		}
	}

	private void addTime(RaceCar car, long timeStep) {
		long time = 0;
		if (raceTimes.containsKey(car)) {
			time = raceTimes.get(car);
		}
		raceTimes.put(car, time + timeStep);
	}

	public long getRaceTime(RaceCar car) {
		return raceTimes.get(car);
	}

	private void updateTraction(Map<RaceCar, Boolean> trackRecords) {
		for (RaceCar car : trackRecords.keySet()) {
			List<SurfaceContact> contacts = getSurfaceContacts(car);
			double onTrack = 0;
			for (SurfaceContact contact : contacts) {
				if (contact.getSurface().getName().equals("TRACK")) {
					onTrack += contact.getContactPercentage();
				}
			}
			// The TRACK shares are summed. onOffTrack fires once when the sum drops below 0.5 and
			// is re-armed only after the car is back on the track.
			if (onTrack < OFF_TRACK_THRESHOLD) {
				if (trackRecords.get(car)) {
					car.getListener().onOffTrack();
					trackRecords.put(car, false);
				}
			} else {
				trackRecords.put(car, true);
			}
		}
	}

	private boolean isRaceCompleted(Map<RaceCar, Integer> lapCount) {
		for (Map.Entry<RaceCar, Integer> entry : lapCount.entrySet()) {
			// Every car must be past the lap limit. An empty map counts as completed.
			if (entry.getValue() <= laps) {
				return false;
			}
		}

		return true;
	}

	public double calculateTractionModifier(RaceCar car) {
		
		double totalContact = 0;
		double modifier = 0;

		List<SurfaceContact> contacts = getSurfaceContacts(car);
		for (SurfaceContact contact : contacts) {
			totalContact += contact.getContactPercentage();
		}
		for (SurfaceContact contact : contacts) {
			// This is an average weighted by contact share. For example, 0.6 on a surface with
			// modifier 1.0 plus 0.2 on one with 0.5 gives 0.75 × 1.0 + 0.25 × 0.5 = 0.875. With no
			// contacts the loop never runs and the result is 0.
			modifier += (contact.getContactPercentage() / totalContact) * contact.getSurface().getTractionModifier(car);
		}

		return modifier;
	}

	public List<SurfaceContact> getSurfaceContacts(RaceCar car) {

		List<SurfaceContact> contacts = new ArrayList<SurfaceContact>();
		for (Surface surface : surfaces) {
			double contact = getContactPercentage(
				surface.getXOffset(),
				surface.getYOffset(),
				surface.getMask(),
				car);

			if (contact > 0) {
				contacts.add(new SurfaceContact(surface, contact));
			}
		}
		return contacts;
	}

	/**
	 * Returns the fraction of the car's rotated outline box that covers black pixels of a surface
	 * mask. It returns 0 when the car's position point lies outside the mask's bounds.
	 */
	private double getContactPercentage(int xOffset, int yOffset, BufferedImage mask, RaceCar object) {
		
		int carX = object.getPosition().getIntX();
		int carY = object.getPosition().getIntY();

		// Check for overlapping bounding boxes
		if (carX < xOffset || carX > xOffset + mask.getWidth() ||
		    carY < yOffset || carY > yOffset + mask.getHeight()) {
			return 0;
		}
		
		// If there is overlap, check the vertices of the car
		if (xOffset != 0) xOffset -= carX;
		if (yOffset != 0) yOffset -= carY;
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		Fixture fixture = object.getCarBody().getBody().getFixtureList();
		PolygonShape shape = (PolygonShape) fixture.getShape();
		Vec2 pos = object.getCarBody().getBody().getPosition();
		double angle = object.getRotation().getRadians();
		double sin = Math.sin(angle);
		double cos = Math.cos(angle);

		int[] x = new int[shape.m_vertexCount];
		int[] y = new int[shape.m_vertexCount];
		for (int i = 0; i < shape.m_vertexCount; i++) {
			// Vertices are relative to the body's origin; scale them to pixels.
			x[i] = (int)(shape.getVertex(i).x * 15F);
			y[i] = (int)(shape.getVertex(i).y * 15F);
            //This is a rotation
			int xValue = (int)((x[i] * cos) - (y[i] * sin));
			int yValue = (int)((x[i] * sin) + (y[i] * cos));
            // Translate to the body's position in mask coordinates
            x[i] = xOffset + (int)(xValue + (pos.x * 15F));
			y[i] = yOffset + (int)(yValue + (pos.y * 15F));
		}

		for (int i = 0; i < x.length; i++) {
			if (x[i] < minX) {
				minX = x[i];
			}
			if (x[i] > maxX) {
				maxX = x[i];
			}

			if (y[i] < minY) {
				minY = y[i];
			}
			if (y[i] > maxY) {
				maxY = y[i];
			}
		}

		int width = maxX - minX;
		int height = maxY - minY;

		try {
			// Returns an Integer Raster on (minX, minY)
			int[] pixels = mask.getRGB(minX, minY, width, height, null, 0, width);

			int black = 0;
			for (int i = 0; i < pixels.length; i++) {
				if ((pixels[i] & 0xFFFFFF) == 0) {
					black++;
				}
			}
			// This is the share of the bounding box whose pixels are black in RGB; alpha is
			// ignored. For example, 400 black pixels in a 40 by 20 box give 0.5. A zero width or
			// height gives 0/0.0, which is NaN, and getSurfaceContacts drops it because NaN > 0 is
			// false.
			return black / (double) (width * height);
		} catch (ArrayIndexOutOfBoundsException e) {
			return 0;
		}
	}

    public RaceCar getPlayer() {
        return player;
    }

    public void setPlayer(RaceCar player) {
        this.player = player;

        if (player != null) graphicsEngine.togglePanAndScan();
        else graphicsEngine.toggleFullScreen();
    }

    /**
     * Reports car-to-car and car-to-hard-obstacle contacts to the cars' listeners and sets a
     * penalty on wall contact.
     */
    private static class CollisionListener implements ContactListener {

        private final HashSet<RaceCar> eventsFired = new HashSet<RaceCar>();
        private final RaceCar[] cars;
        private final List<Obstacle> obstacles;

        CollisionListener(RaceCar[] cars, List<Obstacle> obstacles) {
            this.cars = cars;
            this.obstacles = obstacles;
        }

        @Override
        public void beginContact(Contact contact) {}

        @Override
        public void endContact(Contact contact) {}

        public void clear() {
            eventsFired.clear();
        }

        @Override
        public void postSolve(Contact contact, ContactImpulse impulse) {
            // Only the first car in the array that touches this contact and has not yet fired
            // handles it.
            for (RaceCar car : cars) {
                if (!eventsFired.contains(car)) {
                    Body carBody = car.getCarBody().getBody();
                    Body otherBody = null;
                    if (carBody == contact.getFixtureA().getBody()) {
                        otherBody = contact.getFixtureB().getBody();
                    } else if (carBody == contact.getFixtureB().getBody()) {
                        otherBody = contact.getFixtureA().getBody();
                    } else {
                        continue;
                    }

                    // A wall contact sets the penalty and ends handling of this contact. It does
                    // not mark the car in eventsFired.
                    if ("Wall".equals(otherBody.getUserData())) {
                        car.setPenalty(120);
                        break;
                    }                

                    // do car test
                    boolean collision = false;
                    for (RaceCar c : cars) {
                        if (c != car) {
                            if (c.getCarBody().getBody() == otherBody) {
                                car.getListener().onCarCollision(c);
                                c.getListener().onCarCollision(car);
                                // Both cars are marked so the same collision is not reported again
                                // from the other car's side in this step.
                                eventsFired.add(car);
                                eventsFired.add(c);
                                collision = true;
                                break;
                            }
                        }
                    }

                    if (collision) break;
                    
                    for (Obstacle obst : obstacles) {
                        if (obst instanceof HardObstacle) {
                            HardObstacle hardObst = (HardObstacle)obst;
                            if (hardObst.getBody() == otherBody) {
                                car.getListener().onObstacleCollision(obst);
                                collision = true;
                                eventsFired.add(car);
                                break;
                            }
                        }
                    }

                    if (collision) break;
                }
            }
        }

        @Override
        public void preSolve(Contact contact, Manifold oldManifold) {}

    };
	
	/**
	 * The short JSON names (rID, URL, opac) are the keys written into the race file.
	 */
	public static class RenderObj {
		@JsonProperty("rID") int rID;
		@JsonProperty("URL") String imageURL;
		@JsonProperty("opac") float opacity;
		@JsonProperty("scale") float scale;
		@JsonIgnore public int getID() { return rID; }
		@JsonIgnore public String getImageURL() { return imageURL; }
		@JsonIgnore public float getOpacity() { return opacity; }
		@JsonIgnore public float getScale() { return scale; }
	}

	public static class Frame {
		@JsonProperty("pos") RenderableImpl[] renderables;
		public RenderableImpl[] getRenderables() { return renderables; }
	}

	public static class RaceFile {
		@JsonProperty("objs") RenderObj[] renderables;
		@JsonProperty("frames") Frame[] frames;
		@JsonProperty("scale") float scale;
		@JsonProperty("checkpoints") CheckPoint[] checkpoints;
		public RenderObj[] getRenderables() { return renderables; }
		public Frame[] getFrames() { return frames; }
		public float getScale() { return scale; }
		public CheckPoint[] getCheckpoints() { return checkpoints; }
	}
}
