package com.sonyericsson.android.ambienttime.fundation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.sonyericsson.android.ambienttime.util.Common;
import com.sonyericsson.android.ambienttime.util.PairArray;

import java.util.ArrayList;

/**
 * RenderInterface is work to one class to render 
 * this class needes Common class. 
 */

public abstract class RenderInterface {
    
    /** Class name */    
    private static final String CLASS_NAME = "RenderInterface";
    /** Number for the back buffers: the first and the second, default value 2 */
    public static final int DEFAULT_BUFFER_SIZE = 2;
    /** Back buffers bitmap */
    private static ArrayList<Bitmap> _bkBuffers = null;
    /** Back buffers Canvas */
    private static ArrayList<Canvas> _bkCanvass = null;
    /** Index 1 */
    private static int _index1;
    /** Index 2 */
    private static int _index2;
    
    /** Battery level full */
    protected static int BATTERY_LEVEL_FULL = 100;
    /** Battery level half */
    protected static int BATTERY_LEVEL_HALF = 50;
    /** Battery level low */
    protected static int BATTERY_LEVEL_LOW = 30;
    /** Battery level empty */
    protected static int BATTERY_LEVEL_EMPTY = 5;
    /** Alpha of full */
    protected static int ALPHA_FULL = 255;
    /** Alpha of half */
    protected static int ALPHA_HALF = 128;
    /** Alpha of low */
    protected static int ALPHA_LOW = 30;
    /** Alpha of empty */
    protected static int ALPHA_EMPTY = 0;
    
    /** Height of round */
    protected int _height;
    /** Width of round */
    protected int _width;
    /** Now screen orientation */
    protected int _nowOrientation = RenderInterface.INITIAL_ORIENTATION;
    /** Render alpha */
    protected int _renderAlpha;
    /** initialization of screen orientation */
    protected static int INITIAL_ORIENTATION = -1;
    
    /**
     * The buffer lists and both indexes are static, so every new instance replaces the lists
     * shared by all instances and resets the indexes to 0 and 1.
     */
    public RenderInterface() {
        _bkBuffers = new ArrayList<Bitmap>();
        _bkCanvass = new ArrayList<Canvas>();
        _index1 = 0;
        _index2 = 1;
    }

    /**
     * Set the width and height. Once changed the round size, 
     * this is recomposing the buffer.
     * 
     * @param width - set the buffer width
     * @param height - set the buffer height
     */
    public void setRound(int width, int height) {
        // Only a real size change rebuilds the buffers; calling again with the same size keeps the
        // existing bitmaps and what is drawn on them.
        if (width != this._width || height != this._height) {
            _width = width;
            _height = height;
            setBuffer(DEFAULT_BUFFER_SIZE, width, height);
        }
    }

    /**
     * Changes orientation. Once orientations of actual screen, 
     * is the operation to rewrite the held information.
     * 
     * @param orientation - orientation switch
     */
    public void changeOrientation(int orientation) {
        _nowOrientation = orientation;
    }

    /**
     * get the Bitmap of Index1 buffer
     * @return Bitmap (index1)
     */
    public Bitmap getFirstBuffer() {
        Bitmap ret = null;
        try {
            // An empty list gives null; an index past the end throws inside the try, is logged,
            // and also gives null.
            if (_bkBuffers.size() > 0) {
                ret = _bkBuffers.get(_index1);
            }
        } catch (Exception ex) {
            Common.traceException(CLASS_NAME, ex);
        }

        return ret;
    }

    /**
     * get the Bitmap of Index2 buffer
     * @return Bitmap (index2)
     */
    public Bitmap getSecondBuffer() {
        Bitmap ret = null;
        try {
            if (_bkBuffers.size() > 0) {
                ret = _bkBuffers.get(_index2);
            }
        } catch (Exception ex) {
            Common.traceException(CLASS_NAME, ex);
        }
        return ret;
    }

    /**
     * get the Canvas of index 1
     * @return Canvas (index1)
     */
    public Canvas getFirstCanvas() {
        // Unlike the bitmap getters, this has no guard, so an empty list or an index past the end
        // throws IndexOutOfBoundsException.
        return _bkCanvass.get(_index1);
    }

    /**
     * get the Canvas of index 2
     * @return Canvas (index2)
     */
    public Canvas getSecondCanvas() {
        return _bkCanvass.get(_index2);
    }

    /**
     * Swaps the first and second buffer indexes
     */
    public void changeBuffer() {
        // Each index flips between 0 and 1 on its own; starting from 0 and 1 they stay opposite,
        // e.g. (0,1) -> (1,0) -> (0,1).
        _index1 = (_index1 >= 1) ? 0 : 1;
        _index2 = (_index2 >= 1) ? 0 : 1;
    }

    /**
     * The buffer, holds the information of road and the object,
     * is the method to hold those information. 
     * @param number - a creation number
     * @param width - width of the buffer
     * @param height - height of the buffer
     */
    protected void setBuffer(int number, int width, int height) {
        /** First destroy the buffer once, do newly */
        destroy();

        // Locks on the static bitmap list, the same monitor used by destroy and eraseBuffer.
        synchronized (_bkBuffers) {
            Bitmap buffer;
            Canvas canvas;

            for (int i = 0; i < number; i++) {
                // Each bitmap starts filled with black, and its Canvas is added at the same
                // position, so the two lists stay parallel.
                buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                buffer.eraseColor(Color.BLACK);

                canvas = new Canvas(buffer);
                _bkBuffers.add(buffer);
                _bkCanvass.add(canvas);
            }
        }
    }

    /** Clear all buffers */
    public void destroy() {
        synchronized (_bkBuffers) {
            Bitmap map;
            // Every bitmap is recycled before both lists are cleared; until setBuffer runs again
            // the getters return null or throw.
            int count = _bkBuffers.size() - 1;

            for (int i = count; i >= 0; i--) {
                map = _bkBuffers.get(i);
                map.recycle();
            }
            _bkBuffers.clear();
            _bkCanvass.clear();
        }
    }
    
    /** resume */
    public void resume() {
    
    }
    
    /** pause */
    public void pause() {
    
    }
    
    /**
     * Specific buffer is eliminated by the designated position.
     * @param pos - position
     */
    protected void eraseBuffer(int pos) {
        Bitmap map;
        synchronized (_bkBuffers) {
            // A position at or past the end is ignored; removing at the same position in both
            // lists keeps them parallel.
            if (pos < _bkBuffers.size()) {
                map = _bkBuffers.remove(pos);
                map.recycle();
                _bkCanvass.remove(pos);
            }
        }
    }
    
    /** 
     * draw method - need to override
     */
    public abstract void draw(Canvas canvas, 
            PairArray<Integer, ObjectParameter> params, PairArray<Integer, Object> attribs);

    /** 
     * Sets the render alpha from the battery level
     * @param attributes Common attribute set
     * @return full alpha
     */
    protected int getRenderAlpha(PairArray<Integer, Object> attributes) {
        // The value under key 65536 is read as the level, defaulting to 100 when absent; a stored
        // value that is not an Integer throws ClassCastException.
        int level = 
                (Integer)attributes.getObject(65536, BATTERY_LEVEL_FULL);
        // Thresholds are exclusive: 51 and up gives 255, 31 to 50 gives 128, 6 to 30 gives 30, and
        // 5 or below gives 0; e.g. level 50 gives 128.
        if (level > BATTERY_LEVEL_HALF) {
            _renderAlpha = ALPHA_FULL;
        } else if (level > BATTERY_LEVEL_LOW) {
            _renderAlpha = ALPHA_HALF;
        } else if (level > BATTERY_LEVEL_EMPTY) {
            _renderAlpha = ALPHA_LOW;
        } else {   
            _renderAlpha = ALPHA_EMPTY;
        }
        // The level-based alpha is only kept in _renderAlpha; the return value is ALPHA_FULL on
        // every path.
        return ALPHA_FULL;
    }
}
