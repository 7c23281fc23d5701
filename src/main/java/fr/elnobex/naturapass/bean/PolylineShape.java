/*
 * A map shape typed polyline by its constructor, whose geometry is an ordered list of points
 * starting empty.
 */
package fr.elnobex.naturapass.bean;

import java.util.ArrayList;

public class PolylineShape extends Shape {
    private ArrayList<MapPoint> paths = new ArrayList<>();

    public PolylineShape() {
        setType(TYPE_POLYLINE);
    }

    public ArrayList<MapPoint> getPaths() {
        return paths;
    }

    public void setPaths(ArrayList<MapPoint> paths) {
        this.paths = paths;
    }
}
