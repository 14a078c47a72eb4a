package com.sonyericsson.android.ambienttime.fundation;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.sonyericsson.android.ambienttime.util.PeriodicProcedure;

/**
 * Viewの抽象クラス.<br>
 *
 */
public abstract class CustomSurfaceView extends SurfaceView implements SurfaceHolder.Callback,
        PeriodicProcedure.PeriodicObserver {

    /**
     * 他画面への遷移要求インターフェイス.<br>
     */
    public interface RunAppListener {
        abstract void startCallLog();
        abstract void startMessage();
        abstract void changeHome();
    }

    /**
     * 描画に使われるSurfaceHolder<br>
     */
    protected SurfaceHolder _holder;

    /**
     * 他画面遷移要求リスナー.<br>
     */
    protected RunAppListener _runListener;

    protected PeriodicProcedure _periodic = null;

    /**
     * 現在のオリエンテーション.<br>
     */
    protected int _nowOrientation;

    protected int _x;
    protected int _y;

    /**
     * コンストラクタ.<br>
     *
     * @param act
     *            コンテキスト.<br>
     */
    public CustomSurfaceView(final Context act) {
        super(act);

        // The view registers as its own holder callback, so surface lifecycle events reach the
        // subclass.
        _holder = getHolder();
        _holder.addCallback(this);
        // The periodic instance is fetched once, at construction.
        _periodic = PeriodicProcedure.getInstance();
    }

    /**
     * @param listener the _runListener to set
     */
    public void setRunAppListener(final RunAppListener listener) {
        this._runListener = listener;
    }

    /**
     * @return the x inset
     */
    public int getInsetX() {
        return _x;
    }

    public int getInsetY() {
        return _y;
    }

    /**
     * @param x the x inset to set
     */
    public void setInsetX(final int x) {
        this._x = x;
    }

    /**
     * @param y the y inset to set
     */
    public void setInsetY(final int y) {
        this._y = y;
    }

    /**
     * Viewの現在のハンドルのRectを返す.<br>
     * @return 現在のハンドルで有効な描画領域サイズ
     */
    public Rect getRect() {
        // _x and _y are inset on both sides. For a width of 480 and _x of 10, the rect runs from
        // 10 to 470.
        return new Rect(_x, _y, getWidth() - _x, getHeight() - _y);
    }

    /**
     * view.getRectの浮動小数点版.<br>
     * @return RectFオブジェクト.
     */
    public RectF getRectF() {
        return new RectF(_x, _y, getWidth() - _x, getHeight() - _y);
    }

    /**
     * 描画サーフェスの幅を固定する.
     * @param width 確保する幅
     */
    public void setWidth(final int width) {
        // The current height is kept. Before layout, getHeight() is 0, so the fixed height would
        // be 0.
        int height = getHeight();

        _holder.setFixedSize(width, height);
    }

    /**
     * 描画サーフェスの高さを固定する.
     * @param height 確保する高さ幅
     */
    public void setHeight(final int height) {
        int width = getWidth();
        _holder.setFixedSize(width, height);
    }

    /**
     * タッチされたときイベント.<br>
     * @param evt MotionEvent
     * @return ハンドリングしたかどうか
     */
    @Override
    public boolean onTouchEvent(final MotionEvent evt) {
        // Returning false on ACTION_DOWN means the rest of the gesture is not delivered. A
        // subclass must override this to get moves.
        return false;
    }

    /**
     * 画面の向きが変わったときの処理.<br>
     * @param orientation 新しい画面の向き.<br>
     */
    public void changeOrientation(final int orientation) {
        // Only the value is recorded here. Subclasses add any redraw.
        _nowOrientation = orientation;
    }

    /**
     * リソースの破棄.<br>
     */
    public abstract void destroy();

    /**
     * 一時停止の処理.<br>
     */
    public abstract void pause();

    /**
     * 再開の処理.<br>
     */
    public abstract void resume();

    /**
     * 電池残量を設定する.<br>
     * @param level 電池残量
     */
    public abstract void setBatteryLevel(int level);


    /**
     * 未読メールの数を設定する.<br>
     * @param count 未読メールの数
     */
    public abstract void setUnreadMailCount(int count);


    /**
     * 不在着信の数を設定する.<br>
     * @param count 不在着信の数
     */
    public abstract void setMissedCallCount(int count);

    /**
     * 電波強度を設定する.<br>
     * @param strength 電波強度
     */
    public abstract void setSignalStrength(int strength);
}
