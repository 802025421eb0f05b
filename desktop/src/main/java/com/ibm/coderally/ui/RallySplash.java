/*
 * Loads the splash and icon images into static fields the first time an instance is built, then
 * serves the icon and draws the splash at the origin.
 */
package com.ibm.coderally.ui;

import com.ibm.jgfw.ISplash;
import com.ibm.jgfw.ui.util.Images;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class RallySplash implements ISplash
{
    private static final String ROOT = "images/";
    
    protected static transient BufferedImage splash;
    protected static transient BufferedImage iconImage;
    
    public RallySplash()
    {
        initStaticImages();
    }
    
    protected static void initStaticImages()
    {
        // A non-null splash is taken to mean both images are loaded, so later instances reuse
        // them.
        if(splash != null)
            return;
        
        splash = Images.getImage2(ROOT + "rally_intro_splash.jpg");
        iconImage = Images.getImage2(ROOT + "challenge.gif");
    }
    
    /**
     * Get the image to display on the frame/app
     */
    public Image getIconImage()
    {
        return iconImage;
    }
    
    public void paintSplash(Graphics2D g, int progress)
    {
        g.drawImage(splash, 0, 0, null);
    }
}
