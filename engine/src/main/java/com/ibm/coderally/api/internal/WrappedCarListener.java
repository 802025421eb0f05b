/*
 * Forwards each CarListener callback to an inner listener that may be null, and catches any
 * Throwable it throws after printing the trace, so the caller carries on as if the callback had
 * returned normally. A null inner listener turns every call into a no-op. All callbacks except
 * onOnTrack and onVehicleDestruction also log the throwable at WARNING to the coderally logger;
 * those two only print the trace.
 */
package com.ibm.coderally.api.internal;

import com.ibm.coderally.api.CarListener;
import com.ibm.coderally.entity.cars.Car;
import com.ibm.coderally.entity.obstacle.Obstacle;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.track.Track;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This gets "around" your existing car listener and while it can't "fix" errors
 * in your car listener, it at least makes sure the race keeps a-going
 */
public class WrappedCarListener implements CarListener {

	/**
	 * The Corporate Copyright
	 */
	public static final String copyrightStatement = "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\n"
			+ "COMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\n"
			+ "conditions in the IBM International License Agreement for non warranted IBM\n"
			+ "software (ILA).\n\n"
			+ "Code Rally\n\n"
			+ "(c) Copyright IBM Corporation 2012.\n\n"
			+ "U.S. Government Users Restricted Rights:  Use, duplication or disclosure"
			+ "restricted by GSA ADP Schedule Contract with IBM Corp.\n"
			+ "From the ILA for non warranted IBM software:\n\n"
			+ "SOURCE COMPONENTS AND SAMPLE MATERIALS\n\n"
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
			+ "AND FITNESS FOR A PARTICULAR PURPOSE.\n\n"
			+ "PROHIBITED USES\n\n"
			+ "Licensee may not use or authorize others to use the Program or any part of\n"
			+ "the Program, alone or in combination with other products, in support of any\n"
			+ "of the following High Risk Activities: design, construction, control, or\n"
			+ "maintenance of nuclear facilities, mass transit systems, air traffic control\n"
			+ "systems, weapons systems, or aircraft navigation or communications, or any\n"
			+ "other activity where program failure could give rise to a material threat of\n"
			+ "death or serious personal injury.\n";

	/**
	 * Shared by all instances and used only on the WARNING path.
	 */
	private static final Logger log = Logger.getLogger("coderally");
	/**
	 * May be null; every callback checks it before forwarding.
	 */
	private final CarListener listener;

	public WrappedCarListener(CarListener listener) {
		this.listener = listener;
	}

	/**
	 * Catching Throwable rather than Exception means Errors raised in the listener, such as
	 * StackOverflowError, are absorbed as well.
	 */
	@Override
	public void init(Car car, Track track) {
		try {
			if (listener != null) {
				listener.init(car, track);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			log.log(Level.WARNING, "Exception in race listener", t);
		}
	}

	/**
	 * Failures here are printed and logged, and the race start proceeds for the caller.
	 */
	@Override
	public void onRaceStart() {
		try {
			if (listener != null) {
				listener.onRaceStart();
			}
		} catch (Throwable t) {
			t.printStackTrace();
			log.log(Level.WARNING, "Exception in race listener", t);
		}
	}

	/**
	 * The previous checkpoint is passed through as received, with no check for null.
	 */
	@Override
	public void onCheckpointUpdated(CheckPoint previous) {
		try {
			if (listener != null) {
				listener.onCheckpointUpdated(previous);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			log.log(Level.WARNING, "Exception in race listener", t);
		}
	}

	@Override
	public void onObstacleCollision(Obstacle obstacle) {
		try {
			if (listener != null) {
				listener.onObstacleCollision(obstacle);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			log.log(Level.WARNING, "Exception in race listener", t);
		}
	}

	@Override
	public void onOffTrack() {
		try {
			if (listener != null) {
				listener.onOffTrack();
			}
		} catch (Throwable t) {
			t.printStackTrace();
			log.log(Level.WARNING, "Exception in race listener", t);
		}
	}

	@Override
	public void onStalled() {
		try {
			if (listener != null) {
				listener.onStalled();
			}
		} catch (Throwable t) {
			t.printStackTrace();
			log.log(Level.WARNING, "Exception in race listener", t);
		}
	}

	/**
	 * The same Car reference is handed on, so the inner listener sees the opponent exactly as the
	 * caller passed it.
	 */
	@Override
	public void onOpponentInProximity(Car opponent) {
		try {
			if (listener != null) {
				listener.onOpponentInProximity(opponent);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			log.log(Level.WARNING, "Exception in race listener", t);
		}
	}

	@Override
	public void onObstacleInProximity(Obstacle obstacle) {
		try {
			if (listener != null) {
				listener.onObstacleInProximity(obstacle);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			log.log(Level.WARNING, "Exception in race listener", t);
		}
	}

	/**
	 * Called every step, so a listener that throws on each step prints and logs a trace every
	 * time, while the step itself still completes for the caller.
	 */
	@Override
	public void onTimeStep() {
		try {
			if (listener != null) {
				listener.onTimeStep();
			}
		} catch (Throwable t) {
			t.printStackTrace();
			log.log(Level.WARNING, "Exception in race listener", t);
		}
	}

	@Override
	public void onCarCollision(Car other) {
		try {
			if (listener != null) {
				listener.onCarCollision(other);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			log.log(Level.WARNING, "Exception in race listener", t);
		}
	}

	/**
	 * Returns the inner listener as given, possibly null, so callers can reach the unwrapped
	 * implementation, for example to cast it to a concrete type.
	 */
	public CarListener getListener() {
		return listener;
	}

	/**
	 * Catches the same way as the other callbacks but skips the WARNING log, so failures here show
	 * only on standard error.
	 */
	@Override
	public void onOnTrack() {
		try {
			if (listener != null) {
				listener.onOnTrack();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Like onOnTrack, a failure here is only printed to standard error and is never logged.
	 */
	@Override
	public void onVehicleDestruction() {
		try {
			if (listener != null) {
				listener.onVehicleDestruction();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

}
