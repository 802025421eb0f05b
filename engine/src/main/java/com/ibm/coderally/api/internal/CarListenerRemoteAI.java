/*
 * Relays race events for one remotely driven car to its agent as AGENT-LISTENER-API messages, and
 * applies the agent's acceleration, brake and target commands back to the car. init must run
 * first: it polls AgentCentral for up to 30 seconds for the agent, and while agent stays null
 * every later callback returns at once. setRaceCarList and setObstacles must be called before
 * init, because the header is built from them and their indexes are the car and obstacle ids the
 * agent sees. Every outgoing event gets a fresh responseId, only every tenth time step blocks for
 * a reply, and informAgentRaceOver ends the exchange.
 */
package com.ibm.coderally.api.internal;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.api.CarListener;
import com.ibm.coderally.api.ai.json.ApiCallCarParam;
import com.ibm.coderally.api.ai.json.ApiCallCheckPointParam;
import com.ibm.coderally.api.ai.json.ApiCallNoParamsJson;
import com.ibm.coderally.api.ai.json.ApiCallObstacleParam;
import com.ibm.coderally.api.ai.json.ApiCallTimeStepParam;
import com.ibm.coderally.api.ai.json.CarJson;
import com.ibm.coderally.api.ai.json.EntityJson;
import com.ibm.coderally.api.ai.json.InitialCarJson;
import com.ibm.coderally.api.ai.json.InitialObstacleJson;
import com.ibm.coderally.api.ai.json.InitialRaceHeaderJson;
import com.ibm.coderally.api.ai.json.ObstacleWrapper;
import com.ibm.coderally.api.ai.json.OurCarJson;
import com.ibm.coderally.api.ai.json.PercentJson;
import com.ibm.coderally.api.ai.json.PointJson;
import com.ibm.coderally.api.ai.json.TrackJson;
import com.ibm.coderally.api.ai.json.Vec2Json;
import com.ibm.coderally.entity.cars.Car;
import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.entity.cars.RaceCarRemoteAI;
import com.ibm.coderally.entity.cars.attributes.JsonCarAttributes;
import com.ibm.coderally.entity.obstacle.Obstacle;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.track.Track;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This car listener proxies events over messages to Agents using the message protocol.
 * Some events are one way (mostly from server to agent), and some are "question style"
 * events (mostly from agent to server).
 * 
 */
public class CarListenerRemoteAI implements CarListener {
	/**
	 * Guards nextResponseId so that concurrent buildEvent calls never hand out the same
	 * responseId.
	 */
	Object lock = new Object();
	/**
	 * Next id for buildEvent; it starts at 0 and rises by one per built event, so the init event
	 * gets 0.
	 */
	long nextResponseId=0;

	RaceCarRemoteAI car;
	Track track;
	Agent agent;
	ObjectMapper mapper = new ObjectMapper();
	/**
	 * Added to the agent in init and removed in informAgentRaceOver; writeAndWaitForResponse also
	 * uses it to block for replies to sampled time steps.
	 */
	CLRMessageListener responseListener;
	/**
	 * Counts time steps that waited for a reply; totalAgentTimestepWaitResponses counts those
	 * whose wait returned true, so the difference is the number of missed replies.
	 */
	int timestepWaits=0;
	int totalAgentTimestepWaitResponses=0;
	int timestepsReceived = 0;
	/**
	 * Each car's array index is its carId in every message to the agent.
	 */
	RaceCar[] raceCarList;
	
	/**
	 * Each obstacle's list index is its id in every message to the agent.
	 */
	List<Obstacle> obstacles;
	
	final int raceId;
	
	public CarListenerRemoteAI(int raceId) {
		this.raceId = raceId;
		responseListener = new CLRMessageListener(this);
	}
	
	public void setRaceCarList(RaceCar[] carlist) {
		raceCarList = carlist;
	}
	
	public void setObstacles(List<Obstacle> obstacles) {
		this.obstacles = obstacles;
	}
	
	/**
	 * Casts car to RaceCarRemoteAI, so any other Car type fails here with ClassCastException;
	 * after finding the agent it sends RACE-EVENT-START and then the init event carrying the full
	 * race header.
	 */
	@Override
	public void init(Car car, Track track) {
		this.car = (RaceCarRemoteAI) car;
		this.track = track;
		
		//wait for agent
		AgentCentral acInst = AgentCentral.getInstance();

		// 30 seconds is 30,000,000,000 ns; it is compared with elapsed System.nanoTime(), which is
		// monotonic, unlike wall-clock time.
		long EXPIRE_TIME_IN_NANOS = TimeUnit.NANOSECONDS.convert(30, TimeUnit.SECONDS);
		
		long startTime = System.nanoTime();
		
		// Retries findOrCreateAgent on each pass, printing a waiting line each time, until it
		// returns an agent or 30 seconds have elapsed.
		while (agent == null) {
			if ((System.nanoTime() - startTime) > EXPIRE_TIME_IN_NANOS) {
				break;
			}
			
			agent = acInst.findOrCreateAgent(this.car.getAgentUUID());
			System.out.println("["+raceId+"] Waiting for agent to connect with UUID: "+this.car.getAgentUUID());
		}
		// On timeout the field stays null, which makes every later callback,
		// handleMessageFromAgent and informAgentRaceOver return without doing anything.
		if (agent == null) {
			//agent timed out
			System.err.println("["+raceId+"] Agent with uuid '"+this.car.getAgentUUID()+"' has timed out in init. We will be processing no further messages for it.");
			return;
		}
		
		//finish init
		agent.addMessageFromAgentListener(responseListener); //now that we have the agent, add ourselves as a listener
		agent.setRaceStatus(Agent.RaceStatus.RACE_STARTED);

		// send the message to the agent
		String raceEventStart = MessageBuilder.newMessage().setName("RACE-EVENT-START").build();
		agent.writeMessageToAgent(raceEventStart);
		
		InitialRaceHeaderJson header = generateInitialHeader(car, track);
		String jsonContents = toJsonStr(header);
		BuiltEvent event = buildEvent("init", jsonContents);
		// Does not block, since writeAndWaitForResponse only waits on onTimeStep events.
		writeAndWaitForResponse(event);
	}

	/**
	 * Builds the header sent with init and with GET-RACE-FULL-DATA-RESPONSE: other cars get only
	 * an id and a size, c gets its full state, and each obstacle gets id, scale, size, position,
	 * rotation and an optional surface. With three race cars the carIds are 0, 1 and 2 in array
	 * order.
	 */
	private InitialRaceHeaderJson generateInitialHeader(Car c, Track t) {
		
		// track name and track data
		InitialRaceHeaderJson result = new InitialRaceHeaderJson();
		
		// initial list of all racecars
		InitialCarJson[] initialData = new InitialCarJson[raceCarList.length];

		for (int x=0; x < initialData.length; x++) {
			initialData[x] = new InitialCarJson();
			initialData[x].setCarId(x);
			initialData[x].setSize(raceCarList[x].getSize().toJson());
		}
		
		OurCarJson ourCar = new OurCarJson();
		
		ourCar.setAcceleration(new Vec2Json(c.getAcceleration()));
		ourCar.setCheckpoint(c.getCheckpoint().toJson());
		ourCar.setPosition(c.getPosition().toJson());
		ourCar.setRotation(c.getRotation().toJson());
		ourCar.setCarBody(c.getCarBody().toJson());
		ourCar.setLap(c.getLap());
		// The cast assumes c is a RaceCar, which is where the race place comes from.
		ourCar.setPlace(((RaceCar) c).getPlace());
		// The target is optional; when it is null the field is left unset.
		if (c.getTarget()!=null) {
			ourCar.setTarget(c.getTarget().toJson());
		}
		
		ourCar.setDestroyed(false);
		result.setInitialCarData(initialData);
		result.setOurCarData(ourCar);
		result.setOurCarSize(c.getSize().toJson());
		result.setTrack(new TrackJson(t.getName(), t.getTrackData().toJson()));
		
		// The cast assumes the attributes are JsonCarAttributes so they can be serialized as they
		// are.
		result.setOurCarAttributes((JsonCarAttributes) c.getAttributes());
		result.setOurCarAttributeScale(c.getAttributes().getScale());
		
		// initial list of obstacles
		List<InitialObstacleJson> obstacleList = new ArrayList<InitialObstacleJson>();
		// pos tracks the list index, the same value findObstacleId later returns for this
		// obstacle.
		int pos=0;
		for (Obstacle o : obstacles) {
			InitialObstacleJson e = new InitialObstacleJson();
			e.setId(pos);
			e.setScale(o.getScale());
			e.setSize(o.getSize().toJson());
			e.setPosition(o.getPosition().toJson());
			e.setRotation(o.getRotation().toJson());
			if (o.getSurface() != null) {
				e.setSurface(o.getSurface().toJson());
			}
			obstacleList.add(e);
			pos++;
		}
		
		result.setObstacles(obstacleList);
		
		return result;
	}

	/**
	 * Like the other event callbacks, it does nothing without an agent or once the car is
	 * destroyed; otherwise it sends the car's current state under the event name.
	 */
	@Override
	public void onRaceStart() {
		if (agent==null)return;
		if (car.isDestroyed()) return;
		
		ApiCallNoParamsJson json = new ApiCallNoParamsJson(car.toOurCarJson());
		String jsonContents = toJsonStr(json);
		BuiltEvent event = buildEvent("onRaceStart", jsonContents);
		writeAndWaitForResponse(event);
	}

	@Override
	public void onCheckpointUpdated(CheckPoint previous) {
		if (agent==null)return;
		if (car.isDestroyed()) return;
		
		// The checkpoint passed in as previous is sent alongside the car's current state.
		ApiCallCheckPointParam json = new ApiCallCheckPointParam(car.toOurCarJson(),previous.toJson());
		String jsonContents = toJsonStr(json);
		BuiltEvent command = buildEvent("onCheckpointUpdated", jsonContents);
		writeAndWaitForResponse(command);
	}

	/**
	 * Linear search by reference identity, not equals; it returns the index of the last match, or
	 * -1 when the car is absent. For [A, B, C], passing B returns 1.
	 */
	private int findCarIdForOtherCar(Car other) {
		int pos=-1;
		for (int x=0;x<raceCarList.length;x++) {
			if (raceCarList[x] == other) {
				pos=x;
			}
		}
		return pos;
	}
	
	@Override
	public void onCarCollision(Car other) {
		if (agent==null)return;
		if (car.isDestroyed()) return;
		
		// Cars that are not in raceCarList are logged and dropped, so the agent never sees an id
		// of -1.
		int pos = findCarIdForOtherCar(other);
		if (pos == -1) {
			System.err.println("Unknown car collision.");
			return;
		}

		// This cast holds for any car found in raceCarList, because that array is RaceCar[].
		RaceCar otherRC = (RaceCar)other;
		ApiCallCarParam json = new ApiCallCarParam(car.toOurCarJson(),otherRC.toJson(pos));
		String jsonContents = toJsonStr(json);
		BuiltEvent command = buildEvent("onCarCollision", jsonContents);
		writeAndWaitForResponse(command);
	}
	
	/**
	 * Same identity search over obstacles; it returns -1 when the obstacle is not in the list.
	 */
	private int findObstacleId(Obstacle obstacle) {
		int pos=-1;
		for (int x=0;x<obstacles.size();x++) {
			if (obstacle == obstacles.get(x)) {
				pos=x;
			}
		}
		return pos;
	}
	
	@Override
	public void onObstacleCollision(Obstacle obstacle) {
		if (agent==null)return;
		if (car.isDestroyed()) return;

		int pos = findObstacleId(obstacle);
		if (pos == -1) {
			System.err.println("Unknown obstacle collision.");
			return;
		}
		
		// Only position, rotation and id are sent here; size, scale and surface went out once in
		// the init header.
		ObstacleWrapper ow = new ObstacleWrapper(obstacle.getPosition().toJson(), obstacle.getRotation().toJson(), pos);
		ApiCallObstacleParam json = new ApiCallObstacleParam(car.toOurCarJson(),ow.toJson());
		String jsonContents = toJsonStr(json);
		BuiltEvent command = buildEvent("onObstacleCollision", jsonContents);
		writeAndWaitForResponse(command);
	}

	@Override
	public void onOffTrack() {
		if (agent==null)return;
		if (car.isDestroyed()) return;
		
		ApiCallNoParamsJson json = new ApiCallNoParamsJson(car.toOurCarJson());
		String jsonContents = toJsonStr(json);
		BuiltEvent command = buildEvent("onOffTrack", jsonContents);
		writeAndWaitForResponse(command);
	}

	@Override
	public void onStalled() {
		if (agent==null)return;
		if (car.isDestroyed()) return;
		
		ApiCallNoParamsJson json = new ApiCallNoParamsJson(car.toOurCarJson());
		String jsonContents = toJsonStr(json);
		BuiltEvent command = buildEvent("onStalled", jsonContents);
		writeAndWaitForResponse(command);
	}

	@Override
	public void onOpponentInProximity(Car other) {
		if (agent==null)return;
		if (car.isDestroyed()) return;
		
		int pos = findCarIdForOtherCar(other);
		if (pos == -1) {
			System.err.println("Unknown car collision.");
			return;
		}
		
		RaceCar otherRC = (RaceCar)other;
		ApiCallCarParam json = new ApiCallCarParam(car.toOurCarJson(),otherRC.toJson(pos));
		String jsonContents = toJsonStr(json);
		BuiltEvent command = buildEvent("onOpponentInProximity", jsonContents);
		writeAndWaitForResponse(command);
	}

	@Override
	public void onObstacleInProximity(Obstacle obstacle) {
		if (agent==null)return;
		if (car.isDestroyed()) return;
		
		int pos = findObstacleId(obstacle);
		if (pos == -1) {
			System.err.println("Unknown obstacle collision.");
			return;
		}

		ObstacleWrapper ow = new ObstacleWrapper(obstacle.getPosition().toJson(), obstacle.getRotation().toJson(), pos);
		ApiCallObstacleParam json = new ApiCallObstacleParam(car.toOurCarJson(),ow.toJson());
		String jsonContents = toJsonStr(json);
		BuiltEvent command = buildEvent("onObstacleInProximity", jsonContents);
		writeAndWaitForResponse(command);
	}

	/**
	 * Builds the per-step snapshot: the car's own state, every car in raceCarList tagged with its
	 * index, and every obstacle's position and rotation tagged with its index.
	 */
	private ApiCallTimeStepParam generateTimeStepApiCall() {
		OurCarJson ourCar = car.toOurCarJson();
		List<CarJson> otherCarsJson = new ArrayList<CarJson>();
		for (RaceCar rc : raceCarList) {
			int pos = findCarIdForOtherCar(rc);
			if (pos == -1) {
				System.err.println("Unknown car in timestep.");
			} else {
				otherCarsJson.add(rc.toJson(pos));
			}
		}
		
		List<EntityJson> obstaclesJson = new ArrayList<EntityJson>();
		for (Obstacle obstacle : obstacles) {
			int pos = findObstacleId(obstacle);
			if (pos == -1) {
				System.err.println("Unknown obstacle collision.");
				continue;
			}
			
			ObstacleWrapper ow = new ObstacleWrapper(obstacle.getPosition().toJson(), obstacle.getRotation().toJson(), pos);
			obstaclesJson.add(ow.toJson());
		}
		ApiCallTimeStepParam newJson = new ApiCallTimeStepParam();
		newJson.setObstacles(obstaclesJson.toArray(new EntityJson[obstaclesJson.size()]));
		newJson.setOtherCars(otherCarsJson.toArray(new CarJson[otherCarsJson.size()]));
		newJson.setOurCar(ourCar);
		return newJson;
	}
	
	@Override
	public void onTimeStep() {
		if (agent==null)return;
		// Incremented before the destroyed check, so the tenth-step sampling also counts steps
		// skipped for a destroyed car.
		timestepsReceived++;
		if (car.isDestroyed()) return;
		
		ApiCallTimeStepParam newApiCall = generateTimeStepApiCall();
		String jsonContents = toJsonStr(newApiCall);
		BuiltEvent command = buildEvent("onTimeStep", jsonContents);
		writeAndWaitForResponse(command);
	}
	
	/**
	 * Returns null after printing the trace when Jackson cannot serialize the object; buildEvent
	 * then leaves out the json field instead of failing.
	 */
	private String toJsonStr(Object target) {
		try {
			return mapper.writeValueAsString(target);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
			return null;
		} catch (JsonMappingException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Writes the event to the agent and, for sampled time steps, blocks until the response
	 * listener's waitForResponse returns.
	 */
	private void writeAndWaitForResponse(BuiltEvent event) {
		if (agent == null) {
			return;
		}
		// check for now if it a onTimeStep event. These are the only events
		// that need to wait
		
		
		boolean wait = event.event == "onTimeStep"; 
		// Together with the next check, timestepsReceived values 10, 20 and 30 wait for a reply,
		// while 1 to 9 and 11 do not.
		wait = wait && timestepsReceived%10==0;  //have agent wait every 10 time steps for sanity check
		wait = wait && timestepsReceived>0; 	//don't wait on the first time step
		if (wait){
			timestepWaits++;
			// Registers the expected event with the listener before the message is written, so the
			// listener is already expecting it when the agent replies.
			responseListener.preWaitForResponse(event);
		}
		
		agent.writeMessageToAgent(event.commandContents);

		
		//now wait
		if (wait) {
			try {
				boolean result = responseListener.waitForResponse(event);
	
				// A missed reply is only logged, once per to-agent listener with its debug id; the
				// race goes on either way.
				if (result==false) {
					List<MessageToAgentListener> debugListeners = agent.debugGetMessageToAgentListeners();
					for (MessageToAgentListener l : debugListeners) {
						System.err.println("["+raceId+"] Received no response from agent: agentUUID: " + agent.getUuid() + " endpointUUID: "+ l.getDebugId());
					}
	
				} else {
					totalAgentTimestepWaitResponses++;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt flag so that code further up the stack can still see the
				// interruption.
				Thread.currentThread().interrupt();
			}
		}
	}
	
	/**
	 * Takes the next responseId under lock, then builds the message with event and responseId
	 * fields, plus a json field when json is non-null; the BuiltEvent keeps the id so a reply can
	 * be matched to it.
	 */
	private BuiltEvent buildEvent(String event, String json) {
		long nextResponseIdLocal;
		synchronized (lock) {
			nextResponseIdLocal = nextResponseId;
			nextResponseId++;
		}
		MessageBuilder b = MessageBuilder.newMessage()
				.setName("AGENT-LISTENER-API")
				.addField("event",event)
				.addField("responseId", Long.toString(nextResponseIdLocal));
		if (json != null) b.addField("json",json);
		
		BuiltEvent bc = new BuiltEvent();
		bc.event=event;
		bc.commandContents=b.build();
		bc.responseId=nextResponseIdLocal;
		return bc;
	}

	/**
	 * Applies one agent command to the car; any exception thrown while parsing or applying it is
	 * printed and the message is dropped.
	 */
	protected void handleMessageFromAgent(String msg) {
		if (agent == null) {
			return;
		}
		// handles the "question" style events sent by the agent,
		// like setAccelerationPercent, setBrakePercent and setTarget
		
		if (car.isDestroyed()) return; //if this car is destroyed, do not process any more messages

		String event = AgentUtils.extractField("event",msg);
		String json = AgentUtils.extractField("json", msg);
		
		try {
			if (event.equals("setAccelerationPercent")) {
				PercentJson percent = mapper.readValue(json, PercentJson.class);
				// The fraction is scaled to a percent, so 0.5 becomes 50.
				float accelPercentVal = (float) (percent.getPercent()*100);
				
				// Handles an agent that sends a whole percent: 50 becomes 5000 above and is
				// divided back to 50 here.
				if (accelPercentVal>100) {
					accelPercentVal=(int)(accelPercentVal/100.0);
				}
				
				car.setAccelerationPercent((int)accelPercentVal);
			} else if (event.equals("setBrakePercent")) {
				PercentJson percent = mapper.readValue(json, PercentJson.class);
				
				float brakePercentVal = (float) (percent.getPercent()*100);
				
				if (brakePercentVal>100) {
					// Same rule as for acceleration: a brake value of 50 becomes 5000 and then 50
					// again.
					brakePercentVal = (float)(brakePercentVal/100.0);
				}
				
				car.setBrakePercent((int)brakePercentVal);
			} else if (event.equals("setTarget")) {
				PointJson target = mapper.readValue(json, PointJson.class);
				car.setTarget(new Point(target));
			} else {
				System.err.println("Unrecognized agent message.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends RACE-EVENT-END before marking the race finished on the agent, then stops listening to
	 * the agent, whose later messages belong to other races.
	 */
	public void informAgentRaceOver() {
		if (agent == null) {
			return;
		}
		String msg = MessageBuilder.newMessage().setName("RACE-EVENT-END").build();
		agent.writeMessageToAgent(msg);
		agent.setRaceStatus(Agent.RaceStatus.RACE_FINISHED);
		agent.removeMessageFromAgentListener(responseListener);
	}
	
	/**
	 * Answers a full-data request with a header rebuilt from the car's current state; msg is not
	 * read.
	 */
	public void handleGetRaceFullData(String msg) {
		if (agent == null) {
			return;
		}
		InitialRaceHeaderJson header = generateInitialHeader(car, track);
		String jsonContents = toJsonStr(header);
		String result = MessageBuilder.newMessage().setName("GET-RACE-FULL-DATA-RESPONSE").addField("json", jsonContents).build();						
		agent.writeMessageToAgent(result);
	}
	
	/**
	 * Equality compares the event name case-insensitively and the responseId, while hashCode uses
	 * only the responseId, so equal events always share a hash.
	 */
	public static class BuiltEvent {
		String event;
		long responseId;
		String commandContents;
		
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof BuiltEvent)) return false;
			BuiltEvent e = (BuiltEvent)o;
			return e.event.equalsIgnoreCase(this.event) && e.responseId==this.responseId;
		}
		
		@Override
		public int hashCode() {
			return (int)this.responseId;
		}
	}

	@Override
	public void onOnTrack() {
		if (agent==null)return;
		if (car.isDestroyed()) return;
		
		ApiCallNoParamsJson json = new ApiCallNoParamsJson(car.toOurCarJson());
		String jsonContents = toJsonStr(json);
		BuiltEvent command = buildEvent("onOnTrack", jsonContents);
		writeAndWaitForResponse(command);
	}

	/**
	 * Unlike the other events it is sent even after destruction; once the car reports destroyed,
	 * handleMessageFromAgent ignores the agent's commands.
	 */
	@Override
	public void onVehicleDestruction() {
		if (agent==null)return;
		//do not ignore this event even for destroyed vehicles
		
		ApiCallNoParamsJson json = new ApiCallNoParamsJson(car.toOurCarJson());
		String jsonContents = toJsonStr(json);
		BuiltEvent command = buildEvent("onVehicleDestruction", jsonContents);
		writeAndWaitForResponse(command);
	}
}
