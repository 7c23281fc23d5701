/*
 * A map shape whose geometry is a list of points, starting empty; the constructor sets its type to
 * polygon.
 */
package fr.elnobex.naturapass.bean;

import java.util.ArrayList;

public class PolygonShape extends Shape {
    private ArrayList<MapPoint> paths = new ArrayList<>();

    public PolygonShape() {
        setType(TYPE_POLYGON);
    }

    public ArrayList<MapPoint> getPaths() {
        return paths;
    }

    public void setPaths(ArrayList<MapPoint> paths) {
        this.paths = paths;
    }
}
