package com.ibm.coderally.graphics.presentation;

import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;
import com.ibm.coderally.graphics.Renderable;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.Tracks;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class DebugPresentation implements Presentation {

	public static final String copyrightStatement = "[Restricted Materials of Acme] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Acme International License Agreement for non warranted Acme\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright Acme Widgets 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Acme Widgets.\nFrom the ILA for non warranted Acme software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Acme provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
	public List<Renderable> elements;
	
	public Track track;
	
	/**
	 * Per-side placement cursors, 0 until a field is placed on that side. They only grow, so
	 * fields stack in the order they are added.
	 */
	int topOffset;
	int rightOffset;
	int bottomOffset;
	int leftOffset;
	
	/**
	 * Represents a heads-up style presentation designed strictly for debugging.
	 * Adds functionality to add read-only, white-background fields
	 * with a colored label, displayed along the top, bottom, and
	 * either side of the screen.
	 */
	public DebugPresentation() {
		elements = new ArrayList<Renderable>();
		// Added first, so the track precedes every field in the element list. Its image size fixes
		// where RIGHT and BOTTOM fields go.
		track = Tracks.FIGURE_EIGHT;
		elements.add(track);
	}
	
	
	
	/**
	 * Add a new read-only Field with UI bias towards the specified side
	 * @param label Field's label text
	 * @param location Field's general location
	 * @return Field a new Field, registered with the Presentation
	 */
	public Field addField(String label, Location location) {
		// Defaults to a 100-pixel field with no extra offset.
		return addField(label, location, 100, 0, 0);
	}
	
	/**
	 * Add a new read-only field with the specified label text, location bias, and pixel-size
	 * Also specify a constant x and y offset if desired
	 * @param label Field's label text
	 * @param location Field's location bias
	 * @param length pixel length of the field
	 * @param xOffset optional fixed x offset
	 * @param yOffset optional fixed y offset
	 * @return the new Field, registered with the Presentation
	 */
	public Field addField(String label, Location location, int length, int xOffset, int yOffset) {
		int width = 0;
		int height = 0;
		int x;
		int y;
		
		// A null location throws NullPointerException here.
		switch(location) {
			case TOP: 	
				// Fields step along the top by length plus a 5-pixel gap. With length 100, x is
				// 50, 155, 260.
				x = topOffset == 0 ? length/2 : topOffset + length + 5;
				y = 25;
				topOffset = x;
				// Starts the left column at 30 so its first field lands at y 85, below the top
				// row.
				leftOffset = leftOffset == 0 ? 30 : leftOffset;
				break;
				
			case RIGHT: 
				x = track.getImage().getWidth() - length/2;
				// Fields are 50 pixels tall, so each new one sits 55 lower: y is 25, 80, 135.
				y = rightOffset == 0 ? 25 : rightOffset + 50 + 5;
				rightOffset = y;
				break;
				
			case BOTTOM: 
				x = bottomOffset == 0 ? length/2 : bottomOffset + length + 5;
				y = track.getImage().getHeight() - 25;
				bottomOffset = x;
				break;
				
			case LEFT:
				x = length/2;
				y = leftOffset == 0 ? 25 : leftOffset + 50 + 5;
				leftOffset = y;
				// Starts the top row past the left column. After a 100-pixel left field, the first
				// top field of length 100 gets x = 105 + 105 = 210.
				topOffset = topOffset == 0 ? length+5 : topOffset;
				break;
				
			// Not reachable with the four current locations, but gives x and y a value on every
			// path.
			default: 
				x = length/2;
				y = 25;
				break;
			
		}
		
		// The fixed offsets shift only this field; the side cursor keeps the unshifted value.
		Field field = new Field(label, new Point(x+xOffset, y+yOffset), length);
		elements.add(field);
		return field;
	}
	
	@Override
	public List<Renderable> getElements() {
		return elements;
	}
	
	/**
	 * Represents a static Field element for the DebugPresentation
	 *
	 */
	public static class Field implements Renderable {
		
		public Point position;
		public Rotation rotation;
		public BufferedImage image;
		public String label;
		public String value;
		public Color labelColor;
		public Font labelFont;
		public Font valueFont;
		private Graphics2D g2d;
		private int length;
		
		/**
		 * Private, so fields are made only through addField and always end up in elements.
		 */
		private Field(String label, Point position, int length) {
			this.labelColor = new Color(255, 215, 0);
			this.labelFont = new Font("SansSerif", Font.PLAIN, 14);
			this.valueFont = new Font("SansSerif", Font.PLAIN, 32);
			this.label = label;
			this.position = position;
			this.length = length;
			this.rotation = new Rotation(0);
			// Layout: a 1-pixel border, a 16-pixel grey label band from row 1, and a 32-pixel
			// white value area from row 17.
			this.image = new BufferedImage(length, 50, BufferedImage.TYPE_INT_RGB);
			this.g2d = this.image.createGraphics();
			this.g2d.setColor(Color.BLACK);
			this.g2d.drawRect(0, 0, length, 50);
			this.g2d.setColor(new Color(139, 137, 137));
			this.g2d.fillRect(1, 1, length-2, 16);
			this.g2d.setColor(labelColor);
			this.g2d.setFont(labelFont);
			this.g2d.drawString(label, 3, 15);
			this.g2d.setColor(Color.WHITE);
			this.g2d.fillRect(1, 17, length-2, 32);
			// Leaves the value font selected for later setValue calls.
			this.g2d.setFont(valueFont);
		}
		
		/**
		 * Mutates the Field value with the specified text
		 * @param value Sets value displayed in the Field
		 */
		public void setValue(String value) {
			this.value = value;
			this.g2d.setColor(Color.WHITE);
			// Repaints the value area first so a shorter new value shows no remnants of the
			// previous one. Text wider than length is cut off at the image edge.
			this.g2d.fillRect(1, 17, length-2, 32);
			this.g2d.setColor(Color.BLACK);
			this.g2d.drawString(this.value, 2, 46);
		}
		
		// Renderable implementation
		@Override
		public Point getPosition() {
			return this.position;
		}
		@Override
		public Rotation getRotation() {
			return this.rotation;
		}
		@Override
		public BufferedImage getImage() {
			return this.image;
		}
		@Override
		public float getOpacity() {
			return 1.0f;
		}
		@Override
		public String getImageURL() {
			return null;
		}
			

	}
	
	/**
	 * Represents an on-screen location
	 */
	public static enum Location {
		TOP, RIGHT, BOTTOM, LEFT;
	}

}
