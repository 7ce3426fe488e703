package valvotix.apps.easyvsd;

import android.content.res.Resources;
import android.util.Log;

/**
 * A pause point's drawing, kept as the "drawingpath" string that a page file stores. A blank
 * drawing saves as "empty".
 */
public class Drawing {

    private String drawingPath;

    public Drawing(String drawingPath) {
        this.drawingPath = drawingPath;
    }

    public Drawing(Resources resources, int width, int height) {
        this.drawingPath = null;
    }

    public String saveDrawing(int width, int height, boolean useCurrentSize) {
        return isaKeeper() ? drawingPath : "empty";
    }

    public boolean isaKeeper() {
        return drawingPath != null && !drawingPath.isEmpty();
    }

    public void Dispose() {
        drawingPath = null;
    }

    public void toLog() {
        Log.i("PlayTalk", ".. drawing=" + (isaKeeper() ? drawingPath : "empty"));
    }
}
