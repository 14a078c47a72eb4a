/*
 * Renders a digital clock (hour, colon, minutes and, in 12-hour mode, an AM/PM part) and a date
 * (weekday, day, month, year) into an off-screen ARGB bitmap, then copies that bitmap onto the
 * frame canvas. setRound must run before draw: it creates the buffer and derives the scale from
 * the shorter side against a 320-unit layout, and draw returns early while no buffer exists. draw
 * repaints the buffer only when the hour, minute or second has changed or the alpha differs from
 * 255. drawTime and drawDate place image parts, taken from params by index, through drawParts and
 * drawNumber, which share the scratch rectangles and the scale.
 */
package com.sonyericsson.android.ambienttime.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.sonyericsson.android.ambienttime.R;
import com.sonyericsson.android.ambienttime.fundation.ObjectParameter;
import com.sonyericsson.android.ambienttime.fundation.RenderInterface;
import com.sonyericsson.android.ambienttime.util.Common;
import com.sonyericsson.android.ambienttime.util.PairArray;

import java.util.Calendar;

/**
 * 時刻と日付を表示するレンダー<br>
 * 
 */
public final class TimeDateRender extends RenderInterface {

    /**
     * Tag passed to Common.traceException when draw catches an exception.
     */
    private static final String CLASS_NAME = "TimeDateRender";

    // 表示時間の初期値は12を設定
    private int _displayHour = HOUR_DISPLAY_12;
    
    /** 24時間表示 */
    public static final int HOUR_DISPLAY_24 = 24;
    
    /** 12時間表示 */
    public static final int HOUR_DISPLAY_12 = 12;
    
    /**
     * Padding modes for drawNumber's leading zero: PADDING_NONE drops it and shifts the remaining
     * digits left by one slot, while PADDING_SPACE drops it but leaves its slot empty.
     */
    private static final int PADDING_NONE = 0x00000000; // 無
    private static final int PADDING_SPACE = 0x00000002; // スペース
    
    /**
     * Layout offsets and part sizes in drawTime and drawDate are in units of a 320-pixel square,
     * converted to pixels through _scale.
     */
    private static final double CLOCK_BITMAP_BASE_SIZE = 320.0;
    /**
     * Factor for a dimmed colon's alpha; with paint alpha 255 the dimmed dot gets (int)(255*0.4) =
     * 102.
     */
    private static final double COLON_ALPHA_DECREASE = 0.4;
    
    /**
     * Off-screen bitmap and its canvas, recreated by setRound; draw paints into it and blits it to
     * the frame each call.
     */
    protected Canvas _bufferCanvas;
    protected Bitmap _buffer;
    protected int _bufWidth;
    protected int _bufHeight;

    /**
     * Set to the current time at the start of each draw and then read by drawTime and drawDate.
     */
    protected Calendar _calendar;
    /**
     * Scratch rectangles shared by drawParts and drawNumber, overwritten for every part rather
     * than allocated per call.
     */
    protected Rect _workSrcRect;
    protected Rect _workDstRect;
    protected Resources _res;
    /**
     * Pixels per layout unit, set by initializeBuffer; multiplies every offset and part size.
     */
    protected double _scale;
    
    private Matrix _matrix;
    protected Paint _clockPaint;
    protected int _clockColor;
    protected Paint _datePaint;

    /**
     * Time last painted into the buffer; setRound sets the hour to -1 so the next draw repaints
     * into the new buffer.
     */
    protected int _beforDrawHour;
    protected int _beforDrawMin;
    protected int _beforDrawSec;

    /**
     * Leaves _res, _calendar and the paints unset; draw returns early while _calendar or _buffer
     * is null.
     */
    protected TimeDateRender() {
    }

    /**
     * コンストラクタ
     * 
     * @param res
     *            リソース
     */
    public TimeDateRender(Resources res) {
        _calendar = Calendar.getInstance();
        // _res must be set before init, which loads the digit and date drawables from it.
        _res = res;
        init();
    }

    /**
     * Copies the paints of the first clock-digit and date drawables, so the setAlpha calls in draw
     * change only these copies; a null transfer mode makes parts draw with default source-over
     * blending.
     */
    protected void init() {
        _workSrcRect = new Rect();
        _workDstRect = new Rect();
        _clockPaint = new Paint(((BitmapDrawable)_res
                .getDrawable(R.drawable.clock_num_0)).getPaint());
        _clockPaint.setAntiAlias(true);
        _clockPaint.setXfermode(null);
        _datePaint = new Paint(((BitmapDrawable)_res
                .getDrawable(R.drawable.date_day_0)).getPaint());
        _datePaint.setAntiAlias(true);
        _datePaint.setXfermode(null);
        _matrix = new Matrix();
    }
    
    /**
     * Replaces the calendar with a fresh instance, which picks up the current default time zone
     * and locale.
     */
    public void resetCalendar() {
        _calendar = Calendar.getInstance();
    }

    /**
     * Expects HOUR_DISPLAY_24 or HOUR_DISPLAY_12; any other value shows the 0–11 hour with no
     * AM/PM part. The buffer is repainted only when the time changes, so a new format appears at
     * the next second.
     */
    public void setHourDisplayFormat(int hourtype) {
        _displayHour = hourtype;
    }

    /**
     * After recycling, _buffer is nulled so later draw calls return early until setRound allocates
     * a new one.
     */
    @Override
    public void destroy() {
        super.destroy();
        if (_buffer != null) {
            _buffer.recycle();
            _buffer = null;
        }
    }

    /**
     * Rebuilds the buffer at the new size and invalidates the cached hour so the next draw
     * repaints it.
     */
    @Override
    public void setRound(int width, int height) {
        super.setRound(width, height);
        initializeBuffer(width, height);
        _beforDrawHour = -1;
    }

    @Override
    public void changeOrientation(int orientation) {
        super.changeOrientation(orientation);
    }
    
    /**
     * Frees the old bitmap before allocating a width x height ARGB_8888 one and its canvas.
     */
    private void initializeBuffer(int width, int height) {
        if (_buffer != null) {
            _buffer.recycle();
            _buffer = null;
            _bufferCanvas = null;
        }

        _buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        _bufferCanvas = new Canvas(_buffer);

        _bufWidth = width;
        _bufHeight = height;
        // The shorter side sets the scale, e.g. a 720x1280 buffer gives 720/320 = 2.25.
        _scale = (width > height ? height : width) / CLOCK_BITMAP_BASE_SIZE;
    }

    @Override
    public void draw(Canvas canvas, PairArray<Integer, ObjectParameter> params,
            PairArray<Integer, Object> attributes) {
        if (_buffer == null) {
            return;
        }
        if (_calendar == null) {
            return;
        }
        boolean isColorDraw = false;
        _calendar.setTimeInMillis(System.currentTimeMillis());
        // Attribute 258 is read as a Double factor (default 1.0) and mapped onto 0–255, e.g. 0.5
        // gives 127.
        int alpha = (int)((Double)attributes.getObject(258, 1.0d) * 255);
        try {
            // When the second is unchanged and alpha is 255, the cached buffer is simply blitted
            // again; any other alpha forces a repaint every frame because the buffer holds pixels
            // drawn at the earlier alpha.
            if (_beforDrawHour != _calendar.get(Calendar.HOUR_OF_DAY)
                    || _beforDrawMin != _calendar.get(Calendar.MINUTE)
                    || _beforDrawSec != _calendar.get(Calendar.SECOND)
                    || isColorDraw
                    || alpha != 255) {
                // Cleared to transparent first because parts are blended over existing pixels and
                // would otherwise pile onto the previous digits.
                _buffer.eraseColor(Color.TRANSPARENT);
                _clockPaint.setAlpha(alpha);
                _datePaint.setAlpha(alpha);
                drawTime(_bufferCanvas, params);
                drawDate(_bufferCanvas, params);
                _beforDrawHour = _calendar.get(Calendar.HOUR_OF_DAY);
                _beforDrawMin = _calendar.get(Calendar.MINUTE);
                _beforDrawSec = _calendar.get(Calendar.SECOND);
            }
            if ((canvas.getWidth() != this._width)
                    || (canvas.getHeight() != this._height)) {
                _matrix.setRotate(90.0f, 0.0f, 0.0f);
                _matrix.reset();
            }
            canvas.drawBitmap(
                    _buffer,
                    _matrix,
                    null);
        } catch (Exception e) {
            // Any exception while painting is logged and the frame is skipped instead of
            // propagating to the caller.
            Common.traceException(CLASS_NAME, e);
        }
    }

    /**
     * 時刻描画<br>
     * 座標は左上から <br>
     * 時間 コロン 分（12時間表示の場合は午前/午後）<br>
     * 
     * @param canvas
     *            キャンバス
     * @param params
     *            パラメータ
     */
    private void drawTime(Canvas canvas, PairArray<Integer, ObjectParameter> params) {
        // 時間の取得
        int hour = _calendar.get(Calendar.HOUR);
        // HOUR gives 0–11, so noon shows as 0 in 12-hour mode; 24-hour mode uses HOUR_OF_DAY,
        // 0–23.
        if (_displayHour == HOUR_DISPLAY_24) {
            hour = _calendar.get(Calendar.HOUR_OF_DAY);
        }
        int minit = _calendar.get(Calendar.MINUTE);
        int sec = _calendar.get(Calendar.SECOND);
        
        // Integer division: with an odd width the centre is rounded down before the scaled offsets
        // are applied.
        double cX = _bufWidth / 2;
        double cY = _bufHeight / 2;
        // Offsets are in layout units; e.g. at scale 1.5 the hour starts 268.5 px left of centre
        // and 111 px above it.
        double x = cX - 179 * _scale;
        double y = cY - 74 * _scale;

        // 時間 10の桁（10以上のときのみ）
        if (hour >= 10) {
            // Digit parts sit at params index digit+1, so digits 0–9 map to parts 1–10 and part 0
            // is the colon.
            int work = hour / 10; // 十の位
            drawParts(canvas, params, (work + 1), (int)x, (int)y, _clockPaint);
        }
        // 時間 1の桁
        if (hour >= 10) {
            // Without a tens digit, this and every later time part moves 23 units left (117→140,
            // 19→42, −43→−20, 36→59).
            x = cX - 117 * _scale;
        } else {
            x = cX - 140 * _scale;
        }
        int work = hour % 10;
        drawParts(canvas, params, (work + 1), (int)x, (int)y, _clockPaint);
        
        // 分 10の桁
        if (hour >= 10) {
            x = cX - 19 * _scale;
        } else {
            x = cX - 42 * _scale;
        }
        drawParts(canvas, params, (minit / 10) + 1, (int)x, (int)y, _clockPaint);
        
        // 分 1の桁
        if (hour >= 10) {
            x = cX + 43 * _scale;
        } else {
            x = cX + 20 * _scale;
        }
        drawParts(canvas, params, (minit % 10) + 1, (int)x, (int)y, _clockPaint);
        
        if (hour >= 10) {
            x = cX - 36 * _scale;
        } else {
            x = cX - 59 * _scale;
        }
        int oldAlpha = _clockPaint.getAlpha();
        int frontAlpha = oldAlpha;
        int backAlpha = oldAlpha;
        // On odd seconds one colon dot is dimmed: the upper (front) one during seconds 1–29, the
        // lower (back) one during 31–59; on even seconds both use the full paint alpha.
        if (sec % 2 != 0) {
            if (sec < 30) {
                frontAlpha *= COLON_ALPHA_DECREASE;
            } else {
                backAlpha *= COLON_ALPHA_DECREASE;
            }
        }
        _clockPaint.setAlpha(frontAlpha);
        y = cY - 50 * _scale; // 前側のコロン．
        drawParts(canvas, params, 0, (int)x, (int)y, _clockPaint);
        _clockPaint.setAlpha(backAlpha);
        y = cY - 10 * _scale; // 後側のコロン．
        drawParts(canvas, params, 0, (int)x, (int)y, _clockPaint);
        // Restores the alpha draw set, so the colon dimming does not carry into later uses of
        // _clockPaint.
        _clockPaint.setAlpha(oldAlpha);

        // 12時間表示の場合表示後に時間のサフィックスを表示する．
        if (_displayHour == HOUR_DISPLAY_12) {
            x = cX + 129 * _scale;
            y = cY + 23 * _scale;
            // AM/PM is chosen from HOUR_OF_DAY: part 52 from 12:00 on, part 51 before; it is drawn
            // with the date paint.
            if (_calendar.get(Calendar.HOUR_OF_DAY) >= 12) {
                drawParts(canvas, params, 52, (int)x, (int)y, _datePaint);
            } else {
                drawParts(canvas, params, 51, (int)x, (int)y, _datePaint);
            }
        }
    }
    
    /**
     * 日付描画<br>
     * 座標は左上から <br>
     * 曜日 日 / 月 年<br>
     * 
     * @param canvas
     *            キャンバス
     * @param params
     *            パラメータ
     */
    private void drawDate(Canvas canvas, PairArray<Integer, ObjectParameter> params) {
        int month = _calendar.get(Calendar.MONTH); // Java のカレンダーは 0～11
        int day_m = _calendar.get(Calendar.DATE); // 日を取得
        int day_w = _calendar.get(Calendar.DAY_OF_WEEK) - 1; // 曜日を取得（1～7 を 0～6に戻す）
        int year = _calendar.get(Calendar.YEAR);
        // Month names are parts 19–30 and weekday names parts 12–18; their source widths drive the
        // centring below.
        int monthWidth = (int) params.getObject((month + 19))._pycicalSize.x;
        int dayOfWeekWidth = (int) params.getObject((day_w + 12))._pycicalSize.x;
        
        // 日付（曜日/日）

        double x = _bufWidth / 2.0;
        double y = _bufHeight - 64 * _scale;

        /* 曜日分日付を左に */
        int dayDigit = day_m < 10 ? 1 : 2; // 数字部分は一桁か二桁
        // Centres weekday plus day digits, using part 31's width per digit; e.g. weekday width 40,
        // digit width 20, day 15 gives x = centre − (40 + 40) / 2 × scale.
        x 
            -= (dayOfWeekWidth + (params.getObject((31)))._pycicalSize.x * dayDigit) / 2.0f * _scale;

        // 曜日
        drawParts(canvas, params, (day_w + 12), (int)x, (int)y, _datePaint);
        x += dayOfWeekWidth * _scale;
        // 日付部分
        drawNumber(canvas, params, day_m, (31), PADDING_NONE, (int)x, (int)y, _datePaint);

        // 日付（月/年）
        y = _bufHeight - 31 * _scale;
        /* 年部分分月を左に */
        x = _bufWidth / 2 
                - ((params.getObject((41)))._pycicalSize.x * 4 + monthWidth) / 2.0f * _scale;
        // 月
        drawParts(canvas, params, (month + 19), (int)x, (int)y, _datePaint);
        // 年
        x += monthWidth * _scale;
        drawNumber(canvas, params, year, (41), PADDING_SPACE, (int)x, (int)y, _datePaint);
    }
    
    /**
     * 数字の描画を行う<br>
     * 
     * @param canvas
     *            キャンバス
     * @param params
     *            パラメータ
     * @param num
     *            表示する数の元
     * @param numpos
     *            パーツ番号の最初の番号
     * @param do0padding
     *            0詰め属性 PADDING_NONE / PADDING_SPACE
     * @param tlx
     *            表示座標x
     * @param tly
     *            表示座標y
     * @param p
     *            ペイント
     */
    private void drawNumber(
            Canvas canvas, PairArray<Integer, ObjectParameter> params, int num, int numpos,
            int do0padding, int tlx, int tly, Paint p) {
        // Values below 10 get a leading "0", which the padding mode then handles; e.g. 7 → "07"
        // draws '7' at tlx with PADDING_NONE and at tlx + w with PADDING_SPACE. Larger numbers
        // have no leading zero, so both modes draw them identically.
        String numStr = Integer.toString(num);
        int skipDigit = 0;
        // 一桁の場合は2桁にする
        if (num < 10) {
            numStr = "0" + numStr;
        }
        int digit = numStr.length();
        // Every digit is drawn into a rectangle sized from part numpos, whatever its own part's
        // size.
        int sw = (int) (params.getObject((numpos))._pycicalSize.x);
        int sh = (int) (params.getObject((numpos))._pycicalSize.y);
        int w = (int)(sw * _scale);
        int h = (int)(sh * _scale);
        for (int i = 0; i < digit; i++) {
            String s = numStr.substring(i, i + 1);
            // Digit value d selects part numpos + d.
            int part = Integer.parseInt(s);
            // 最上位が0なら何もしないパターン
            if (i == 0 && part == 0 && do0padding == PADDING_SPACE) {
                continue;
            }
            if (i == 0 && part == 0 && do0padding == PADDING_NONE) {
                skipDigit++;
                continue;
            }
            _workSrcRect.left = 0;
            _workSrcRect.top = 0;
            _workSrcRect.right = sw;
            _workSrcRect.bottom = sh;
            // Each digit advances by the scaled width w; skipDigit pulls later digits back one
            // slot when a leading zero was dropped.
            _workDstRect.left = w * i + tlx - (w * skipDigit);
            _workDstRect.top = tly;
            _workDstRect.right = _workDstRect.left + w;
            _workDstRect.bottom = tly + h;
            // The clip is saved and restored around each part so it does not narrow later drawing
            // on the same canvas.
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            canvas.clipRect(_workDstRect);
            canvas.drawBitmap(
                    (params.getObject((numpos + part))).getBitmap(),
                    _workSrcRect, _workDstRect, p);
            canvas.restore();
        }
    }

    /**
     * 1partsの描画を行う<br>
     * 
     * @param canvas
     *            キャンバス
     * @param params
     *            パラメータ
     * @param partspos
     *            パーツ番号
     * @param tlx
     *            表示座標x
     * @param tly
     *            表示座標y
     * @param p
     *            ペイント
     */
    private void drawParts(Canvas canvas, PairArray<Integer, ObjectParameter> params,
            int partspos, int tlx, int tly, Paint p) {
        // Draws the whole source bitmap of part partspos into a rectangle at (tlx, tly) scaled by
        // _scale; e.g. a 60x100 part at scale 1.5 fills 90x150.
        int sw = (int) params.getObject(partspos)._pycicalSize.x;
        int sh = (int) params.getObject(partspos)._pycicalSize.y;
        _workSrcRect.left = 0;
        _workSrcRect.top = 0;
        _workSrcRect.right = sw;
        _workSrcRect.bottom = sh;
        _workDstRect.left = tlx;
        _workDstRect.top = tly;
        _workDstRect.right = (int) (tlx + sw * _scale);
        _workDstRect.bottom = (int) (tly + sh * _scale);
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        canvas.clipRect(_workDstRect);
        canvas.drawBitmap(
                params.getObject(partspos).getBitmap(),
                _workSrcRect, _workDstRect, p);
        canvas.restore();
    }
}

// EOF
