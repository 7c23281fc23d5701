package fr.elnobex.naturapass.bean;

import java.util.ArrayList;

public class RectangleShape extends Shape {
    // the corners, in the order the server sends them
    private ArrayList<MapPoint> bounds = new ArrayList<>();

    public RectangleShape() {
        setType(TYPE_RECTANGLE);
    }

    public ArrayList<MapPoint> getBounds() {
        return bounds;
    }

    public void setBounds(ArrayList<MapPoint> bounds) {
        this.bounds = bounds;
    }
}
