/*
 * Draws an ambient clock on a surface: a set of coloured orbs placed by a positioner and drawn by
 * a render, with time and date digits drawn over them from a table of icon bitmaps. init builds
 * everything once, in a fixed order: the database, the colour list, the orbs, the icons, the
 * renders, the positioners, then the shared attribute table, using built-in defaults wherever the
 * database is missing or a read fails. Renders and positioners are looked up by the draw mode held
 * in _nowMode, and each of them is handed the integer-keyed _applicationAttributes table, which
 * the status setters and onShake also write into. A PeriodicProcedure observer calls periodic,
 * which draws a frame only while the surface exists, and _orbParameter serves as the lock shared
 * by drawing, touch, resize and orientation changes. resume restarts the timer and a fade-in,
 * pause saves state and blanks the screen, and destroy pauses before it frees everything.
 */
package com.sonyericsson.android.ambienttime.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.sonyericsson.android.ambienttime.R;
import com.sonyericsson.android.ambienttime.fundation.AmbientParameter;
import com.sonyericsson.android.ambienttime.fundation.CustomSurfaceView;
import com.sonyericsson.android.ambienttime.fundation.ObjectParameter;
import com.sonyericsson.android.ambienttime.fundation.PositionerInterface;
import com.sonyericsson.android.ambienttime.fundation.RenderInterface;
import com.sonyericsson.android.ambienttime.util.AmbientDatabase;
import com.sonyericsson.android.ambienttime.util.Common;
import com.sonyericsson.android.ambienttime.util.DeviceShakeDetector;
import com.sonyericsson.android.ambienttime.util.Pair;
import com.sonyericsson.android.ambienttime.util.PairArray;
import com.sonyericsson.android.ambienttime.util.PeriodicProcedure;

import java.util.ArrayList;

/**
 * Ambient View class
 */
public class AmbientView extends CustomSurfaceView implements DeviceShakeDetector.ShakeListener {

    /**
     * Class name
     */
    private static final String CLASS_NAME = "AmbientView";

    /**
     * Periodic time
     */
    private static final int PERIODIC_TIME = 20;

    /**
     * Normal mode
     */
    private static final int DRAW_MODE_NORMAL = 1;

    /**
     * Normal mode with shadow
     */
    private static final int DRAW_MODE_NORMAL_SHADOW = 2;

    /**
     * Last draw mode
     */
    private static final int DRAW_MODE_END = 2;

    /**
     * Draw time data
     */
    private static final int DRAW_TIME_DATE = 65537;

    /**
     * 6 objects
     */
    private static final int DEFAULT_OBJECT_COUNT = 6;

    /**
     * Orb Parameter
     */
    protected PairArray<Integer, ObjectParameter> _orbParameter;

    /**
     * Application attributes.
     */
    protected PairArray<Integer, Object> _applicationAttributes;

    /**
     * Icon resources
     */
    protected PairArray<Integer, ObjectParameter> _iconResources;

    /**
     * Render
     */
    protected PairArray<Integer, RenderInterface> _renders;

    /**
     * Positioner
     */
    protected PairArray<Integer, PositionerInterface> _positioners;

    /**
     * Base orb bitmap
     */
    protected Bitmap _baseOrb;

    /**
     * Base orb mail bitmap
     */
    protected Bitmap _unReadMailOrb;

    /**
     * Color set data
     */
    protected ArrayList<Integer> _colorSetData;

    /**
     * Change application listener.
     */
    protected AmbientView.RunAppListener _appListener;

    /**
     * Application info reader
     */
    protected AmbientDatabase _database;

    /**
     * is view created
     */
    protected boolean isViewCreate;

    /**
     * is initialize
     */
    protected boolean _isInitialize = false;

    /**
     * Draw mode
     */
    protected int _nowMode;

    /**
     * RunApp interface
     */
    public interface RunAppListener {

        /**
         * @param orientation orientation
         */
        void changeScreenOrientatoin(int orientation);

        /**
         * Start call log app
         */
        void startCallLog();

        /**
         * Start message
         */
        void startMessage();

        /**
         * Start change home
         */
        void changeHome();
    }

    /**
     * Constructor
     * @param con Context
     */
    public AmbientView(Context con) {
        // Only the superclass is set up here. init must run before the surface callbacks, resume,
        // pause or touch handling, because they dereference the tables that init builds.
        super(con);
    }

    /**
     * init view
     */
    public void init() {
        // _isInitialize is set at the end and is not cleared anywhere in this class, so once the
        // body has run, later calls return without reloading anything.
        if (!_isInitialize) {
            // Drawing stays disabled until surfaceCreated or surfaceChanged sets this flag.
            isViewCreate = false;
            _holder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
            // Opening the database is tried at most twice. If both tries fail, _database stays
            // null and every loader falls back to built-in defaults without saving.
            for (int i = 0; i < 2; i++) {
                try {
                    _database = new AmbientDatabase(getContext());
                    break;
                } catch (Exception e) {
                    Common.traceException(CLASS_NAME, e);
                }
            }
            // The order matters: loadPositioner hands _colorSetData to the positioner, so
            // initializeColorSet must run first, and every loader needs the database attempt above
            // to be finished.
            initializeColorSet();
            loadObjects();
            loadResources();
            loadRender();
            loadPositioner();
            setDefaultAttributes();
            _isInitialize = true;
        }
    }

    /**
     * Sets the listener for application changes
     * @param app AppListener
     */
    public void setRunAppListener(AmbientView.RunAppListener app) {
        // The listener must be set before changeScreenOrientatoin runs, because that method calls
        // it without a null check.
        _appListener = app;
    }

    /**
     * Sets default application attributes
     */
    private void setDefaultAttributes() {
        // The table is created only when absent, so any entries already in it are kept and the
        // database read adds to them.
        if (_applicationAttributes == null) {
            _applicationAttributes = new PairArray<Integer, Object>(Integer.class, Object.class);
        }
        _nowMode = DRAW_MODE_NORMAL;

        if (_database != null) {
            // When the saved attributes can't be read, key 1 is set to true and key 14 to 0 as
            // defaults. Without a database, neither branch runs and the table starts empty.
            if (!_database.readApplicationAttribute(_applicationAttributes)) {
                _applicationAttributes.add(1, true);
                _applicationAttributes.replace(14, 0);
            } else {
                // The saved mode is read under its numeric key, with DRAW_MODE_NORMAL passed as
                // the fallback for when the key is absent.
                _nowMode = (Integer)_applicationAttributes.getObject(805306369, DRAW_MODE_NORMAL);
            }
        }

        _nowMode = DRAW_MODE_NORMAL_SHADOW;

        // Builds the tinted orb: the orb image is decoded, copied into a transparent ARGB_8888
        // bitmap of the same size, then coloured.
        Bitmap workBp = BitmapFactory.decodeResource(getResources(), R.drawable.object_light);
        _unReadMailOrb = Bitmap.createBitmap(workBp.getWidth(), workBp.getHeight(),
                Bitmap.Config.ARGB_8888);
        _unReadMailOrb.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(_unReadMailOrb);
        Paint pt = new Paint(((BitmapDrawable)getResources().getDrawable(R.drawable.object_light))
                .getPaint());
        canvas.drawBitmap(workBp, 0, 0, pt);
        // SRC_ATOP paints the colour only where the copied orb already has alpha, so the orb's
        // shape is kept and the transparent corners stay clear.
        canvas.drawColor(AmbientParameter.UNREAM_MAIL_COLOR, PorterDuff.Mode.SRC_ATOP);

        // Only the tinted copy is kept. The decoded source is recycled once it has been drawn.
        workBp.recycle();

        // Key 15 of the attribute table makes the tinted orb reachable by any positioner or render
        // that is handed the table.
        _applicationAttributes.replace(15, _unReadMailOrb);
    }

    /**
     * Load Objects
     */
    private void loadObjects() {
        // The previous bitmap is recycled before the image is decoded again, so a repeated load
        // does not hold two copies.
        if (_baseOrb != null) {
            _baseOrb.recycle();
            _baseOrb = null;
        }

        _baseOrb = BitmapFactory.decodeResource(getResources(), R.drawable.object_light);
        // A new table is built on each call, so orbs from an earlier load are dropped rather than
        // merged.
        _orbParameter = new PairArray<Integer, ObjectParameter>(Integer.class, ObjectParameter.class);

        if (_database != null) {
            // When no saved orbs can be read, six default orbs are built. They are not written
            // back here: pause saves them later.
            if (!_database.readObjectsData(_orbParameter)) {
                for (int i = 0; i < DEFAULT_OBJECT_COUNT; i++) {
                    addOrb();
                }
            } else {
                final int count = _orbParameter.size();
                for (int i = 0; i < count; i++) {
                    Pair<Integer, ObjectParameter> pair = _orbParameter.get(i);
                    // The cast assumes every stored entry is an AmbientParameter. Any other type
                    // would throw ClassCastException here.
                    AmbientParameter ap = (AmbientParameter)pair._object;

                    // Each restored orb has its attribute 18 set back to 0L, so that value is not
                    // carried over from the saved state.
                    ap._attribute.replace(18, 0L);

                }
            }
        } else {
            for (int i = 0; i < DEFAULT_OBJECT_COUNT; i++) {
                addOrb();
            }
        }
    }

    /**
     * loadResources
     */
    private void loadResources() {
        loadIconResource();
    }

    /**
     * Load icon resource
     */
    private void loadIconResource() {
        // The table is created once and then emptied, so reloading does not add duplicate keys.
        if (_iconResources == null) {
            _iconResources = new PairArray<Integer, ObjectParameter>(Integer.class,
                    ObjectParameter.class);
        }
        _iconResources.removeAll();
        loadTimeResource();
    }

    /**
     * Load time resource
     */
    private void loadTimeResource() {
        if (_iconResources == null) {
            _iconResources = new PairArray<Integer, ObjectParameter>(Integer.class,
                    ObjectParameter.class);
        }
        Resources res = getResources();
        // Time glyphs: key 0 is the colon and keys 51 and 52 are AM and PM. Digit d of the clock
        // is stored at key d+1, so 7 is at key 8.
        _iconResources.add(0, new ObjectParameter(res,
                R.drawable.clock_colon, false));

        _iconResources.add(51, new ObjectParameter(res,
                R.drawable.clock_meridiem_am, false));

        _iconResources.add(52, new ObjectParameter(res,
                R.drawable.clock_meridiem_pm, false));

        _iconResources.add(1, new ObjectParameter(res,
                R.drawable.clock_num_0, false));

        _iconResources.add(2, new ObjectParameter(res,
                R.drawable.clock_num_1, false));

        _iconResources.add(3, new ObjectParameter(res,
                R.drawable.clock_num_2, false));

        _iconResources.add(4, new ObjectParameter(res,
                R.drawable.clock_num_3, false));

        _iconResources.add(5, new ObjectParameter(res,
                R.drawable.clock_num_4, false));

        _iconResources.add(6, new ObjectParameter(res,
                R.drawable.clock_num_5, false));

        _iconResources.add(7, new ObjectParameter(res,
                R.drawable.clock_num_6, false));

        _iconResources.add(8, new ObjectParameter(res,
                R.drawable.clock_num_7, false));

        _iconResources.add(9, new ObjectParameter(res,
                R.drawable.clock_num_8, false));

        _iconResources.add(10, new ObjectParameter(res,
                R.drawable.clock_num_9, false));
        // Date
        _iconResources.add(12, new ObjectParameter(res,
                R.drawable.date_day_0, false));

        // Weekdays 0 to 6 are stored at keys 12 to 18, starting with key 12 just above.
        _iconResources.add(13, new ObjectParameter(res,
                R.drawable.date_day_1, false));

        _iconResources.add(14, new ObjectParameter(res,
                R.drawable.date_day_2, false));

        _iconResources.add(15, new ObjectParameter(res,
                R.drawable.date_day_3, false));

        _iconResources.add(16, new ObjectParameter(res,
                R.drawable.date_day_4, false));

        _iconResources.add(17, new ObjectParameter(res,
                R.drawable.date_day_5, false));

        _iconResources.add(18, new ObjectParameter(res,
                R.drawable.date_day_6, false));

        // Months 1 to 12 are stored at key month+18, so December is key 30.
        _iconResources.add(19, new ObjectParameter(res,
                R.drawable.date_month_01, false));

        _iconResources.add(20, new ObjectParameter(res,
                R.drawable.date_month_02, false));

        _iconResources.add(21, new ObjectParameter(res,
                R.drawable.date_month_03, false));

        _iconResources.add(22, new ObjectParameter(res,
                R.drawable.date_month_04, false));

        _iconResources.add(23, new ObjectParameter(res,
                R.drawable.date_month_05, false));

        _iconResources.add(24, new ObjectParameter(res,
                R.drawable.date_month_06, false));

        _iconResources.add(25, new ObjectParameter(res,
                R.drawable.date_month_07, false));

        _iconResources.add(26, new ObjectParameter(res,
                R.drawable.date_month_08, false));

        _iconResources.add(27, new ObjectParameter(res,
                R.drawable.date_month_09, false));

        _iconResources.add(28, new ObjectParameter(res,
                R.drawable.date_month_10, false));

        _iconResources.add(29, new ObjectParameter(res,
                R.drawable.date_month_11, false));

        _iconResources.add(30, new ObjectParameter(res,
                R.drawable.date_month_12, false));

        // Date digits are stored at key d+31, so 0 is key 31 and 9 is key 40.
        _iconResources.add(31, new ObjectParameter(res,
                R.drawable.date_num_0, false));

        _iconResources.add(32, new ObjectParameter(res,
                R.drawable.date_num_1, false));

        _iconResources.add(33, new ObjectParameter(res,
                R.drawable.date_num_2, false));

        _iconResources.add(34, new ObjectParameter(res,
                R.drawable.date_num_3, false));

        _iconResources.add(35, new ObjectParameter(res,
                R.drawable.date_num_4, false));

        _iconResources.add(36, new ObjectParameter(res,
                R.drawable.date_num_5, false));

        _iconResources.add(37, new ObjectParameter(res,
                R.drawable.date_num_6, false));

        _iconResources.add(38, new ObjectParameter(res,
                R.drawable.date_num_7, false));

        _iconResources.add(39, new ObjectParameter(res,
                R.drawable.date_num_8, false));

        _iconResources.add(40, new ObjectParameter(res,
                R.drawable.date_num_9, false));

        // year
        _iconResources.add(41, new ObjectParameter(res,
                R.drawable.date_year_num_0, false));

        // Year digits continue the pattern from key 41 above: digit d is at key d+41, so 9 is key
        // 50.
        _iconResources.add(42, new ObjectParameter(res,
                R.drawable.date_year_num_1, false));

        _iconResources.add(43, new ObjectParameter(res,
                R.drawable.date_year_num_2, false));

        _iconResources.add(44, new ObjectParameter(res,
                R.drawable.date_year_num_3, false));

        _iconResources.add(45, new ObjectParameter(res,
                R.drawable.date_year_num_4, false));

        _iconResources.add(46, new ObjectParameter(res,
                R.drawable.date_year_num_5, false));

        _iconResources.add(47, new ObjectParameter(res,
                R.drawable.date_year_num_6, false));

        _iconResources.add(48, new ObjectParameter(res,
                R.drawable.date_year_num_7, false));

        _iconResources.add(49, new ObjectParameter(res,
                R.drawable.date_year_num_8, false));

        _iconResources.add(50, new ObjectParameter(res,
                R.drawable.date_year_num_9, false));
    }

    /**
     * Load Renders
     */
    private void loadRender() {

        // The table is created once and emptied on each load, so renders are not registered twice.
        if (_renders == null) {
            _renders = new PairArray<Integer, RenderInterface>(Integer.class, RenderInterface.class);
        }
        _renders.removeAll();
        // The time/date render is stored under DRAW_TIME_DATE. That key lies outside the mode
        // values 1 and 2, so _nowMode never selects it, and periodic draws it separately every
        // frame.
        TimeDateRender dateRender = new TimeDateRender(getResources());
        _renders.add(DRAW_TIME_DATE, dateRender);

        // This call has to follow the add above, because setDateFormatSetting finds the render by
        // looking up DRAW_TIME_DATE.
        setDateFormatSetting();

        TimeMoveRender timeOrbRender = new TimeMoveRender();
        timeOrbRender.setPaint(((BitmapDrawable)getResources().getDrawable(R.drawable.object_light))
                .getPaint());
        // The orb render is registered only under DRAW_MODE_NORMAL_SHADOW. A lookup with _nowMode
        // equal to DRAW_MODE_NORMAL returns no render, and periodic checks for that null before
        // drawing.
        _renders.add(DRAW_MODE_NORMAL_SHADOW, timeOrbRender);
    }

    /**
     * SetHour Data.
     */
    private void setDateFormatSetting() {
        // Reads the system 12/24-hour setting, using HOUR_DISPLAY_12 when it is not set. Because
        // resume calls this again, a change made while the view was paused takes effect on return.
        int timeFormat = Settings.System.getInt(getContext().getContentResolver(),
                Settings.System.TIME_12_24, TimeDateRender.HOUR_DISPLAY_12);
        // 12 hour display by default.
        TimeDateRender dateRender = (TimeDateRender)_renders.getObject(DRAW_TIME_DATE);
        dateRender.setHourDisplayFormat(timeFormat);

    }

    /**
     * Load Positioner
     */
    private void loadPositioner() {
        if (_positioners == null) {
            _positioners = new PairArray<Integer, PositionerInterface>(Integer.class,
                    PositionerInterface.class);
        }
        _positioners.removeAll();

        // One positioner instance is stored under both mode keys, so switching modes keeps
        // whatever state it holds. It receives the colour list, which must already have been
        // built.
        TimeMovePositioner timePositioner = new TimeMovePositioner();
        timePositioner.setBaseColorData(_colorSetData);

        _positioners.add(DRAW_MODE_NORMAL, timePositioner);
        _positioners.add(DRAW_MODE_NORMAL_SHADOW, timePositioner);

    }

    /**
     * Color setting.
     */
    private void initializeColorSet() {
        // A new list is built on each call, so colours are never appended to an earlier set.
        _colorSetData = new ArrayList<Integer>();

        if (_database != null) {
            // When the saved colours can't be read, the defaults are used and written back, so the
            // next start can read them from the database.
            if (!_database.readColorSetData(_colorSetData)) {
                /* default */
                final int count = StaticField.OBJECT_DEFAULT_COLORS.length;
                for (int i = 0; i < count; i++) {
                    _colorSetData.add(StaticField.OBJECT_DEFAULT_COLORS[i]);
                }
                _database.writeColorSetData(_colorSetData);
            }
        } else {
            /* default */
            final int count = StaticField.OBJECT_DEFAULT_COLORS.length;
            // Without a database the defaults are used but not stored anywhere.
            for (int i = 0; i < count; i++) {
                _colorSetData.add(StaticField.OBJECT_DEFAULT_COLORS[i]);
            }
        }

    }

    /**
     * Addition of New orb
     */
    private void addOrb() {
        // The new orb's index is the table size before the add, so orbs get keys 0, 1, 2 and so
        // on. For example, the third orb has number 2 and _rounds 3 * ROUNDS_STEP.
        // OBJECT_FIRST_COLORS needs an entry for every index, which is at least
        // DEFAULT_OBJECT_COUNT entries.
        AmbientParameter param = new AmbientParameter(getResources(), R.drawable.object_light, true);
        final int number = _orbParameter.size();
        param._rounds = (1 + number) * TimeMovePositioner.ROUNDS_STEP;
        param.changeColor(StaticField.OBJECT_FIRST_COLORS[number]);
        // Attribute 17 records the orb's index.
        param._attribute.replace(17, number);
        _orbParameter.add(number, param);
    }

    /**
     * Each table has its entries destroyed, is emptied and is set to null. The null checks let
     * this run after a partial init or a second time.
     */
    @Override
    public void destroy() {
        // pause() runs first so the timer observer is removed and the state is saved while
        // _database is still open. That is why the database is closed last.
        pause();

        int count, i;
        if (_orbParameter != null) {
            count = _orbParameter.size();
            for (i = 0; i < count; i++) {
                Pair<Integer, ObjectParameter> pair = _orbParameter.get(i);
                pair._object.destroy();
            }
            _orbParameter.removeAll();
            _orbParameter = null;
        }

        if (_iconResources != null) {
            count = _iconResources.size();
            for (i = 0; i < count; i++) {
                Pair<Integer, ObjectParameter> pair = _iconResources.get(i);
                pair._object.destroy();
            }
            _iconResources.removeAll();
            _iconResources = null;
        }

        if (_positioners != null) {
            count = _positioners.size();

            for (i = 0; i < count; i++) {
                Pair<Integer, PositionerInterface> pair = _positioners.get(i);
                pair._object.destroy();
            }
            _positioners.removeAll();
            _positioners = null;
        }

        if (_renders != null) {
            count = _renders.size();
            for (i = 0; i < count; i++) {
                Pair<Integer, RenderInterface> pair = _renders.get(i);
                pair._object.destroy();
            }
            _renders.removeAll();
            _renders = null;
        }

        if (_applicationAttributes != null) {
            _applicationAttributes.removeAll();
            _applicationAttributes = null;
        }

        // Both bitmaps are recycled explicitly instead of waiting for garbage collection.
        if (_baseOrb != null) {
            _baseOrb.recycle();
            _baseOrb = null;
        }
        if (_unReadMailOrb != null) {
            _unReadMailOrb.recycle();
            _unReadMailOrb = null;
        }
        if (_database != null) {
            _database.destroy();
            _database = null;
        }
    }

    /**
     * The body runs only after init has built the attribute table. Before that, resume does
     * nothing.
     */
    @Override
    public void resume() {
        if (_applicationAttributes != null) {

            _applicationAttributes.replace(1, true);
            // Key 258 holds the fade alpha. It starts at 0.0 and is raised by the runnable below.
            _applicationAttributes.replace(258, 0.0);

            // Key 26 holds the last shake direction, which onShake writes; resume clears it.
            _applicationAttributes.replace(26, DeviceShakeDetector.SHAKE_NO);

            // Key 25 is the flag that onShake sets. It is cleared here together with the
            // direction.
            _applicationAttributes.replace(25, false);

            // Every orb is reset: attribute 1 is set to true, its random size is renewed, and
            // _rounds goes back to the same (1 + index) * ROUNDS_STEP value that addOrb gives.
            int count = _orbParameter.size();
            for (int i = 0; i < count; i++) {
                Pair<Integer, ObjectParameter> pair = _orbParameter.get(i);
                AmbientParameter ap = (AmbientParameter)pair._object;
                ap._attribute.replace(1, true);
                ap.resetRandomObjectSize();
                ap._rounds = (1 + i) * TimeMovePositioner.ROUNDS_STEP;
            }

            // Picks up any change to the 12/24-hour setting made while the view was paused.
            setDateFormatSetting();

            // Only the render and positioner for the current mode are resumed. These lookups are
            // not null-checked.
            RenderInterface render = _renders.getObject(_nowMode);
            render.resume();

            PositionerInterface positioner = _positioners.getObject(_nowMode);
            positioner.resume();

            // The calendar resets sit in their own try block, so a failure is logged and the timer
            // restart and the fade below still happen.
            try {

                TimeMovePositioner timePositioner = (TimeMovePositioner)_positioners
                        .getObject(DRAW_MODE_NORMAL);
                if (timePositioner != null) {
                    timePositioner.resetCalendar();
                }
                TimeDateRender timeRender = (TimeDateRender)_renders.getObject(DRAW_TIME_DATE);
                if (timeRender != null) {
                    timeRender.resetCalendar();
                }

            } catch (Exception ex) {
                // error occur
                Common.traceException(CLASS_NAME, ex);
            }
            // A new timer is created and this view is registered with it only when the current one
            // is not running.
            if (!_periodic.isRun()) {
                _periodic = PeriodicProcedure.getNewInstance();
                _periodic.addObserver(this, PERIODIC_TIME);
                _periodic.startTimer();
            }

            // Fade in
            final Runnable runner = new Runnable() {
                // Step counter for the fade. It runs from 1 to 255, one step per post.
                private int i = 1;

                @Override
                public void run() {
                    // After destroy the attribute table is gone and the fade ends.
                    if (_applicationAttributes == null) {
                        return;
                    }
                    if (i <= 255) {
                        // The alpha rises linearly with i: i = 51 gives 0.2 and i = 255 gives 1.0.
                        // Once i reaches 256, the else branch sets exactly 1.0 and stops posting.
                        final double fadeAlpha = i / 255.;
                        _applicationAttributes.replace(258, fadeAlpha);
                        i += 1;
                        // Each step is posted 2 ms after the last, so the view's thread never
                        // sleeps.
                        postDelayed(this, 2);
                    } else {
                        _applicationAttributes.replace(258, 1.0);
                    }
                }
            };

            // postDelayed starts the fade on the view's thread 300 ms after resume. Until then
            // attribute 258 stays at the 0.0 set above.
            postDelayed(runner, 300);

        }
    }

    /**
     * The observer is removed first, so periodic stops drawing before the state is saved and the
     * screen is blanked.
     */
    @Override
    public void pause() {
        _periodic.removeObserver(this);

        // Pauses the render of the current mode, the same one that resume started.
        RenderInterface render = _renders.getObject(_nowMode);
        render.pause();

        // The mode, the serialized attribute table and the orb parameters are saved only when a
        // database exists. Otherwise the state is lost on pause.
        if (_database != null) {
            String attribData = _applicationAttributes.serialize();
            _database.writeApplicationData(_nowMode, attribData);
            _database.writeObjectParameters(_orbParameter);
        }

        // Blanks the surface to black. lockCanvas can return null when no surface exists, and the
        // NullPointerException from drawColor is then caught and ignored. finally posts only a
        // canvas that was actually locked.
        Canvas canvas = null;
        try {
            canvas = _holder.lockCanvas();
            canvas.drawColor(Color.BLACK);
        } catch (Exception ex) {
            // error
        } finally {
            if (canvas != null) {
                _holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    @Override
    public void setBatteryLevel(int level) {
        // The status setters write into keys 65536 to 65539 of the attribute table. The null check
        // lets them be called before init or after destroy without effect.
        if (_applicationAttributes != null) {
            _applicationAttributes.replace(65536, level);
        }
    }

    @Override
    public void setUnreadMailCount(int count) {
        if (_applicationAttributes != null) {
            _applicationAttributes.replace(65537, count);
        }
    }

    @Override
    public void setMissedCallCount(int count) {
        if (_applicationAttributes != null) {
            _applicationAttributes.replace(65538,
                    count);
        }
    }

    @Override
    public void setSignalStrength(int asu) {
        if (_applicationAttributes != null) {
            _applicationAttributes.replace(65539,
                    asu);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        // Holding the orb lock keeps periodic from drawing while the positioners and renders take
        // the new size.
        synchronized (_orbParameter) {

            int count = _positioners.size();
            int i;
            for (i = 0; i < count; i++) {
                Pair<Integer, PositionerInterface> pair = _positioners.get(i);
                // Positioners also receive the orb table, so they can place the orbs for the new
                // dimensions.
                pair._object.setRound(width, height, _orbParameter);
            }

            count = _renders.size();
            for (i = 0; i < count; i++) {
                Pair<Integer, RenderInterface> pair = _renders.get(i);
                pair._object.setRound(width, height);
            }

            // Setting this flag lets periodic start drawing on the resized surface.
            isViewCreate = true;
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Uses the view's current size. Unlike surfaceChanged, this runs without the orb lock.
        int count = _positioners.size();
        int i;
        for (i = 0; i < count; i++) {
            Pair<Integer, PositionerInterface> pair = _positioners.get(i);
            pair._object.setRound(getWidth(), getHeight(), _orbParameter);
        }

        count = _renders.size();
        for (i = 0; i < count; i++) {
            Pair<Integer, RenderInterface> pair = _renders.get(i);
            pair._object.setRound(getWidth(), getHeight());
        }
        // Passing false applies the shadow setting for the current mode without moving to the next
        // mode.
        changeDrawMode(false);
        isViewCreate = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag stops periodic and clearCanvas from locking a canvas on a surface that
        // no longer exists.
        isViewCreate = false;
    }

    @Override
    public void changeOrientation(int orientation) {
        try {
            synchronized (_orbParameter) {
                // Renders and positioners are told only when the orientation really changes and
                // the surface exists. The superclass call is made in every case.
                if (_nowOrientation != orientation && isViewCreate == true) {
                    int count = _renders.size();
                    for (int i = 0; i < count; i++) {
                        Pair<Integer, RenderInterface> pair = _renders.get(i);
                        pair._object.changeOrientation(orientation);
                    }

                    count = _positioners.size();
                    for (int i = 0; i < count; i++) {
                        Pair<Integer, PositionerInterface> pair = _positioners.get(i);
                        pair._object.changeOrientation(orientation);
                    }
                }
                super.changeOrientation(orientation);
            }
        } catch (Exception ex) {
            // Any failure while switching is logged and swallowed, so orientation handling never
            // throws to the caller.
            Common.traceException(CLASS_NAME, ex);
        }
    }

    @Override
    public void periodic(int dt) {
        // Frames are skipped while no surface exists.
        if (isViewCreate) {
            Canvas canvas = null;
            try {

                synchronized (_orbParameter) {

                    canvas = _holder.lockCanvas();
                    canvas.setDrawFilter(null);

                    // Under the lock, the current mode's positioner first moves the orbs and
                    // updates their attributes, and then the mode's render draws them. Either step
                    // is skipped when its lookup returns null.
                    PositionerInterface positioner = _positioners.getObject(_nowMode);
                    if (positioner != null) {
                        positioner.calcPosition(_orbParameter, _applicationAttributes);
                        positioner.calcAttribute(_orbParameter, _applicationAttributes);
                    }
                    RenderInterface render = _renders.getObject(_nowMode);
                    if (render != null) {
                        render.draw(canvas, _orbParameter, _applicationAttributes);
                    }
                }

                // The time and date are drawn after the orbs on the same canvas, so they appear on
                // top in the same frame. This happens after the orb lock is released.
                RenderInterface timeRender = _renders.getObject(DRAW_TIME_DATE);
                if (timeRender != null) {
                    timeRender.draw(canvas, _iconResources, _applicationAttributes);
                }
            } catch (Exception ex) {
                Common.traceException(CLASS_NAME, ex);
            } catch (Error er) {
                // Errors such as OutOfMemoryError are also caught and traced, so one bad frame
                // does not end the periodic callbacks.
                Common.traceError(CLASS_NAME, er);
            } finally {

                // The canvas is posted even after a failure, so the surface is never left locked.
                if (canvas != null) {
                    _holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {

        // Touch goes to the current mode's positioner under the orb lock, so it never changes orbs
        // during a frame. The positioner's return value says whether the event was consumed.
        synchronized (_orbParameter) {
            PositionerInterface positioner = _positioners.getObject(_nowMode);
            return positioner.touchEvent(evt, _orbParameter, _applicationAttributes);
        }
    }

    /**
     * Mode change to simple mode (no shadow), and to the other mode (with
     * shadow).
     */
    private void changeDrawMode(boolean change) {
        if (change) {
            // With change set to true, the mode advances before the shadow setting is applied.
            // With false, only the current mode is applied.
            changeNextMode();
        }

        switch (_nowMode) {
            case DRAW_MODE_NORMAL: {
                _nowMode = DRAW_MODE_NORMAL;
                TimeMoveRender render = (TimeMoveRender)_renders.getObject(_nowMode);
                // The TimeMoveRender cast and the setShadow call need a render registered under
                // the current mode.
                render.setShadow(false);
                break;
            }

            case DRAW_MODE_NORMAL_SHADOW: {
                _nowMode = DRAW_MODE_NORMAL_SHADOW;
                TimeMoveRender render = (TimeMoveRender)_renders.getObject(_nowMode);
                render.setShadow(true);
                break;
            }
        }
    }

    /**
     * Change to next drawmode
     */
    private void changeNextMode() {

        // The mode cycles through 1 and 2: from 2 it becomes 3, which is above DRAW_MODE_END, and
        // wraps back to DRAW_MODE_NORMAL.
        _nowMode++;

        if (_nowMode > DRAW_MODE_END) {
            _nowMode = DRAW_MODE_NORMAL;
        }

    }

    @Override
    public void onShake(int direction, float[] shakevalue) {

        // The three components of the shake vector go to keys 27, 28 and 29, so shakevalue needs
        // at least three entries.
        _applicationAttributes.replace(27,
                shakevalue[0]);

        _applicationAttributes.replace(28,
                shakevalue[1]);

        _applicationAttributes.replace(29,
                shakevalue[2]);

        // Sets the shake flag and direction that resume clears again.
        _applicationAttributes.replace(25, true);

        _applicationAttributes.replace(26, direction);
    }

    @Override
    public void changeScreenOrientatoin(int orientation) {
        // The surface is blanked before the listener is told, so no old frame stays visible during
        // the orientation change.
        clearCanvas();
        _appListener.changeScreenOrientatoin(orientation);

    }

    /**
     * Clear canvas.
     */
    protected void clearCanvas() {
        // Uses the same locking as periodic: it runs only while the surface exists, holds the orb
        // lock so a frame is never cut in half, and posts the canvas in finally.
        if (isViewCreate) {
            Canvas canvas = null;
            try {
                synchronized (_orbParameter) {
                    canvas = _holder.lockCanvas();
                    canvas.setDrawFilter(null);

                    canvas.drawColor(Color.BLACK);
                }
            } catch (Exception ex) {
                Common.traceException(CLASS_NAME, ex);
            } catch (Error er) {
                Common.traceError(CLASS_NAME, er);
            } finally {
                if (canvas != null) {
                    _holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }
}
