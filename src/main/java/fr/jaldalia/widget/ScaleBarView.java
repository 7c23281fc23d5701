/*
 * Draws a map scale bar of five equal segments, alternating black and white, centred horizontally
 * at the top of the view, with a label of the given radius beneath it. getWidthInPx measures the
 * pixel distance across the near edge of the map's visible region and stores it in screenWidth,
 * which onDraw uses for centring. From that distance it picks the bar length. The constructor and
 * refresh both recompute the length and segment width, and refresh then triggers a redraw. The
 * label comes only from radius, so it is independent of the bar length.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.SphericalUtil;

import fr.elnobex.naturapass.common.Logger;

public class ScaleBarView extends View {
    private float radius;
    private GoogleMap map;
    private float scale;
    private float widthinPx;
    private float subWidth;
    private Paint paint;
    private float strokeSize;
    private float screenWidth;
    private Paint mTextPaintOutline;
    private Paint mTextPaint;



    public ScaleBarView(Context context, float radius, GoogleMap map) {
        super(context);

        Resources r = context.getResources();
        scale = r.getDisplayMetrics().density;
        // The bar stroke is 15 dp thick, converted to pixels with the display density; the label's
        // baseline is placed relative to it.
        strokeSize= scale * 15;
        this.radius = radius;
        this.map = map;
        // The map projection must already be usable when the view is built, because the bar width
        // is read from it here.
        widthinPx = getWidthInPx();
        subWidth = widthinPx / 5.0f;

        Logger.d("Width", "widthinPx=" + widthinPx + ", radius=" + radius);
    }
    /**
     * Example: near edge 1080 px wide and 10 km across gives centerDistance 5000, the 50% branch,
     * and 1080*0.5/2 = 270 px. Changes screenWidth as a side effect, so it must run before onDraw.
     */
    public float getWidthInPx() {
        float width = 0;
        VisibleRegion curScreen = map.getProjection().getVisibleRegion();

        LatLng p1 = curScreen.nearLeft;
        LatLng p2 = curScreen.nearRight;
        Point leftPoint = map.getProjection().toScreenLocation(p1);
        Point rightPoint = map.getProjection().toScreenLocation(p2);

        this.screenWidth = (float) Math.sqrt(Math.pow(leftPoint.x - rightPoint.x, 2) + Math.pow(leftPoint.y - rightPoint.y, 2));

        // The bar takes a smaller share of the screen as the visible distance grows
        double centerDistance = SphericalUtil.computeDistanceBetween(curScreen.nearLeft, curScreen.nearRight)/2;
        if (centerDistance > 10000) {
            width = (float)(Math.round((screenWidth * 40/ 100.f) / 2));
        } else if (centerDistance > 1000) {
            width = (float)(Math.round((screenWidth * 50/ 100.f) / 2));
        } else {
            width = (float)(Math.round((screenWidth * 65/ 100.f) / 2));
        }


        return width;
    }

    @Override
    public void onDraw(Canvas canvas) {

        // With the example above, startPoint is (1080-270)/2 = 405, and the five 54 px segments
        // run from 405 to 675.
        float startPoint = (this.screenWidth - this.widthinPx) / 2;
        float startx = startPoint;
        float starty =0;
        float endy = 0;
        float endx = startPoint + subWidth;
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(strokeSize);
        canvas.drawLine(startx, starty, endx, endy, paint);


        startx += subWidth;
        endx += subWidth;
        paint.setColor(Color.WHITE);
        canvas.drawLine(startx, starty, endx, endy, paint);

        startx += subWidth;
        endx += subWidth;
        paint.setColor(Color.BLACK);
        canvas.drawLine(startx, starty, endx, endy, paint);

        startx += subWidth;
        endx += subWidth;
        paint.setColor(Color.WHITE);
        canvas.drawLine(startx, starty, endx, endy, paint);

        startx += subWidth;
        endx += subWidth;
        paint.setColor(Color.BLACK);
        canvas.drawLine(startx, starty, endx, endy, paint);

        final int TEXT_SIZE = (int) (14 * scale);
        mTextPaint = new Paint();
        mTextPaint.setTextSize(TEXT_SIZE);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias(true);

        mTextPaintOutline = new Paint();
        mTextPaintOutline.setAntiAlias(true);
        mTextPaintOutline.setTextSize(TEXT_SIZE);
        mTextPaintOutline.setColor(Color.BLACK);
        mTextPaintOutline.setStyle(Paint.Style.STROKE);
        mTextPaintOutline.setStrokeWidth(4);

        // Math.floor returns a double, so the label keeps a ".0": radius 2500 gives " 2.0 km".
        // Exactly 1000 is not over the threshold, so it gives " 1000.0 m".
        String strRadius = " " ;
        if(radius > 1000){

            strRadius += Math.floor(radius/1000)+  " km";
        }else{
            strRadius += Math.floor(radius)+  " m";
        }

        float y = strokeSize + 10 * scale;
        // The black stroked outline is drawn first and the white fill on top of it, using the same
        // centring formula, so the text reads on both light and dark map tiles.
        canvas.drawText(strRadius, startPoint + (widthinPx - mTextPaintOutline.measureText(strRadius))/2, y, mTextPaintOutline);
        canvas.drawText(strRadius, startPoint + (widthinPx - mTextPaint.measureText(strRadius))/2, y, mTextPaint);
    }

    public float getRadius() {
        return radius;
    }
    /**
     * Replaces the map and radius, recomputes the bar geometry from the current projection, and
     * invalidates so onDraw runs with the new values.
     */
    public void refresh(float radius, GoogleMap map){
        this.map = map;
        this.radius = radius;
        widthinPx = getWidthInPx();
        subWidth = widthinPx / 5.0f;
        invalidate();
    }
}
