/*
 * A map circle made of a centre point and a radius in metres. Its constructor tags it TYPE_CIRCLE
 * so that Shape handling can tell it apart.
 */
package fr.elnobex.naturapass.bean;

public class CircleShape extends Shape {
    private MapPoint center;
    // meters
    private double radius;

    public CircleShape() {
        setType(TYPE_CIRCLE);
    }

    public MapPoint getCenter() {
        return center;
    }

    public void setCenter(MapPoint center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
