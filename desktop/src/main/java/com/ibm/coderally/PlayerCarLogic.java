package com.ibm.coderally;

import com.ibm.jgfw.util.SecureClassLoader;
import com.ibm.jgfw.util.ThreadTimer;
import com.ibm.jgfw.util.TimeoutException;
import com.ibm.jgfw.util.Trace;
import com.ibm.rally.Car;

import java.net.InetAddress;

/**
 * jGridware implementation of the CarLogic class. This class is not 
 * intended to be part of the API.
 */
public class PlayerCarLogic implements ICarLogic {
	/** For serialization. */
	private static final long serialVersionUID = 310L;
	
	// CONSTANTS
	/** Max length of time to allow player code to execute a property request, in milliseconds. */
	private static final int PROPERTY_TIMEOUT = 200;
	/** Max length of time to allow player code to execute its initialization, in milliseconds. */
	private static final int INIT_TIMEOUT = 1000;
	/** Max length of time to allow player code to execute a move, in milliseconds. */
	private static final int MOVE_TIMEOUT = 500;
	
	/** Loads and instantiates the player's car class from the given directory; throws if it cannot. */
	public PlayerCarLogic(String dir, String className) {
		try {
			this.dir = dir;
			
			SecureClassLoader scl = new SecureClassLoader(getClass().getClassLoader(), dir);

			// load and instantiate class
			Class cla = scl.loadClass(className);
			car = (Car) cla.newInstance();
		}
		catch (Exception e) {
			throw new IllegalArgumentException("Error loading Car from " + dir, e);
		}
	}
	
	protected Car car;
	private boolean outOfMatch = false;	// indicates if this car is being timed out
	protected int lastMoveTime = -1;
	
	private boolean isEligable = true;
	private String dir;
	private String number;
	
	public boolean isEligable() {
		return isEligable;
	}
	
	/**
	 * Returns the name of the machine on which the code is running or "unknown".
	 */
	protected String getHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e) {
			return "unknown";
		}
	}
	
	
	public String getNumber() {
		if (number == null) {
			String s = "";
			int i=-1, retval = -1, len;
			
			// look at end of dir for number
			len = dir.length();
			for (i=Math.max(len-2, 0); i<len; i++) {
				if (Character.isDigit(dir.charAt(i))) s += dir.charAt(i);
			}
			try {retval = Integer.parseInt(s);}
			catch (Exception e) {} 
			
			// look in hostname for number
			if (retval == -1) {
				String hostname = getHostname();
				s = "";
				
				// collect all digits of hostname
				if (hostname != null) {
					len = hostname.length();
					for (i=0; i<len; i++) {
						if (Character.isDigit(hostname.charAt(i))) s += hostname.charAt(i);
					}
				}
				try {retval = Integer.parseInt(s);}
				catch (Exception e) {} 
			}
			
			// make up number
			if (retval == -1) {retval = car.hashCode();}
			
			try {	// this is just in case retval ends up being bizarre
				// validate retval and convert to a string
				if (retval < 0) retval = Math.abs(retval);
				if (retval > 99) retval = retval % 100;
				if (retval < 10) number = "0" + retval;
				else number = retval + "";
			}
			catch (Exception e) {
				number = "00";
			}
		}
		return number;
	}

	public byte getColor() {
		if (outOfMatch) return -1;
		else {
			try {
				return ((Byte) invoke(METHOD_COLOR, PROPERTY_TIMEOUT, null)).byteValue();
			}
			catch (Exception e) {
				// no color available, fall back to default
			}
			return CAR_BLUE;	// bizarre car
		}
	}	

	protected static final String[] methodNames = {"getColor()", "initialize()", "move()"};
	protected static final byte METHOD_COLOR = 0;
	protected static final byte METHOD_INIT = 1;
	protected static final byte METHOD_MOVE = 2;

	/** Runs the given player method under a timeout; a timeout takes the car out of the match. */
	private Object invoke(final byte method, int timeout, final com.ibm.coderally.objects.Car objCar) {
		final Object[] result = new Object[1];
		Runnable runnable = new Runnable() {
			public void run() {
				switch(method) {
					case METHOD_COLOR: 
						result[0] = new Byte(car.getColor());
						break;
					case METHOD_INIT:
						car.initialize(); 
						break; 
					case METHOD_MOVE:
						car.move(lastMoveTime, objCar.getHasHitWall(), objCar.getHitCar(), objCar.getHitSpareTire());
						break;
				}
			}
		};

		try {
			lastMoveTime = (int) ThreadTimer.runThread(runnable, timeout);
		}
		catch (TimeoutException e) {
			outOfMatch = true;
		}
		catch (Exception e) {
			Trace.trace((byte) 4, "Error invoke()ing method: " + methodNames[method], e); 
		}
		return result[0];
	}
	
	public void init(com.ibm.coderally.objects.Car objCar, IRallyState state) {
		car._implInit(state, objCar);
		outOfMatch = false;
		invoke(METHOD_INIT, INIT_TIMEOUT, null);
	}

	public void move(final com.ibm.coderally.objects.Car objCar, IRallyState state) {
		car._implInit(state, objCar);
		if (outOfMatch) return;
		else {
			invoke(METHOD_MOVE, MOVE_TIMEOUT, objCar);
		}
	}

	public String toString() {
		return "Logic[" + dir + "]";
	}
}
