/*
 * Holds the state of one drawable race element between frames (position, rotation, scale, opacity,
 * image path, id, username and damage) and maps it to JSON through Jackson annotations. Serialized
 * output carries id, x, y, rot, opacity, username and damage; x, y and rot are read from pos and
 * rot, and the @JsonCreator constructor rebuilds an element from them with no image and a fixed
 * scale. The image is loaded only inside setImageURL, which reads the resource and resizes it with
 * the current scale and id. Because of this, scale and id must be set before setImageURL, and
 * later changes to them do not resize an image already loaded.
 */
package com.ibm.coderally.graphics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.coderally.entity.RaceImageContainer;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Implementation of the Renderable interface.
 * Holds the attributes of an element that change between frames.
 *
 */
public class RenderableImpl implements Renderable, RaceImageContainer {
    public static final String copyrightStatement = "[Restricted Materials of Examplesoft] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Examplesoft International License Agreement for non warranted Examplesoft\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright Examplesoft 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Examplesoft.\nFrom the ILA for non warranted Examplesoft software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Examplesoft provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
    private static final Logger log = Logger.getLogger("coderally");

    @JsonIgnore
    private Point pos;
    @JsonIgnore
    private Rotation rot;
    
    @JsonIgnore
    private float scale;
    @JsonIgnore
    private String imageURL;
    @JsonIgnore
    private float opacity;
    /**
     * No field annotation here; it is written through getId. An id of 0 also turns off image
     * scaling in bufferImage.
     */
    private int id;
    @JsonProperty("username")
    private String username;
    @JsonProperty("damage")
    private int damage;
    
    /**
     * Cached result of bufferImage. It stays null until setImageURL gets a non-null URL, and
     * disposeImages sets it back to null.
     */
    @JsonIgnore
    private BufferedImage image;
    
    /**
     * Stores the values only and does not load the image, so getImage returns null until
     * setImageURL is called.
     */
    public RenderableImpl(int id, Point pos, Double radians, String imageURL, float opacity,float scale) {
        this.pos = pos;
        this.rot = new Rotation(radians);
        this.imageURL = imageURL;
        this.opacity = opacity;
        this.id = id;
        this.scale=scale;
    }

    /**
     * The JSON image has no image path, so imageURL is null and scale is fixed at 0.63f. Jackson
     * fills username and damage afterwards through their annotated fields.
     */
    @JsonCreator
    public RenderableImpl(@JsonProperty("id") int id, @JsonProperty("x") double x, @JsonProperty("y") double y, 
    		@JsonProperty("rot") double radians, @JsonProperty("opacity")float opacity) {
        this(id, new Point(x, y), radians, null, opacity,0.63f);
    }

    @JsonProperty("id")
    public int getId() {
        return id;
    }

    @Override
    @JsonIgnore
    public Point getPosition() {
        return pos;
    }
    
    public void setPosition(Point p){
    	this.pos=p;
    }

    @Override
    @JsonIgnore
    public Rotation getRotation() {
        return rot;
    }
    
    public void setRotation(Rotation r){
    	this.rot=r;
    }
    
    public float getScale(){
    	return scale;
    }
    
    public void setScale(float s){
    	this.scale=s;
    }

    public void setID(int ID){
    	this.id = ID;
    }

    /**
     * Loads right away using the scale and id held at this moment. A null url clears imageURL but
     * keeps the image that was loaded before.
     */
    public void setImageURL(String url){
    	imageURL = url;
    	if(url !=null)image = bufferImage();
    }
    
	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}

    
    
    @JsonIgnore
    private BufferedImage bufferImage() {
        try {

			if(imageURL == null) {
				return null;
			}
			
            URL resource = this.getClass().getResource(imageURL);
            if(resource == null) {
                throw new FileNotFoundException(imageURL);
            }
            BufferedImage ret = ImageIO.read(resource);
            if(ret != null && id != 0){ // id 0 keeps its original size
				// Truncates each product, so a 100x40 image at scale 0.63 becomes (int)63.0 by
				// (int)25.2, which is 63x25.
				ret = createBufferedImage(ret.getScaledInstance((int)(scale*ret.getWidth()),
							(int)(scale*ret.getHeight()), BufferedImage.SCALE_SMOOTH));
			}
            return ret;
        } catch (IOException ioEx) {
            log.log(Level.WARNING, "Unable to create buffered image from resource: " + imageURL, ioEx);
            return null;
        }
    }

    @Override
    @JsonIgnore
    public BufferedImage getImage() 
    {
        return image;
    } 
    
    @Override
    @JsonProperty("opacity")
    public float getOpacity() {
        return opacity;
    }

    @Override
    @JsonIgnore
    public String getImageURL() {
        return imageURL;
    }
    
    /**
     * getX, getY and getRadians read pos and rot directly, so both must be set before the object
     * is serialized.
     */
    @JsonProperty("x")
    public double getX(){
    	return pos.getX();
    }
    
    @JsonProperty("y")
    public double getY(){
    	return pos.getY();
    }
    
    @JsonProperty("rot")
    public double getRadians(){
    	return rot.getRadians();
    }

    
    /**
     * Copies any Image, such as the lazy result of getScaledInstance, into an ARGB BufferedImage,
     * so alpha is kept and getImage can return a BufferedImage.
     */
    private static BufferedImage createBufferedImage(Image img)
	{
	    // Create a buffered image with transparency
	    BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null),
	    			BufferedImage.TYPE_INT_ARGB);

	    // Draw the image on to the buffered image
	    Graphics bGr = bi.createGraphics();
	    bGr.drawImage(img, 0, 0, null);
	    // Frees the Graphics context once the single drawImage is done.
	    bGr.dispose();

	    // Return the buffered image
	    return bi;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getDamage() {
		return damage;
	}

	public void setDamage(int damage) {
		this.damage = damage;
	}

	/**
	 * Drops only the pixels and keeps imageURL, so calling setImageURL(getImageURL()) loads them
	 * again.
	 */
	@Override
	public void disposeImages() {
		image = null;
	}
}
