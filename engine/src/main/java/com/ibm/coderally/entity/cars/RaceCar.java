package com.ibm.coderally.entity.cars;

import com.ibm.coderally.api.CarListener;
import com.ibm.coderally.api.DefaultCarAI;
import com.ibm.coderally.api.ai.CarAI;
import com.ibm.coderally.api.ai.json.CarJson;
import com.ibm.coderally.api.ai.json.Vec2Json;
import com.ibm.coderally.api.internal.WrappedCarListener;
import com.ibm.coderally.api.internal.WrappedProfiledCarListener;
import com.ibm.coderally.entity.RaceImageContainer;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.geo.Dimension;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.geo.Rotation;
import com.ibm.coderally.geo.Vector;
import com.ibm.coderally.graphics.Renderable;
import com.ibm.coderally.track.Track;

import java.awt.image.BufferedImage;
import java.util.List;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.Filter;
import org.jbox2d.dynamics.Fixture;

/**
 * A car in a race. Each move it turns toward its target as fast as its turning allows, drives its
 * body with its throttle and brake, and moves on to the next checkpoint when it crosses the
 * current one. Position and velocity are in track pixels (15 to a physics metre).
 */
public class RaceCar implements Car, Renderable, RaceImageContainer {

    private final CarAttributes attributes;
    private final String imageURL;
    private BufferedImage image;
    private final Dimension size;
    private final CarAI ai = new CarAI();
    private CarListener listener;
    private String user;

    private Point position = new Point(0, 0);
    private final Rotation rotation = new Rotation(0.0);
    private CheckPoint checkpoint;
    private volatile Point target;
    private CarBody carBody;
    private volatile int accelerationPercent = 0;
    private volatile int brakePercent = 0;
    private Vec2 acceleration = new Vec2();

    private int lap = 0;
    private int place = -1;
    private boolean racing = true;
    private boolean destroyed = false;
    private int damage = 0;
    private int penalty = 0;

    /** A car of the given attributes and picture, driven by a DefaultCarAI until another listener is set. */
    public RaceCar(CarAttributes attributes, BufferedImage image, String imageURL) {
        this.attributes = attributes;
        this.image = image;
        this.imageURL = imageURL;
        this.size = new Dimension(image.getWidth(), image.getHeight());
        setListener(new DefaultCarAI());
    }

    /**
     * Moves the car by one step of {@code timestep} milliseconds: first takes the position its body
     * reached, then steers and drives. {@code traction} is the grip of the ground under the car (1
     * on the road).
     */
    public void move(Track track, long timestep, double traction) {
        Body body = carBody.getBody();
        Point moved = new Point(body.getPosition().x * 15.0, body.getPosition().y * 15.0);
        Point before = position;
        position = moved;
        if (checkpoint.isCrossedBy(before, moved)) {
            CheckPoint previous = checkpoint;
            List<CheckPoint> checkpoints = track.getCheckpoints();
            checkpoint = checkpoints.get((track.getCheckpointIndex(previous) + 1) % checkpoints.size());
            listener.onCheckpointUpdated(previous);
        }

        double seconds = timestep / 1000.0;
        Point aim = target;
        if (aim != null) {
            double turn = turnTowards(aim);
            double maxTurn = (1.5 + 0.3 * attributes.getTurningPoints()) * seconds;
            rotation.rotate(Math.max(-maxTurn, Math.min(maxTurn, turn)));
        }
        body.setTransform(body.getPosition(), (float) rotation.getRadians());

        Vec2 forward = new Vec2((float) Math.cos(rotation.getRadians()), (float) Math.sin(rotation.getRadians()));
        Vec2 velocity = body.getLinearVelocity();
        float forwardSpeed = Vec2.dot(velocity, forward);
        Vec2 sideways = velocity.sub(forward.mul(forwardSpeed));
        float grip = (float) Math.min(1, (0.5 + 0.05 * attributes.getTractionPoints()) * traction);
        float braking = 1 - brakePercent / 1000f;
        body.setLinearVelocity(forward.mul(forwardSpeed * braking).add(sideways.mul(1 - grip)));

        float power = 25 * (6 + 1.2f * attributes.getAccelerationPoints()) * accelerationPercent / 100f
                * (float) traction;
        if (penalty > 0) {
            power /= 2;
            penalty--;
        }
        acceleration = forward.mul(power / body.getMass());
        body.applyForce(forward.mul(power), body.getWorldCenter());
    }

    /** The signed angle, from -pi to pi, the car must turn to face the point. */
    private double turnTowards(Point point) {
        double wanted = Math.atan2(point.getY() - position.getY(), point.getX() - position.getX());
        return Math.IEEEremainder(wanted - rotation.getRadians(), 2 * Math.PI);
    }

    @Override
    public double calculateHeading(Point point) {
        return Math.abs(turnTowards(point));
    }

    public CarJson toJson(int id) {
        return new CarJson(id, position.toJson(), rotation.toJson(),
                new Vec2Json(carBody.getBody().getLinearVelocity()), lap, destroyed);
    }

    /**
     * The listener is wrapped so that its failures do not stop the race and its time is measured.
     */
    public void setListener(CarListener listener) {
        this.listener = listener instanceof WrappedCarListener ? listener
                : new WrappedProfiledCarListener(listener);
    }

    public CarListener getListener() {
        return listener;
    }

    /** Who drives the car, for logs. */
    public String getAgentId() {
        return user;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public CarAI getAI() {
        return ai;
    }

    @Override
    public CarAttributes getAttributes() {
        return attributes;
    }

    @Override
    public Point getPosition() {
        return position;
    }

    public void setPosition(Point position) {
        this.position = position;
    }

    /** The car's own rotation: turning it turns the car. */
    @Override
    public Rotation getRotation() {
        return rotation;
    }

    @Override
    public Dimension getSize() {
        return size;
    }

    @Override
    public float getScale() {
        return attributes.getScale();
    }

    @Override
    public CheckPoint getCheckpoint() {
        return checkpoint;
    }

    public void setCheckpoint(CheckPoint checkpoint) {
        this.checkpoint = checkpoint;
    }

    @Override
    public Point getTarget() {
        return target;
    }

    @Override
    public void setTarget(Point target) {
        this.target = target;
    }

    @Override
    public CarBody getCarBody() {
        return carBody;
    }

    public void setCarBody(CarBody carBody) {
        this.carBody = carBody;
    }

    @Override
    public void setAccelerationPercent(int percent) {
        this.accelerationPercent = Math.max(0, Math.min(100, percent));
    }

    @Override
    public void setBrakePercent(int percent) {
        this.brakePercent = Math.max(0, Math.min(100, percent));
    }

    @Override
    public Vector getVelocity() {
        Vec2 v = carBody.getBody().getLinearVelocity();
        return new Vector(v.x * 15.0, v.y * 15.0, 0);
    }

    @Override
    public Vec2 getAcceleration() {
        return acceleration.clone();
    }

    @Override
    public int getLap() {
        return lap;
    }

    public void setLap(int lap) {
        this.lap = lap;
    }

    /** The finishing place, from 1; -1 until the car finishes. */
    public int getPlace() {
        return place;
    }

    public void setPlace(int place) {
        this.place = place;
    }

    public boolean isRacing() {
        return racing;
    }

    /** A car that stops racing no longer touches anything, so that it blocks no one at the finish. */
    public void setRacing(boolean racing) {
        this.racing = racing;
        if (carBody != null) {
            for (Fixture f = carBody.getBody().getFixtureList(); f != null; f = f.getNext()) {
                Filter filter = new Filter();
                filter.maskBits = racing ? 0xFFFF : 0;
                f.setFilterData(filter);
            }
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void setVehicleDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    public int getDamage() {
        return damage;
    }

    public void setDamage(int damage) {
        this.damage = damage;
    }

    /** For this many moves the engine gives half its power. */
    public void setPenalty(int penalty) {
        this.penalty = penalty;
    }

    @Override
    public BufferedImage getImage() {
        return image;
    }

    @Override
    public String getImageURL() {
        return imageURL;
    }

    @Override
    public float getOpacity() {
        return 1;
    }

    @Override
    public void disposeImages() {
        image = null;
    }
}
