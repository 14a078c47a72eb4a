/*
 * Shows a color picker built from a generated hue-by-lightness palette, with a title strip holding
 * a swatch of the current pick, and OK and Cancel buttons. init creates the palette bitmap first,
 * then places each view at fixed pixel positions derived from the bitmap's size. The inner
 * ColorView keeps a cursor over the palette, and the selected color is the bitmap pixel under that
 * cursor. Touch moves and releases on the dialog move the cursor and repaint the title swatch,
 * while the D-pad moves it one pixel at a time. A release on the spot the cursor already holds, or
 * OK, dismisses the dialog, Cancel cancels it, and destroy recycles the shared bitmap, so it must
 * come last.
 */
package com.sonyericsson.android.ambienttime.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.Button;

/**
 * Show a dialog to select color.
 *
 */
public class ColorSelectDialog extends Dialog implements View.OnClickListener {

    /**
     * Used as the log tag when TitleView draws its title.
     */
    private static final String CLASS_NAME = "ColorSelectDialog";
    private AbsoluteLayout _layout = null;
    private ColorView _colorView = null;
    private TitleView _titleView = null;
    private Button _ok = null;
    private Button _cancel = null;

    /**
     * Pixel sizes for the layout; MARGIN is also the inset at which ColorView draws the palette,
     * so cursor coordinates run from MARGIN to MARGIN plus the palette size minus one.
     */
    private static final int MARGIN = 5;
    private static final int TITLE_HEIGHT = 25;
    private static final int PALLET_WIDTH = 200;
    private static final int PALLET_HEIGHT = 100;
    /**
     * Shared by both inner views; createPallet fills it before any layout math reads its width and
     * height, and destroy recycles and nulls it.
     */
    private Bitmap _colorPallet = null;

    /**
     * Constuctor
     * @param context Context
     */
    public ColorSelectDialog(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor
     * @param context Context
     * @param theme Resource ID of theme
     */
    public ColorSelectDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    /**
     * Initialize the dialog.
     */
    private void init() {
        // Must run first, because every size computed below is derived from the bitmap's width and
        // height.
        createPallet();
        _layout = new AbsoluteLayout(getContext());
        // Window features are requested before addContentView, since Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.PROGRESS_INDETERMINATE_OFF);
        _colorView = new ColorView(getContext());

        _titleView = new TitleView(getContext());
        _titleView.setTitle("Select Color");

        _ok = new Button(getContext());
        _ok.setText("OK");
        _ok.setFocusable(true);

        _ok.setOnClickListener(this);

        _cancel = new Button(getContext());
        _cancel.setText("Cancel");
        _cancel.setFocusable(true);
        _cancel.setOnClickListener(this);

        int positionY = 0;
        final int BUTTON_HEIGHT = 50;
        // With the 200 by 100 palette this gives 195 high and 210 wide: a 30 title slot, a 110
        // palette slot, 50 for the buttons and a final 5.
        int dialogHeight = _colorPallet.getHeight()
                + TITLE_HEIGHT + MARGIN + MARGIN + MARGIN + BUTTON_HEIGHT + MARGIN;
        int dialogWidth = _colorPallet.getWidth() + MARGIN + MARGIN;

        android.widget.AbsoluteLayout.LayoutParams titleParams =
            new android.widget.AbsoluteLayout.LayoutParams(dialogWidth,
                    TITLE_HEIGHT + MARGIN, 0, positionY);
        _layout.addView(_titleView, titleParams);

        // Rows stack downward: the title at 0, the palette view at 30 and the buttons at 140.
        positionY += TITLE_HEIGHT + MARGIN;
        android.widget.AbsoluteLayout.LayoutParams colorViewParams =
            new android.widget.AbsoluteLayout.LayoutParams(dialogWidth,
                    _colorPallet.getHeight() + MARGIN + MARGIN, 0, positionY);
        _layout.addView(_colorView, colorViewParams);

        positionY += _colorPallet.getHeight() + MARGIN + MARGIN;
        // Each button is half the width less one margin, 100 of 210, and Cancel starts at 105, so
        // a 5-pixel gap separates the two.
        android.widget.AbsoluteLayout.LayoutParams okParams =
            new android.widget.AbsoluteLayout.LayoutParams(dialogWidth / 2 - MARGIN,
                    BUTTON_HEIGHT, 0, positionY);
        _layout.addView(_ok, okParams);

        android.widget.AbsoluteLayout.LayoutParams cancelParams =
            new android.widget.AbsoluteLayout.LayoutParams(dialogWidth / 2 - MARGIN,
                    BUTTON_HEIGHT, dialogWidth / 2, positionY);
        _layout.addView(_cancel, cancelParams);

        android.widget.AbsoluteLayout.LayoutParams layoutParams =
            new android.widget.AbsoluteLayout.LayoutParams(dialogWidth, dialogHeight, 0, 0);
        addContentView(_layout, layoutParams);
    }

    /**
     * Makes the palette: hues across, lightness down from white through the full hue to black.
     */
    private void createPallet() {
        _colorPallet = Bitmap.createBitmap(PALLET_WIDTH, PALLET_HEIGHT, Bitmap.Config.ARGB_8888);
        float[] hsv = new float[3];
        for (int y = 0; y < PALLET_HEIGHT; y++) {
            // Row 0 has lightness 1, giving saturation 0 and value 1 (white); row 49 is near 0.5,
            // where both are about 1 (full hue); row 99 gives saturation 1 and value 0 (black).
            // Dividing by the height minus one makes the last row reach exactly 0.
            float lightness = 1.0f - (float) y / (PALLET_HEIGHT - 1);
            hsv[1] = Math.min(1.0f, 2.0f * (1.0f - lightness));
            hsv[2] = Math.min(1.0f, 2.0f * lightness);
            for (int x = 0; x < PALLET_WIDTH; x++) {
                // Hue runs from 0 at x 0 to 358.2 at x 199, so a row never wraps back to its first
                // hue; x 100 is hue 180.
                hsv[0] = x * 360.0f / PALLET_WIDTH;
                _colorPallet.setPixel(x, y, Color.HSVToColor(hsv));
            }
        }
    }

    /**
     * Destroy this object.
     */
    public void destroy() {
        // Every other method here reads _colorView or the palette bitmap, so this belongs after
        // the dialog is no longer used.
        if (_colorView != null) {
            _colorView.destroy();
            _colorView = null;
        }

        if (_titleView != null) {
            _titleView.destroy();
            _titleView = null;
        }

        if (_ok != null) {
            _ok = null;
        }

        if (_cancel != null) {
            _cancel = null;
        }

        if (_colorPallet != null) {
            _colorPallet.recycle();
            _colorPallet = null;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Every key release goes to the palette view first; a key it does not use, such as back,
        // gets the dialog's own handling.
        return _colorView.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        // Only moves and releases are handled; a press returns false.
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_MOVE) {
            // setPosition is true only when the point matches the cursor already stored, so a
            // release where the last move left the cursor confirms and dismisses. Outside the
            // palette the stored cursor is clamped but the compared point is not, so a release
            // there never matches and only updates the swatch.
            if (_colorView.setPosition(event.getX(), event.getY())
                    && event.getAction() == MotionEvent.ACTION_UP) {
                dismiss();
            } else {
                _titleView.setColor(_colorView.getSelectedColor());
                _titleView.postInvalidate();
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Return selected color.
     * @return Selected color.
     */
    public int getSelectedColor() {
        // Still valid after dismiss or cancel, since neither touches the cursor or the bitmap.
        return _colorView.getSelectedColor();
    }

    public void setSelectedColor(int color) {
        // The swatch takes the color as given, but the cursor moves only if the color is found in
        // the palette, so a color outside it shows in the swatch while the cursor stays put.
        _colorView.setColor(color);
        _titleView.setColor(color);
    }

    /**
     * Color cursor
     *
     */
    public class ColorView extends View {
        private Paint _cursorPaint = null;

        /**
         * Cursor position in this view's coordinates, palette offset included; it starts on
         * palette pixel (0, 0).
         */
        private float _cursorX = MARGIN;
        private float _cursorY = MARGIN;

        /**
         * Constructor
         * @param context Context
         */
        public ColorView(Context context) {
            super(context);
            init();
        }

        /**
         * Constuctor
         * @param context Context
         * @param attrs Attributes.
         */
        public ColorView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        /**
         * Constuctor
         * @param context Context
         * @param attrs Attributes.
         * @param defStyle Style definision.
         */
        public ColorView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        /**
         * Initialize
         */
        public void init() {
            _cursorPaint = new Paint();
            _cursorPaint.setAntiAlias(true);
            _cursorPaint.setColor(Color.BLACK);
            setBackgroundColor(Color.TRANSPARENT);
        }

        public void destroy() {
        }

        public void setColor(int color) {
            // Scans every pixel, up to 20,000 getPixel calls for a 200 by 100 palette. The break
            // leaves only the inner loop, so each later row holding the color moves the cursor
            // again, and it ends on the first match in the lowest such row.
            int w = _colorPallet.getWidth();
            int h = _colorPallet.getHeight();
            // setPosition takes window coordinates, so pixel (j, i) is passed as the view's window
            // position plus the MARGIN offset it is drawn at plus (j, i).
            int[] xy = new int[2];
            getLocationInWindow(xy);

            for (int i = 0; i < h; i++) {
                for (int j = 0; j < w; j++) {
                    int pc = _colorPallet.getPixel(j, i);
                    if (pc == color) {
                        // Adding the window location here and subtracting it again in setPosition
                        // cancels out, so the cursor lands on local (j + MARGIN, i + MARGIN).
                        setPosition(j + MARGIN + xy[0], i + MARGIN + xy[1]);
                        break;
                    }
                }
            }
        }

        public boolean setPosition(float x, float y) {
            // Returns true only when the point equals the current cursor, and false after a move.
            // The input is taken as window coordinates and made local by subtracting this view's
            // window position.
            int[] xy = new int[2];
            getLocationInWindow(xy);
            float localX = x - xy[0];
            float localY = y - xy[1];

            boolean ret = true;
            float tx = localX;
            float ty = localY;
            if (_cursorX == tx && _cursorY == ty) {
                ret = true;
            } else {
                _cursorX = tx;
                _cursorY = ty;

                // Clamped to the palette as drawn, [MARGIN, MARGIN + palette width - 1] and the
                // same for height. With a 200-wide palette, -3 becomes 5 and 250 becomes 204.
                _cursorX = (_cursorX < MARGIN) ? MARGIN
                        : ((_cursorX > _colorPallet.getWidth() + MARGIN - 1)
                                ? _colorPallet.getWidth() + MARGIN - 1 : _cursorX);
                _cursorY = (_cursorY < MARGIN) ? MARGIN
                        : ((_cursorY > _colorPallet.getHeight() + MARGIN - 1)
                                ? _colorPallet.getHeight() + MARGIN - 1 : _cursorY);
                ret = false;
                postInvalidate();
            }
            return ret;
        }

        /**
         * Return selected color.
         * @return Selected color
         */
        public int getSelectedColor() {
            // Subtracting MARGIN maps the cursor back to bitmap pixels; the cast truncates, so a
            // cursor at x 57.8 reads column 52.
            return _colorPallet.getPixel((int) _cursorX - MARGIN, (int) _cursorY - MARGIN);
        }

        /* (non-Javadoc)
         * @see android.view.View#onDraw(android.graphics.Canvas)
         */
        @Override
        public void onDraw(Canvas canvas) {
            // The palette sits MARGIN in from the view's top-left, matching the offset used by
            // every cursor bound.
            canvas.drawBitmap(_colorPallet, MARGIN, MARGIN, null);

            // Draw cursor.
            canvas.drawLine(MARGIN, _cursorY, _cursorX - 1, _cursorY, _cursorPaint);
            // With the line above and the two below, this draws a crosshair that skips the cursor
            // pixel itself, each arm stopping MARGIN from the view's edge; in the 210-wide view
            // the horizontal arm ends at x 205.
            canvas.drawLine(_cursorX + 1, _cursorY, getWidth() - MARGIN, _cursorY, _cursorPaint);
            canvas.drawLine(_cursorX, MARGIN, _cursorX, _cursorY - 1, _cursorPaint);
            canvas.drawLine(_cursorX, _cursorY + 1, _cursorX, getHeight() - MARGIN, _cursorPaint);
        }

        /* (non-Javadoc)
         * @see android.view.View#onKeyUp(int, android.view.KeyEvent)
         */
        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            boolean ret = true;
            // The D-pad moves the cursor one pixel and wraps from one edge of the palette to the
            // other. Other keys return false and skip the redraw.
            int bottom = _colorPallet.getHeight() + MARGIN - 1;
            int right = _colorPallet.getWidth() + MARGIN - 1;
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // At the top row, y 5, UP wraps to bottom, which is 104 for a 100-high palette;
                // DOWN from 104 wraps back to 5.
                _cursorY = (_cursorY <= MARGIN) ? bottom : _cursorY - 1;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                _cursorY = (_cursorY >= bottom) ? MARGIN : _cursorY + 1;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                _cursorX = (_cursorX <= MARGIN) ? right : _cursorX - 1;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                _cursorX = (_cursorX >= right) ? MARGIN : _cursorX + 1;
                break;
            default:
                ret = false;
                break;
            }

            // Only D-pad keys redraw; the title swatch is not updated on this path.
            if (ret) {
                postInvalidate();
            }
            return ret;
        }
    }


    public class TitleView extends View {

        private Paint _txPaint;
        private String _title;
        /**
         * Swatch color; its default 0 is fully transparent, so until setColor is called the inner
         * box draws nothing and the white outer box shows through.
         */
        private int _color;

        public TitleView(Context context) {
            super(context);
            init();
        }

        private void init() {
            _txPaint = new Paint();
            _txPaint.setAntiAlias(true);
            _txPaint.setTextSize(18);
            _txPaint.setAlpha(255);
            _txPaint.setColor(Color.rgb(255, 255, 255));
            _txPaint.setTextAlign(Paint.Align.LEFT);
        }

        public void destroy() {

        }

        public void setTitle(String title) {
            _title = title;
        }

        public void setColor(int color) {
            _color = color;
        }

        @Override
        public void onDraw(Canvas canvas) {
            if (_title != null) {
                Paint.FontMetrics fm = _txPaint.getFontMetrics();
                // Text is drawn in white at x 5 with a baseline of 17 plus the font's descent,
                // inside the 30-pixel strip.
                canvas.drawText(_title, 5, 17 + fm.descent, _txPaint);
                Log.i(CLASS_NAME, "ascent:" + fm.ascent);
            }

            // The swatch is a white rounded box 35 pixels wide and 5 in from the right edge, 170
            // to 205 in the 210-wide strip, with the selected color filled 2 pixels inside it.
            RectF rectF = new RectF(getWidth() - 40, 2 , getWidth() - 5, getHeight() - 2);
            canvas.drawRoundRect(rectF, 2, 2, _txPaint);
            rectF.left = getWidth() - 40 + 2;
            rectF.top = 4;
            rectF.right = getWidth() - 5 - 2;
            rectF.bottom = getHeight() - 4;
            _txPaint.setColor(_color);
            canvas.drawRoundRect(rectF, 2, 2, _txPaint);
            // Restoring white keeps the next frame's text and border white instead of the swatch
            // color.
            _txPaint.setColor(Color.WHITE);
        }
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        // Only views whose class is exactly Button are handled. OK dismisses, while Cancel calls
        // cancel, which also notifies any cancel listener before dismissing, so callers can tell
        // the two apart.
        Class<? extends View> cl = view.getClass();
        if (cl.equals(Button.class) == true) {
            Button btn = (Button) view;
            if (btn.equals(_ok) == true) {
                dismiss();
            } else if (btn.equals(_cancel) == true) {
                cancel();
            }
        }
   }
}
