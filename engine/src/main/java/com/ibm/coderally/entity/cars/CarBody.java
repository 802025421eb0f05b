package com.ibm.coderally.entity.cars;

import com.ibm.coderally.api.ai.json.CarBodyJson;
import com.ibm.coderally.api.ai.json.Vec2Json;
import com.ibm.coderally.track.internal.ObjectBodyLoader;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.Fixture;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

/**
 * The physics body of a car: the vehicle's shape from its body file, as heavy as the car's weight.
 * The car sets its angle itself, so the body does not spin.
 */
public class CarBody {

    private final Body body;

    public CarBody(World world, ObjectBodyLoader loader, Vec2 position, float scale, CarAttributes attributes) {
        BodyDef bd = new BodyDef();
        bd.type = BodyType.DYNAMIC;
        bd.position = position;
        bd.fixedRotation = true;
        bd.linearDamping = 0.75f;
        body = world.createBody(bd);
        FixtureDef fd = new FixtureDef();
        fd.density = 1;
        fd.friction = 0.3f;
        fd.restitution = 0.2f;
        loader.attachFixture(body, attributes.getName(), fd, scale);
        float density = attributes.getWeight() / body.getMass();
        for (Fixture f = body.getFixtureList(); f != null; f = f.getNext()) {
            f.setDensity(density);
        }
        body.resetMassData();
    }

    public Body getBody() {
        return body;
    }

    public CarBodyJson toJson() {
        return new CarBodyJson(new Vec2Json(body.getPosition()), body.getAngle(),
                new Vec2Json(body.getLinearVelocity()), body.getAngularVelocity());
    }
}
