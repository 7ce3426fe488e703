/*
 * Extends the platform Path so that every point given to it is also kept in a list, which can be
 * serialized and read back when the drawn path itself cannot. addPathPoint keeps both in step, and
 * clear resets both.
 */
package valvotix.apps.easyvsd;

import android.graphics.Path;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class SerializablePath extends Path implements Serializable {

    private static final long serialVersionUID = 1560120917698193536L;
    public ArrayList<float[]> pathPoints;

    public SerializablePath() {
        super();
        this.pathPoints = new ArrayList<float[]>();
    }

    public SerializablePath(SerializablePath previousPath) {
        super(previousPath);
        // The points are copied, as the Path is, so each path keeps its own.
        this.pathPoints = new ArrayList<float[]>(previousPath.pathPoints);
    }

    public SerializablePath(List<float[]> pathPoints) {
        this();
        for(float[] pathPoint : pathPoints) {
            addPathPoint(pathPoint);
        }
    }

    public float[] getFirstPoint() {
        return(pathPoints.get(0));
    }

    /**
     * The first point does a moveTo and then a lineTo to itself, so a one-point path still has a
     * segment. The array is stored as given, not copied.
     */
    public void addPathPoint(float[] pathPoint) {
        if(pathPoints.isEmpty()) {
            super.moveTo(pathPoint[0], pathPoint[1]);
        }
        super.lineTo(pathPoint[0], pathPoint[1]);
        pathPoints.add(pathPoint);
    }

    /**
     * True when every point equals the first; an empty or null list gives false.
     */
    public boolean isPoint() {
        boolean isPoint = false;

        if(pathPoints != null && !pathPoints.isEmpty()) {
            isPoint = true;
            float[] xyPoint = getFirstPoint();
            for (float[] pathPoint : pathPoints) {
                if(xyPoint[0] != pathPoint[0] || xyPoint[1] != pathPoint[1]) {
                    isPoint = false;
                    break;
                }
            }
        }

        return(isPoint);
    }

    /**
     * Resets the Path and the point list together.
     */
    public void clear() {
        super.reset();
        pathPoints.clear();
    }

    public int pointCount() {
        return(pathPoints.size());
    }
}
