package com.ibm.coderally.objects;

import com.ibm.coderally.RallyState;
import com.ibm.coderally.ui.RallyVisualizer;

import java.awt.Graphics2D;

/**
 * This class is designed to be a minimal object representing an oilspill on the ground
 * and representing that closely to the needs.
 */
public class OilSpill extends RallyObject {
	private static final long serialVersionUID = 310L;
	
	public int count = 0;
	
	/**
	 * Image offset for each count; counts 9 to 13 all use offset 0.
	 */
	protected static final int[] spill = new int[] { 1, 1, 1, 2, 2, 2, 3, 3, 3, 0, 0, 0, 0, 0 };
	
	/**
	 * Creates an oil spill.
	 */
	public OilSpill() {
	}
	
	public OilSpill(OilSpill os) {
		super(os);
		// Each copy ages the spill by one step.
		count = os.count + 1;
	}

	public void paint(Graphics2D g){
		g.drawImage(RallyVisualizer.getImage(RallyVisualizer.OIL_SPILL_1 + spill[count]), -33, -23, null);
	}
	
	/**
	 * @see com.ibm.coderally.objects.IRallyObject#moveObject(RallyState)
	 */
	public IRallyObject moveObject(RallyState state) {
		// At count 10 the same instance is returned, so count stays within the 14 entries of
		// spill.
		if (count >= 10)
			return this;
		return new OilSpill(this);
	}

	public void move(RallyState state) {
	}

}
