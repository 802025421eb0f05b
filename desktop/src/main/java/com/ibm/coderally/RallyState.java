/*
 * Holds one frame of a rally race as up to 120 game objects with a parallel array of proxy
 * objects, and builds each next frame from the previous one. The players constructor lays out the
 * first frame: checkpoints along a randomly chosen route, fuel and spare-tire depots at distinct
 * random spots, and cars at distinct grid positions. It then initialises each player's car logic
 * with this state. The copying constructor, reached through move(), compacts the previous frame's
 * objects, lets each object replace itself, runs extra movement and then car physics. Objects
 * created mid-frame, such as thrown tires and oil spills, are appended at the shared index.
 * getOtherCars and getSameCar return objects, while the other lookups return proxies.
 */
package com.ibm.coderally;

import com.ibm.coderally.objects.Car;
import com.ibm.coderally.objects.CheckPoint;
import com.ibm.coderally.objects.FuelDepot;
import com.ibm.coderally.objects.IRallyObject;
import com.ibm.coderally.objects.OilSpill;
import com.ibm.coderally.objects.ProxyCar;
import com.ibm.coderally.objects.ProxyObject;
import com.ibm.coderally.objects.ProxySpareTire;
import com.ibm.coderally.objects.SpareTire;
import com.ibm.coderally.objects.SpareTireDepot;
import com.ibm.jgfw.IState;
import com.ibm.rally.ICar;
import com.ibm.rally.IObject;
import com.ibm.rally.ISpareTire;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RallyState implements IState, IRallyState {
  private static final long serialVersionUID = 2003L;

  /**
   * Capacity of both arrays after the first frame; the initial layout uses at most 18 checkpoints,
   * 3 fuel depots, 3 tire depots and 22 cars, 46 slots, leaving the rest for objects created
   * during play.
   */
  private static final int MAX_OBJECTS = 120;
  private static final int NUM_FUEL_DEPOT = 3;
  private static final int NUM_SPARE_TIRE_DEPOT = 3;

  /**
   * move() stops producing states once count reaches NUM_FRAMES-1, so a race has 600 states,
   * counts 0 through 599.
   */
  public static final int NUM_FRAMES = 600;
  
  protected static final Point[] FUEL_DEPOT_LOCATIONS = new Point[] {
    new Point(663, 510),
    new Point(260, 144),
    new Point(806,  46),
    new Point( 60, 468),
    new Point(468, 264),
    new Point(877, 296),
    new Point(241, 384),
  };
  protected static final Point[] TIRE_DEPOT_LOCATIONS = new Point[] {
    new Point(262, 39),
    new Point(134, 172),
    new Point(31, 379),
    new Point(375, 346),
    new Point(425, 170),
    new Point(470, 426),
    new Point(817, 521),
    new Point(962, 392),
    new Point(986, 169),
    new Point(667, 65),
    new Point(818, 189),
    new Point(657, 269),
    new Point(749, 383),
    new Point(213, 515),
  };
  /**
   * Route arrays index into these 25 points, so every route value must lie in 0..24.
   */
  protected static final Point[] CHECKPOINT_LOCATIONS = new Point[] {
    new Point(297, 68),
    new Point(449, 131),
    new Point(554, 214),
    new Point(629, 345),
    new Point(714, 458),
    new Point(865, 465),
    new Point(942, 343),
    new Point(935, 184),
    new Point(792, 120),
    new Point(655, 193),
    new Point(539, 309),
    new Point(416, 407),
    new Point(255, 460),
    new Point(111, 399),
    new Point( 79, 254),
    new Point(141, 109),
    new Point(339, 151),
    new Point(472,  57),
    new Point(654,  80),
    new Point(755, 196),
    new Point(719, 368),
    new Point(615, 470),
    new Point(427, 498),
    new Point(325, 391),
    new Point(299, 277),
  };

  /**
   * Raw list of int[]; each array lists CHECKPOINT_LOCATIONS indexes in checkpoint order, and one
   * route is picked at random per race.
   */
  protected static final List routes = new ArrayList();

  public static final Random rand;
  
  static {
    int[] nums;

    // Unassigned slots keep Java's default of 0, so this route starts at location 0, (297, 68);
    // gaps in the later routes likewise mean location 0.
    nums = new int[16]; nums[1]= 1; nums[2]= 2; nums[3]= 3; nums[4]= 4; nums[5]= 5; nums[6]= 6; nums[7]= 7; nums[8]= 8; nums[9]= 9; nums[10]=10; nums[11]=11; nums[12]=12; nums[13]=13; nums[14]=14; nums[15]=15;
    routes.add(nums);
    nums = new int[16]; nums[0]=15; nums[1]=14; nums[2]=13; nums[3]=12; nums[4]=11; nums[5]=10; nums[6]= 9; nums[7]= 8; nums[8]= 7; nums[9]= 6; nums[10]=5; nums[11]=4; nums[12]=3; nums[13]=2; nums[14]=1; 
    routes.add(nums);
    nums = new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 23, 24, 16};
    routes.add(nums);
    nums = new int[] {16, 24, 23, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
    routes.add(nums);
    nums = new int[18]; nums[0]=12; nums[1]=13; nums[2]=14; nums[3]=15;                                     nums[5]= 1; nums[6]= 2; nums[7]= 3; nums[8]=21; nums[9]=22; nums[10]=23; nums[11]=24; nums[12]=16; nums[13]=17; nums[14]=18; nums[15]=9; nums[16]=10; nums[17]=11;
    routes.add(nums);
    nums = new int[18]; nums[0]=11; nums[1]=10; nums[2]= 9; nums[3]=18; nums[4]=17; nums[5]=16; nums[6]=24; nums[7]=23; nums[8]=22; nums[9]=21; nums[10]= 3; nums[11]= 2; nums[12]= 1;                     nums[14]=15; nums[15]=14; nums[16]=13; nums[17]=12;
    routes.add(nums);
    nums = new int[14]; nums[0]=17; nums[1]=18; nums[2]= 8; nums[3]= 7; nums[4]= 6; nums[5]= 5; nums[6]= 4; nums[7]=21; nums[8]=22; nums[9]=12; nums[10]=13; nums[11]=14; nums[12]=15; 
    routes.add(nums);
    nums = new int[14];              nums[1]=15; nums[2]=14; nums[3]=13; nums[4]=12; nums[5]=22; nums[6]=21; nums[7]= 4; nums[8]= 5; nums[9]= 6; nums[10]=7; nums[11]=8; nums[12]=18; nums[13]=17; 
    routes.add(nums);
    nums = new int[16]; nums[1]= 1; nums[2]= 2; nums[3]= 9; nums[4]= 8; nums[5]= 7; nums[6]= 6; nums[7]= 5; nums[8]= 4; nums[9]= 3; nums[10]=10; nums[11]=11; nums[12]=12; nums[13]=13; nums[14]=14; nums[15]=15; 
    routes.add(nums);
    nums = new int[16]; nums[0]=15; nums[1]=14; nums[2]=13; nums[3]=12; nums[4]=11; nums[5]=10; nums[6]= 3; nums[7]= 4; nums[8]= 5; nums[9]= 6; nums[10]=7; nums[11]=8; nums[12]=9; nums[13]=2; nums[14]=1; 
    routes.add(nums);
    
    // One generator, seeded from the clock, is shared by every state and by getRandomInts, so
    // layouts differ between runs.
    rand = new Random();
    rand.setSeed(System.currentTimeMillis());
  }

  /**
   * objects and proxy are parallel: proxy[i] wraps objects[i], and the same proxy instances are
   * carried from frame to frame and only retargeted with _setImpl.
   */
  public IRallyObject[] objects;
  protected ProxyObject[] proxy;
  /**
   * Next free slot for appended objects; it stays 0 in the first constructor and equals the number
   * of surviving objects after the copy loop in the later one.
   */
  protected int index = 0;
  /**
   * Frame number: 0 for the first frame, one more than the previous state for each copy.
   */
  protected int count = 0;
  /**
   * Chosen once at random in 0..359 and copied unchanged into every later frame.
   */
  public int smokeHeading = 0;
  
  //****************************
  // used for the first frame...
  //****************************
  public RallyState(RallyPlayer[] players) {
    smokeHeading = rand.nextInt(360);

    // decide on the ground objects...
    objects = new IRallyObject[MAX_OBJECTS];
    int objectIndex = 0;

    // decide on the check points...
    int size = routes.size();
    // The chosen route's length sets how many checkpoints exist; each CheckPoint receives its
    // position i in the sequence and the total.
    int route = rand.nextInt(size);
    int[] nums = (int[])routes.get(route);
    size = nums.length;
    for(int i=0; i<size; i++) {
      CheckPoint cp = new CheckPoint(i, size, rand.nextInt(CheckPoint.MAX_COUNT));
      cp.setPosition(CHECKPOINT_LOCATIONS[nums[i]].x, CHECKPOINT_LOCATIONS[nums[i]].y);
      objects[objectIndex++] = cp;
    }

    // decide on the fuel depots...
    nums = getRandomInts(NUM_FUEL_DEPOT, FUEL_DEPOT_LOCATIONS.length);
    // getRandomInts gives 3 distinct indexes out of 7 locations, so no two fuel depots share a
    // spot; tire depots below draw 3 of 14 the same way.
    for(int i=0; i<NUM_FUEL_DEPOT; i++) {
      FuelDepot fd = new FuelDepot(rand.nextInt(FuelDepot.MAX_COUNT));
      fd.setPosition(FUEL_DEPOT_LOCATIONS[nums[i]].x,  FUEL_DEPOT_LOCATIONS[nums[i]].y);
      objects[objectIndex++] = fd;
    }

    // decide on the spare tire depots...
    nums = getRandomInts(NUM_SPARE_TIRE_DEPOT, TIRE_DEPOT_LOCATIONS.length);
    for(int i=0; i<NUM_SPARE_TIRE_DEPOT; i++) {
      SpareTireDepot std = new SpareTireDepot(rand.nextInt(SpareTireDepot.MAX_COUNT));
      std.setPosition(TIRE_DEPOT_LOCATIONS[nums[i]].x,  TIRE_DEPOT_LOCATIONS[nums[i]].y);
      objects[objectIndex++] = std;
    }
    
    // Cars fill a contiguous block starting here, which the init loop at the end relies on to find
    // each player's car.
    int playerStart = objectIndex;

    // decide on the car objects...
    size = players.length;
    // Draws distinct grid cells out of 22, so players.length must be at most 22; beyond that
    // getRandomInts returns null and indexing placements throws.
    int[] placements = getRandomInts(size, 22);
    for(int i=0; i<size; i++) {
      Car car = new Car(players[i]);
      car.setHeading(rand.nextInt(360)); // initial random heading!
      // Cell p becomes the even number 2p laid out nine per row with 100-pixel spacing: p = 5
      // gives 10, column 1 row 1, position (205, 180); p = 21 gives 42, column 6 row 4, position
      // (705, 480).
      car.setPosition(105+(((placements[i]*2)%9)*100), 80+((placements[i]*2)/9)*100);
      objects[objectIndex++] = car;
    }

    // create the Proxy version of this state...
    proxy = new ProxyObject[objectIndex];
    for(int i=0; i<objectIndex; i++) {
      // Cars get a ProxyCar so the cast in getCarProxy succeeds for any car slot.
      if(objects[i] instanceof Car) proxy[i] = new ProxyCar();
      else                          proxy[i] = new ProxyObject();
      proxy[i]._setImpl(objects[i]);
    }
    
    // initialize all the car objects...
    for(int i=0; i<size; i++) {
      // Runs only after every object and proxy exists, so a logic's init can already query this
      // state for checkpoints, depots and other cars.
      ICarLogic logic = players[i].getCarLogic();
      logic.init((Car)objects[playerStart+i], this);
    }
  }
  
  //********************
  // all the other frames
  //********************
  public RallyState(RallyState state) {
    objects = new IRallyObject[MAX_OBJECTS];
    proxy = new ProxyObject[MAX_OBJECTS];
    count = state.count + 1;
    smokeHeading = state.smokeHeading;

    // copy objects from previous state...
    for(int i=0; i<MAX_OBJECTS; i++) {
      // Copies non-null slots downward in their original order, closing gaps left by objects
      // dropped last frame; each proxy moves with its object.
      if(state.objects[i] != null) {
        objects[index] = state.objects[i];
        proxy[index] = state.proxy[i];
        index++;
      }
    }

    // move each object one at a time, this is so that the cars can see where the 
    // other cars WILL be after the move. otherwise one car can move into an area
    // blocked by a car that has yet to move.
    for(int i=0; i<MAX_OBJECTS; i++) {
      // moveObject returns the object that takes this slot, and a null result leaves the slot
      // empty so the next frame's copy drops it; objects appended during this pass land above i,
      // so the loop still reaches them.
      if(objects[i] != null) objects[i] = objects[i].moveObject(this);
      // Retargets the existing proxy so proxies handed out earlier reflect the updated object.
      if(objects[i] != null) proxy[i]._setImpl(objects[i]);
    } 

    // move all objects that need extra movement...
    for(int i=0; i<MAX_OBJECTS; i++) {
      // This pass starts only after every object has taken its moveObject step, so move sees all
      // new positions.
      if(objects[i] != null) objects[i].move(this);
    } 

    // handle car physics
    for(int i=0; i<MAX_OBJECTS; i++) {
      // Physics runs only for Car slots and only after both movement passes.
      if(objects[i] != null && objects[i] instanceof Car) ((Car)objects[i]).physics();
    } 
  }

  /**
   * Appends a SpareTire owned by the thrower, with its ProxySpareTire, at index.
   */
  public void throwTire(Car owner, double x, double y, int heading, double power) {
    SpareTire st = new SpareTire(owner, power, heading);
    st.setPosition(x, y);
    st.advance(); // this makes sure the tire gets out side the boundary of the car...
    
    ProxySpareTire pst = new ProxySpareTire();
    pst._setImpl(st);
    proxy[index] = pst;
    objects[index] = st;
    index++;
  }

  public void oilSpill(double x, double y) {
    // Spills are added only while index is 84 or less, leaving slots 85 to 119 free; a later spill
    // is silently dropped.
    if(index > 84) return;
    OilSpill os = new OilSpill();
    os.setPosition(x, y);
    objects[index] = os;
    proxy[index] = new ProxyObject();
    proxy[index]._setImpl(os);
    index++;
  }
  
  public IState move() {
    // Returning null ends the race; at count 599 no further state is built.
    if(count == NUM_FRAMES-1) return null;
    return new RallyState(this);
  }
  
  /**
   * Returns the real objects, not proxies; cars are matched with Car.equals, so the result depends
   * on how Car defines equality.
   */
  public List getOtherCars(Car car) {
    List list = new ArrayList();
    for(int i=0; i<MAX_OBJECTS; i++) {
      if(objects[i] != null && objects[i] instanceof Car && !objects[i].equals(car)) {
        list.add(objects[i]);
      }
    }
    return list;
  }
  
  /**
   * Same filter as getOtherCars but collects the proxy at each matching slot.
   */
  public List getOtherCarsProxy(Car car) {
    List list = new ArrayList();
    for(int i=0; i<MAX_OBJECTS; i++) {
      if(objects[i] != null && objects[i] instanceof Car && !objects[i].equals(car)) {
        list.add(proxy[i]);
      }
    }
    return list;
  }
  
  /**
   * Returns null when no car in this frame equals car.
   */
  public ProxyCar getCarProxy(Car car) {
    for(int i=0; i<MAX_OBJECTS; i++) {
      if(objects[i] != null && objects[i] instanceof Car && objects[i].equals(car)) {
        return (ProxyCar)proxy[i];
      }
    }
    return null;
  }
  
  public Car getSameCar(Car car) {
    for(int i=0; i<MAX_OBJECTS; i++) {
      if(objects[i] != null && objects[i] instanceof Car && objects[i].equals(car)) {
        return (Car)objects[i];
      }
    }
    return null;
  }
  
  /**
   * Each of these four lookups scans all slots and returns proxies in slot order, or an empty
   * array when none match.
   */
  public IObject[] getFuelDepots() {
    List list = new ArrayList();
    for(int i=0; i<MAX_OBJECTS; i++) {
      if(objects[i] != null && objects[i] instanceof FuelDepot) {
        list.add(proxy[i]);
      }
    }
    IObject[] objs = new IObject[list.size()];
    list.toArray(objs);
    return objs;
  }

  public IObject[] getCheckpoints() {
    List list = new ArrayList();
    for(int i=0; i<MAX_OBJECTS; i++) {
      if(objects[i] != null && objects[i] instanceof CheckPoint) {
        list.add(proxy[i]);
      }
    }
    IObject[] objs = new IObject[list.size()];
    list.toArray(objs);
    return objs;
  }
  
  public IObject[] getSpareTireDepots() {
    List list = new ArrayList();
    for(int i=0; i<MAX_OBJECTS; i++) {
      if(objects[i] != null && objects[i] instanceof SpareTireDepot) {
        list.add(proxy[i]);
      }
    }
    IObject[] objs = new IObject[list.size()];
    list.toArray(objs);
    return objs;
  }

  public ISpareTire[] getSpareTires() {
    List list = new ArrayList();
    for(int i=0; i<MAX_OBJECTS; i++) {
      if(objects[i] != null && objects[i] instanceof SpareTire) {
        list.add(proxy[i]);
      }
    }
    ISpareTire[] objs = new ISpareTire[list.size()];
    list.toArray(objs);
    return objs;
  }

  public int getCount() {
    return count;
  }
  
  /**
   * Rejection sampling: draws values below max and retries any already taken, so num must not
   * exceed max, and num > max returns null rather than looping forever. Example: num 3, max 7
   * might draw 4, 4, 0, 6, discarding the second 4 to give {4, 0, 6}.
   */
  protected static int[] getRandomInts(int num, int max) {
    if(num > max) return null;

    // pick distinct random numbers below max
    int[] ran = new int[num];
    for(int i=0; i<num; ) {
      int n = rand.nextInt(max);
      boolean used = false;
      for(int j=0; !used && j<i; j++) {
        if(ran[j] == n) used = true;
      }
      if(!used) ran[i++] = n;
    }
    
    return ran;
  }

  /**
   * Scores in slot order; compaction keeps relative order, so cars stay in player order, and
   * instanceof is false for empty slots.
   */
  public int[] getCurrentPoints() {
    int carCount = 0;
    int size = objects.length;
    for(int i=0; i<size; i++)
      if(objects[i] instanceof ICar) carCount++;

    int[] points = new int[carCount];
    carCount=0;
    for(int i=0; i<size; i++) {
      if(objects[i] instanceof ICar) {
        ICar car = (ICar)objects[i];
        points[carCount++] = car.getPoints();
      }
    }
	return points;
  }
  
  public int[] getPoints() {
    int carCount = 0;
    int size = objects.length;
    for(int i=0; i<size; i++)
      if(objects[i] instanceof ICar) carCount++;

    int[] points = new int[carCount];
    carCount=0;
    for(int i=0; i<size; i++) {
      if(objects[i] instanceof ICar) {
        ICar car = (ICar)objects[i];
        // Adds a tenth of remaining fuel, rounded down by integer division: 40 points with 95 fuel
        // gives 49.
        points[carCount++] = car.getPoints() + (car.getFuel()/10);
      }
    }
	return points;
  }
  
  public String toString() {
    return new StringBuffer("RallyState ").append(count).toString();
  }
}
