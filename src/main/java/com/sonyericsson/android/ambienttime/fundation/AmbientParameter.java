/*
 * Per-object drawing parameters that extend ObjectParameter with a catch state, a random draw
 * scale and a general attribute table. Each instance owns its own Random, seeded at construction.
 * resetRandomObjectSize uses it to pick a scale between 0.8 and 2.0. changeColor redraws the
 * tinted bitmap from the untinted base, but only for objects built for editing.
 */
package com.sonyericsson.android.ambienttime.fundation;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.sonyericsson.android.ambienttime.util.PairArray;
import com.sonyericsson.android.ambienttime.view.StaticField;

import java.util.Random;

/**
 * 描画オブジェクトのパラメータークラス.<br>
 *
 */
public class AmbientParameter extends ObjectParameter {
    public static final int DEFAULT_COLOR = StaticField.OBJECT_DEFAULT_COLORS[0];
    public static final int UNREAM_MAIL_COLOR = 0x64e1b400;

    public static final double DEFAULT_MAGNIFICATION = 1.0;

    public static final int COLOR_WHITE = 0xFFFFFFFF;

    /**
     * These bounds are mutable statics, so changing them affects every later resetRandomObjectSize
     * call on every instance.
     */
    public static double MAX_OBJECT_MAGNI = 2.0;
    public static double MIN_OBJECT_MAGNI = 0.8;

    /**
     * 捕獲したかどうか.<br>
     */
    public boolean _isCatch;
    /**
     * 捕獲フラグが経った時間.<br>
     */
    public long _catchTime;
    /**
     * Catch状態で動いて得いる回数.<br>
     */
    public int _rounds;

    /**
     * オリジナルのオブジェクトに対しての倍率.<br>
     */
    public double _drawMagni;

    /**
     * ジェネラルな形でパラメーターを保持するパラアレイ.<br>
     */
    public PairArray<Integer, Object> _attribute;

    Random _rand;

    protected AmbientParameter() {
        super();

        _drawMagni = 0.0;
        init();
        resetRandomObjectSize();
    }

    public AmbientParameter(final Resources res, final int id, final boolean isedit) {
        super(res, id, isedit);

        // Objects start in the first default color; the bitmap drawn by the parent constructor is
        // not tinted with it here.
        _color = DEFAULT_COLOR;

        _drawMagni = DEFAULT_MAGNIFICATION;

        init();
        resetRandomObjectSize();
    }

    private void init() {
        _attribute = new PairArray<Integer, Object>(Integer.class, Object.class);
        _rand = new Random();
        // The clock and this object's identity seed the generator, so parameters built in the same
        // millisecond still get sizes of their own.
        _rand.setSeed(System.currentTimeMillis() + System.identityHashCode(this));
    }

    /**
     * 描画に使われる色を変更する.
     * @param color 変更する色
     */
    public void changeColor(final int color) {
        // Only edit-mode objects have a canvas; otherwise only the stored color changes. The
        // bitmap is cleared, the base is redrawn through a MULTIPLY filter, and the paint's
        // previous filter is restored so later draws with _pt are unaffected.
        _color = color;
        if (null != _objectCanvas) {
            _objectBp.eraseColor(Color.TRANSPARENT);
            ColorFilter oldFilter = _pt.getColorFilter();
            _pt.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
            _objectCanvas.drawBitmap(_baseBitmap, 0.0f, 0.0f, _pt);
            _pt.setColorFilter(oldFilter);
        }
    }

    /**
     * オブジェクトの破棄.<br>
     */
    public void destroy() {
        super.destroy();
    }

    /**
     * サイズをランダムのリセット.
     */
    public void resetRandomObjectSize() {
        _drawMagni = (_rand.nextDouble() * MAX_OBJECT_MAGNI);
        // Example: nextDouble 0.3 gives 0.6, which is raised to 0.8; 0.75 gives 1.5, which is
        // kept. Results lie in [0.8, 2.0).
        _drawMagni = (_drawMagni < MIN_OBJECT_MAGNI) ? MIN_OBJECT_MAGNI : _drawMagni;
    }
}
