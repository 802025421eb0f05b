/*
 * Runs one car race on a track inside a jbox2d physics world and records it as a sequence of
 * render frames. The caller builds the race, may call setupObstacles and setPlayer, and then calls
 * runRace. runRace places the cars, shows the start lights, and then loops frame by frame: it
 * moves cars, counts laps, updates traction, fires listener events and steps the physics world.
 * Every Nth frame it saves a snapshot through saveFrame. Saved frames are appended to
 * deferredFrames under frameLock and backed by a temporary file, so other threads can wait with
 * utilBlockCurrThreadUntilNewFrame and read with getLatestFrames while the race runs. After the
 * loop, status, end type and per-car times are readable, getRaceData packs everything into gzipped
 * JSON, and disposeResources and disposeImages release the file and the images.
 */
package com.ibm.coderally.track;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.api.CarListener;
import com.ibm.coderally.api.CodeRallyOptions;
import com.ibm.coderally.api.internal.CarListenerRemoteAI;
import com.ibm.coderally.api.internal.WrappedCarListener;
import com.ibm.coderally.api.internal.WrappedProfiledCarListener;
import com.ibm.coderally.entity.Entity;
import com.ibm.coderally.entity.RaceImageContainer;
import com.ibm.coderally.entity.cars.CarBody;
import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.entity.obstacle.HardObstacle;
import com.ibm.coderally.entity.obstacle.Obstacle;
import com.ibm.coderally.entity.obstacle.ObstacleFactory;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rectangle;
import com.ibm.coderally.graphics.DeferredRenderFactory;
import com.ibm.coderally.graphics.DeferredRenderImpl;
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
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.jbox2d.callbacks.ContactImpulse;
import org.jbox2d.callbacks.ContactListener;
import org.jbox2d.collision.Manifold;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.contacts.Contact;

public class Race implements RaceImageContainer {

  public static final String copyrightStatement = "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\n"
      + "COMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\n"
      + "conditions in the IBM International License Agreement for non warranted IBM\n"
      + "software (ILA).\n" + "\n" + "Code Rally\n" + "\n"
      + "(c) Copyright IBM Corporation 2012, 2014.\n" + "\n"
      + "U.S. Government Users Restricted Rights:  Use, duplication or disclosure"
      + "restricted by GSA ADP Schedule Contract with IBM Corp.\n"
      + "From the ILA for non warranted IBM software:\n" + "\n"
      + "SOURCE COMPONENTS AND SAMPLE MATERIALS\n" + "\n"
      + "The Program may include some components in source code form (\"Source\n"
      + "Components\") and other materials identified as Sample Materials. Licensee\n"
      + "may copy and modify Source Components and Sample Materials for internal use\n"
      + "only provided such use is within the limits of the license rights under this\n"
      + "Agreement, provided however that Licensee may not alter or delete any\n"
      + "copyright information or notices contained in the Source Components or Sample\n"
      + "Materials. IBM provides the Source Components and Sample Materials without\n"
      + "obligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\n"
      + "EXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\n"
      + "NON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\n"
      + "AND FITNESS FOR A PARTICULAR PURPOSE.\n" + "\n"
      + "PROHIBITED USES\n" + "\n"
      + "Licensee may not use or authorize others to use the Program or any part of\n"
      + "the Program, alone or in combination with other products, in support of any\n"
      + "of the following High Risk Activities: design, construction, control, or\n"
      + "maintenance of nuclear facilities, mass transit systems, air traffic control\n"
      + "systems, weapons systems, or aircraft navigation or communications, or any\n"
      + "other activity where program failure could give rise to a material threat of\n"
      + "death or serious personal injury.\n";

  private final static Logger log = Logger.getLogger("coderally");
  /**
   * Number of frames each start light stays up, set in the constructor from the engine frame time.
   */
  private final int LIGHT_DISPLAY_FRAMES;
  /**
   * Minimum share of a car's footprint that must lie on surfaces named TRACK for updateTraction to
   * treat the car as on track.
   */
  private static final double OFF_TRACK_THRESHOLD = 0.50;

  /**
   * Both thresholds are compared with squared distances between centres, so 4000 is roughly a 63
   * pixel radius and 9000 roughly 95 pixels.
   */
  private static final int CAR_PROXIMITY_THRESHOLD = 4000;
  private static final int OBSTACLE_PROXIMITY_THRESHOLD = 9000;
  private RaceCar player;

  private final int laps;
  private final Track track;
  private final List<Obstacle> obstacles = new ArrayList<Obstacle>();
  private final World world;
  /**
   * Guards deferredFrames; saveFrame notifies on it, and the frame readers and the waiter
   * synchronize on it.
   */
  private final Object frameLock = new Object();
  /**
   * Append-only list of recorded frames; a reader's startFrame is an index into it.
   */
  private final List<DeferredFrame> deferredFrames = new ArrayList<DeferredFrame>();
  private final RaceFile raceFile;
  /**
   * Next finishing place to hand out: the first car past the last lap gets 1, the next 2, and so
   * on.
   */
  private int finished = 1;
  private final FileSystem system;
  /**
   * Starts as a copy of the track's surfaces, so obstacle surfaces added in setupObstacles don't
   * change the track's own list.
   */
  private final List<Surface> surfaces;
  /**
   * Checkpoint index of the first car's starting position; in updateMovement, a car moving off
   * this checkpoint counts as a lap.
   */
  private int startingLine;
  /**
   * Per-car race clock in milliseconds, built up by addTime each frame; every access synchronizes
   * on the map itself.
   */
  private final Map<RaceCar, Long> raceTimes = new HashMap<RaceCar, Long>();

  private GraphicsEngine graphicsEngine;
  private List<RenderObj> renderObjsList;

  public enum RaceEndType {
    HAS_NOT_ENDED, NORMAL, ERROR, TIMEOUT
  }

  /**
   * Written inside synchronized(this) in runRace and read through the synchronized getters, so
   * other threads can poll race progress.
   */
  private boolean statusRaceOver = false;
  private boolean statusRaceStarted = false;
  private RaceEndType statusRaceEndType = RaceEndType.HAS_NOT_ENDED;

  private final CodeRallyOptions options;

  private DeferredRenderFactory deferredRenderFactory;
  private File randomAccessFile;

  /**
   * Damage total (900) at which a car is destroyed; saveFrame also uses it as the 100 percent mark
   * for the damage it reports.
   */
  private static final long VEHICLE_DESTROYED_AMOUNT = 100 * 9;

  /**
   * The value -1 means no id has been set, and printOut then prints without a prefix.
   */
  private int raceId = -1;

  /**
   * A race with the default options: a 33 ms frame, 50 ms car movement and 33 ms on the race clock
   * per frame, every 4th frame recorded.
   */
  public Race(FileSystem system, Track track, int laps) {
    this(system, track, laps, new CodeRallyOptions());
  }

  /**
   * The track's image size fixes the graphics engine size, and the options fix both frame timing
   * and how often frames are recorded.
   */
  public Race(FileSystem system, Track track, int laps, CodeRallyOptions options) {
    this.track = track;
    this.laps = laps;
    this.system = system;
    // Only this copy is extended with obstacle surfaces, so the track's own list is left as it
    // was.
    this.surfaces = new ArrayList<Surface>(track.getSurfaces());
    raceFile = new RaceFile();
    raceFile.checkpoints = track.getCheckpoints().toArray(new CheckPoint[0]);

    raceFile.engineFrameTimeInMsecs = options.getEngineFrameTimeInMsecs();
    raceFile.videoStreamEveryNthFrame = options.getVideoStreamEveryNthFrame();

    this.options = options;

    // The engine canvas is one pixel taller than the track image.
    graphicsEngine = new GraphicsEngine(track.getImage().getWidth(),
        track.getImage().getHeight() + 1);
    try {
      // The deferred render factory stores frame data in a uniquely named temporary file, which is
      // removed on JVM exit or by disposeResources. If creating it fails, the error is only
      // printed and deferredRenderFactory stays null.
      randomAccessFile = File.createTempFile("coderally",
          UUID.randomUUID().toString());
      deferredRenderFactory = new DeferredRenderFactory(randomAccessFile);
      randomAccessFile.deleteOnExit();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // One second's worth of frames, for example 1000 / 33 = 30 frames with a 33 ms frame.
    LIGHT_DISPLAY_FRAMES = (int) (1000 / options.getEngineFrameTimeInMsecs()) * 1;

    // Zero gravity suits a top-down view; doSleep lets jbox2d stop simulating bodies that have
    // come to rest.
    Vec2 gravity = new Vec2(0.0f, 0.0f);
    boolean doSleep = true;
    this.world = new World(gravity, doSleep);

  }

  /**
   * Places up to num obstacle groups, each in a different obstacle area of the track. It uses the
   * track's Random, so a seeded track gives the same layout each time. Nothing happens if the
   * track defines no obstacle types.
   */
  public void setupObstacles(final int num) {
    if (track.getObstacleTypes().size() > 0) {
      ObstacleFactory factory = new ObstacleFactory(track);
      Random r = track.getRandom();
      ArrayList<Rectangle> obstacleAreas = new ArrayList<Rectangle>(
          track.getObstacleAreas());
      // Shuffles the areas by swapping each slot with a random slot, so the first num areas taken
      // below are a random choice.
      for (int i = 0; i < obstacleAreas.size(); i++) {
        int index = r.nextInt(obstacleAreas.size());
        Rectangle swap = obstacleAreas.get(i);
        obstacleAreas.set(i, obstacleAreas.get(index));
        obstacleAreas.set(index, swap);
      }
      // If num is larger than the number of areas, only as many obstacles as there are areas are
      // placed.
      for (int i = 0; i < Math.min(num, obstacleAreas.size()); i++) {
        Point point = obstacleAreas.get(i).getRandomPoint(r);
        // The random point is shifted by 25 in x and y before it is used as the obstacle's
        // position.
        Obstacle[] obs = factory.getRandomObstacle(world, new Vec2((float) point.getX() + 25.0f,
            (float) point.getY() + 25.0f), r);
        // Obstacles that carry a surface join the surface list, so they affect traction and
        // contact checks like the track surfaces do.
        for (Obstacle o : obs) {
          Surface s = o.getSurface();
          if (s != null) {
            surfaces.add(s);
          }
        }
        obstacles.addAll(Arrays.asList(obs));
      }
    }
  }

  private boolean debugMode = false;

  public void toggleDebugMode() {
    this.debugMode = !this.debugMode;
  }

  /**
   * Tells only remote-AI agents wrapped in a WrappedCarListener that the race is over. Each call
   * is caught, so one failing agent doesn't stop the others from being told.
   */
  private static void informListenersOfRaceEnd(RaceCar[] cars) {
    for (RaceCar car : cars) {
      if (car.getListener() instanceof WrappedCarListener) {
        final CarListener innerListener = ((WrappedCarListener) car.getListener()).getListener();
        if (innerListener instanceof CarListenerRemoteAI) {
          try {
            final CarListenerRemoteAI remote = (CarListenerRemoteAI) innerListener;
            remote.informAgentRaceOver();
          } catch (Throwable t) {
            t.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * For each profiled listener that wraps a remote AI, prints the total time spent in that
   * listener, truncated to whole seconds.
   */
  private void outputTimeSpentInAgents(final RaceCar[] cars) {
    for (RaceCar car : cars) {
      if (car.getListener() instanceof WrappedProfiledCarListener) {
        WrappedProfiledCarListener wpc = (WrappedProfiledCarListener) car.getListener();
        if ((wpc.getListener() != null) && (wpc.getListener() instanceof CarListenerRemoteAI)) {
          long timeInNanos = wpc.getTotalTimeInNanosSpentInListenerTime();
          printOut("Agent time spent in listener, for car " + car.getUser() + ": "
              + TimeUnit.SECONDS.convert(timeInNanos, TimeUnit.NANOSECONDS)
              + " seconds.");
        }
      }
    }
  }

  /**
   * Remote AIs get the full car list and the obstacle list before anything else. After that, every
   * car's listener is initialised and told the race started, in car order.
   */
  private static void informListenersOfRaceStart(RaceCar[] cars, List<Obstacle> obstacles, Track track) {
    for (RaceCar car : cars) {
      if (car.getListener() instanceof WrappedCarListener) {
        final CarListener innerListener = ((WrappedCarListener) car.getListener()).getListener();
        if (innerListener instanceof CarListenerRemoteAI) {
          final CarListenerRemoteAI remote = (CarListenerRemoteAI) innerListener;
          remote.setRaceCarList(cars);
          remote.setObstacles(obstacles);
        }
      }
    }
    for (int i = 0; i < cars.length; i++) {
      RaceCar car = cars[i];
      // Each car is guarded on its own, so an exception in one listener's init or onRaceStart
      // leaves the other cars' setup untouched.
      try {
        CarListener cl = car.getListener();
        cl.init(car, track);
        cl.onRaceStart();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  /**
   * Blocks the calling thread for the whole race. Setup, start lights and every frame run here,
   * and the status fields only change after the loop has ended.
   */
  public void runRace(RaceCar... cars) {
    printOut("Race running with: " + options.getEngineFrameTimeInMsecs() + " "
        + options.getMovementTimestep() + " " + options.getVideoStreamEveryNthFrame());
    printOut("Is race running in real time: " + options.isRunRaceInRealTime());
    printOut("Participating AIs:");
    for (RaceCar c : cars) {
      CarListener cl = c.getListener();
      if (cl instanceof WrappedCarListener) {
        cl = ((WrappedCarListener) cl).getListener();
      }
      printOut("  " + c.getUser() + ") " + (cl == null ? "no AI" : cl.getClass()) + " " + c.getAI().toString()
          + " " + ToStringBuilder.reflectionToString(c.getAttributes()));
    }
    // Graphics elements are added in a set order: track, obstacles, cars (in setupRace), start
    // lights, then the small status lights. renderObjs below takes its rID values from this order.
    this.graphicsEngine.addElement(this.track);
    for (Obstacle o : this.obstacles) {
      this.graphicsEngine.addElement(o);
    }
    Map<RaceCar, List<Integer>> lastCarVelocities = new HashMap<RaceCar, List<Integer>>();
    Map<RaceCar, Integer> lapsComplete = new HashMap<RaceCar, Integer>();
    Map<RaceCar, Integer> startingCheckpoint = new HashMap<RaceCar, Integer>();
    Map<RaceCar, Boolean> onTrack = new HashMap<RaceCar, Boolean>();

    setupRace(cars, track, lapsComplete, startingCheckpoint, onTrack);

    // Created after setupRace because it needs each car's physics body, which setupRace creates.
    CollisionListener listener = new CollisionListener(cars, obstacles);
    this.world.setContactListener(listener);

    informListenersOfRaceStart(cars, obstacles, track);

    // Setup the lights
    int x = track.getImage().getWidth() / 2;
    int y = track.getImage().getHeight() / 2;

    OverlayElement redLight = setupLight(x, y, "/ui/red_light.png");
    OverlayElement yellowLight = setupLight(x, y, "/ui/yellow_light.png");
    OverlayElement greenLight = setupLight(x, y, "/ui/green_light.png");

    // The small status lights sit in the top-left corner, each positioned at half its own image
    // size so that the whole image is visible.
    OverlayElement lastLapLight = new OverlayElement(system, new Point(0, 0),
        "/ui/yellow_light_small.png", 1, 1);
    lastLapLight.setPosition(new Point(lastLapLight.getImage().getWidth() / 2, lastLapLight
        .getImage().getHeight() / 2));
    OverlayElement raceOverLight = new OverlayElement(system, new Point(0, 0),
        "/ui/red_light_small.png", 1, 1);
    raceOverLight.setPosition(new Point(raceOverLight.getImage().getWidth() / 2, raceOverLight
        .getImage().getHeight() / 2));
    OverlayElement lapLight = new OverlayElement(system, new Point(0, 0),
        "/ui/green_light_small.png", 1, 1);
    lapLight.setPosition(new Point(lapLight.getImage().getWidth() / 2, lapLight.getImage().getHeight() / 2));
    this.graphicsEngine.addElement(lastLapLight, lapLight, raceOverLight);

    List<Renderable> renders = new ArrayList<Renderable>(this.graphicsEngine.getElements());
    List<RenderObj> renderObjs = new ArrayList<RenderObj>();
    // Builds the static description of each renderable: its image, opacity, id and scale. Cars
    // keep scale 1, other entities use their own scale divided by the track scale, and everything
    // else uses 1 / track scale.
    for (int i = 0; i < renders.size(); i++) {
      RenderObj r = new RenderObj();
      Renderable re = renders.get(i);

      r.imageURL = re.getImageURL();
      r.opacity = re.getOpacity();
      r.rID = i;
      r.scale = 1 / track.getScale();
      if (re instanceof RaceCar) {
        r.scale = 1;
      } else if (re instanceof Entity) {
        r.scale = ((Entity) re).getScale() / track.getScale();
      }
      renderObjs.add(r);
    }
    this.renderObjsList = renderObjs;

    // Every renderable must already be registered at this point, because later frames refer to
    // them by these rIDs.
    raceFile.renderables = renderObjs.toArray(new RenderObj[0]);

    TestFrame testFrame = debugMode ? new TestFrame(track, this.graphicsEngine) : null;

    lastLapLight.setOpacity(0);
    raceOverLight.setOpacity(0);
    lapLight.setOpacity(0);
    yellowLight.setOpacity(0);
    greenLight.setOpacity(0);

    // Each displayLight call records its own frames before the loop starts, red then yellow, then
    // green fading out. The start sequence is therefore part of the recording but not part of the
    // race clock.
    displayLight(redLight, false);
    displayLight(yellowLight, false);
    displayLight(greenLight, true);

    // this should be done before all iterations
    synchronized (this) {
      statusRaceStarted = true;
    }

    int frame = 0;

    final long nanoStart = System.nanoTime();
    final long FRAME_IN_NANO_SECS = TimeUnit.NANOSECONDS.convert(
        options.getEngineFrameTimeInMsecs(), TimeUnit.MILLISECONDS);
    final boolean RUN_RACE_IN_REAL_TIME = options.isRunRaceInRealTime();

    // The loop ends when every car is either destroyed or past the last lap, or earlier on an
    // error, a timeout or a closed debug window.
    while (!isRaceCompleted(lapsComplete)) {
      try {
        // Picks which small status light shows: red once the race is over for the lights, yellow
        // while any car is on its last lap, green otherwise.
        if (isRaceOver(cars, laps)) {
          raceOverLight.setOpacity(1);
          lastLapLight.setOpacity(0);
          lapLight.setOpacity(0);
        } else if (isLastLap(cars)) {
          lastLapLight.setOpacity(1);
          lapLight.setOpacity(0);
          raceOverLight.setOpacity(0);
        } else {
          lapLight.setOpacity(1);
          lastLapLight.setOpacity(0);
          raceOverLight.setOpacity(0);
        }

        // Clears per-frame collision bookkeeping, so each car can trigger at most one car or
        // obstacle collision event during the coming world.step.
        listener.clear();
        updateMovement(lapsComplete, startingCheckpoint);
        updateTraction(onTrack);
        proximityCheck(cars);
        for (Obstacle o : this.obstacles) {
          o.timestep(this.track, cars);
        }
        // Speeds are sampled every frame, but stalls are only judged every 30th frame after frame
        // 60.
        detectStalledVehicles(cars, lastCarVelocities, (frame > 60 && frame % 30 == 0));
        checkVehiclesDestroyed(cars);

        // update the debug display
        if (debugMode) {
          // When the debug window has been closed, runRace returns here at once, so the
          // end-of-race steps below (agent notification, final times and status flags) are not
          // run.
          if (!testFrame.isVisible()) {
            testFrame.dispose();
            return;
          }
          testFrame.repaint();
          Thread.sleep(options.getEngineFrameTimeInMsecs());
        }
        // Iteration counts passed to the jbox2d solver; postSolve in CollisionListener is called
        // from inside this step.
        final int velocityIterations = 6;
        final int positionIterations = 2;
        world.step(options.getEngineTimeStepInSecs(), velocityIterations, positionIterations);
      } catch (Throwable e) {
        statusRaceEndType = RaceEndType.ERROR;
        e.printStackTrace();
        log.log(Level.SEVERE, "Unexpected exception processing race", e);
        break;
      }
      frame++;
      // check the totaltime
      if ((System.nanoTime() - nanoStart) >= options.getMaxRaceTimeInNanos()) {
        statusRaceEndType = RaceEndType.TIMEOUT;
        break;
      }
      // check the frames
      if ((!RUN_RACE_IN_REAL_TIME) && (frame > 54000)) {
        statusRaceEndType = RaceEndType.TIMEOUT;
        break;
      }
      // Recorded after frame has been incremented, so with every 4th frame recorded, frames 4, 8,
      // 12 and so on are saved.
      if ((frame % options.getVideoStreamEveryNthFrame()) == 0) {
        saveFrame();
      }
      // Paces the loop against an absolute schedule instead of sleeping a fixed amount, so time
      // lost in one frame is made up in later ones. For example, frame 10 at 33 ms should be
      // reached 330 ms after the start; if only 300 ms have passed, the loop sleeps 30 ms plus the
      // nanosecond remainder.
      if (RUN_RACE_IN_REAL_TIME) {
        // wait for the real time pass
        final long currTime = System.nanoTime();
        final long shouldBeAt = (FRAME_IN_NANO_SECS * frame) + nanoStart;
        if (shouldBeAt > currTime) {
          final long waitTime = shouldBeAt - currTime;
          long waitTimeInMsecs = TimeUnit.MILLISECONDS.convert(waitTime, TimeUnit.NANOSECONDS);
          long waitTimeNanoRemainder = waitTime
              - TimeUnit.NANOSECONDS.convert(waitTimeInMsecs, TimeUnit.MILLISECONDS);
          if (waitTimeInMsecs < 0)
            waitTimeInMsecs = 0;
          if (waitTimeNanoRemainder < 0)
            waitTimeNanoRemainder = 0;
          try {
            Thread.sleep(waitTimeInMsecs, (int) waitTimeNanoRemainder);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
      // Prints the average frame rate every 500 frames.
      if ((frame % 500) == 0) {
        final long elapsedMsecs = TimeUnit.MILLISECONDS.convert(System.nanoTime() - nanoStart,
            TimeUnit.NANOSECONDS);
        printOut("frames per second: " + (frame / (elapsedMsecs / 1000.0))
            + " Total frames: " + frame);
      }
    }
    printOut("Total race time in seconds: "
        + TimeUnit.SECONDS.convert(System.nanoTime() - nanoStart, TimeUnit.NANOSECONDS));

    // inform agents the race is over
    informListenersOfRaceEnd(cars);
    // output how much time was spent in the agent
    outputTimeSpentInAgents(cars);

    // shove in a last lap time for all cars who were destroyed
    for (RaceCar rc : cars) {
      if (rc.isDestroyed()) {
        raceTimes.put(rc, TimeUnit.MILLISECONDS.convert(options.getMaxRaceTimeInNanos(),
            TimeUnit.NANOSECONDS));
      }
    }

    // The end type is finalised and statusRaceOver raised together under the same lock, so a
    // thread that sees the race over also sees its end type.
    synchronized (this) {
      if (statusRaceEndType == RaceEndType.HAS_NOT_ENDED) {
        statusRaceEndType = RaceEndType.NORMAL;
      }
      statusRaceOver = true;
    }
  }

  /**
   * True while any car's lap counter equals the configured number of laps; used only to pick the
   * status light.
   */
  private boolean isLastLap(RaceCar[] cars) {
    for (RaceCar car : cars) {
      if (car.getLap() == laps) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when every car is destroyed or any car has gone past totalLaps. It only drives the status
   * light; the loop condition is isRaceCompleted.
   */
  private static boolean isRaceOver(RaceCar[] cars, int totalLaps) {
    boolean areAllVehiclesDestroyed = true;
    for (RaceCar car : cars) {
      if (!car.isDestroyed()) {
        // race is not over
        areAllVehiclesDestroyed = false;
        break;
      }
    }
    if (areAllVehiclesDestroyed) {
      return true;
    }

    for (RaceCar car : cars) {
      if (car.getLap() > totalLaps) {
        return true;
      }
    }
    return false;
  }

  /**
   * Marks a car destroyed the first frame its damage reaches 900 and notifies its listener once.
   * From then on, every frame forces full brake and no throttle.
   */
  private static void checkVehiclesDestroyed(RaceCar[] cars) {
    for (RaceCar rc : cars) {
      if ((!rc.isDestroyed()) && (rc.getDamage() >= VEHICLE_DESTROYED_AMOUNT)) {
        rc.setVehicleDestroyed(true);
        rc.getListener().onVehicleDestruction();
      }
      if (rc.isDestroyed()) {
        // force the brakes and accel
        rc.setBrakePercent(100);
        rc.setAccelerationPercent(0);
      }
    }
  }

  /**
   * Builds the complete recording: every frame read back from the deferred store, plus the track
   * scale and checkpoints. It serializes raceFile with Jackson through a gzip stream into memory.
   * If the render factory has been closed, the frame list is empty.
   */
  public byte[] getRaceData() throws IOException {
    raceFile.frames = getLatestFrames(0, -1).toArray(new Frame[0]);
    raceFile.scale = track.getScale();
    raceFile.checkpoints = track.getCheckpoints().toArray(new CheckPoint[0]);

    ObjectMapper mapper = new ObjectMapper();
    GZIPOutputStream stream = null;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      stream = new GZIPOutputStream(baos);
      mapper.writeValue(stream, raceFile);

      return baos.toByteArray();
    } finally {
      // closeQuietly swallows any error from closing, and the stream is closed even if
      // serialization throws.
      IOUtils.closeQuietly(stream);
    }
  }

  /**
   * Creates the light overlay, centres it on (x, y) and registers it with the graphics engine, so
   * it appears in recorded frames and in the renderObjs list.
   */
  private OverlayElement setupLight(int x, int y, String lightType) {
    OverlayElement light = new OverlayElement(system, null, lightType, 1, 1);
    light.setPosition(new Point(x, y));
    this.graphicsEngine.addElement(light);
    return light;
  }

  /**
   * Shows a light for LIGHT_DISPLAY_FRAMES frames without advancing physics. For example, with 30
   * frames and every 4th recorded, frames 0, 4, ..., 28 are saved, which makes 8 frames. With fade
   * on, opacity drops from 1 by 1/30 per frame; the light ends hidden either way.
   */
  public void displayLight(OverlayElement light, boolean fade) {
    light.setOpacity(1);
    for (int i = 0; i < LIGHT_DISPLAY_FRAMES; i++) {
      if ((i % options.getVideoStreamEveryNthFrame()) == 0) {
        saveFrame();
      }
      if (fade) {
        light.setOpacity(1.0f - ((float) i / (float) LIGHT_DISPLAY_FRAMES));
      }
    }
    light.setOpacity(0);
  }

  /**
   * Takes a snapshot of every graphics element into a DeferredFrame and appends it for readers.
   * Positions are rounded to one decimal and rotations to two decimals to keep the recording
   * small.
   */
  private void saveFrame() {
    final DecimalFormat rotationFormat = new DecimalFormat("#.##");
    final DecimalFormat positionFormat = new DecimalFormat("#.#");

    DeferredFrame frame = new DeferredFrame();
    final List<DeferredRenderImpl> eles = new ArrayList<DeferredRenderImpl>();
    for (Renderable r : graphicsEngine.getElements()) {
      Point p = null;
      Double rot = null;
      try {
        p = new Point(Double.valueOf(positionFormat.format(r.getPosition().getX())),
            Double.valueOf(positionFormat.format(r.getPosition().getY())));
      } catch (NumberFormatException e) {
        p = new Point(50, 50);
      }
      try {
        rot = Double.valueOf(rotationFormat.format(r.getRotation().getRadians()));
      } catch (NumberFormatException e) {
        rot = 0.0d;
      }
      // The id is the number of elements kept so far in this frame.
      RenderableImpl ri = new RenderableImpl(eles.size(), p, rot,
          r.getImageURL(), r.getOpacity(), track.getScale());
      if (r instanceof RaceCar) {
        RaceCar rc = (RaceCar) r;
        // Reports remaining health as a percentage of 900: damage 450 gives 100 - 50 = 50. Damage
        // of 900 or more is pinned to 0, and no damage to 100.
        int dmg = 100 - (int) (100 * (double) rc.getDamage() / VEHICLE_DESTROYED_AMOUNT);
        if (rc.getDamage() >= VEHICLE_DESTROYED_AMOUNT) {
          dmg = 0;
        } else if (rc.getDamage() == 0) {
          dmg = 100;
        }
        ri.setDamage(dmg);
        ri.setUsername(rc.getUser());
      } else {
        ri.setDamage(-1); // damage should not apply
      }
      // Elements for which the factory returns null are left out of the frame.
      DeferredRenderImpl dri = this.deferredRenderFactory.createDeferredRenderImpl(ri);
      if (dri != null) {
        eles.add(dri);
      }
    }
    frame.renderables = eles.toArray(new DeferredRenderImpl[0]);
    // Adds the frame and wakes one waiting thread in utilBlockCurrThreadUntilNewFrame.
    synchronized (frameLock) {
      deferredFrames.add(frame);
      frameLock.notify();
    }
  }

  /**
   * Returns once at least one new frame has been saved or the race is over. The 1 second timed
   * wait makes the loop recheck statusRaceOver, which is set without notifying frameLock.
   */
  public void utilBlockCurrThreadUntilNewFrame() {
    synchronized (frameLock) {
      int currFrameSize = deferredFrames.size();
      while ((deferredFrames.size() == currFrameSize) && !statusRaceOver) {
        try {
          frameLock.wait(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * True when a frame exists at index startFrame, meaning the caller has frames it has not read
   * yet.
   */
  public boolean isExistMoreFrames(int startFrame) {
    synchronized (frameLock) {
      return startFrame < deferredFrames.size();
    }
  }

  /**
   * Returns recorded frames from startFrame on, at most maxFramesToRetrieve of them, or all of
   * them when it is -1. For example, with 10 frames, startFrame 4 and max 3, frames 4 to 6 are
   * returned. An empty list comes back if startFrame is at or past the end or the store has been
   * closed.
   */
  public List<Frame> getLatestFrames(int startFrame, int maxFramesToRetrieve) {
    final List<DeferredFrame> dfl = new ArrayList<DeferredFrame>();
    final List<Frame> result;
    synchronized (frameLock) {
      if (this.deferredRenderFactory.isClosed()) {
        return Collections.emptyList();
      }
      if (deferredFrames.size() <= startFrame) {
        // there are no more frames to retrive
        return Collections.emptyList();
      }
      result = new ArrayList<Frame>(deferredFrames.size() - startFrame + 1);
      int subListEnd = deferredFrames.size();
      if (maxFramesToRetrieve != -1) {
        subListEnd = Math.min(deferredFrames.size(), startFrame + maxFramesToRetrieve);
      }
      dfl.addAll(deferredFrames.subList(startFrame, subListEnd));
    }

    // Release the lock before hitting disk. Conversion to RenderableImpl is expensive
    for (DeferredFrame df : dfl) {
      RenderableImpl rs[] = new RenderableImpl[df.renderables.length];
      for (int x = 0; x < rs.length; x++) {
        rs[x] = df.renderables[x].getRenderableImpl(this.deferredRenderFactory);
      }
      Frame f = new Frame();
      f.renderables = rs;
      result.add(f);
    }
    return result;
  }

  /**
   * For each racing car, notifies its listener of every other racing car and every obstacle whose
   * centre lies within the threshold of its own centre. A pair of cars close together therefore
   * fires once in each direction per frame.
   */
  private void proximityCheck(RaceCar[] cars) {
    for (RaceCar car : cars) {
      if (car.isRacing()) {
        final Point center = car.getPosition().move(car.getSize().getWidth() / 2,
            car.getSize().getHeight() / 2);
        // check other racecars
        for (RaceCar r : cars) {
          if (!(r.isRacing() && (r != car))) {
            continue;
          }
          final Point other = r.getPosition().move(r.getSize().getWidth() / 2,
              r.getSize().getHeight() / 2);
          double dist = center.getDistanceSquared(other);
          if (dist < CAR_PROXIMITY_THRESHOLD) {
            car.getListener().onOpponentInProximity(r);
          }
        }
        // check the obstacles
        for (Obstacle o : obstacles) {
          final Point other = o.getPosition().move(o.getSize().getWidth() / 2,
              o.getSize().getHeight() / 2);
          double dist = center.getDistanceSquared(other);
          if (dist < OBSTACLE_PROXIMITY_THRESHOLD) {
            car.getListener().onObstacleInProximity(o);
          }
        }
      }
    }
  }

  /**
   * Puts each car on a pole position, points it at its nearest checkpoint, resets its lap counts
   * and track state, and builds its physics body from the JSON shape file named after the car.
   * Walls are added to the world last.
   */
  private void setupRace(RaceCar[] cars, Track track, Map<RaceCar, Integer> lapsComplete,
      Map<RaceCar, Integer> startingCheckpoint, Map<RaceCar, Boolean> onTrack) {
    printOut("setupRace - Track: '" + track.getName() + "' Number of pole positions:"
        + track.getPolePositions().size());
    ObjectBodyLoader loader = null;
    for (int i = 0; i < cars.length; i++) {
      RaceCar car = cars[i];
      // Pole positions are reused by taking the index modulo the number of poles, so extra cars
      // share poles.
      PolePosition pole = track.getPolePositions().get(
          i % track.getPolePositions().size());
      graphicsEngine.addElement(car);
      car.setPosition(pole.getPosition());
      car.getRotation().rotate(pole.getRotation().getRadians());
      car.setCheckpoint(track.getNearestCheckpoint(car.getPosition()));
      startingCheckpoint.put(car, track.getCheckpointIndex(car.getCheckpoint()));
      // Only the first car's checkpoint decides the line that counts laps for all cars.
      if (i == 0) {
        startingLine = track.getCheckpointIndex(car.getCheckpoint());
      }
      lapsComplete.put(car, 0);
      car.setLap(0);
      onTrack.put(car, true);
      String location = "/cars/" + car.getAttributes().getName() + "Object.json";
      try (InputStream in = system.getResourceAsStream(location)) {
        loader = new ObjectBodyLoader(in);
      } catch (IOException e) {
        e.printStackTrace();
        return;
      }
      // The pole position is divided by 15 to get the body's position in world units;
      // getContactPercentage multiplies by 15 to go back.
      CarBody cb = new CarBody(this.world, loader, new Vec2(
          (float) pole.getPosition().getX() / 15.0f, (float) pole.getPosition().getY() / 15.0f),
          (float) (3.65 * track.getScale()), car.getAttributes());
      car.setCarBody(cb);
    }
    track.addBoundaries(this.world);
  }

  /**
   * Keeps, for each racing car that is not destroyed, a sliding window of the last 120 speed
   * samples, truncated to int. When checkForStalls is set, a full window averaging 5 or less fires
   * onStalled. The window is then emptied, so the same car needs another 120 frames before it can
   * be judged stalled again.
   */
  private static void detectStalledVehicles(RaceCar[] cars,
      Map<RaceCar, List<Integer>> lastCarVelocities, boolean checkForStalls) {
    for (RaceCar car : cars) {
      if (!car.isRacing() || car.isDestroyed()) {
        continue;
      }
      List<Integer> velocities = lastCarVelocities.get(car);
      if (velocities == null) {
        velocities = new ArrayList<Integer>();
        lastCarVelocities.put(car, velocities);
      }
      float speed = car.getVelocity().abs().normalize();
      velocities.add((int) speed);
      while (velocities.size() > (60 * 2)) {
        velocities.remove(0);
      }
    }
    if (checkForStalls) {
      for (Map.Entry<RaceCar, List<Integer>> e : lastCarVelocities.entrySet()) {
        RaceCar car = e.getKey();
        if (!car.isRacing() || car.isDestroyed()) {
          continue;
        }
        int velSum = 0;
        List<Integer> lastVels = e.getValue();
        if (lastVels.size() >= (60 * 2)) {
          for (Integer i : lastVels) {
            velSum += i;
          }
          final int avgVelocity = velSum / lastVels.size();
          if (avgVelocity <= 5) {
            lastVels.clear();
            car.getListener().onStalled();
            System.out.println("* " + car.getAgentId() + " is stalled. " + avgVelocity);
          }
        }
      }
    }
  }

  /**
   * For each car with laps left, lets the AI act, adds one frame to its race clock and moves it. A
   * lap is counted when the car's checkpoint changes away from the starting line. For example,
   * with 3 laps, the fourth such change makes lap 4, which is greater than 3, so the car gets the
   * next place and stops racing.
   */
  private void updateMovement(Map<RaceCar, Integer> lapsComplete,
      Map<RaceCar, Integer> startingCheckpoint) {
    for (RaceCar car : lapsComplete.keySet()) {
      if (lapsComplete.get(car) <= laps) { // racer is still racing
        car.getListener().onTimeStep();
        addTime(car, options.getUserFacingClockPerFrameInMsecs());
        int prevIndex = track.getCheckpointIndex(car.getCheckpoint());
        car.move(track, options.getMovementTimestep(), calculateTractionModifier(car));
        int index = track.getCheckpointIndex(car.getCheckpoint());
        if (prevIndex != index && prevIndex == startingLine) {
          int lap = lapsComplete.get(car) + 1;
          lapsComplete.put(car, lap);
          car.setLap(lap);
          // The place is reset to -1 on every lap change and only set for real when the car
          // finishes; getRaceTime relies on this.
          car.setPlace(-1);
          if (lap > laps) {
            car.setPlace(finished);
            car.setRacing(false);
            finished++;
          }
        }
      }
    }
  }

  /**
   * Adds time to the car's running total; a car with no entry starts from 0.
   */
  private void addTime(RaceCar car, long time) {
    long oldTime = 0l;
    synchronized (this.raceTimes) {
      if ((this.raceTimes.containsKey(car))) {
        oldTime = this.raceTimes.get(car);
      }
      this.raceTimes.put(car, oldTime + time);
    }
  }

  /**
   * Returns a snapshot copy, so callers can iterate it while the race thread keeps updating the
   * totals.
   */
  public Map<RaceCar, Long> getRaceTimes() {
    final Map<RaceCar, Long> result = new HashMap<RaceCar, Long>();
    synchronized (this.raceTimes) {
      for (Map.Entry<RaceCar, Long> me : this.raceTimes.entrySet()) {
        result.put(me.getKey(), me.getValue());
      }
    }
    return result;
  }

  public RaceEndType getStatusRaceEndType() {
    return statusRaceEndType;
  }

  /**
   * A car with a place other than -1 gets its recorded time; any other car gets the maximum race
   * time in milliseconds.
   */
  public long getRaceTime(RaceCar car) {
    if (car.getPlace() != -1) {
      synchronized (this.raceTimes) {
        return this.raceTimes.get(car);
      }
    }
    return TimeUnit.MILLISECONDS.convert(options.getMaxRaceTimeInNanos(), TimeUnit.NANOSECONDS);
  }

  /**
   * Sums each car's contact share over surfaces named TRACK and compares it with
   * OFF_TRACK_THRESHOLD. The onOffTrack and onOnTrack events fire only when the state changes; for
   * example, 0.4 contact after being on track fires onOffTrack once.
   */
  private void updateTraction(Map<RaceCar, Boolean> onTrack) {
    for (RaceCar car : onTrack.keySet()) {
      List<SurfaceContact> surfaces = getSurfaceContacts(car);
      // compute track contact percentage
      double trackContact = 0;
      for (SurfaceContact surface : surfaces) {
        if (surface.getSurface().getName().equals("TRACK")) {
          trackContact += surface.getContactPercentage();
        }
      }
      if (trackContact < OFF_TRACK_THRESHOLD) {
        if (onTrack.get(car)) {
          car.getListener().onOffTrack();
          onTrack.put(car, false);
        }
        continue;
      }
      // car is on track. notify listener if it was off track
      final Boolean onTrackCar = onTrack.get(car);
      if ((onTrackCar != null) && (!onTrackCar)) {
        car.getListener().onOnTrack();
      }
      onTrack.put(car, true);
    }
  }

  /**
   * True when every car is destroyed or has completed more than the configured laps; an empty map
   * counts as completed.
   */
  private boolean isRaceCompleted(Map<RaceCar, Integer> lapsComplete) {
    for (Map.Entry<RaceCar, Integer> e : lapsComplete.entrySet()) {
      if (e.getKey().isDestroyed() || (e.getValue() > laps)) {
        continue;
      }
      return false;
    }
    return true;
  }

  /**
   * Weights each touched surface's traction modifier by its share of the total contact. For
   * example, track at 0.6 with modifier 1.0 and another surface at 0.4 with 0.5 gives 0.6 + 0.2 =
   * 0.8. With no contacts the result is 0.
   */
  public double calculateTractionModifier(RaceCar car) {
    double mod = 0;
    double total = 0;
    List<SurfaceContact> surfaces = getSurfaceContacts(car);
    for (SurfaceContact surface : surfaces) {
      total += surface.getContactPercentage();
    }
    for (SurfaceContact surface : surfaces) {
      mod += (surface.getContactPercentage() / total) * surface.getSurface().getTractionModifier(car);
    }
    return mod;
  }

  /**
   * Lists every surface the car overlaps, with the fraction of its footprint's bounding box
   * covered; surfaces with zero coverage are left out.
   */
  public List<SurfaceContact> getSurfaceContacts(RaceCar car) {
    List<SurfaceContact> ret = new ArrayList<SurfaceContact>();
    for (Surface surf : surfaces) {
      double pct = getContactPercentage(surf.getXOffset(), surf.getYOffset(),
          surf.getMask(), car);
      if (pct > 0) {
        ret.add(new SurfaceContact(surf, pct));
      }
    }
    return ret;
  }

  /**
   * Returns 0 when the car's position lies outside the mask's rectangle. Otherwise it rotates the
   * physics body's polygon vertices by the car's rotation and scales them back to pixels by 15. It
   * then reads the mask over the polygon's bounding box and returns the share of pixels whose RGB
   * is black, with alpha ignored.
   */
  private double getContactPercentage(int xOffset, int yOffset, BufferedImage mask, RaceCar car) {
    int carX = car.getPosition().getIntX();
    int carY = car.getPosition().getIntY();
    if ((carX < xOffset) || (carX > (xOffset + mask.getWidth()))) {
      return 0d;
    }
    if ((carY < yOffset) || (carY > (yOffset + mask.getHeight()))) {
      return 0d;
    }
    // Nonzero offsets are changed to the offset minus the car's position before being added to the
    // vertex positions.
    if (xOffset != 0) {
      xOffset -= carX;
    }
    if (yOffset != 0) {
      yOffset -= carY;
    }
    PolygonShape r = (PolygonShape) car.getCarBody().getBody().getFixtureList().getShape();
    Vec2 p = car.getCarBody().getBody().getPosition();
    double rad = car.getRotation().getRadians();
    double sinAngle = Math.sin(rad);
    double cosAngle = Math.cos(rad);
    int[] xPoints = new int[r.m_vertexCount];
    int[] yPoints = new int[r.m_vertexCount];
    for (int i = 0; i < r.m_vertexCount; i++) {
      xPoints[i] = (int) (r.getVertex(i).x * 15.0f);
      yPoints[i] = (int) (r.getVertex(i).y * 15.0f);
      // Standard 2D rotation of the vertex about the body origin, then translation by the body's
      // position in pixels.
      int cx = (int) ((cosAngle * xPoints[i]) - (yPoints[i] * sinAngle));
      int cy = (int) ((sinAngle * xPoints[i]) + (yPoints[i] * cosAngle));
      xPoints[i] = xOffset + (int) (cx + (p.x * 15.0f));
      yPoints[i] = yOffset + (int) (cy + (p.y * 15.0f));
    }
    int minY = Integer.MAX_VALUE;
    int minX = Integer.MAX_VALUE;
    int maxY = Integer.MIN_VALUE;
    int maxX = Integer.MIN_VALUE;
    for (int i = 0; i < xPoints.length; i++) {
      if (xPoints[i] < minX) {
        minX = xPoints[i];
      }
      if (xPoints[i] > maxX) {
        maxX = xPoints[i];
      }
      if (yPoints[i] < minY) {
        minY = yPoints[i];
      }
      if (yPoints[i] > maxY) {
        maxY = yPoints[i];
      }
    }
    int width = (maxX - minX);
    int height = (maxY - minY);
    int[] rgb;
    int contactPixels;
    try {
      // A bounding box that reaches outside the mask makes getRGB throw, and that case is reported
      // as no contact.
      rgb = mask.getRGB(minX, minY, width, height, null, 0, width);
      contactPixels = 0;
      for (int i = 0; i < rgb.length; i++) {
        if ((rgb[i] & 0x00FFFFFF) == 0) {
          contactPixels++;
        }
      }
    } catch (ArrayIndexOutOfBoundsException aioobe) {
      return 0d;
    }
    return (double) contactPixels / (width * height);
  }

  public void setRaceId(int raceId) {
    this.raceId = raceId;
  }

  /**
   * Prefixes output with the race id, once one has been set, so logs of parallel races can be told
   * apart.
   */
  private void printOut(String str) {
    if (this.raceId != -1) {
      System.out.println("[" + this.raceId + "] " + str);
    } else {
      System.out.println(str);
    }
  }

  public RaceCar getPlayer() {
    return player;
  }

  /**
   * A non-null player switches the graphics engine to pan-and-scan, and null switches it back to
   * full screen.
   */
  public void setPlayer(RaceCar player) {
    this.player = player;
    if (player != null) {
      this.graphicsEngine.togglePanAndScan();
    } else {
      this.graphicsEngine.toggleFullScreen();
    }
  }

  /**
   * Root object written by getRaceData. The JSON names come from the field annotations, and the
   * frame timing and recording interval come from the options given to the constructor.
   */
  public static class RaceFile {

    @JsonProperty("objs")
    RenderObj[] renderables;
    @JsonProperty("frames")
    Frame[] frames;
    @JsonProperty("scale")
    float scale;
    @JsonProperty("checkpoints")
    CheckPoint[] checkpoints;
    @JsonProperty("engineFrameTimeInMsecs")
    long engineFrameTimeInMsecs;
    @JsonProperty("videoStreamEveryNthFrame")
    int videoStreamEveryNthFrame;

    public long getEngineFrameTimeInMsecs() {
      return this.engineFrameTimeInMsecs;
    }

    public int getVideoStreamEveryNthFrame() {
      return this.videoStreamEveryNthFrame;
    }

    public RenderObj[] getRenderables() {
      return renderables;
    }

    public Frame[] getFrames() {
      return frames;
    }

    public float getScale() {
      return scale;
    }

    public CheckPoint[] getCheckpoints() {
      return checkpoints;
    }

    public void setRenderables(RenderObj[] renderables) {
      this.renderables = renderables;
    }

    public void setFrames(Frame[] frames) {
      this.frames = frames;
    }

    public void setScale(float scale) {
      this.scale = scale;
    }

    public void setCheckpoints(CheckPoint[] checkpoints) {
      this.checkpoints = checkpoints;
    }

    public void setEngineFrameTimeInMsecs(long engineFrameTimeInMsecs) {
      this.engineFrameTimeInMsecs = engineFrameTimeInMsecs;
    }

    public void setVideoStreamEveryNthFrame(int videoStreamEveryNthFrame) {
      this.videoStreamEveryNthFrame = videoStreamEveryNthFrame;
    }
  }

  /**
   * A recorded frame whose elements are handles into the deferred store; getLatestFrames turns
   * each one into a Frame.
   */
  public static class DeferredFrame {

    @JsonProperty("pos")
    DeferredRenderImpl[] renderables;

    public DeferredRenderImpl[] getRenderables() {
      return renderables;
    }
  }

  /**
   * A frame with its elements loaded, serialized under the same "pos" key as DeferredFrame.
   */
  public static class Frame {

    @JsonProperty("pos")
    RenderableImpl[] renderables;

    public RenderableImpl[] getRenderables() {
      return renderables;
    }
  }

  /**
   * Static description of one renderable, shared by all frames; rID is its index in the element
   * order captured in runRace.
   */
  public static class RenderObj {

    @JsonProperty("rID")
    int rID;
    @JsonProperty("URL")
    String imageURL;
    @JsonProperty("opac")
    float opacity;
    @JsonProperty("scale")
    float scale;

    @JsonIgnore
    public int getID() {
      return this.rID;
    }

    @JsonIgnore
    public String getImageURL() {
      return this.imageURL;
    }

    @JsonIgnore
    public float getOpacity() {
      return this.opacity;
    }

    @JsonIgnore
    public float getScale() {
      return this.scale;
    }
  }

  /**
   * Turns jbox2d post-solve callbacks into damage, penalties and listener events. eventsFired
   * limits each car to one car or obstacle collision event between calls to clear, which runRace
   * makes once per frame.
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
    public void beginContact(Contact contact) {
    }

    @Override
    public void endContact(Contact contact) {
    }

    public void clear() {
      eventsFired.clear();
    }

    @Override
    public void postSolve(Contact contact, ContactImpulse impulse) {
      // A contact may involve at most one of the cars as seen from this loop, since each branch
      // below returns; contacts that don't touch a car are ignored.
      for (RaceCar car : this.cars) {
        if (eventsFired.contains(car)) {
          continue;
        }
        Body body = car.getCarBody().getBody();
        Body other;
        if (body == contact.getFixtureA().getBody()) {
          other = contact.getFixtureB().getBody();
        } else if (body == contact.getFixtureB().getBody()) {
          other = contact.getFixtureA().getBody();
        } else {
          continue;
        }
        // bounds of the map
        if ("Wall".equals(other.getUserData())) {
          car.setPenalty(120);
          car.setDamage(car.getDamage() + 1);
          return;
        }
        // check if its another vehicle
        for (RaceCar otherCar : cars) {
          if ((otherCar != car) && (otherCar.getCarBody().getBody() == other)) {
            // both cars should have their damage imparted
            car.setDamage(car.getDamage() + 1);
            otherCar.setDamage(otherCar.getDamage() + 1);
            // collision between two car entities
            car.getListener().onCarCollision(otherCar);
            otherCar.getListener().onCarCollision(car);
            eventsFired.add(car);
            eventsFired.add(otherCar);
            return;
          }
        }

        // check if its an obstacle/body
        for (Obstacle o : obstacles) {
          if ((o instanceof HardObstacle) && (((HardObstacle) o).getBody() == other)) {
            car.getListener().onObstacleCollision(o);
            eventsFired.add(car);
            car.setDamage(car.getDamage() + 1);
            return;
          }
        }
      }
    }

    @Override
    public void preSolve(Contact contact, Manifold oldManifold) {
    }
  }

  /**
   * These getters synchronize on this, matching the writes in runRace, so polling threads see
   * current values.
   */
  public boolean isStatusRaceOver() {
    synchronized (this) {
      return statusRaceOver;
    }
  }

  public boolean isStatusRaceStarted() {
    synchronized (this) {
      return statusRaceStarted;
    }
  }

  public List<RenderObj> getRenderObjsList() {
    return renderObjsList;
  }

  /**
   * Returns a fixed-size list backed by the checkpoint array in raceFile.
   */
  public List<CheckPoint> getCheckPointList() {
    return Arrays.asList(this.raceFile.getCheckpoints());
  }

  public Track getTrack() {
    return this.track;
  }

  /**
   * Closes the deferred store and deletes its temporary file, ignoring any error. Afterwards
   * getLatestFrames returns empty lists, so getRaceData yields no frames.
   */
  public void disposeResources() {
    try {
      deferredRenderFactory.close();
      randomAccessFile.delete();
    } catch (Throwable t) {
      // ignore
    }
  }

  /**
   * Releases images held by the player, obstacles, frames already loaded into raceFile, cars with
   * recorded times and the graphics engine. The engine reference is set to null, so a second call
   * skips it.
   */
  @Override
  public void disposeImages() {
    if (this.player != null) {
      this.player.disposeImages();
    }
    if (this.obstacles != null) {
      for (Obstacle o : this.obstacles) {
        o.disposeImages();
      }
    }
    if ((raceFile != null) && (raceFile.getFrames() != null)) {
      for (Frame f : raceFile.getFrames()) {
        if (f.getRenderables() != null) {
          for (RenderableImpl ri : f.getRenderables()) {
            ri.disposeImages();
          }
        }
      }
    }
    if (this.raceTimes != null) {
      final Set<RaceCar> s = this.raceTimes.keySet();
      for (final RaceCar rc : s) {
        rc.disposeImages();
      }
    }
    if (this.graphicsEngine != null) {
      this.graphicsEngine.disposeImages();
      this.graphicsEngine = null;
    }
  }

  public CodeRallyOptions getOptions() {
    return options;
  }

}
