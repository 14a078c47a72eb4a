/*
 * Abstract base for strategies that position and style drawable objects. Subclasses compute
 * positions and attributes from an object table and a settings table, handle touches and rounds,
 * and release their resources in destroy. The base holds the current orientation, which starts at
 * the -1 sentinel until changeOrientation is called. It also holds a per-instance color list
 * seeded from the default palette. pause and resume do nothing unless overridden.
 */
package com.sonyericsson.android.ambienttime.fundation;

import android.view.MotionEvent;

import com.sonyericsson.android.ambienttime.util.PairArray;
import com.sonyericsson.android.ambienttime.view.StaticField;

import java.util.ArrayList;

public abstract class PositionerInterface {

    /**
     * キャラクターのサイズ.<br>
     */
    protected int _width;
    protected int _height;

    /**
     * 画面初期化時のオリエンテーション指定.<br>
     */
    protected static int INITIAL_ORIENTATION = -1;

    /**
     * 格カラー設定値.<br>
     */
    protected ArrayList<Integer> _colorData;

    /**
     * 現在のオリエンテーション.<br>
     */
    protected int _nowOrientation;

    /**
     * コンストラクタ.<br>
     */
    public PositionerInterface() {
        _nowOrientation = INITIAL_ORIENTATION;
        _colorData = new ArrayList<Integer>();
        /* 標準の色を設定する */
        final int size = StaticField.OBJECT_DEFAULT_COLORS.length;
        // Each positioner copies the palette into its own list, so setBaseColorData never alters
        // the shared defaults.
        for (int loop = 0; loop < size; loop++) {
            _colorData.add(StaticField.OBJECT_DEFAULT_COLORS[loop]);
        }

    }

    /**
     * 格オブジェクトのカラーデータを設定する.<br>
     * @param colordata カラーデータ
     */
    public void setBaseColorData(final ArrayList<Integer> colordata) {
        // Entries are copied rather than the caller's list being kept. An empty list leaves no
        // colors, and a null list throws after the old colors are already cleared.
        _colorData.clear();

        final int size = colordata.size();

        for (int loop = 0 ; loop < size ; loop++) {
            _colorData.add(colordata.get(loop));
        }
    }

    /**
     * オプジェクトの位置を指定.<br>
     */
    public abstract void calcPosition(PairArray<Integer, ObjectParameter> objectArray,
            PairArray<Integer, Object> ambSettings);
    /**
     * オプジェクトのアトリビュート.<br>
     */
    public abstract void calcAttribute(PairArray<Integer, ObjectParameter> objectArray,
            PairArray<Integer, Object> ambSettings);
    /**
     * オプジェクトのセッティング.<br>
     */
    public abstract void setRound(int cz, int round, PairArray<Integer, ObjectParameter> objectArray);

    /**
     * タッチイベントの動作.<br>
     */
    public abstract boolean touchEvent(MotionEvent evt,
            PairArray<Integer, ObjectParameter> objectArray, PairArray<Integer, Object> ambSettings);

    /**
     * 画面の向きが変わったときの処理.<br>
     * @param orientation 新しい画面の向き.<br>
     */
    public void changeOrientation(final int orientation) {
        _nowOrientation = orientation;
    }


    /**
     * 一時停止.<br>
     */
    public void pause() { }

    /**
     * 再開.<br>
     */
    public void resume() { }

    /**
     * エラーなどによる強制的な終了の場合に行う処理.<br>
     */
    public abstract void destroy();
}
