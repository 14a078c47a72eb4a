/*
 * Common drawing state for one sprite: motion coefficients, alpha, color, physical and logical
 * size, and the bitmap it is drawn from. In edit mode the constructor keeps the decoded image as
 * _baseBitmap and draws it onto a separate mutable ARGB_8888 copy through _objectCanvas, so a
 * subclass can recolor that copy later. Otherwise the decoded bitmap is used directly. getBitmap
 * returns the drawable bitmap, hitRect tests a point against the logical box centred on (_cx,
 * _cy), and destroy recycles both bitmaps.
 */
package com.sonyericsson.android.ambienttime.fundation;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import com.sonyericsson.android.ambienttime.util.PointF;

/**
 * 描画オブジェクト共通のパラメータークラス.<br>
 *
 */
public class ObjectParameter {

    /**
     * 画像がりソースのID.<br>
     */
    public int _bitmapResId;

    /**
     * オブジェクトの移動量係数(X座標).<br>
     */
    public double _cx;

    /**
     * オブジェクトの移動量係数(Y座標).<br>
     */
    public double _cy;

    /**
     * オブジェクトの移動量係数(Z座標).<br>
     */
    public double _cz;

    /**
     * 格オブジェクトの α値.<br>
     */
    public double _alpha;

    /**
     * 格オブジェクトの色.<br>
     */
    public int _color;

    /**
     * 実際に画像のサイズ.<br>
     */
    public PointF _pycicalSize = new PointF();

    /**
     * 論理的なオブジェクトのサイズ.<br>
     */
    public PointF _locicalSize = new PointF();

    /**
     * プロパティーのためのPaintオブジェクト.<br>
     */
    public Paint _pt;

    /**
     * 色付け前の元画像.<br>
     */
    protected Bitmap _baseBitmap;

    /**
     * Bitmap returned by getBitmap: the editable copy in edit mode, the decoded resource
     * otherwise.
     */
    protected Bitmap _objectBp;

    /**
     * Non-null only in edit mode; subclasses test it to decide whether recoloring is possible.
     */
    public Canvas _objectCanvas;

    /**
     * シリヤル化のためのタイプ.<br>
     */
    protected static final String SERIAL_TYPE = "type";

    /**
     * シリヤル化のための=約.<br>
     */
    protected static final String SERIAL_EQUAL = "=";

    /**
     * シリヤル化のためのタイプ.<br>
     */
    protected static final String SERIAL_TYPE_ALPHA = "alpha";

    /**
     * シリヤル化のためのタイプ.<br>
     */
    protected static final String SERIAL_TYPE_BITMAPID = "bitmapid";

    /**
     * シリヤル化のためのタイプ.<br>
     */
    protected static final String SERIAL_TYPE_COLOR = "color";

    /**
     * シリヤル化のためのタイプ.<br>
     */
    protected static final String SERIAL_TYPE_CX = "cx";

    /**
     * シリヤル化のためのタイプ.<br>
     */
    protected static final String SERIAL_TYPE_CY = "cy";

    /**
     * シリヤル化のためのタイプ.<br>
     */
    protected static final String SERIAL_TYPE_CZ = "cz";

    /**
     * シリヤル化のためのタイプ.<br>
     */
    protected static final String SERIAL_TYPE_PYCICLASIZE = "pycicalsize";

    protected static final String SERIAL_TYPE_LOCICALSIZE = "locicalsize";

    protected static final String SERIAL_VALUE = "value";

    /**
     * シリヤル化のための分割.<br>
     */
    protected static final String SERIAL_DIV = " ";

    public ObjectParameter() {
        super();
    }

    /**
     * コンストラクタ.<br>
     * @param res リソース.<br>
     * @param resId 画像IDのリソース.<br>
     */
    public ObjectParameter(final Resources res, final int resId, final boolean isedit) {
        this();

        // The paint is copied from the drawable's own paint, so later filter changes on _pt do not
        // alter the drawable.
        _pt = new Paint(((BitmapDrawable) res.getDrawable(resId)).getPaint());

        if (isedit) {
            _baseBitmap = BitmapFactory.decodeResource(res, resId);
            // A separate mutable bitmap of the same size is created because a Canvas can draw only
            // onto a mutable bitmap.
            _objectBp = Bitmap.createBitmap(_baseBitmap.getWidth(),
                    _baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            _objectBp.eraseColor(Color.TRANSPARENT);
            _objectCanvas = new Canvas(_objectBp);
            _objectCanvas.drawBitmap(_baseBitmap, 0.0f, 0.0f, _pt);
            _bitmapResId = resId;
        } else {
            _objectBp = BitmapFactory.decodeResource(res, resId);
        }

        // The physical size is taken from the bitmap actually used, in either mode.
        _pycicalSize.x = _objectBp.getWidth();
        _pycicalSize.y = _objectBp.getHeight();
    }

    public final Bitmap getBitmap() {
        return _objectBp;
    }

    /**
     * オブジェクトに含まれるかの判断.<br>
     * @param x 判断する人のX座標
     * @param y 判断する人のY座標
     * @return 含まれているならtrue
     */
    public boolean hitRect(final double x, final double y) {
        boolean ret = false;

        // The box is centred on (_cx, _cy) and uses the logical size, with inclusive edges.
        // Example: centre (100, 50) and logical size 40x20 accept x in [80, 120] and y in [40,
        // 60].
        double sx = _cx - _locicalSize.x / 2.0f;
        double sy = _cy - _locicalSize.y / 2.0f;

        if ((sx <= x) && (sx + _locicalSize.x >= x) && (sy <= y)
                && (sy + _locicalSize.y >= y)) {
            ret = true;
        }

        return ret;
    }


    /**
     * オブジェクトの破棄.<br>
     */
    public void destroy() {
        // Each bitmap is set to null after recycle, so a second destroy call skips what was
        // already recycled.
        if (null != _objectBp) {
            _objectBp.recycle();
            _objectBp = null;
        }

        if (null != _baseBitmap) {
            _baseBitmap.recycle();
            _baseBitmap = null;
        }
    }
}
