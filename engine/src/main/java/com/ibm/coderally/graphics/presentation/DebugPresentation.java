/*
 * Builds a debug overlay made of the figure-eight track plus labelled value boxes placed along the
 * track image's four edges. addField works out each box's position from per-edge running offsets,
 * so boxes added to the same edge line up in call order. The first time the TOP or LEFT case runs,
 * it also seeds the other edge's offset so those edges' first boxes clear the top-left corner.
 * Each Field paints its own 50-pixel-high image once when built and repaints only its value area
 * in setValue. getElements hands back the live list: the track first, then fields in the order
 * added.
 */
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
	public static final String copyrightStatement = "[Restricted Materials of Sample Vendor] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Sample Vendor International License Agreement for non warranted Sample Vendor\nsoftware (ILA).\n\nCode Rally\n\n(c) Copyright Sample Vendor 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Sample Vendor.\nFrom the ILA for non warranted Sample Vendor software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Sample Vendor provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";

	public static enum Location {TOP, RIGHT, BOTTOM, LEFT}; 
	
	public List<Renderable> elements;
	public Track track;
	
	/**
	 * Zero means no box yet on that edge; topOffset and bottomOffset hold the last x used on their
	 * edge, rightOffset and leftOffset the last y.
	 */
	int topOffset;
	int rightOffset;
	int bottomOffset;
	int leftOffset;
	
	public DebugPresentation() {
		elements = new ArrayList<Renderable>();
		track = Tracks.FIGURE_EIGHT;
		elements.add(track);
	}
	
	public Field addField(String label, Location loc) {
		return addField(label, loc, 100, 0, 0);
	}
	
	public Field addField(String label, Location loc, int length, int xOffset, int yOffset) {
		Field field;
		int x = 0, y = 0;
		
		// A null loc throws NullPointerException here, since a switch on an enum cannot take null.
		switch(loc) {
		case TOP: 
			// With length 100 the first TOP box gets x = 50 and the next gets 50 + 100 + 5 = 155,
			// leaving a 5-pixel gap between boxes.
			x = topOffset == 0 ? length / 2 : topOffset + length + 5;
			y = 25;
			topOffset = x;
			// If no LEFT box exists yet, leftOffset becomes 30, so the first LEFT box lands at y =
			// 30 + 55 = 85 instead of 25.
			leftOffset = leftOffset == 0 ? 30 : leftOffset;
			break;
		case RIGHT: 
			x = track.getImage().getWidth() - length / 2;
			// Boxes are 50 high, so RIGHT boxes step down by 55: y = 25, 80, 135.
			y = rightOffset == 0 ? 25 : rightOffset + 50 + 5; 
			rightOffset = y;
			break;
		case BOTTOM: 
			x = bottomOffset == 0 ? length / 2 : bottomOffset + length + 5;
			y = track.getImage().getHeight() - 25;
			bottomOffset = x;
			break;
		case LEFT: 
			x = length / 2;
			y = leftOffset == 0 ? 25 : leftOffset + 50 + 5;
			leftOffset = y;
			// If no TOP box exists yet, topOffset becomes length + 5. After a LEFT box of length
			// 100 it is 105, and a following TOP box of length 100 gets x = 105 + 100 + 5 = 210.
			topOffset = topOffset == 0 ? length + 5 : topOffset;
			break;
		default: 
			x = length / 2;
			y = 25;
			break;
		}
		
		// xOffset and yOffset are added after the edge offset is stored, so they move only this
		// box and not the ones added after it.
		field = new Field(label, new Point(x + xOffset, y + yOffset), length);
		elements.add(field);
		return field;
	}
	
	public static class Field implements Renderable {

		public Point position;
		public Rotation rotation;
		public BufferedImage image;
		
		public String label;
		public String value;
		
		/**
		 * These are read only in the constructor, so changing them on a built Field does not alter
		 * its image; setValue keeps using the font set there.
		 */
		public Color labelColor = new Color(0xFF, 0xD7, 0x00);
		public Font labelFont = new Font("SansSerif", Font.PLAIN, 14);
		public Font valueFont = new Font("SansSerif", Font.PLAIN, 32);
		
		private int length;
		private Graphics2D g2d;
		
		private Field(String label, Point position, int length) {
			this.label = label;
			this.position = position;
			this.length = length;
			this.rotation = new Rotation(0);

			// The image is length by 50 pixels: rows 1 to 16 form the grey label strip and rows 17
			// to 48 the white value area.
			this.image = new BufferedImage(length, 50, BufferedImage.TYPE_INT_RGB);
			this.g2d = image.createGraphics();
			
			g2d.setColor(Color.BLACK);
			g2d.drawRect(0, 0, length, 50);
			g2d.setColor(new Color(0x8B, 0x89, 0x89));
			g2d.fillRect(1, 1, length - 2, 16);
			g2d.setColor(labelColor);
			g2d.setFont(labelFont);
			g2d.drawString(label, 3, 15);
			g2d.setColor(Color.WHITE);
			g2d.fillRect(1, 17, length - 2, 32);
			g2d.setFont(valueFont);
		}
		
		/**
		 * Clears rows 17 to 48 before drawing, so a shorter value fully replaces a longer one. A
		 * null s makes drawString throw NullPointerException after the area has been cleared.
		 */
		public void setValue(String s) {
			this.value = s;
			g2d.setColor(Color.WHITE);
			g2d.fillRect(1, 17, this.length - 2, 32);
			g2d.setColor(Color.BLACK);
			g2d.drawString(this.value, 2, 46);
		}
		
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
			return 1;
		}

		@Override
		public String getImageURL() {
			// There is no image URL; the picture exists only as the in-memory image.
			return null;
		}
		
	}
	
	@Override
	public List<Renderable> getElements() {
		
		return this.elements;
	}
}
