/*
 * Wraps an ICarLogic so that init and move go straight to it, while color, number and eligibility
 * are read from it once and cached, with defaults replacing out-of-range values or failed calls.
 * It also lazily renders two images: the car sprite for its color overlaid with the number, and an
 * outlined name label. Both are drawn through a static Component that setComponent must supply
 * before any image is requested. The logic and images are transient, so serialization keeps only
 * the cached fields.
 */
package com.ibm.coderally;

import com.ibm.coderally.objects.Car;
import com.ibm.coderally.ui.RallyVisualizer;
import com.ibm.jgfw.IPlayer;
import com.ibm.jgfw.ui.util.Images;
import com.ibm.jgfw.ui.util.UIUtil;
import com.ibm.jgfw.util.Settings;
import com.ibm.jgfw.util.Trace;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * This class is not intended to be part of the API.
 */
public class RallyPlayer implements IPlayer, ICarLogic {
	/** For serialization. */
	private static final long serialVersionUID = 310L;
	
	protected transient ICarLogic logic;
	protected transient Image image;
	protected transient Image nameImage;
	protected transient int nameImageWidth;

	private static final String NA = "N/A";
	private static final Font nameFont = Settings.getFont("carNameFont");
	private static final Font numberFont = Settings.getFont("carNumberFont");
	
	private String name = null;
	private String schoolName = null;
	private String number = null;
	/**
	 * A negative value marks the color as not yet cached, so getColor calls initLocal while it
	 * stays below zero.
	 */
	private byte color = -1;
	private boolean isEligable;

	public RallyPlayer(ICarLogic logic, String name, String organization) {
		this.logic = logic;
		this.name = name;
		this.schoolName = organization;
		if (this.name==null) this.name = NA;
		if (schoolName==null) schoolName = NA;
	}
	
	public ICarLogic getCarLogic() {
		return logic;
	}
	
	public byte getColor() {
		if (color < 0) initLocal();
		return color;
	}
	
	public String getNumber() {
		if (number == null) initLocal();
		return number;
	}
	
	public String getName() {
		if (name==null) initLocal();
		return name;
	}
	
	public String getOrganization() {
		if (schoolName==null) initLocal();
		return schoolName;
	}
	
	public boolean isEligable() {
		// A boolean has no unset value, so a null number stands in as the sign that initLocal has
		// not run yet; initLocal always assigns number.
		if (number==null) initLocal();
		return isEligable;
	}
	
	// cache values from logic
	private void initLocal() {
		try {
			color = logic.getColor();
			// Only 0 to 5 (CAR_RED to CAR_YELLOW) are kept; for example, the -1 that
			// PlayerCarLogic returns after a timeout becomes yellow.
			if (color < 0 || color > 5) color = CAR_YELLOW;
		}
		catch (Throwable t) {
			Trace.trace((byte) 0, "Error calling getColor()", t);
			color = CAR_YELLOW;
		}
		
		// number must be non-null and at most 2 characters
		try {
			number = logic.getNumber();
			// For example, "123" is replaced by "00" so the number fits the car image.
			if (number == null || number.length() > 2) number = "00";
		}
		catch (Exception e) {number = "00";}
		// This call sits outside any try, so an exception from the logic propagates to the getter
		// that triggered the caching.
		isEligable = logic.isEligable();
	}
	
	public Image getImage() {
		if (image==null) createImages();
		return image;
	}
	
	public Image getNameImage() {
		// Checks image rather than nameImage because createImages builds both together.
		if (image==null) createImages();
		return nameImage;
	}
	
	public int getNameImageWidth() {
		// Stays zero until createImages runs; for a 60-pixel-wide name it becomes 60/2 + 2 = 32.
		return nameImageWidth;
	}
	
	protected void createImages() {
		if (name==null) initLocal();
		int w = 53, h = 73;
		// Uses the static Component set through setComponent.
		Image overlayImage = comp.createImage(w, h);
		Graphics2D g = (Graphics2D) overlayImage.getGraphics();
		
		// fill background
		g.setColor(Color.white);
		g.fillRect(0, 0, w+1, h+1);
	
		// draw number
		g.setColor(Color.black);
		g.setFont(numberFont);
		FontMetrics fm = g.getFontMetrics();
		String num = getNumber();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Centres the number at x 26.75, y 43.75 in the 53 by 73 overlay; the ascent term converts
		// the top of the text box into a baseline.
		g.drawString(num, 26.75f - fm.stringWidth(num) / 2f, 43.75f - fm.getHeight() / 2f + fm.getAscent());
		g.dispose();

		// flatten car color image and number image
		image = Images.createOverlayImage(RallyVisualizer.getImage(RallyVisualizer.CAR_START + getColor()), overlayImage);
		overlayImage.flush();
		
		// draw name image
		String playerName = getName();
		Rectangle2D rect = nameFont.getStringBounds(playerName, new FontRenderContext(null, false, false));
		w = (int) rect.getWidth();
		h = (int) rect.getHeight();
		// getY is negative (the ascent above the baseline), so this shifts drawing down far enough
		// for the text to fit.
		int yOffset = (int) Math.abs(rect.getY());

		// draw temporary image
		Image temp = comp.createImage(w+4, h+4);
		nameImageWidth = w/2 + 2;
		Graphics bg = temp.getGraphics();
		// Green fills the background so that createTransparentImage can key it out below.
		bg.setColor(Color.green);
		bg.fillRect(0, 0, w+5, h+5);
		bg.setFont(nameFont);
		UIUtil.drawOutlineString(bg, 0, 2 + yOffset, playerName, Color.black, Color.white, (byte) 0);
		bg.dispose();
		nameImage = Images.createTransparentImage(temp, Color.green);
		temp.flush();
		
		// let stuff render
		try {Thread.sleep(50);} catch (Exception e) {}
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Player: #");
		sb.append("\t");
		sb.append(getNumber());
		sb.append("\t");
		sb.append(getName());
		sb.append("\t");
		sb.append(getOrganization());
		if (!isEligable()) {
			sb.append("\t");
			sb.append(" [ineligable]");
		}
		sb.append("\t");
		sb.append(logic);
		return sb.toString();
	}
	
	public void init(Car car, IRallyState state) {
		logic.init(car, state);
	}

	public void move(Car car, IRallyState state) {	
		logic.move(car, state);
	}
	
	// ---- UI STATIC SUPPORT ------------------------------
	private static Component comp;
	
	public static void setComponent(Component newComp) {
		comp = newComp;
	}
}
