/*
 * Runs AmbientTimeActivity under Robolectric on a 480 by 800 mdpi screen and checks the clock
 * screen's jobs, one test per job. Each test calls start, which builds the activity, finds its
 * AmbientView inside MainView and attaches a BitmapSurface; it then drives the app with touches,
 * keys, sensor readings, intents or a configuration change. Results are read from the view's
 * fields and attribute keys, the surface's frame count and, for private fields, reflection. With
 * the shared PeriodicProcedure timer stopped, only frame() draws, so positions can be read between
 * frames. tearDown destroys whatever activity a test leaves running.
 */
package com.sonyericsson.android.ambienttime.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.sonyericsson.android.ambienttime.AmbientTimeActivity;
import com.sonyericsson.android.ambienttime.R;
import com.sonyericsson.android.ambienttime.fundation.AmbientParameter;
import com.sonyericsson.android.ambienttime.fundation.BitmapSurface;
import com.sonyericsson.android.ambienttime.fundation.ObjectParameter;
import com.sonyericsson.android.ambienttime.util.AmbientDatabase;
import com.sonyericsson.android.ambienttime.util.MovablePoint;
import com.sonyericsson.android.ambienttime.util.PairArray;
import com.sonyericsson.android.ambienttime.util.PeriodicProcedure;
import com.sonyericsson.android.ambienttime.util.Point;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The jobs of the clock screen, through the activity as the app joins it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class AmbientTimeActivityTest {
    /**
     * The centre of the 480 by 800 screen; orbit lengths and angles are measured from it.
     */
    private static final int CX = 240;
    private static final int CY = 400;

    private ActivityController<AmbientTimeActivity> controller;
    private AmbientTimeActivity activity;
    private MainView main;
    private AmbientView view;
    private BitmapSurface surface;
    /**
     * Touch times start at the current uptime and only grow: touch adds 10 ms per event and sleep
     * adds the time slept, so the view sees real gaps between a down and its move or up.
     */
    private long eventTime = SystemClock.uptimeMillis();

    /**
     * Starts the activity and gives its view the surface the window would. A still start stops
     * the timer before the surface comes, so that the test draws the frames.
     */
    private void start(boolean still) {
        controller = Robolectric.buildActivity(AmbientTimeActivity.class).setup();
        if (still) {
            PeriodicProcedure.getInstance().stopTimer();
        }
        activity = controller.get();
        main = activity.findViewById(R.id.main_view);
        view = (AmbientView) main.getChildAt(0);
        surface = BitmapSurface.attach(view, 480, 800);
        if (still) {
            // With the timer stopped nothing else draws, so one frame is drawn here before the
            // test reads the orbs.
            frame();
        }
    }

    private void frame() {
        // Calls the view's periodic step directly, as the timer would, with 20 as its argument.
        view.periodic(20);
    }

    /** Waits, the touch events' times moving on with the clock. */
    private void sleep(long ms) {
        // Moved before sleeping, so the next event's time already includes the wait.
        eventTime += ms;
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private void destroy() {
        // Runs the usual lifecycle order out; a null controller tells tearDown that nothing is
        // left to destroy.
        controller.pause().stop().destroy();
        controller = null;
    }

    @After
    public void tearDown() {
        // Tests that call destroy themselves have already set controller to null, so no activity
        // is destroyed twice.
        if (controller != null) {
            destroy();
        }
    }

    private boolean touch(int action, double x, double y) {
        // Each event comes 10 ms after the previous one, so a DOWN then UP pair is a 10 ms tap;
        // down time and event time are the same value.
        eventTime += 10;
        MotionEvent evt = MotionEvent.obtain(eventTime, eventTime, action, (float) x, (float) y, 0);
        // Returns whether the view consumed the event; the tests assert true wherever the view
        // must act on it.
        return view.dispatchTouchEvent(evt);
    }

    private AmbientParameter orb(int i) {
        // Entry i of _orbParameter wraps its orb in the _object field.
        return (AmbientParameter) view._orbParameter.get(i)._object;
    }

    private Object attribute(int key) {
        return view._applicationAttributes.getObject(key);
    }

    /** A point of the background that no orb covers, with room around it. */
    private int[] freePoint() {
        // Scans a grid, y from 150 to 650 in 50 px steps and x from 60 to 420 in 60 px steps, for
        // the first point farther than each orb's logical width plus 30 px from that orb's centre;
        // for an orb 40 wide at (240, 400), (240, 450) is blocked at 50 px but (240, 500) is free
        // at 100 px.
        for (int y = 150; y <= 650; y += 50) {
            for (int x = 60; x <= 420; x += 60) {
                boolean free = true;
                for (int i = 0; i < 6; i++) {
                    AmbientParameter ap = orb(i);
                    free &= Math.hypot(ap._cx - x, ap._cy - y) > ap._locicalSize.x + 30;
                }
                if (free) {
                    return new int[] {x, y};
                }
            }
        }
        // Reached only when orbs cover every grid point.
        throw new AssertionError("no free background");
    }

    /** Catches the topmost orb at orb i's centre and returns it. */
    private AmbientParameter catchOrb(int i) {
        assertTrue(touch(MotionEvent.ACTION_DOWN, orb(i)._cx, orb(i)._cy));
        // The down may catch another orb lying over orb i; scanning from index 5 down returns the
        // highest-indexed orb with _isCatch set.
        for (int j = 5; j >= 0; j--) {
            if (orb(j)._isCatch) {
                return orb(j);
            }
        }
        throw new AssertionError("no orb caught");
    }

    /** Installs an activity for MAIN with the category, as a system app or not. */
    private static void install(String category, String className, boolean system) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = className;
        // The package is the class name up to its last dot, e.g. com.android.launcher for
        // com.android.launcher.Launcher.
        info.activityInfo.packageName = className.substring(0, className.lastIndexOf('.'));
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = info.activityInfo.packageName;
        // The home tests install their launcher as a system app; the call log and messaging tests
        // install theirs without the flag.
        info.activityInfo.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(category), info);
    }

    private String startedClass() {
        // Each call takes the next started intent off the shadow's queue, so a later call sees
        // only later starts; null means none was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private boolean key(int action, int code) {
        // Goes through the activity's dispatchKeyEvent and returns whether it handled the key.
        return activity.dispatchKeyEvent(new KeyEvent(action, code));
    }

    /** Adds an accelerometer, so that the app's shake detector gets readings from it. */
    private static Sensor accelerometer() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager()).addSensor(sensor);
        return sensor;
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Delivers a reading; the legacy listener hands the app each value with its sign turned. */
    private static void reading(Sensor sensor, float x, float y, float z) {
        // The built event goes to the listeners registered with the shadow sensor manager.
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, new float[] {x, y, z}).build());
    }

    // Job 1
    @Test
    public void launchShowsSplashThenTheTimerDrawsTheClockScreenUntilDestroyed() {
        start(false);
        // MainView adds the AmbientView first and the logo second, so child 1 is the splash.
        View splash = main.getChildAt(1);
        assertEquals(6, view._orbParameter.size());
        assertEquals(View.VISIBLE, splash.getVisibility());
        // Attribute 258 is the fade value this test follows: 0.0 at launch, between 0 and 1
        // midway, 1.0 at the end.
        assertEquals(0.0, attribute(258));
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // With the timer running, frames are drawn during a real 300 ms sleep without any frame()
        // call.
        int before = surface.frames;
        sleep(300);
        assertTrue(surface.frames > before);
        // The fade steps on the view's thread every 2 ms, not blocking it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        // After 400 ms of looper time the fade has begun but not ended; 2000 ms more ends it and
        // also passes MainView's 2000 ms LOGO_TIME, so the splash is gone.
        double fade = (Double) attribute(258);
        assertTrue(fade > 0 && fade < 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1.0, attribute(258));
        assertEquals(View.GONE, splash.getVisibility());

        PeriodicProcedure timer = PeriodicProcedure.getInstance();
        assertTrue(timer.isRun());
        destroy();
        // Destroying the activity stops the shared timer, and no frame is drawn in the 100 ms
        // after.
        assertFalse(timer.isRun());
        int frames = surface.frames;
        sleep(100);
        assertEquals(frames, surface.frames);

        // Destroyed before its fade begins, the view lets the fade end quietly.
        start(false);
        destroy();
        // This part passes if idling through the posted fade steps after destroy throws nothing.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** The parts that a repaint of the clock and date draws, by resource name. */
    private List<String> drawnClockParts() {
        TimeDateRender render = (TimeDateRender) view._renders.getObject(65537);
        view.surfaceChanged(surface, 0, 480, 800);
        frame();
        long drawnAt = render._calendar.getTimeInMillis();
        // The render's calendar must be within a second of now, since the expected parts are built
        // from it.
        assertTrue(Math.abs(System.currentTimeMillis() - drawnAt) < 1000);
        List<String> parts = new ArrayList<>();
        // Robolectric's shadow bitmap records each draw in its description; the drawable resource
        // names are collected in drawing order.
        Matcher m = Pattern.compile("drawable/(\\w+)").matcher(shadowOf(render._buffer).getDescription());
        while (m.find()) {
            parts.add(m.group(1));
        }
        return parts;
    }

    private static List<String> expectedParts(Calendar now, boolean twelve) {
        List<String> parts = new ArrayList<>();
        // Calendar.HOUR runs 0 to 11, so 12:30 in 12-hour form expects a single clock_num_0 for
        // the hour.
        int hour = now.get(twelve ? Calendar.HOUR : Calendar.HOUR_OF_DAY);
        // The hour's tens digit appears only from 10 up: 9:05 in 24-hour form gives clock_num_9,
        // clock_num_0, clock_num_5 and two colons.
        if (hour >= 10) {
            parts.add("clock_num_" + hour / 10);
        }
        int minute = now.get(Calendar.MINUTE);
        parts.addAll(Arrays.asList("clock_num_" + hour % 10, "clock_num_" + minute / 10,
                "clock_num_" + minute % 10, "clock_colon", "clock_colon"));
        if (twelve) {
            parts.add(now.get(Calendar.AM_PM) == Calendar.PM ? "clock_meridiem_pm" : "clock_meridiem_am");
        }
        // DAY_OF_WEEK is 1 for Sunday, so Sunday expects date_day_0; the zero-based month gets 1
        // added and two digits, March giving date_month_03.
        parts.add("date_day_" + (now.get(Calendar.DAY_OF_WEEK) - 1));
        // The day of the month and the year are drawn a digit at a time, the 7th as date_num_7.
        for (char c : String.valueOf(now.get(Calendar.DATE)).toCharArray()) {
            parts.add("date_num_" + c);
        }
        parts.add(String.format("date_month_%02d", now.get(Calendar.MONTH) + 1));
        for (char c : String.valueOf(now.get(Calendar.YEAR)).toCharArray()) {
            parts.add("date_year_num_" + c);
        }
        return parts;
    }

    // Job 2
    @Test
    public void clockAndDateShowTheCurrentTimeInTheSystemHourFormat() {
        Context context = RuntimeEnvironment.getApplication();
        // The system hour-format setting, 24 here and 12 below, picks which form the clock must
        // draw.
        Settings.System.putInt(context.getContentResolver(), Settings.System.TIME_12_24, 24);
        start(true);
        TimeDateRender render = (TimeDateRender) view._renders.getObject(65537);
        assertEquals(expectedParts(render._calendar, false), drawnClockParts());

        Settings.System.putInt(context.getContentResolver(), Settings.System.TIME_12_24, 12);
        // Pause and resume make the activity take up the changed setting.
        controller.pause().resume();
        // Stopped again after the resume, so that only frame() draws.
        PeriodicProcedure.getInstance().stopTimer();
        List<String> parts = drawnClockParts();
        assertEquals(expectedParts(render._calendar, true), parts);
    }

    /**
     * Asserts that orb ap stands on an ellipse around the centre with radii l and s, its long axis
     * turned clockwise from 12 o'clock by angle, where its orbit time (attribute 18) puts it.
     */
    private static void assertOnEllipse(AmbientParameter ap, double l, double s, double angle) {
        long time = (Long) ap._attribute.getObject(18);
        // The orbit time as a fraction of one lap, rounds times 19 s, gives the angle on the
        // ellipse: with rounds 1 and time 4750 ms it is a quarter lap, theta pi/2.
        double theta = 2 * Math.PI * (time / (ap._rounds * 19000.0) % 1);
        // u lies along the long axis and v along the short one; for theta pi/2 and angle 0, u is 0
        // and v is s, so the orb is expected at (CX + s, CY), within 3 px each way.
        double u = l * Math.cos(theta);
        double v = s * Math.sin(theta);
        assertEquals(CX + Math.sin(angle) * u + Math.cos(angle) * v, ap._cx, 3);
        assertEquals(CY - Math.cos(angle) * u + Math.sin(angle) * v, ap._cy, 3);
    }

    // Job 3
    @Test
    public void sixOrbsInTheirFirstColoursOrbitOnTheTimeOfDayEllipse() {
        start(true);
        double[][] before = new double[6][];
        for (int i = 0; i < 6; i++) {
            // Orb i starts in entry i of OBJECT_FIRST_COLORS.
            assertEquals(StaticField.OBJECT_FIRST_COLORS[i], orb(i)._color);
            before[i] = new double[] {orb(i)._cx, orb(i)._cy};
        }
        // 200 ms later, one frame must have moved every orb off its first position.
        sleep(200);
        frame();
        Calendar now = Calendar.getInstance();
        double dayMs = ((now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) * 60
                + now.get(Calendar.SECOND)) * 1000.0 + now.get(Calendar.MILLISECOND);
        // The long axis turns like the hour hand; the short radius goes from l at midnight
        // through 0 at noon to l again.
        double hourTurn = dayMs % 43200000 / 43200000;
        // dayTurn is the day's time over 48 hours; at 06:00 it is 0.125, so s is l times
        // cos(pi/4), about 226 px.
        double dayTurn = dayMs / (4 * 43200000.0);
        // The long radius is the 800 px screen height over 2.5, so 320 px.
        double l = 800 / 2.5;
        double s = Math.abs(l * Math.cos(dayTurn * 2 * Math.PI));
        for (int i = 0; i < 6; i++) {
            assertTrue(orb(i)._cx != before[i][0] || orb(i)._cy != before[i][1]);
            assertOnEllipse(orb(i), l, s, hourTurn * 2 * Math.PI);
        }
        // Trails: the orbs of both frames stay in the render's buffer.
        TimeMoveRender render = (TimeMoveRender) view._renders.getObject(2);
        String drawn = shadowOf(render.getFirstBuffer()).getDescription();
        // 12 is six orbs in each of the two frames drawn so far, counted as the pieces of the
        // description split on object_light, less one.
        assertEquals(12, drawn.split("drawable/object_light").length - 1);
        // The render has a second buffer, and a swap makes it the first.
        Bitmap second = render.getSecondBuffer();
        assertNotNull(second);
        // After changeBuffer, the former second buffer must be the first.
        render.changeBuffer();
        assertSame(second, render.getFirstBuffer());
        assertNotNull(render.getSecondCanvas());
    }

    // Job 4
    @Test
    public void orbTapRecoloursHoldDragsAndReleasesOntoItsOwnOrbitFlingFlies() {
        start(true);
        // A quick tap: the next palette colour, shown once the tap is 100 ms old.
        AmbientParameter tapped = catchOrb(0);
        // Attribute 17 is the orb's index in OBJECT_DEFAULT_COLORS; the tap must show the entry
        // after it.
        int index = (Integer) tapped._attribute.getObject(17);
        assertTrue(touch(MotionEvent.ACTION_UP, tapped._cx, tapped._cy));
        sleep(120);
        frame();
        assertEquals(StaticField.OBJECT_DEFAULT_COLORS[index + 1], tapped._color);

        // A hold drags the orb, its colour moving on; the release puts it on its own orbit.
        AmbientParameter held = catchOrb(3);
        int colour = held._color;
        // Held 250 ms before moving, so the touch counts as a hold rather than a tap.
        sleep(250);
        assertTrue(touch(MotionEvent.ACTION_MOVE, CX + 100, CY));
        frame();
        assertEquals(CX + 100, held._cx, 1);
        assertEquals(CY, held._cy, 1);
        assertNotEquals(colour, held._color);
        assertTrue(touch(MotionEvent.ACTION_UP, CX + 100, CY));
        // On release attribute 1 turns false and the orb gets its own orbit: attribute 8 is its
        // distance from the centre, 100 px, and attribute 9 its angle clockwise from 12 o'clock as
        // in assertOnEllipse, so a point straight right of the centre gives pi/2.
        assertEquals(false, held._attribute.getObject(1));
        assertEquals(100, held._attribute.getObject(8));
        assertEquals(Math.PI / 2, (Double) held._attribute.getObject(9), 1e-9);
        long frameStart = System.currentTimeMillis();
        frame();
        assertEquals(CX + 100, held._cx, 2);
        assertEquals(CY, held._cy, 2);
        // Its orbit time moves on by the time between frames, once.
        long orbitTime = (Long) held._attribute.getObject(18);
        sleep(200);
        frame();
        long moved = (Long) held._attribute.getObject(18) - orbitTime;
        // The orbit time must gain at least 150 ms over the 200 ms sleep and no more than the real
        // time since the frame before.
        assertTrue(moved >= 150 && moved <= System.currentTimeMillis() - frameStart);

        // A hold out to (CX + 150, CY + 250), then a flick on outwards: the orb flies at the
        // speed of its orbit through the target, lands, and orbits through where it landed.
        AmbientParameter flung = catchOrb(5);
        sleep(250);
        assertTrue(touch(MotionEvent.ACTION_MOVE, CX + 150, CY + 250));
        frame();
        sleep(150);
        double x = flung._cx;
        double y = flung._cy;
        for (int i = 1; i <= 3; i++) {
            sleep(20);
            // Two moves and an up, 20 ms apart, each 2 px right of and 3 px below the last point:
            // a flick further out, away from the centre, after the hold at the lower right.
            touch(i < 3 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x + 2 * i, y + 3 * i);
        }
        assertEquals(true, flung._attribute.getObject(23));
        // The fling positioner keys its flights by the orb's index in _orbParameter, found here by
        // identity from the end of the list.
        int flungIndex = view._orbParameter.size() - 1;
        while (orb(flungIndex) != flung) {
            flungIndex--;
        }
        PairArray<Integer, MovablePoint> flights = ReflectionHelpers.getField(
                view._positioners.getObject(1), "_flingPositioners");
        MovablePoint flight = flights.getObject(flungIndex);
        Point to = flight.getTargetPoint();
        double a = Math.hypot(to.x - CX, to.y - CY);
        double b = a / 3;
        // The orbit through the target has long radius a and short radius b = a / 3; this
        // expression approximates its perimeter.
        double perimeter = Math.PI * Math.sqrt(2 * (a * a + b * b) - (a - b) * (a - b) / 2.2);
        double lapTime = flung._rounds * 19.0;
        // Flight time is distance over orbit speed: with a 300 and b 100 the perimeter is about
        // 1340 px, a lap at rounds 1 takes 19 s, so the speed is about 70.5 px/s and a 141 px
        // flight takes about 2000 ms.
        double flightTime = Math.hypot(to.x - x, to.y - y) / (perimeter / lapTime) * 1000;
        assertEquals(flightTime, flight.getTimeTtoTarget(), 1);
        // Frames 30 ms apart, at most 200 of them, until attribute 23 turns false on landing.
        for (int i = 0; i < 200 && (Boolean) flung._attribute.getObject(23); i++) {
            sleep(30);
            frame();
        }
        assertEquals(false, flung._attribute.getObject(23));
        // Attributes 11 and 12 hold the landing point as offsets from the centre; it must lie past
        // the flick's start, to the right and below.
        int landX = CX + (Integer) flung._attribute.getObject(11);
        int landY = CY + (Integer) flung._attribute.getObject(12);
        assertTrue(landX > x && landY > y);
        frame();
        assertEquals(landX, flung._cx, 3);
        assertEquals(landY, flung._cy, 3);
        sleep(300);
        frame();
        int length = (Integer) flung._attribute.getObject(8);
        double distance = Math.hypot(flung._cx - CX, flung._cy - CY);
        // 300 ms later the orb has left the landing point and stays on an orbit of length
        // attribute 8: its distance from the centre lies between the short radius, a third of
        // that, and the long radius, with 2 px slack.
        assertTrue(flung._cx != landX && distance >= length / 3 - 2 && distance <= length + 2);
    }

    // Job 5
    @Test
    public void backgroundTapMovesTheOrbitDoubleTapScattersHeldDragSteers() {
        start(true);
        // A tap: 350 ms later, with no second tap, the shared orbit runs through it.
        int[] free = freePoint();
        assertTrue(touch(MotionEvent.ACTION_DOWN, free[0], free[1]));
        assertTrue(touch(MotionEvent.ACTION_UP, free[0], free[1]));
        // Right after the tap nothing has changed yet; attribute 8 is still absent.
        frame();
        assertFalse(view._applicationAttributes.hasKey(8));
        sleep(360);
        frame();
        assertEquals(false, attribute(1));
        // The orbit length is the tap's distance from the centre, within 1 px.
        assertEquals(Math.hypot(free[0] - CX, free[1] - CY), (Integer) attribute(8), 1);
        frame();
        int length = (Integer) attribute(8);
        for (int i = 0; i < 6; i++) {
            // Every orb is expected on this one orbit, its short radius length / 3 in integer
            // division and its angle attribute 9.
            assertOnEllipse(orb(i), length, length / 3, (Double) attribute(9));
        }

        // A double tap: the orbit moves to a random point, the orbs take palette colours.
        double angle = (Double) attribute(9);
        free = freePoint();
        // DOWN, UP, DOWN, UP, 10 ms apart, at one free point: a double tap.
        for (int i = 0; i < 4; i++) {
            assertTrue(touch(i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, free[0], free[1]));
        }
        assertEquals(false, attribute(16));
        assertNotEquals(angle, attribute(9));
        for (int i = 0; i < 6; i++) {
            int index = (Integer) orb(i)._attribute.getObject(17);
            assertEquals(StaticField.OBJECT_DEFAULT_COLORS[index], orb(i)._color);
        }

        // A held drag steers the orbit through the finger: 120 px above the centre.
        free = freePoint();
        assertTrue(touch(MotionEvent.ACTION_DOWN, free[0], free[1]));
        sleep(250);
        assertTrue(touch(MotionEvent.ACTION_MOVE, CX, CY - 120));
        // The finger 120 px straight above the centre gives length 120 and angle 0, 12 o'clock.
        assertEquals(120, attribute(8));
        assertEquals(0.0, attribute(9));
    }

    // Job 6
    @Test
    public void pauseSavesTheOrbsAndColourSetThatTheNextStartRestores() throws Exception {
        start(true);
        AmbientParameter tapped = catchOrb(0);
        touch(MotionEvent.ACTION_UP, tapped._cx, tapped._cy);
        sleep(120);
        frame();
        List<Integer> colours = new ArrayList<>();
        List<Double> sizes = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            colours.add(orb(i)._color);
            sizes.add(orb(i)._drawMagni);
            // Only the tapped orb is checked here: it must have left its first colour.
            assertTrue(orb(i) != tapped || orb(i)._color != StaticField.OBJECT_FIRST_COLORS[i]);
        }
        // destroy pauses the activity first, and the pause is where the orbs are saved.
        destroy();

        AmbientDatabase db = new AmbientDatabase(RuntimeEnvironment.getApplication());
        ArrayList<Integer> colourSet = new ArrayList<>(Arrays.asList(0xFF102030, 0xFF405060));
        // A colour set written straight into the app's database must come back as the view's
        // _colorSetData after the next start.
        db.writeColorSetData(colourSet);
        // The orbs' sizes are saved and read back too; a resume then draws new ones.
        PairArray<Integer, ObjectParameter> saved =
                new PairArray<Integer, ObjectParameter>(Integer.class, ObjectParameter.class);
        // Reading the saved orbs back fills saved; their _drawMagni values must equal those drawn
        // before the pause.
        assertTrue(db.readObjectsData(saved));
        List<Double> savedSizes = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            savedSizes.add(((AmbientParameter) saved.get(i)._object)._drawMagni);
        }
        assertEquals(sizes, savedSizes);
        // The database is released before the activity starts again.
        db.destroy();

        start(true);
        List<Integer> restored = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            restored.add(orb(i)._color);
        }
        // The restored orbs keep the colours they had before the pause, the tapped orb's new one
        // included.
        assertEquals(colours, restored);
        assertEquals(colourSet, view._colorSetData);
    }

    // Job 7
    @Test
    public void backOrMenuSwitchesToSystemHomeOrElseTheClockResumes() {
        start(false);
        // With no home app installed, MENU is handled, starts nothing and leaves the clock
        // drawing.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertNull(startedClass());
        assertTrue(PeriodicProcedure.getInstance().isRun());
        int frames = surface.frames;
        sleep(200);
        assertTrue(surface.frames > frames);
        destroy();

        // With a system launcher for HOME installed, BACK starts it.
        install(Intent.CATEGORY_HOME, "com.android.launcher.Launcher", true);
        start(false);
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("com.android.launcher.Launcher", startedClass());
    }

    // Job 8
    @Test
    public void newIntentSwitchesHomeUnlessBroughtToFront() {
        install(Intent.CATEGORY_HOME, "com.android.launcher.Launcher", true);
        start(false);
        // A MAIN intent that only brings the activity to the front starts nothing; a plain one
        // switches to the system home.
        controller.newIntent(new Intent(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
        assertNull(startedClass());
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals("com.android.launcher.Launcher", startedClass());
    }

    // Job 9
    @Test
    public void callLogAndMessagingOpenWhenInstalled() {
        start(false);
        // With no matching apps installed, both calls start nothing and raise no error.
        activity.startCallLog();
        activity.startMessage();
        assertNull(startedClass());
        destroy();

        // Installed as ordinary, non-system launcher apps, the call log and messaging apps are
        // opened by these class names.
        install(Intent.CATEGORY_LAUNCHER, "com.android.contacts.DialtactsActivity", false);
        install(Intent.CATEGORY_LAUNCHER, "com.android.mms.ui.ConversationList", false);
        start(false);
        activity.startCallLog();
        assertEquals("com.android.contacts.DialtactsActivity", startedClass());
        activity.startMessage();
        assertEquals("com.android.mms.ui.ConversationList", startedClass());
    }

    // Job 10
    @Test
    public void tiltingRequestsLandscapeOrPortraitAndConfigurationReachesTheView() {
        Sensor sensor = accelerometer();
        start(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Three readings of 0.9 g along x in a row, then three to the other side, swing the
        // requested orientation to landscape and back.
        for (int i = 0; i < 3; i++) {
            reading(sensor, SensorManager.GRAVITY_EARTH * 0.9f, 0, 0);
        }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        for (int i = 0; i < 3; i++) {
            reading(sensor, -SensorManager.GRAVITY_EARTH * 0.9f, 0, 0);
        }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // A landscape configuration change must reach the view, the TimeDateRender and the
        // positioner, each keeping it in its private _nowOrientation.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, (int) ReflectionHelpers.getField(view, "_nowOrientation"));
        Object render = view._renders.getObject(65537);
        Object positioner = view._positioners.getObject(1);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, (int) ReflectionHelpers.getField(render, "_nowOrientation"));
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, (int) ReflectionHelpers.getField(positioner, "_nowOrientation"));
    }

    // Job 11
    @Test
    public void shakeAfterTheQuietTimeOfATurnReachesTheViewAsDirectionAndDeltas() {
        Sensor sensor = accelerometer();
        start(false);
        float tilt = SensorManager.GRAVITY_EARTH * 0.9f;
        for (int i = 0; i < 3; i++) {
            reading(sensor, tilt, 0, 0);
        }
        // A jolt on z right after the turn to landscape is ignored: attribute 25 stays false
        // during the quiet time.
        reading(sensor, tilt, 0, SensorManager.GRAVITY_EARTH);
        assertEquals(false, attribute(25));
        // After 2000 ms a smaller reading counts: attribute 25 turns true, with direction 2 in
        // attribute 26.
        sleep(2000);
        reading(sensor, tilt, 0, 4);
        assertEquals(true, attribute(25));
        assertEquals(2, attribute(26));
        assertEquals(0f, attribute(27));
        assertEquals(0f, attribute(28));
        // The deltas are from the previous reading: x and y unchanged give 0, and z gives 4 -
        // GRAVITY_EARTH, about -5.81.
        assertEquals(4 - SensorManager.GRAVITY_EARTH, (Float) attribute(29), 1e-5);
    }

    // Job 12
    @Test
    public void statusCallsStoreTheirValuesWhereTheRendersReadThem() {
        start(true);
        // Each setter stores its value under its own key, 65536 to 65539, in the view's
        // application attributes.
        view.setBatteryLevel(20);
        view.setUnreadMailCount(3);
        view.setMissedCallCount(2);
        view.setSignalStrength(9);
        assertEquals(20, attribute(65536));
        assertEquals(3, attribute(65537));
        assertEquals(2, attribute(65538));
        assertEquals(9, attribute(65539));
        frame();
        Object render = view._renders.getObject(2);
        // TimeMoveRender reads the battery level at the next frame: 20 lies in the 6 to 30 band,
        // so alpha 30.
        assertEquals(30, (int) ReflectionHelpers.getField(render, "_renderAlpha"));
    }
}
