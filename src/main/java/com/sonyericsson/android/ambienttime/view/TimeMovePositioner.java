/*
 * Places ambient objects each frame on tilted elliptical orbits around the screen centre and lets
 * the user grab, drag, fling and tap them. calcPosition runs once per frame: it derives the shared
 * orbit's tilt and short radius from the clock, or from touch-set manual values in the shared
 * attributes, then advances each object by its accumulated render time in attribute 18. touchEvent
 * feeds the GestureDetector first, so onFling can set _isFling and the fling distance before
 * ACTION_UP reads them. On release, a flung object gets a MovablePoint path in _flingPositioners
 * and a revolution direction; a dropped object gets its own orbit from calcManualAngle.
 * _renderStartTime is shared by both paths and is reset at the end of each frame, so the next
 * frame measures only the time since then.
 */
package com.sonyericsson.android.ambienttime.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.sonyericsson.android.ambienttime.fundation.AmbientParameter;
import com.sonyericsson.android.ambienttime.fundation.ObjectParameter;
import com.sonyericsson.android.ambienttime.fundation.PositionerInterface;
import com.sonyericsson.android.ambienttime.util.MovablePoint;
import com.sonyericsson.android.ambienttime.util.Pair;
import com.sonyericsson.android.ambienttime.util.PairArray;

import java.util.Calendar;
import java.util.Random;

public class TimeMovePositioner extends PositionerInterface implements GestureDetector.OnGestureListener {
    public static final int MAX_SPEED = 24;
    public static final int MIN_SPEED = 1;
    public static final int ROUNDS_STEP = 1;

    /**
     * Fallback for speed attribute 10. One lap lasts _rounds * speed seconds, so with _rounds 1
     * and speed 19 an object circles once every 19 s.
     */
    public static final int DEFAULT_SPEED = 19;
    /**
     * Reference width for object scale. setRound divides the shorter screen side by it, so a
     * 480x800 screen gives a minimum magnification of 1.5 and a maximum of 3.0.
     */
    public static final double DEFAULT_BASE_DISP_WIDTH = 320d;

    /**
     * One full turn is 4096 angle units. The same factor is the fixed-point scale applied to sin
     * and cos in calcObjectPosition.
     */
    private final double ANGLE_SCALE = 4096d;
    /**
     * Converts 4096-based units to degrees, so 1024 units is 90 degrees. The literal
     * 0.017453292519943295 used with it elsewhere is pi/180.
     */
    private final static double ALPHA_FIX = 360d / 4096d;
    /**
     * Long orbit radius in pixels. It is static and not final, and setRound overwrites it with the
     * longer screen side / 2.5, which is 320 for an 800 px side.
     */
    private static int DEFAULT_ANGLE_LENGTH = 100;
    private final static double OBJECT_ALTERATION = 0.5;
    /**
     * Direction codes stored in object attribute 24. LEFT mirrors the orbit phase in
     * calcSingleObjectPosition, so the object runs the other way round its ellipse.
     */
    private final static int REVOLUTION_LEFT = 1;
    private final static int REVOLUTION_RIGHT = 2;

    // nowrender time
    private long _renderStartTime;

    /**
     * Key in params of the object whose tap is waiting for a colour change, or -1 when none is
     * waiting. calcPosition consumes it once 100 ms have passed.
     */
    private int _singleTapKey = -1;
    Random _random;
    /**
     * Counts down background double taps. While it is non-zero, calcRandomPosition gives each
     * object its own random colour. When it reaches zero, every object shares one colour and the
     * counter is reseeded.
     */
    private int _ccCounter;

    /**
     * Reused every frame through setTimeInMillis instead of allocating a new Calendar.
     */
    private Calendar _calendar;
    /**
     * Fling displacement in pixels, set by onFling as velocity / 3. 1500 px/s gives 500 px.
     */
    private double _flingDstX;
    private double _flingDstY;
    /**
     * Fling duration in ms reduced to its leading digit by onFling. It becomes the flung object's
     * _rounds and scales its travel time.
     */
    private int _flingSpeed;
    private GestureDetector _gesture;
    /**
     * Indexed by the object's position in params, not by its key. calcPosition looks it up with
     * the same loop index.
     */
    private PairArray<Integer, MovablePoint> _flingPositioners;
    /**
     * Both flags are set from onFling and touchEvent, and both are cleared at the end of every
     * ACTION_UP.
     */
    private boolean _isCatch;
    private boolean _isFling;

    public TimeMovePositioner() {
        _calendar = Calendar.getInstance();
        _gesture = new GestureDetector(this);
        _flingPositioners = new PairArray<Integer, MovablePoint>(Integer.class, MovablePoint.class);
        _random = new Random(System.currentTimeMillis());
        // Starts the colour counter at a random 0-9, so the first shared-colour double tap comes
        // at a random point.
        _ccCounter = _random.nextInt(10);
    }

    @Override
    public void destroy() {
    }

    @Override
    public void resume() {
        // Without this reset, the paused interval would be added to every object's render time on
        // the next frame, and objects would jump along their orbits.
        _renderStartTime = System.currentTimeMillis();
    }

    /**
     * Stores the screen size and sets the shared static magnification range and orbit radius from
     * it. It must run before positions are computed.
     */
    @Override
    public void setRound(
            final int width,
            final int height,
            final PairArray<Integer, ObjectParameter> params) {
        this._width = width;
        this._height = height;
        // Uses the shorter side, so a 480x800 screen gives 480 / 320 = 1.5 in either orientation.
        AmbientParameter.MIN_OBJECT_MAGNI = (width > height ? height / DEFAULT_BASE_DISP_WIDTH : width
                / DEFAULT_BASE_DISP_WIDTH);
        AmbientParameter.MAX_OBJECT_MAGNI = AmbientParameter.MIN_OBJECT_MAGNI * 2;

        int count = params.size();
        for (int i = 0; i < count; i++) {
            Pair<Integer, ObjectParameter> pair = params.get(i);
            AmbientParameter ap = (AmbientParameter) pair._object;
            // Only objects whose magnification is still zero get the minimum. Values set earlier
            // are kept.
            if (ap._drawMagni == 0d) {
                ap._drawMagni = AmbientParameter.MIN_OBJECT_MAGNI;
            }
        }

        DEFAULT_ANGLE_LENGTH = (int) (width < height ? height / 2.5 : width / 2.5);

    }

    /**
     * A fresh instance picks up the current default time zone, which the reused _calendar would
     * otherwise keep.
     */
    public void resetCalendar() {
        _calendar = Calendar.getInstance();
    }

    /** through */
    @Override
    public void calcAttribute(
            final PairArray<Integer, ObjectParameter> params,
            final PairArray<Integer, Object> attributes) {
    }

    /**
     * Returns true when the event was consumed. Object handling comes first; when no object
     * handled the event, it falls through to touchBackground.
     */
    @Override
    public boolean touchEvent(
            final MotionEvent evt,
            final PairArray<Integer, ObjectParameter> params,
            final PairArray<Integer, Object> outattributes) {
        boolean ret = false;
        final double touchX = evt.getX();
        final double touchY = evt.getY();
        final int count = params.size();

        // Must run before the switch: the detector reports a fling while it processes the up
        // event, which sets _isFling for the ACTION_UP branch below. Its return value is ignored.
        _gesture.onTouchEvent(evt);
        switch (evt.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Searches from the end of params, so where objects overlap the later one is
                // caught. The break stops after the first hit.
                for (int i = count - 1; i >= 0; i--) {
                    Pair<Integer, ObjectParameter> pair = params.get(i);
                    AmbientParameter ap = (AmbientParameter) pair._object;
                    if (ap.hitRect(touchX, touchY)) {
                        ap._isCatch = true;
                        _isCatch = true;
                        ap._catchTime = System.currentTimeMillis();
                        ret = true;
                        // Keys 3 and 2 are set true on a catch. ACTION_UP always clears 3, but
                        // clears 2 only when no fling follows.
                        outattributes.replace(3, true);
                        outattributes.replace(2, true);
                        int hw, hh;
                        hw = _width / 2;
                        hh = _height / 2;
                        // Offsets are from the screen centre: a touch at (100,200) on 480x800
                        // gives (-140,-200). calcCatchObjectPosition reads them from attributes 11
                        // and 12.
                        double xx = touchX - hw;
                        double yy = touchY - hh;
                        ap._attribute.replace(11, (int) xx);
                        ap._attribute.replace(12, (int) yy);
                        // A new catch cancels any pending tap colour change.
                        _singleTapKey = -1;
                        break;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Only the first caught object follows the finger.
                for (int i = 0; i < count; i++) {
                    Pair<Integer, ObjectParameter> pair = params.get(i);
                    AmbientParameter ap = (AmbientParameter) pair._object;
                    if (ap._isCatch) {
                        int hw, hh;
                        hw = _width / 2;
                        hh = _height / 2;
                        double xx = touchX - hw;
                        double yy = touchY - hh;
                        ap._attribute.replace(11, (int) xx);
                        ap._attribute.replace(12, (int) yy);
                        ret = true;
                        break;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // The tap checks after the fling/drop block run for every object, caught or not,
                // against each object's own _catchTime.
                for (int i = 0; i < count; i++) {
                    Pair<Integer, ObjectParameter> pair = params.get(i);
                    AmbientParameter ap = (AmbientParameter) pair._object;
                    if (ap._isCatch) {
                        if (_isFling) {
                            ap._attribute.replace(23, true);
                            MovablePoint mPoint = _flingPositioners.getObject(i, null);
                            if (mPoint == null) {
                                mPoint = new MovablePoint();
                            }
                            mPoint.finishMoving();
                            mPoint.setCurrentPoint((int) ap._cx, (int) ap._cy);
                            // The target is the object's centre plus the fling displacement, so a
                            // 1500 px/s horizontal fling lands 500 px to the side.
                            int targetX = (int) (ap._cx + _flingDstX);
                            int targetY = (int) (ap._cy + _flingDstY);
                            mPoint.setTargetPoint(targetX, targetY);

                            // The long radius is the target's distance from the screen centre. The
                            // short radius is a third of it, matching the proportions of a manual
                            // orbit.
                            double lenX = targetX - _width / 2;
                            lenX *= lenX;
                            double lenY = targetY - _height / 2;
                            lenY *= lenY;
                            double longRadius = Math.sqrt(lenX + lenY);
                            double shortRadius = longRadius / 3;
                            double diffRadius = shortRadius - longRadius;
                            // Approximate perimeter of an ellipse whose long radius is the
                            // target's distance from centre and whose short radius is a third of
                            // that: pi * sqrt(2 * (a^2 + b^2) - (b - a)^2 / 2.2).
                            double circumference = Math.PI
                                    * Math.sqrt(2.0
                                            * (longRadius * longRadius + shortRadius * shortRadius)
                                    - (diffRadius * diffRadius) / 2.2);
                            if (circumference < 0d) {
                                circumference = -circumference;
                            }
                            // Straight-line distance the MovablePoint will travel.
                            lenX = targetX - ap._cx;
                            lenX *= lenX;
                            lenY = targetY - ap._cy;
                            lenY *= lenY;
                            double distance = Math.sqrt(lenX + lenY);

                            int defSpeed = (Integer) outattributes.getObject(
                                    10, DEFAULT_SPEED);

                            // Travel speed equals one lap of that ellipse in _flingSpeed *
                            // defSpeed seconds. Distance 300, circumference 1200, _flingSpeed 2
                            // and defSpeed 19 give 1200 / 38 ≈ 31.6 px/s, which is 9.5 s or 9500
                            // ms.
                            double time = distance
                                    / (circumference / (_flingSpeed * defSpeed));
                            mPoint.setTimeToTarget((int) (time * 1000));
                            mPoint.prepareMoving();
                            _flingPositioners.replace(i, mPoint);

                            // Sets the lap time after the fling to the same _flingSpeed * speed
                            // seconds used for the travel time.
                            ap._rounds = _flingSpeed;

                            // The angle in degrees of the vector from the target back to the
                            // object, using screen coordinates where y grows downward.
                            double alpha = Math.toDegrees(Math.atan2(
                                    (ap._cy - targetY),
                                    (ap._cx) - targetX));
                            int sourceX;
                            int sourceY;
                            int revolution;
                            // For mostly vertical flights, sourceX is where the line of flight
                            // crosses y = 0. For mostly horizontal ones, sourceY is where it
                            // crosses x = 0. The side of the centre it crosses, with the flight's
                            // sense, picks the direction. Object (100,600) to target (140,200) on
                            // 480x800 gives alpha ≈ 95.7°, slope -10 and sourceX 160, which is
                            // left of 240, so RIGHT.
                            if (alpha >= 45d && alpha < 135d) {
                                sourceX = (int) (-ap._cy / ((targetY - ap._cy) / (targetX - ap._cx))
                                        + ap._cx);
                                if (sourceX < _width / 2) {
                                    revolution = REVOLUTION_RIGHT;
                                } else {
                                    revolution = REVOLUTION_LEFT;
                                }
                            } else if (alpha <= -45d && alpha > -135d) {
                                sourceX = (int) (-ap._cy / ((targetY - ap._cy) / (targetX - ap._cx))
                                        + ap._cx);
                                if (sourceX < _width / 2) {
                                    revolution = REVOLUTION_LEFT;
                                } else {
                                    revolution = REVOLUTION_RIGHT;
                                }
                            } else if (alpha > 135d || alpha <= -135d) {
                                // right
                                sourceY = (int) ((targetY - ap._cy) / (targetX - ap._cx)
                                        * -ap._cx + ap._cy);
                                if (sourceY < _height / 2) {
                                    revolution = REVOLUTION_RIGHT;
                                } else {
                                    revolution = REVOLUTION_LEFT;
                                }
                            } else {
                                // left
                                sourceY = (int) ((targetY - ap._cy) / (targetX - ap._cx)
                                        * -ap._cx + ap._cy);
                                if (sourceY < _height / 2) {
                                    revolution = REVOLUTION_LEFT;
                                } else {
                                    revolution = REVOLUTION_RIGHT;
                                }
                            }
                            // calcSingleObjectPosition reads this once the fling ends.
                            ap._attribute.replace(24, revolution);
                        } else {
                            outattributes.replace(2, false);
                        }
                        outattributes.replace(3, false);
                        ret = true;
                    }
                    long currentTime = System.currentTimeMillis();
                    // Attribute 16 marks a tap already seen on this object. A repeat within 350 ms
                    // renews it; otherwise a release within 200 ms of the catch counts as a tap.
                    boolean isSingleTap = (Boolean) ap._attribute
                            .getObject(16, false);
                    if (isSingleTap) {
                        if (currentTime - ap._catchTime < 350) {
                            ap._attribute.replace(16, true);
                            ap._catchTime = currentTime;
                            _singleTapKey = pair._key.intValue();
                        }
                    } else {
                        if (currentTime - ap._catchTime < 200) {
                            ap._attribute.replace(16, true);
                            ap._catchTime = currentTime;
                            _singleTapKey = pair._key.intValue();
                        } else if (ap._isCatch) {
                            // A held object released without a tap or fling leaves the shared
                            // orbit. Attribute 1 false routes it to calcSingleObjectPosition, 18
                            // restarts its phase, and calcManualAngle builds its own orbit from
                            // the release point.
                            ap._attribute.replace(1, false);
                            ap._attribute.replace(18, 0L);
                            calcManualAngle(
                                    touchX,
                                    touchY,
                                    ap._attribute);
                        }
                    }
                    ap._isCatch = false;
                }
                // Cleared after the loop so that every caught object saw the same fling state.
                _isFling = false;
                _isCatch = false;
                break;
        }
        if (!ret) {
            ret = touchBackground(evt, params, outattributes);
        }
        return ret;
    }

    /**
     * Calculate position for all elements
     * 
     * @param params
     * @param attributes
     */
    @Override
    public void calcPosition(
            final PairArray<Integer, ObjectParameter> params,
            final PairArray<Integer, Object> attributes) {
        // A background tap stores 16 and its down time in 30. If 350 ms pass with no second tap,
        // the tap takes effect: shared attribute 1 goes false (manual orbit), each object rejoins
        // the shared orbit, and the frame is skipped.
        boolean isBackSingleTap = (Boolean) attributes
                .getObject(16, false);
        if (isBackSingleTap) {
            long backDownTime = (Long) attributes
                    .getObject(30, 0l);
            if (System.currentTimeMillis() - backDownTime >= 350) {
                attributes.replace(1, false);
                {
                    int count = params.size();
                    for (int i = 0; i < count; i++) {
                        Pair<Integer, ObjectParameter> pair = params.get(i);
                        AmbientParameter ap = (AmbientParameter) pair._object;
                        ap._attribute.replace(1, true);
                    }
                }
                // Keys 11 and 12 hold the raw touch point stored by touchBackground.
                // calcManualAngle turns them into centre offsets.
                int touchX = (Integer) attributes.getObject(11, 0);
                int touchY = (Integer) attributes.getObject(12, 0);
                this.calcManualAngle(touchX, touchY, attributes);
                // Resetting here keeps the skipped frame's time out of the next frame's render
                // time.
                _renderStartTime = System.currentTimeMillis();
                attributes.replace(16, false);
                return;
            }
        }

        final int count = params.size();

        boolean isDispose;
        int tx;

        _calendar.setTimeInMillis(System.currentTimeMillis());
        int hoursOfDay = _calendar.get(Calendar.HOUR_OF_DAY);
        hoursOfDay = (hoursOfDay >= 24) ? 23 : hoursOfDay;
        hoursOfDay = (hoursOfDay < 0) ? 0 : hoursOfDay;
        // Hours within the current 12-hour half, 0-11.
        int hours = hoursOfDay % 12;
        boolean pmFlag = (hoursOfDay >= 12) ? true : false;
        int ampm = pmFlag ? 1 : 0;
        int seconds = _calendar.get(Calendar.SECOND);
        int minutes = _calendar.get(Calendar.MINUTE);

        isDispose = (Boolean) attributes.getObject(1, true);
        if (!isDispose) {
            if (attributes.hasKey(4)) {
                hours = (Integer) attributes.getObject(4);
            }
            if (attributes.hasKey(5)) {
                minutes = (Integer) attributes.getObject(5);
            }
        }

        // Milliseconds since the start of the 12-hour half. 3:15:30.000 gives (3*60 + 15) * 60000
        // + 30000 = 11,730,000.
        long ms_second = seconds * 1000 + _calendar.get(Calendar.MILLISECOND);
        long ms_hour = ms_second + (hours * 60 + minutes) * 60000;

        // Position on a 12-hour dial in 4096 units. 11,730,000 * 4096 / 43,200,000 = 1112, about
        // 97.7 degrees, which is the orbit tilt alpha2.
        tx = (int) ((ms_hour << 12) / 43200000l);
        double alpha2 = (double) tx * ALPHA_FIX * 0.017453292519943295;
        // In manual mode the stored tilt in radians replaces the clock tilt.
        if (!isDispose && attributes.hasKey(9)) {
            alpha2 = (Double) attributes.getObject(9);
        }
        // Milliseconds since midnight, adding 12 hours in the afternoon.
        long ms_hourofday = ms_hour;
        if (ampm != 0) {
            ms_hourofday += 43200000l;
        }

        // Dividing by 48 hours maps a whole day to half a turn. cos(phi2) falls from 1 at midnight
        // to 0 at noon and reaches -1 just before midnight, so after the abs below the orbit is a
        // circle at midnight and flattens to a line at noon.
        tx = (int) ((ms_hourofday << 12) / (43200000l * 4));
        double phi2 = (double) tx * ALPHA_FIX * 0.017453292519943295;

        int lRadius = DEFAULT_ANGLE_LENGTH;
        // Fixed point: cos * 4096 * radius, then >> 12 removes the scale. With radius 320 at 6:00
        // (phi2 = 45°), this gives about 226.
        int sradius = (int) (lRadius * Math.cos(phi2) * ANGLE_SCALE);
        sradius >>= 12;
        // A manual radius replaces the clock one, and its short radius is simply a third of it.
        if (!isDispose && attributes.hasKey(8)) {
            lRadius = (Integer) attributes.getObject(8);
            sradius = lRadius / 3;
        }

        if (sradius < 0) {
            sradius = -sradius;
        }

        int speed = (Integer) attributes.getObject(10,
                DEFAULT_SPEED);
        for (int num = 0; num < count; num++) {
            Pair<Integer, ObjectParameter> pair = params.get(num);
            AmbientParameter ap = (AmbientParameter) pair._object;
            // Attribute 18 holds each object's total orbit time in ms. Each frame adds the time
            // since _renderStartTime.
            long rentime = (Long) ap._attribute.getObject(18, 0L);
            rentime += System.currentTimeMillis() - _renderStartTime;
            ap._attribute.replace(18, rentime);
            // Orbit phase in 4096 units. With _rounds 1, speed 19 and 4750 ms elapsed, 4750 /
            // 19000 = 0.25 gives 1024, a quarter turn.
            tx = (int) (ANGLE_SCALE
                    * ((double) rentime / (ap._rounds * speed * 1000)) % ANGLE_SCALE);
            // rad and fix
            double theta = (double) tx * ALPHA_FIX * 0.017453292519943295;
            // A held object follows the finger. Otherwise object attribute 1 selects the shared
            // orbit, attribute 23 selects an active fling, and anything else runs on its own
            // orbit.
            if (!ap._isCatch) {
                if ((Boolean) ap._attribute.getObject(1, true)) {
                    // from manual or rendering xy
                    this.calcObjectPosition(lRadius, sradius, theta, alpha2, ap);
                } else if ((Boolean) ap._attribute
                        .getObject(23, false)) {
                    this.calcSingleFlingPosition(ap, _flingPositioners.getObject(num, null));
                } else {
                    this.calcSingleObjectPosition(ap, speed);
                }
            } else {
                this.calcCatchObjectPosition(ap, attributes);
            }
        }

        // The colour change waits until 100 ms after the tap's catch time. The index in 17 then
        // cycles through _colorData, so with 3 colours index 2 wraps to 0.
        if (_singleTapKey != -1) {
            AmbientParameter ap = (AmbientParameter) params.getObject(_singleTapKey);
            if (ap != null) {
                if (System.currentTimeMillis() - ap._catchTime > 100) {
                    ap._attribute.replace(16, false);
                    int index = (Integer) ap._attribute.getObject(17, 0);
                    if (index < _colorData.size() - 1) {
                        index++;
                    } else {
                        index = 0;
                    }
                    ap._attribute.replace(17, index);
                    ap.changeColor(_colorData.get(index));
                    _singleTapKey = -1;
                }
            } else {
                _singleTapKey = -1;
            }
        }

        // The next frame measures its time step from here, and calcSingleFlingPosition reads this
        // value before it is reset.
        _renderStartTime = System.currentTimeMillis();
    }

    /**
     * Picks a random screen point as the shared manual orbit and recolours all objects.
     */
    private void calcRandomPosition(
            final PairArray<Integer, ObjectParameter> params,
            final PairArray<Integer, Object> attributes) {
        final int count = params.size();

        float x = _random.nextFloat() * _width;
        float y = _random.nextFloat() * _height;
        this.calcManualAngle(x, y, attributes);

        int colorIndex = _random.nextInt(_colorData.size());

        for (int i = 0; i < count; i++) {
            Pair<Integer, ObjectParameter> pair = params.get(i);
            AmbientParameter ap = (AmbientParameter) pair._object;
            // While the counter is non-zero, each object draws its own colour. At zero, every
            // object keeps the single index drawn above.
            if (_ccCounter != 0) {
                colorIndex = _random.nextInt(_colorData.size());
            }
            ap.changeColor(_colorData.get(colorIndex));
            ap._attribute.replace(17, colorIndex);
        }
        if (_ccCounter <= 0) {
            _ccCounter = _random.nextInt(10);
        } else {
            _ccCounter--;
        }

    }

    /**
     * Advances the fling path by the time since the previous frame. When the path ends, the object
     * gets its own orbit from the landing point.
     */
    private void calcSingleFlingPosition(AmbientParameter ap, MovablePoint mp) {
        if (mp == null) {
            return;
        }
        int timeStep = (int) (System.currentTimeMillis() - _renderStartTime);
        mp.updatePointBy(timeStep);
        if (mp.getRestTime() <= 0) {
            mp.finishMoving();
            // Clearing 23 with 18 reset makes calcPosition switch the object to
            // calcSingleObjectPosition at phase zero on the next frame.
            ap._attribute.replace(23, false);
            ap._attribute.replace(18, 0L);
            calcManualAngle(
                    mp.getCurrentPoint().x,
                    mp.getCurrentPoint().y,
                    ap._attribute);
        } else {
            int x = mp.getCurrentPoint().x;
            int y = mp.getCurrentPoint().y;
            int timeToTarget = mp.getTimeTtoTarget();
            int timeRest = mp.getRestTime();
            // Size grows with the fraction of travel done: halfway with magnification 1.5 gives 56
            // * 0.5 * 1.5 = 42. The check below only ever enlarges the object.
            int objsize = (int) (56.0
                    * (((double) timeToTarget - timeRest) / timeToTarget) * ap._drawMagni);
            if (ap._locicalSize.x < objsize) {
                ap._locicalSize.x = objsize;
                ap._locicalSize.y = objsize;
            }
            ap._cx = x;
            ap._cy = y;
        }
    }

    /**
     * Calculate single object's position
     * 
     * @param ap
     * @param speed
     */
    private void calcSingleObjectPosition(AmbientParameter ap, int speed) {
        // calcPosition has already added this frame's time to attribute 18.
        long rentime = (Long) ap._attribute.getObject(18, 0L);
        // Tilt, radius and direction come from the object's own attributes written by
        // calcManualAngle and touchEvent, not from the shared ones.
        double alpha2 = (Double) ap._attribute.getObject(9, 0d);
        int lRadius = (Integer) ap._attribute.getObject(8,
                DEFAULT_ANGLE_LENGTH);
        int sradius = lRadius / 3;
        if (sradius < 0) {
            sradius = -sradius;
        }

        int tx = (int) (ANGLE_SCALE
                * ((double) rentime / (ap._rounds * speed * 1000)) % ANGLE_SCALE);
        int revolution = (Integer) ap._attribute
                .getObject(24, REVOLUTION_RIGHT);
        // Mirroring the phase as 4096 - tx runs the same ellipse in the opposite direction. RIGHT
        // is the default when 24 is unset.
        if (revolution == REVOLUTION_LEFT) {
            tx = (int) (ANGLE_SCALE - tx);
        }
        // rad and fix
        double theta = (double) tx * ALPHA_FIX * 0.017453292519943295;

        this.calcObjectPosition(lRadius, sradius, theta, alpha2, ap);
    }

    /**
     * Rotates a point of an axis-aligned ellipse by alpha and places it relative to the screen
     * centre. Sine and cosine are scaled by 4096 and the radius multiplies one factor, so the
     * product carries 4096² and >> 24 removes it.
     */
    private void calcObjectPosition(
            final int longRadius,
            final int shortRadius,
            final double theta,
            final double alpha,
            final AmbientParameter ap) {
        final int cos_a = (int) (Math.cos(alpha) * ANGLE_SCALE);
        final int sin_a = (int) (Math.sin(alpha) * ANGLE_SCALE);

        long s_fx = (int) (Math.cos(theta) * ANGLE_SCALE) * longRadius;
        long s_fy = (int) (Math.sin(theta) * ANGLE_SCALE) * shortRadius;

        // With alpha 0 the long axis is vertical and theta 0 lies straight up. A positive alpha
        // turns it clockwise on screen, so the long axis points like a clock hand.
        int hy = (int) ((cos_a * s_fx - sin_a * s_fy) >> 24);
        int hx = (int) ((sin_a * s_fx + cos_a * s_fy) >> 24);

        double angle = theta / 0.017453292519943295 / ALPHA_FIX;
        // Wraps the phase into 4096 units. A phase of exactly 0 comes out as 4096, which gives the
        // same size.
        angle = (angle > 0) ? angle % ANGLE_SCALE : ANGLE_SCALE - -angle % ANGLE_SCALE;
        // anglediff is 4096 at the top of the orbit and 0 half a lap later. objsize therefore runs
        // from 56 * magni down to 28 * magni. For example, angle = 1024 gives
        // (2048 * 28 / 4096 + 28) = 42. ap._alpha is left in 4096 units, not radians.
        int anglediff = (int) (ANGLE_SCALE - 2 * angle);
        anglediff = (anglediff < 0) ? -anglediff : anglediff;

        int objsize = (int) ((anglediff * 28 / ANGLE_SCALE + 28.0) * ap._drawMagni);

        ap._locicalSize.x = objsize;
        ap._locicalSize.y = objsize;
        ap._cx = _width / 2 + hx;
        // Screen y grows downward, so a positive hy moves the object up.
        ap._cy = _height / 2 - hy;
        ap._alpha = angle;
    }

    /**
     * Moves the colour halfway toward the next palette colour on each frame that the object is
     * held.
     */
    private void calcCatchObjectPosition(AmbientParameter ap, PairArray<Integer, Object> attributes) {
        int index = (Integer) ap._attribute.getObject(17,
                0);
        if (index < _colorData.size() - 1) {
            index++;
        } else {
            index = 0;
        }

        int nowColor = ap._color;
        int nowA = (nowColor >> 24) & 0xFF;
        int nowR = (nowColor >> 16) & 0xFF;
        int nowG = (nowColor >> 8) & 0xFF;
        int nowB = (nowColor) & 0xFF;

        int nextColor = _colorData.get(index);
        int nextA = (nextColor >> 24) & 0xFF;
        int nextR = (nextColor >> 16) & 0xFF;
        int nextG = (nextColor >> 8) & 0xFF;
        int nextB = (nextColor) & 0xFF;
        // Truncation stops a channel rising toward 255 at 254, because 254 + 0.5 becomes 254
        // again. A falling channel does reach its target.
        nowA = (int) (nowA + (nextA - nowA) * 0.5);
        nowR = (int) (nowR + (nextR - nowR) * 0.5);
        nowG = (int) (nowG + (nextG - nowG) * 0.5);
        nowB = (int) (nowB + (nextB - nowB) * 0.5);
        nextColor = (nowA << 24) | (nowR << 16) | (nowG << 8) | (nowB);
        ap.changeColor(nextColor);
        // Index 17 is committed only on a frame where the blend no longer changes the colour.
        if (nowColor == nextColor) {
            ap._attribute.replace(17, index);
        }

        // Here _alpha is pi rather than a 4096-based phase, so anglediff = |4096 - 2π| = 4089 and
        // the size is about 55.95 * magnification, nearly the full size.
        ap._alpha = Math.PI;
        int anglediff = (int) (ANGLE_SCALE - 2 * ap._alpha);
        anglediff = (anglediff < 0) ? -anglediff : anglediff;
        int objsize = (int) ((anglediff * 28 / ANGLE_SCALE + 28.0) * ap._drawMagni);

        int moveX = (Integer) ap._attribute.getObject(11, 0);
        int moveY = (Integer) ap._attribute.getObject(12, 0);
        ap._locicalSize.x = objsize;
        ap._locicalSize.y = objsize;
        // The finger offsets are added to the centre as they are, so y is not flipped here.
        ap._cx = _width / 2 + moveX;
        ap._cy = _height / 2 + moveY;
    }

    /**
     * Turns a screen point into orbit settings in the given attributes. It writes the centre
     * offset to 11 and 12, the long radius to 8, the tilt in radians to 9, and an hour and minute
     * to 4 and 5.
     */
    private void calcManualAngle(
            final double touchx,
            final double touchy,
            final PairArray<Integer, Object> outattributes) {
        final int hw, hh;
        hw = _width / 2;
        hh = _height / 2;
        final double xx = touchx - hw;
        final double yy = touchy - hh;
        outattributes.replace(11, (int) xx);
        outattributes.replace(12, (int) yy);

        double alpha = Math.atan2(yy, xx);
        // Maps atan2 into [0, 2π).
        alpha = (alpha < 0) ? 2 * Math.PI + alpha : alpha;
        double deg = Math.toDegrees(alpha);
        // Gives degrees clockwise from 12 o'clock. A point straight above the centre gives atan2 =
        // -90°, then 270, then 0. A point to the right gives 90.
        deg = (deg < 270 && deg >= 0) ? deg + 90 : deg - 270;

        int lengx = (xx < 0) ? (int) xx * -1 : (int) xx;
        int lengy = (yy < 0) ? (int) yy * -1 : (int) yy;
        // Angle from the vertical axis. Both length formulas below give the distance to the
        // centre, so an offset of (30,40) gives 50.
        alpha = Math.atan2(lengx, lengy);
        final double wdeg = Math.toDegrees(alpha);
        double length;
        if (0 < wdeg && wdeg < 45) {
            length = (int) (lengy / Math.cos(alpha));
        } else {
            length = (int) (lengx / Math.sin(alpha));
        }
        // Points on the axes take the plain component. A touch at the centre gives length 0.
        length = (wdeg == 0) ? lengy : length;
        length = (wdeg == 90) ? lengx : length;

        outattributes.replace(8, (int) length);
        outattributes.replace(9, Math.toRadians(deg));

        // Turns the angle into dial values. 97.5 degrees gives hour 3 and minute 16.
        outattributes.replace(4, (int) (deg / 30));
        outattributes.replace(5, (int) (deg / 6));

    }

    /**
     * Handles touches not on an object. It returns true for down, up and move and false for any
     * other action.
     */
    private boolean touchBackground(
            final MotionEvent evt,
            final PairArray<Integer, ObjectParameter> params,
            final PairArray<Integer, Object> outattributes) {
        final double touchX = evt.getX();
        final double touchY = evt.getY();
        boolean ret = true;
        long currentTime = System.currentTimeMillis();
        switch (evt.getAction()) {
            case MotionEvent.ACTION_DOWN:
                outattributes.replace(3, false);
                outattributes.replace(2, false);
                boolean isSingleTap = (Boolean) outattributes.getObject(
                        16, false);
                // A second down within 350 ms of a pending tap keeps the first down time, so
                // ACTION_UP can detect the double tap.
                if (!isSingleTap) {
                    outattributes.replace(30, currentTime);
                } else {
                    long downTime = (Long) outattributes.getObject(
                            30, 0L);
                    if (currentTime - downTime >= 350) {
                        outattributes.replace(30, currentTime);
                        outattributes.replace(16, false);
                    }
                }
                ret = true;
                break;
            case MotionEvent.ACTION_UP:
                boolean isSingleTap2 = (Boolean) outattributes.getObject(
                        16, false);
                long downTime = (Long) outattributes.getObject(
                        30, 0L);
                // A second release within 350 ms of the first down is a double tap: all objects
                // rejoin a random shared orbit. A first release within 200 ms only marks a pending
                // tap, which calcPosition applies after 350 ms.
                if (isSingleTap2) {
                    if (currentTime - downTime < 350) {
                        outattributes.replace(1, false);
                        {
                            int count = params.size();
                            for (int i = 0; i < count; i++) {
                                Pair<Integer, ObjectParameter> pair = params.get(i);
                                AmbientParameter ap = (AmbientParameter) pair._object;
                                ap._attribute.replace(1, true);
                            }
                        }
                        this.calcRandomPosition(params, outattributes);
                        outattributes.replace(16, false);
                    }
                } else {
                    if (currentTime - downTime < 200) {
                        outattributes.replace(16, true);
                        outattributes.replace(11, (int) touchX);
                        outattributes.replace(12, (int) touchY);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                boolean isSingleTap3 = (Boolean) outattributes.getObject(
                        16, false);
                downTime = (Long) outattributes.getObject(
                        30, 0L);
                // Holding for 200 ms without a pending tap turns the press into a drag that sets
                // the shared orbit live from the finger.
                if (!isSingleTap3) {
                    if (currentTime - downTime >= 200) {
                        outattributes.replace(1, false);
                        {
                            int count = params.size();
                            for (int i = 0; i < count; i++) {
                                Pair<Integer, ObjectParameter> pair = params.get(i);
                                AmbientParameter ap = (AmbientParameter) pair._object;
                                ap._attribute.replace(1, true);
                            }
                        }
                        this.calcManualAngle(touchX, touchY, outattributes);
                    }
                }
                break;
            default:
                ret = false;
        }
        return ret;
    }

    /**
     * Returns false, and touchEvent ignores the detector's result in any case.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * Records a fling only while an object is held. _flingSpeed is the gesture duration reduced to
     * its leading digit.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean ret = false;
        if (_isCatch) {
            _isFling = true;
            _flingDstX = velocityX / 3.0f;
            _flingDstY = velocityY / 3.0f;
            _flingSpeed = (int) (e2.getEventTime() - e1.getEventTime());
            _flingSpeed = (_flingSpeed < 1) ? 1 : _flingSpeed;
            // The digit count sets workValue to 10^count, and the division is by 10^(count-1). 180
            // ms gives 180 / 100 = 1, 45 ms gives 4, and 7 ms stays 7.
            int count = String.valueOf(_flingSpeed).length();
            int workValue = 10;

            for (int i = 1; i < count; i++) {
                workValue *= 10;
            }

            _flingSpeed /= (workValue / 10);
            _flingSpeed = (_flingSpeed < 1) ? 1 : _flingSpeed;
            return true;
        }
        // With nothing held, any earlier fling flag is cleared so ACTION_UP treats the release as
        // a drop.
        _isFling = false;
        return ret;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(
            MotionEvent e1,
            MotionEvent e2,
            float distanceX,
            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
}
