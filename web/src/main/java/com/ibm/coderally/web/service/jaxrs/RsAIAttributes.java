/*
 * Serves GET GetAttributes and returns, as JSON, the id and name of every constant in four AI
 * enums. getAIAttributes walks each enum's values() and wraps each constant as an Attribute built
 * from getId() and toString(). It stores the four lists in an RsAIAttributesResult and serializes
 * that result with Util.toJson. Nothing is kept between calls, so each request builds its lists
 * from scratch. The response always reports success, because no step here can leave the result
 * partly filled.
 */
package com.ibm.coderally.web.service.jaxrs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.coderally.api.ai.CheckpointAI;
import com.ibm.coderally.api.ai.OffTrackAI;
import com.ibm.coderally.api.ai.OpponentInProximityAI;
import com.ibm.coderally.api.ai.RaceStartAI;
import com.ibm.coderally.web.service.Util;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Api(CodeRallyRsApplication.API_DESCRIPTION)
@Path("/GetAttributes")
public class RsAIAttributes {

	/**
	 * Response holder with one list per enum plus a success flag; the flag is written only through
	 * setSuccess and read through isSuccess.
	 */
	private static class RsAIAttributesResult {
		List<Attribute> Checkpoint;
		List<Attribute> OffTrack;
		List<Attribute> OpponentInProximity;
		List<Attribute> RaceStart;
		boolean success;
	
		public void setSuccess(boolean success) {
			this.success=success;
		}
		public List<Attribute> getCheckpoint() {
			return Checkpoint;
		}
		public void setCheckpoint(List<Attribute> checkpoint) {
			Checkpoint = checkpoint;
		}
		public List<Attribute> getOffTrack() {
			return OffTrack;
		}
		public void setOffTrack(List<Attribute> offTrack) {
			OffTrack = offTrack;
		}
		public List<Attribute> getOpponentInProximity() {
			return OpponentInProximity;
		}
		public void setOpponentInProximity(List<Attribute> opponentInProximity) {
			OpponentInProximity = opponentInProximity;
		}
		public List<Attribute> getRaceStart() {
			return RaceStart;
		}
		public void setRaceStart(List<Attribute> raceStart) {
			RaceStart = raceStart;
		}
		public boolean isSuccess() {
			return success;
		}
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Retrieve attributes used by intermediate AI", response = RsAIAttributesResult.class)
	public Response getAIAttributes() {
		RsAIAttributesResult result=new RsAIAttributesResult();
		
		List<Attribute> checkpoint=new ArrayList<Attribute>();
		// values() returns constants in declaration order, so the JSON lists follow that order;
		// the name is toString(), which is the constant name unless the enum overrides it.
		for (CheckpointAI type : CheckpointAI.values()){
			checkpoint.add(new Attribute(type.getId(), type.toString()));
		}
		result.setCheckpoint(checkpoint);

		List<Attribute> offtrack=new ArrayList<Attribute>();
		for (OffTrackAI type : OffTrackAI.values()){
			offtrack.add(new Attribute(type.getId(), type.toString()));
		}
		result.setOffTrack(offtrack);	

		List<Attribute> opponent=new ArrayList<Attribute>();
		for (OpponentInProximityAI type : OpponentInProximityAI.values()){
			opponent.add(new Attribute(type.getId(), type.toString()));
		}
		result.setOpponentInProximity(opponent);	
		
		List<Attribute> racestart=new ArrayList<Attribute>();
		for (RaceStartAI type : RaceStartAI.values()){
			racestart.add(new Attribute(type.getId(), type.toString()));
		}
		result.setRaceStart(racestart);	

		// The flag is set unconditionally, because the lists come from fixed enums and not from
		// stored data.
		result.setSuccess(true);
		// The wildcard header lets browser scripts from any origin read this response; the other
		// resources shown do not add it.
		return Response.ok(Util.toJson(result)).header("Access-Control-Allow-Origin", "*").build();
	}
	
	private class Attribute {
		@JsonProperty
		int id;
		@JsonProperty
		String name;
		
		Attribute(int id, String name){
			this.id=id;
			this.name=name;
		}

		public int getId() {return id;}
		public String getName() {return name;}
	}
}
