package com.sonyericsson.android.ambienttime.util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 13: the colour picker, opened on an activity. */
@RunWith(RobolectricTestRunner.class)
public class ColorSelectDialogTest {
    private ColorSelectDialog dialog;
    private int[] palette = new int[2];

    private ColorSelectDialog open() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog = new ColorSelectDialog(activity);
        dialog.show();
        shadowOf(getMainLooper()).idle();
        colorView().getLocationInWindow(palette);
        // The palette is drawn 5 pixels in from the colour view's corner.
        palette[0] += 5;
        palette[1] += 5;
        return dialog;
    }

    private View child(int i) {
        ViewGroup content = dialog.getWindow().getDecorView().findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(i);
    }

    private View colorView() {
        return child(1);
    }

    /** Touches palette pixel (x, y) where it is drawn, in window coordinates as the dialog gets them. */
    private void touch(int action, int x, int y) {
        dialog.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, palette[0] + x, palette[1] + y, 0));
    }

    private int pick(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        return dialog.getSelectedColor();
    }

    @Test
    public void presetTouchAndDpadPickColoursOkDismissesCancelCancels() {
        open();
        // Hues go across the palette, lightness down from white at the top.
        int red = pick(0, 50);
        int blue = pick(133, 50);
        assertTrue(Color.red(red) > 240 && Color.green(red) == 0 && Color.blue(red) == 0);
        assertTrue(Color.blue(blue) > 240 && Color.red(blue) < 8 && Color.green(blue) < 8);
        assertEquals(Color.WHITE, pick(60, 0));
        int dark = pick(60, 95);
        assertTrue(Color.red(dark) < 24 && Color.green(dark) < 24 && Color.blue(dark) < 24);

        // The D-pad moves the cursor a pixel, from one edge of the palette round to the other.
        pick(0, 50);
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT)));
        int rightEdge = dialog.getSelectedColor();
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT)));
        assertEquals(red, dialog.getSelectedColor());
        assertNotEquals(red, rightEdge);
        dialog.setSelectedColor(blue);
        assertEquals(blue, dialog.getSelectedColor());
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertNotEquals(blue, dialog.getSelectedColor());
        assertFalse(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));

        // A release on the cursor's own spot, one below blue, closes it, as does OK.
        touch(MotionEvent.ACTION_UP, 133, 51);
        assertFalse(dialog.isShowing());
        open();
        assertTrue(child(2).performClick());
        assertFalse(dialog.isShowing());

        open();
        boolean[] cancelled = new boolean[1];
        dialog.setOnCancelListener(d -> cancelled[0] = true);
        assertTrue(child(3).performClick());
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(cancelled[0]);
    }
}
