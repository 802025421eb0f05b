/*
 * Holds a race's id, track, status, recording bytes and creation time, and converts between store
 * and engine types. The static helpers turn a VehicleDb into engine CarAttributes and a RaceCar,
 * copy attributes back into a VehicleDb, and build the client-side Race. That Race is assembled
 * from the store's entries, users and vehicles plus the track name from SafeTrackList. Equality
 * and hashing use the id alone.
 */
package com.ibm.coderally.web.db.shared;

import com.ibm.coderally.entity.cars.CarAttributes;
import com.ibm.coderally.entity.cars.CarFactory;
import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.entity.cars.attributes.JsonCarAttributes;
import com.ibm.coderally.web.model.Player;
import com.ibm.coderally.web.model.Race;
import com.ibm.coderally.web.model.RaceStatus;
import com.ibm.coderally.web.model.Track;
import com.ibm.coderally.web.model.Vehicle;
import com.ibm.coderally.web.resources.ServerFileSystem;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.servlet.ServletContext;

/**
 * A race, whatever store holds it, with its recording (the gzip JSON of the engine's race) when
 * one was read. Races are equal when their ids are.
 */
public class RaceDb {

	/**
	 * Stays -1 until the store's createRace sets it, so all unsaved races are equal and collapse
	 * to one element in a Set.
	 */
	private int id = -1;
	private int trackId = -1;
	private RaceStatus status = RaceStatus.PENDING;
	private byte[] raceData;
	/**
	 * Defaults to construction time; toJsonRace sends it to clients as epoch milliseconds.
	 */
	private Timestamp raceCreated = new Timestamp(System.currentTimeMillis());

	public RaceDb() {
	}

	/**
	 * Keeps only the track's id, so track must not be null.
	 */
	public RaceDb(Track track) {
		this.trackId = track.getId();
	}

	/** The engine's attributes of the vehicle; its name is the vehicle type. */
	public static CarAttributes convertVehicleToCarAttributes(VehicleDb vehicle) {
		CarAttributes attributes = new JsonCarAttributes(vehicle.getName(), vehicle.getAccel(), vehicle.getWeight(),
				vehicle.getArmor(), vehicle.getTraction(), vehicle.getTurning());
		// Scale is not a constructor argument of JsonCarAttributes, so it is set afterwards.
		attributes.setScale(vehicle.getScale());
		return attributes;
	}

	/**
	 * Writes back the name, the five point values and the scale; vehicleType, topSpeed and the AI
	 * settings keep their old values.
	 */
	public static void copyCarAttributesToVehicleDb(CarAttributes attributes, VehicleDb vehicle) {
		vehicle.setName(attributes.getName());
		vehicle.setAccel(attributes.getAccelerationPoints());
		vehicle.setWeight(attributes.getWeightPoints());
		vehicle.setArmor(attributes.getArmorPoints());
		vehicle.setTraction(attributes.getTractionPoints());
		vehicle.setTurning(attributes.getTurningPoints());
		vehicle.setScale(attributes.getScale());
	}

	/** The engine car of the vehicle on a track of the given scale, driven by DefaultCarAI. */
	public static RaceCar buildRaceCar(ServletContext context, VehicleDb vehicle, float scale) {
		// A new CarFactory per call reads car files through the servlet context; vehicleType
		// chooses the car and the converted attributes set its points.
		return new CarFactory(new ServerFileSystem(context), scale).getCar(vehicle.getVehicleType(),
				convertVehicleToCarAttributes(vehicle));
	}

	/** The race as clients receive it, with its players in the order they entered. */
	public static Race toJsonRace(UbiDBConnection conn, RaceDb race, ServletContext context) {
		// Copied into a list because the store returns an unordered Set; sorting by entry id
		// restores entry order, e.g. ids 7, 3, 5 become 3, 5, 7.
		List<RaceEntryDb> entries = new ArrayList<RaceEntryDb>(conn.getRaceEntries(race.getId()));
		entries.sort(Comparator.comparingInt(RaceEntryDb::getRaceEntryId));
		List<Player> players = new ArrayList<Player>();
		for (RaceEntryDb entry : entries) {
			// An AI entry has vehicle id -1, so neither lookup runs and both name and type show
			// "ai"; a lookup that returns null shows "ai" too.
			UserDb user = entry.getVehicleId() > -1 ? conn.getUserById(entry.getUserId()) : null;
			VehicleDb vehicle = entry.getVehicleId() > -1 ? conn.getVehicleById(entry.getVehicleId()) : null;
			Player player = new Player(entry.getUserId(), new Vehicle(entry.getVehicleId(),
					vehicle == null ? "ai" : vehicle.getVehicleType()), user == null ? "ai" : user.getName());
			player.setPlace(entry.getPlace());
			player.setRaceTime(entry.getRaceTime());
			players.add(player);
		}
		// An unknown track id yields a null track name rather than an error.
		Track track = SafeTrackList.getTrack(race.getTrackId());
		return new Race(race.getId(), race.getTrackId(), track == null ? null : track.getName(), race.getStatus(),
				race.getRaceCreated().getTime(), players);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getTrackId() {
		return trackId;
	}

	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}

	public RaceStatus getStatus() {
		return status;
	}

	public void setStatus(RaceStatus status) {
		this.status = status;
	}

	public byte[] getRaceData() {
		return raceData;
	}

	public void setRaceData(byte[] raceData) {
		this.raceData = raceData;
	}

	public Timestamp getRaceCreated() {
		return raceCreated;
	}

	public void setRaceCreated(Timestamp raceCreated) {
		this.raceCreated = raceCreated;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof RaceDb && ((RaceDb) obj).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
