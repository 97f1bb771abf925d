// Stand-in for the Google Maps add-on's MapView. It draws no tiles: its overlays are drawn over a
// plain background through a linear projection around the centre (Web Mercator's scale, 256 * 2^zoom
// pixels to 360 degrees), and a tap is turned back into a GeoPoint and handed to the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);

    private final Projection projection = new Projection() {
        public Point toPixels(GeoPoint in, Point out) {
            double scale = pixelsPerMicrodegree();
            out.x = (int) Math.round(getWidth() / 2.0 + (in.getLongitudeE6() - center.getLongitudeE6()) * scale);
            out.y = (int) Math.round(getHeight() / 2.0 - (in.getLatitudeE6() - center.getLatitudeE6()) * scale);
            return out;
        }
    };

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignores its argument and shows no zoom controls, unlike the Maps add-on's MapView, which
     * shows or hides its built-in zoom buttons.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    private double pixelsPerMicrodegree() {
        return 256.0 * Math.pow(2, zoom) / 360.0 / 1E6;
    }

    private GeoPoint fromPixels(float x, float y) {
        double scale = pixelsPerMicrodegree();
        return new GeoPoint((int) Math.round(center.getLatitudeE6() - (y - getHeight() / 2.0) / scale),
                (int) Math.round(center.getLongitudeE6() + (x - getWidth() / 2.0) / scale));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFE8E4D8);
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint p = fromPixels(event.getX(), event.getY());
            List<Overlay> snapshot = new ArrayList<Overlay>(overlays);
            for (int i = snapshot.size() - 1; i >= 0; i--) {
                if (snapshot.get(i).onTap(p, this)) {
                    break;
                }
            }
            invalidate();
        }
        return true;
    }
}
