/*
 * Runs GraphicsEngine on one hand-built Box renderable through a fixed script of moves and
 * rotations, rendering one frame after each step and then calling buildVideo. The Box is added to
 * the engine once and changed in place between renderFrame calls. The engine reads it only through
 * the Renderable getters.
 */
package com.ibm.coderally.graphics;

import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Test for Graphics Engine.
 *
 */
public class SimpleGraphicsTest {
    public static final String copyrightStatement = "[Restricted Materials of Examplesoft] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Examplesoft International License Agreement for non warranted Examplesoft\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright Examplesoft 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Examplesoft.\nFrom the ILA for non warranted Examplesoft software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Examplesoft provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";

    /**
     * Keeps an integer position and a single Rotation object. rotate changes that object, and
     * getRotation returns the same instance every time.
     */
    static class Box implements Renderable
    {
        int x,y;
        Rotation rot= new Rotation(0);
        BufferedImage image;
        
       public Box()
       {
           // TYPE_INT_RGB has no alpha, so the box is an opaque black square. drawRect(0,0,48,48)
           // covers pixels 0 through 48 and leaves column and row 49 unpainted.
           image = new BufferedImage(50,50,BufferedImage.TYPE_INT_RGB);
           
           Graphics2D G = image.createGraphics();
           G.setColor(new Color(255,255,255));
           G.drawRect(0, 0, 48, 48);
       }
       
       public void move(int dx, int dy)
       {
           this.x+=dx;
           this.y+=dy;
       }
       
       public void rotate(int angle)
       {
           rot.rotate(angle);
       }
       
       @Override
       public Point getPosition() 
       {
           // Builds a new Point on each call, so callers can't move the box through the value they
           // get back.
           return new Point(x,y);
       }
        
       @Override
       public Rotation getRotation() 
       {
           return rot;
       }

       @Override
       public BufferedImage getImage() 
       {
           return image;
       }

       /**
        * Always fully opaque. getImageURL returns null because the image is drawn in code and not
        * loaded.
        */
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
     * Renders 290 frames in total (60+15+40+15+60+100). The position goes from (0,0) to (300,300),
     * then to (300,500), then (600,500), and ends at (600,0). The second rotation block (15 × −6)
     * undoes the first (15 × 6), and the last block adds 100 × 5 while moving up.
     */
    public static void main(String [] args) throws InterruptedException
    {

        Box box= new Box();
        
        GraphicsEngine engine = new GraphicsEngine();
        engine.addElement(box);
        for(int i=0;i<60;i++)
        {
            box.move(5,5);
            engine.renderFrame();
        }
     
        for(int i=0;i<15;i++)
        {            
            box.rotate(6);
            engine.renderFrame();
        }
        
        for(int i=0;i<40;i++)
        {
            box.move(0,5);
            engine.renderFrame();
        }
        
        for(int i=0;i<15;i++)
        {            
            box.rotate(-6);
            engine.renderFrame();
        }
        
        for(int i=0;i<60;i++)
        {
            box.move(5,0);
            engine.renderFrame();
        }
        
        for(int i=0;i<100;i++)
        {
            box.move(0,-5);
            box.rotate(5);
            engine.renderFrame();
        }       
        // Called once, only after every frame has been rendered.
        engine.buildVideo();
    }
    

}
