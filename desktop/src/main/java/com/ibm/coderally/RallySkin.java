package com.ibm.coderally;

import com.ibm.jgfw.IMatch;
import com.ibm.jgfw.IPlayer;
import com.ibm.jgfw.IState;
import com.ibm.jgfw.ITournament;
import com.ibm.jgfw.ITournamentState;
import com.ibm.jgfw.Skin;
import com.ibm.jgfw.util.PlayerProperties;
import com.ibm.jgfw.util.Trace;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * This skin provides base hooks to CodeRally.
 */	

public class RallySkin extends Skin implements Serializable {
	private static final long serialVersionUID = 2003L;

	// constants
	/** Class we're searching for. */
	protected static final String CLASS_NAME = "RallyCar";

	// constants
	/** Constant used to identify the boundary in the X-direction. */
	public static final int MAX_X = 1010;
	/** Constant used to identify the boundary in the Y-direction. */
	public static final int MAX_Y = 560;

	public IPlayer getPlayerByDir(String directory) {
		File file = new File(directory);
		if (file.exists() && file.isDirectory()) {
			
			Trace.trace((byte) 2, "Checking for player at: " + file.getAbsolutePath());
			
			try {
				// get player information
				PlayerProperties pp= new PlayerProperties();
				pp.load(file);

				// construct player
					PlayerCarLogic logic = new PlayerCarLogic(file.getAbsolutePath(), CLASS_NAME);
					return new RallyPlayer(logic, pp.getName(), pp.getOrganization());
			}
			catch (Exception e) {

				Trace.trace((byte) 3, "Error loading player: " + file.getAbsolutePath(), e);
				try {
					// get player information from the parent directory
					PlayerProperties pp= new PlayerProperties();
					pp.load(file.getParentFile());

					// construct player
					PlayerCarLogic logic = new PlayerCarLogic(file.getAbsolutePath(), CLASS_NAME);
					return new RallyPlayer(logic, pp.getName(), pp.getOrganization());
					
				}
				catch (Exception e2) {
					Trace.trace((byte) 3, "Error loading player: " + file.getAbsolutePath(), e2);
				}
				return null;
				
			}
		}
		else Trace.trace((byte) 2, "Not a player: " + file.getAbsolutePath());
		return null;
	}

	public IPlayer getPlayerByClass(String className) { 
		Trace.trace((byte) 2, "Checking for player at: " + className);
		
		try {

			// get properties filename
			String props = "/" + className.replace('.', '/') + ".xml";
		
			// load player properties
			PlayerProperties pp= new PlayerProperties();
			Class cl = Class.forName(className);
			pp.load(cl.getResourceAsStream(props));

			// construct player
				SampleLogic logic = new SampleLogic(cl);
				return new RallyPlayer(logic, pp.getName(), pp.getOrganization());
		}
		catch (Exception e) {
			Trace.trace((byte) 3, "Error loading player: " + className, e);
			return null;
		}
	}

	public IState getInitialState(IMatch match) {
		IPlayer[] players = match.getPlayers();
		int size = players.length;
		RallyPlayer[] rallyPlayers = new RallyPlayer[size];
		for (int i=0; i<size; i++) rallyPlayers[i] = (RallyPlayer) players[i];
		return new RallyState(rallyPlayers);
	}

	/**
	 * This method reads a tournament from the given source.
	 */
	public ITournament readTournament(ObjectInputStream in) throws Exception {
		return (ITournament) in.readObject();
	}
	
	/** 
	 * This method reads a tournament state from the given source.
 	 */
	public ITournamentState readTournamentState(ObjectInputStream in) throws Exception {
		return (ITournamentState) in.readObject();
	}
	
}
