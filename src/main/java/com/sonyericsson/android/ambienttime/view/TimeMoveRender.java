/*
 * Paints every ambient part in params as a bitmap centred on its own position and stretched to its
 * logical size, using a copy of the supplied paint with SCREEN blending. In normal mode each draw
 * first clears the frame to black. In shadow mode it instead lays a translucent black over the
 * base class's first buffer, draws the parts there at reduced alpha and copies that buffer to the
 * frame, so earlier frames fade gradually behind new ones. setPaint must be called before draw,
 * since drawAmbient uses _paint.
 */
package com.sonyericsson.android.ambienttime.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;

import com.sonyericsson.android.ambienttime.fundation.AmbientParameter;
import com.sonyericsson.android.ambienttime.fundation.ObjectParameter;
import com.sonyericsson.android.ambienttime.fundation.RenderInterface;
import com.sonyericsson.android.ambienttime.util.Pair;
import com.sonyericsson.android.ambienttime.util.PairArray;

public class TimeMoveRender extends RenderInterface {

    public static final int DRAW_LAYER_ALL = 0;
    public static final int DRAW_LAYER_FRONT = 1;
    public static final int DRAW_LAYER_BACK = 2;

    /**
     * Paint alpha for the parts while drawing in shadow mode; reset to 255 afterwards.
     */
    private static final int DRAW_MAX_ALPHA_NORMAL = 255;
    private static final int DRAW_MAX_ALPHA_SHADOW = 80;

    /**
     * シャドウカラー ARGB
     */
    private static final int SHADOW_COLOR_R = 0;
    private static final int SHADOW_COLOR_G = 0;
    private static final int SHADOW_COLOR_B = 0;
    /**
     * Default alpha of the black wash laid over the shadow buffer when attribute 257 is absent;
     * setRound also uses SHADOW_COLOR_A − 1 = 3 as the border trimmed from _shadowSrcRect.
     */
    public static final int  SHADOW_COLOR_A  = 4;

    private boolean _isShadow;

    private Paint _paint;
    private Xfermode _screenMode;

    private RectF _shadowDstRect;
    private Rect _shadowSrcRect;

    private Rect _workSrcRect = new Rect();
    private RectF _workDstRect = new RectF();

    /**
     * Clears the first buffer to opaque black, so shadow drawing resumes from a blank buffer.
     */
    @Override
    public void pause() {
        // 一時停止になるタイミングで黒塗りにする
        Bitmap buff = getFirstBuffer();
        if (buff != null) {
            buff.eraseColor(Color.BLACK);
        }
    }

    /**
     * Entering shadow mode blackens the first buffer so old content does not show through the
     * first translucent washes.
     */
    public void setShadow(boolean isshadow) {
        _isShadow = isshadow;

        // Shadowになった場合は大枠を黒塗りにする
        if (_isShadow) {
            getFirstBuffer().eraseColor(Color.BLACK);
        }
    }

    /**
     * Recomputed for each size; _shadowSrcRect is the frame minus a 3-pixel border, e.g. 480x800
     * gives (3,3)-(477,797).
     */
    @Override
    public void setRound(int width, int height) {
        super.setRound(width, height);

        // 基本周りを3ピクセル分カットする
        if (_shadowSrcRect == null) {
            _shadowSrcRect =
                    new Rect(Math.abs(SHADOW_COLOR_A - 1), Math.abs(SHADOW_COLOR_A - 1),
                            width - Math.abs(SHADOW_COLOR_A - 1),
                            height - Math.abs(SHADOW_COLOR_A - 1));
        } else {
            _shadowSrcRect.left = Math.abs(SHADOW_COLOR_A - 1);
            _shadowSrcRect.top = Math.abs(SHADOW_COLOR_A - 1);
            _shadowSrcRect.right = width - Math.abs(SHADOW_COLOR_A - 1);
            _shadowSrcRect.bottom = height - Math.abs(SHADOW_COLOR_A - 1);
        }
        if (_shadowDstRect == null) {
            _shadowDstRect = new RectF(0, 0, width, height);
        } else {
            _shadowDstRect.left = 0;
            _shadowDstRect.top = 0;
            _shadowDstRect.right = width;
            _shadowDstRect.bottom = height;
        }
    }

    /**
     * Copies the paint and sets SCREEN mode, so parts brighten what lies beneath instead of
     * covering it; the caller's paint keeps its own settings.
     */
    public void setPaint(Paint paint) {
        _paint = new Paint(paint);

        _screenMode = new PorterDuffXfermode(PorterDuff.Mode.SCREEN);
        _paint.setXfermode(_screenMode);
    }

    @Override
    public void draw(Canvas canvas, PairArray<Integer, ObjectParameter> params,
            PairArray<Integer, Object> attributes) {

        // Normal mode paints straight onto the frame after clearing it; shadow mode works through
        // the persistent buffer.
        if (_isShadow) {
            drawOnShadow(canvas, params, attributes);
        } else {
            canvas.drawColor(Color.BLACK);
            drawAmbient(canvas, params, attributes);
        }
    }

    /**
     * シャドウの描画フラグが立っているときに呼出
     * 
     * @param canvas
     *            レンダーフレームへの描画Canvas
     * @param params
     *            レンダーパラメータのリスト
     * @param attributes
     *            レンダー属性のリスト
     */
    private void drawOnShadow(Canvas canvas, PairArray<Integer, ObjectParameter> params,
            PairArray<Integer, Object> attributes) {
        // レンダー用 BitmapCanvas取得
        Canvas workCanvas = getFirstCanvas();
        Bitmap workBuffer = getFirstBuffer();

        // シャドー用黒塗りつぶし
        int alpha = (Integer) attributes.getObject(257, SHADOW_COLOR_A);
        workCanvas.drawARGB(alpha, SHADOW_COLOR_R, SHADOW_COLOR_G, SHADOW_COLOR_B);

        // アンビエントの描画
        _paint.setAlpha(DRAW_MAX_ALPHA_SHADOW);

        drawAmbient(workCanvas, params, attributes);

        // Alpha：255 に戻す
        _paint.setAlpha(DRAW_MAX_ALPHA_NORMAL);
        // バッファ転送
        canvas.drawBitmap(workBuffer, 0, 0, null);

    }

    /**
     * アンビエントパーツの描画
     * 
     * @param canvas
     *            描画先Canvas
     * @param params
     *            レンダーパラメータのリスト
     * @param attributes
     *            レンダー属性のリスト
     */
    private void drawAmbient(Canvas canvas, PairArray<Integer, ObjectParameter> params,
            PairArray<Integer, Object> attributes) {
        
        // Effective alpha is the paint's current alpha × getRenderAlpha / 255 × attribute 258;
        // e.g. 80 × (255/255) × 0.5 = 40 in shadow mode.
        int oldAlpha = _paint.getAlpha();
        int renderAlpha = getRenderAlpha(attributes);
        renderAlpha = (int)(oldAlpha * (renderAlpha / 255.0d)
                * ((Double)attributes.getObject(258, 1.0d)));
        _paint.setAlpha(renderAlpha);
        
        int count = params.size();
        for (int i = 0; i < count; i++) {
            Pair<Integer, ObjectParameter> pair = params.get(i);
            // Every params entry is cast to AmbientParameter, so any other ObjectParameter subtype
            // here throws ClassCastException.
            AmbientParameter ap = (AmbientParameter)pair._object;

            _workSrcRect.left = 0;
            _workSrcRect.top = 0;
            _workSrcRect.right = (int)ap._pycicalSize.x;
            _workSrcRect.bottom = (int)ap._pycicalSize.y;
            // The destination is the logical size centred on (_cx, _cy) while the source spans the
            // whole physical bitmap, so the part is stretched; e.g. logical 100x60 at (200,300)
            // fills (150,270)-(250,330).
            _workDstRect.left = (float)(ap._cx - ap._locicalSize.x / 2);
            _workDstRect.top = (float)(ap._cy - ap._locicalSize.y / 2);
            _workDstRect.right = _workDstRect.left + ap._locicalSize.x;
            _workDstRect.bottom = _workDstRect.top + ap._locicalSize.y;
            canvas.drawBitmap(ap.getBitmap(), _workSrcRect, _workDstRect, _paint);
        }
        
        // Puts the paint alpha back so the reduction applied here does not compound across frames.
        _paint.setAlpha(oldAlpha);
    }
}

// EOF
