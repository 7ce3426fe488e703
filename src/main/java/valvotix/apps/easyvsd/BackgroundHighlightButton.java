package valvotix.apps.easyvsd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;

/**
 * The thumbnail button of a group, page or pause point. Its background colour shows its state.
 */
public class BackgroundHighlightButton extends ImageButton {

    public enum State { NORMAL, SELECTED_ACTIVITY, SELECTED_PAGE, SELECTED_PAUSEPOINT, MOVING }

    // One colour per State, in the order declared: grey, yellow, green, cyan, red.
    private static final int[] STATE_COLORS = { Color.LTGRAY, Color.YELLOW, Color.GREEN, Color.CYAN, Color.RED };

    public BackgroundHighlightButton(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setPadding(6, 6, 6, 6);
        setState(State.NORMAL);
    }

    public void setState(State state) {
        setBackgroundColor(STATE_COLORS[state.ordinal()]);
    }

    /**
     * A video thumbnail gets a red band along its bottom.
     */
    public void setForegroundBitmap(Bitmap bitmap, boolean isVideo) {
        if (bitmap != null && isVideo) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Paint band = new Paint();
            band.setColor(Color.RED);
            new Canvas(bitmap).drawRect(0, bitmap.getHeight() * 4 / 5f, bitmap.getWidth(), bitmap.getHeight(), band);
        }
        setImageBitmap(bitmap);
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        setBackground(bitmap == null ? null : new BitmapDrawable(getResources(), bitmap));
    }
}
