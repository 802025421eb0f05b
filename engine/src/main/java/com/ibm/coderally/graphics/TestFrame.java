/*
 * Opens a Swing debug window that redraws every element of a GraphicsEngine on each paint and
 * overlays debugging marks. For each RaceCar it draws the checkpoint line, the target dot, a
 * position circle and its physics polygons. For each HardObstacle it draws the polygon fixtures.
 * After that a half-transparent minimap of the Track goes in the bottom-right corner, built from
 * consecutive checkpoint pairs, with a black dot for each car. The frame keeps only the track and
 * engine references and reads both fresh each time it paints. setupMinimapScale changes the
 * Graphics transform, and paint restores the transform it saved beforehand.
 */
package com.ibm.coderally.graphics;

import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.entity.obstacle.HardObstacle;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.track.Track;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.UIManager;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Fixture;

/**
 * Test frame for GraphicsEngine.
 *
 */
public class TestFrame extends JFrame {
    public static final String copyrightStatement = "[Restricted Materials of Examplesoft] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Examplesoft International License Agreement for non warranted Examplesoft\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright Examplesoft 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Examplesoft.\nFrom the ILA for non warranted Examplesoft software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Examplesoft provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
    /**
     * Side in pixels of the square that the whole frame area is shrunk into for the minimap.
     */
    private final static int MINIMAP_SIZE = 256;
    /**
     * Car dot diameter in world units. It is drawn before scaling, so at scale 0.25 it shows as 4
     * pixels.
     */
    private final static int MINIMAP_CAR_SIZE = 16;

    private static final long serialVersionUID = 1L;
    
    private final Track track;
    private final GraphicsEngine graphicsEngine;
    
    public TestFrame(Track track, GraphicsEngine graphicsEngine)
    {
        this.track = track;
        this.graphicsEngine = graphicsEngine;
        int w = 1024;
        int h = 768;
        
        // Centres the 1024x768 view. On a 1920x1080 screen the top-left corner is ((1920−1024)/2,
        // (1080−768)/2) = (448, 156).
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((int) (screenSize.getWidth() - w) / 2,
                (int) (screenSize.getHeight() - h) / 2);
        try
        {
            // If the system look-and-feel can't be set, the exception is swallowed and the default
            // look is kept.
            UIManager.setLookAndFeel(UIManager
                    .getSystemLookAndFeelClassName());
        }
        catch (Exception exc)
        {
        }
        setResizable(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // The preferred size of this view, not of the frame, sets the window size once pack runs.
        TrackView trackView = new TrackView();
        trackView.setPreferredSize(new Dimension(w,h));
        
        getContentPane().add(trackView);
        setVisible(true);
        pack();
    }
    
    /**
     * Takes the smaller ratio so the whole frame fits inside 256x256, and offsets by the unused
     * space to keep 12 and 24 pixel margins from the right and bottom edges. For a 1024x768 size:
     * scale = min(0.25, 0.333) = 0.25, deltaX = 0, deltaY = 192−256 = −64, and the translation is
     * (756, 552). That puts the 256x192 map between x 756 and 1012 and y 552 and 744. The
     * translation comes before the scale, so it is in screen pixels.
     */
    private void setupMinimapScale(Graphics2D g2) {
        float scaleX = MINIMAP_SIZE / (float) getWidth();
        float scaleY = MINIMAP_SIZE / (float) getHeight();
        float scale = Math.min(scaleX, scaleY);
        int deltaX = (int) (scale * getWidth() - MINIMAP_SIZE);
        int deltaY = (int) (scale * getHeight() - MINIMAP_SIZE);
        g2.translate(getWidth() - MINIMAP_SIZE - 12 - deltaX, getHeight()
                - MINIMAP_SIZE - 24 - deltaY);
        g2.scale(scale, scale);
    }
    
    
	private class TrackView extends JComponent{
        private static final long serialVersionUID = 1L;

		@Override
		public void paint(Graphics G){

			Graphics2D g2 =(Graphics2D) G;
			// Wipes the previous frame with the background colour before anything is drawn.
			g2.clearRect(0, 0, getWidth(), getHeight());
	        for(Renderable r : graphicsEngine.getElements())
	        {
	            // An element with zero opacity is skipped entirely, overlays included.
	            if(r.getOpacity()>0.0f)
	            {
	                // The transform is applied from the last step to the first. The image is
	                // shifted by half its size, rotated about its centre, and then placed so its
	                // centre sits at the element's position. Integer division means a 51-pixel
	                // width shifts by 25.
	                AffineTransform trans = new AffineTransform();
	                trans.translate(r.getPosition().getX(), r.getPosition().getY());
	                trans.rotate(r.getRotation().getRadians());
	                trans.translate(-r.getImage().getWidth()/2, -r.getImage().getHeight()/2);
	                // Each element sets its own opacity, and the car and obstacle overlays drawn
	                // after it use the same composite.
	                g2.setComposite(AlphaComposite.SrcOver.derive(r.getOpacity()));
	                
	                g2.drawImage(r.getImage(),trans,null);
	                if(r instanceof RaceCar){
	                    RaceCar rc = ((RaceCar)r);
	                    // Keeps the caller's colour so it can be put back after the car overlays.
	                    Color c = g2.getColor();
	                    Point p2 = rc.getCheckpoint().getEnd();
	                    Point p1 = rc.getCheckpoint().getStart();
	                    Line2D.Double l = new Line2D.Double(new Point2D.Double(p1.getX(),p1.getY()),
	                    		new Point2D.Double(p2.getX(),p2.getY()));
	                    g2.setColor(Color.BLUE);
	                    g2.draw(l);
	                    
	                    g2.setColor(Color.GREEN);
	                    // Both ovals take the point as their top-left corner, so each 5-pixel mark
	                    // sits down and to the right of the point instead of centred on it.
	                    g2.fillOval((int)rc.getTarget().getX(),(int)rc.getTarget().getY(), 5, 5);
	                    g2.setColor(Color.BLACK);
	                    g2.drawOval(rc.getPosition().getIntX(),rc.getPosition().getIntY(), 5, 5);
	                    g2.setColor(Color.MAGENTA);
						// Physics units are scaled by 15 into pixels, rotated by the car's
						// Rotation rather than the body's angle, and then offset by the body
						// position. For example, vertex (1,0) at angle π/2 with position (2,3)
						// gives (15,0), then (0,15), then (30,60). The rotated value is truncated
						// to int before the position is added. In this branch every fixture is
						// cast to PolygonShape.
						Vec2 pos = rc.getCarBody().getBody().getPosition();
						double angle = rc.getRotation().getRadians();
						double sin = Math.sin(angle);
						double cos = Math.cos(angle);
						for(Fixture f = rc.getCarBody().getBody().getFixtureList(); f != null; f = f.getNext()){
							PolygonShape pshape = (PolygonShape) f.getShape();
							int[] x =new int[pshape.m_vertexCount];
							int[] y =new int[pshape.m_vertexCount];
							for(int j =0; j< pshape.m_vertexCount; j++){
								x[j] = (int) (pshape.getVertex(j).x*15);
								y[j] = (int) (pshape.getVertex(j).y*15);
								int tempx = (int) (cos*x[j] - y[j]*sin);
								int tempy = (int) (sin*x[j] + y[j]*cos);
								x[j] = (int) (tempx + pos.x*15);
								y[j] = (int) (tempy + pos.y*15);
							}
	                    	
							g2.drawPolygon(x, y, pshape.m_vertexCount);
							
						}
	                    g2.setColor(c);
	                    
	                }else if(r instanceof HardObstacle){

	                    g2.setColor(Color.MAGENTA);
						Vec2 pos = ((HardObstacle) r).getBody().getPosition();
						double angle = ((HardObstacle) r).getRotation().getRadians();
						double sin = Math.sin(angle);
						double cos = Math.cos(angle);
						for(Fixture f = ((HardObstacle) r).getBody().getFixtureList(); f != null; f = f.getNext()){
							// Fixtures that are not polygons are left out of the obstacle overlay.
							if(f.getShape() instanceof PolygonShape){
								PolygonShape pshape = (PolygonShape) f.getShape();
								int[] x =new int[pshape.m_vertexCount];
								int[] y =new int[pshape.m_vertexCount];
								for(int j =0; j< pshape.m_vertexCount; j++){
									x[j] = (int) (pshape.getVertex(j).x*15);
									y[j] = (int) (pshape.getVertex(j).y*15);
									int tempx = (int) (cos*x[j] - y[j]*sin);
									int tempy = (int) (sin*x[j] + y[j]*cos);
									x[j] = (int) (tempx + pos.x*15);
									y[j] = (int) (tempy + pos.y*15);
								}
		                    	
								g2.drawPolygon(x, y, pshape.m_vertexCount);
							}
						}
	                }
	            }
	        }
			/* MINIMAP */
			g2.setComposite(AlphaComposite.SrcOver.derive(0.5f));
			// The track surface is drawn at half opacity. The transform is saved before scaling so
			// it can be restored later.
			g2.setColor(Color.WHITE);
			AffineTransform originalTransform = g2.getTransform();
			setupMinimapScale(g2);
			
			if(track.getCheckpoints().size() >0){
				// Pairs each checkpoint with the next one, and the last wraps to index 0, so the
				// track is drawn as a closed loop.
				for(int i = 0 ; i < track.getCheckpoints().size();i++){
					CheckPoint c1 = track.getCheckpoints().get(i);
					CheckPoint c2;
					if(i< track.getCheckpoints().size()-1){
						c2 = track.getCheckpoints().get(i+1);

					}else{
						c2 = track.getCheckpoints().get(0);
				
					}
					Point mid1 = c2.getStart();
					Point mid2 = c2.getEnd();
					// The two triangles share the edge from c1.end to mid1 and together cover the
					// quadrilateral c1.start, c1.end, mid2, mid1. That means mid2 must be the end
					// of c2 that is nearer to c1.end. For example, c1 (0,0)→(10,0) and c2
					// (10,10)→(0,10) give 200>100 and 200>100, so the ends swap and the quad
					// becomes (0,0),(10,0),(10,10),(0,10).
					if( (c1.getStart().getDistanceSquared(mid1) > c1.getEnd().getDistanceSquared(mid1)) && 
							(c1.getEnd().getDistanceSquared(mid2) > c1.getEnd().getDistanceSquared(mid1))){
						//swap mid1 and mid2
						mid1 = c2.getEnd();
						mid2 = c2.getStart();
					}
					
					GeneralPath p = new GeneralPath();
					p.moveTo(c1.getStart().getX(), c1.getStart().getY());
					p.lineTo(c1.getEnd().getX(), c1.getEnd().getY());
					p.lineTo(mid1.getX(), mid1.getY());
					p.closePath();
					
					g2.fill(p);
					
					p = new GeneralPath();
					p.moveTo(mid2.getX(), mid2.getY());
					p.lineTo(mid1.getX(), mid1.getY());
					p.lineTo(c1.getEnd().getX(), c1.getEnd().getY());
					p.closePath();
					
					g2.fill(p);
					
				}

				
				// Resets the transform and sets full opacity, then reapplies the same minimap
				// scale so the car dots are opaque and drawn over the track.
				g2.setTransform(originalTransform);

				g2.setComposite(AlphaComposite.SrcOver.derive(1.0f));
				setupMinimapScale(g2);

				g2.setColor(Color.BLACK);
				for(Renderable r : graphicsEngine.getElements()){
					if(r instanceof RaceCar){
						// Subtracting half the size (8) centres the dot on the car in world units
						// before the minimap scale is applied.
						g2.fillOval((int)(r.getPosition().getX()-MINIMAP_CAR_SIZE/2),(int)(r.getPosition().getY()-MINIMAP_CAR_SIZE/2),MINIMAP_CAR_SIZE,MINIMAP_CAR_SIZE);
	                }
				}
				
				// Restores the saved transform so later drawing on this Graphics is not scaled.
				g2.setTransform(originalTransform);
			}
	
		}
	}
}
