package app.callbacks;

import android.graphics.Point;

/**
 * Gives a size (x: width, y: height) measured when asked, e.g. the display size of the screen that owns a controller.
 */
public interface PointProvider {

    Point getPoint();
}
