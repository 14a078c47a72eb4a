package com.sonyericsson.android.ambienttime.util;

/**
 * Point that can be moved to any point.
 * MovablePointクラスは、指定秒数の間で指定座標へ自動的に移動するポイント機能を提供するクラスです。
 */
public class MovablePoint {
    /**
     * Default time to reach target point.[mm sec]
     * At the moment point does not reach the target point in discretional time.
     * これはデフォルトの移動時間です。
     * この時間を過ぎると、現在位置は自動的にターゲットに到着したものとみなされます。
     */
    public static final int DEFAULT_TIME_TO_TARGET = 240;

    // From here current point to target point. ********************
    protected Point _beforPoint = null;  //1つ前の現在地
    protected Point _currentPoint = null; //現在地
    protected Point _startPoint = null;  //移動開始位置
    protected Point _targetPoint = null; //目標地点

    protected int _timeToTarget = 0; //目標時間
    protected int _timeFromStart = 0; //移動開始後の経過時間
    // From here current point to target point. ********************


    /**
     * Constructor.
     */
    public MovablePoint() {
        this._beforPoint = new Point();
        this._currentPoint = new Point();
        this._startPoint = new Point();
        this._targetPoint = new Point();
        this._timeToTarget = MovablePoint.DEFAULT_TIME_TO_TARGET;
    }

    /**
     * Set current point. 現在地を設定します。
     * @param x X coordinate of current point.
     * @param y Y coordinate of current point.
     */
    public void setCurrentPoint(int x, int y) {
        this._currentPoint.setXY(x, y);
    }

    /**
     * Get current point. 現在地を取得します。
     * @return Current point.
     */
    public Point getCurrentPoint() {
        // The getters return the internal point objects, so changing them changes this object's
        // state.
        return this._currentPoint;
    }

    /**
     * Set target point. 目標点を設定します。
     * @param x X coordinate of target point. Pixlex
     * @param y Y coordinate of target point. Pixlex
     */
    public void setTargetPoint(int x, int y) {
        this._targetPoint.setXY(x, y);
    }

    /**
     * Get target coordinate. ターゲットを取得します。
     * @return Target point. 目標点を返します。
     */
    public Point getTargetPoint() {
        return this._targetPoint;
    }

    /**
     * Get start point. スタートポイントを取得します。
     * @return Start point. スタートポイントを返します。
     */
    public Point getStartPoint() {
        return this._startPoint;
    }

    /**
     * Get before point.
     * @return Before point.
     */
    public Point getBeforPoint() {
        return this._beforPoint;
    }

    /**
     * Set Time to target.[mm sec]
     * 目標座標までの到達時間を設定します。
     * @param t Time[mm sec]
     */
    public void setTimeToTarget(int t) {
        this._timeToTarget = t;
    }

    /**
     * Initialize to start movement. 移動を開始する前にこのメソッドを呼び出してください。
     */
    public void prepareMoving() {
        // Call after setting the current point and before updatePointBy. It fixes the start of the
        // path and resets elapsed time.
        this._startPoint.setXY(this._currentPoint.x, this._currentPoint.y);
        this._timeFromStart = 0;
        this._beforPoint.setXY(this._currentPoint.x, this._currentPoint.y);
    }

    /**
     * Stop move.
     */
    public void finishMoving() {
        // Only the current point is set; the before point keeps its last interpolated value.
        this._currentPoint.setXY(this._targetPoint.x, this._targetPoint.y);
    }

    /**
     * Is it current at the target.
     * @return true=Reached at the target point.false=Yet at target point.
     */
    public boolean reachesTarget() {
        return this._currentPoint.equals(this._targetPoint);
    }

    /**
     * Try updates current point by milliseconds
     * ミリ秒単位で現在地の座標を更新します。
     *
     * If the time elapsed too much to move at the time, it reaches the target point.
     * 既にtimeToTarget時間以上を経過しているならば、その時点でターゲットに到着します。
     * @param dTime 最後に更新してから経過したミリ秒単位時間
     */
    public void updatePointBy(int dTime) {
        // Elapsed time keeps accumulating past the target, so getRestTime can go negative. With
        // non-negative steps, a time to target of zero or less finishes on the first update, so
        // calcCurrentFrom never divides by zero from here.
        this._timeFromStart += dTime;
        if(this._timeFromStart >= this._timeToTarget) {
            // We arrived the target point.
            this.finishMoving();
        } else {
            int currentX = this.calcCurrentFrom(this._startPoint.x, this._targetPoint.x);
            int currentY = this.calcCurrentFrom(this._startPoint.y, this._targetPoint.y);
            // The before point trails the current point by one update.
            this._beforPoint.setXY(this._currentPoint.x, this._currentPoint.y);
            this._currentPoint.setXY(currentX, currentY);
        }
    }

    /**
     * Get Current coordinate by inter-point subdivision.
     * 擬似中間点分割によって現在の座標を返します。。
     * @param start X or Y component of starting point of movement.
     * @param target X or Y component of target point of movement.
     * @return Current point from start point to target point.[pixels]
     */
    protected int calcCurrentFrom(int start, int target) {
        // Eases out along a quarter sine: the angle is elapsed/total x 90 degrees, truncated to
        // whole degrees by integer division, so moves are fast at first and slow near the target.
        // From 0 to 100 over 240 ms, at 120 ms the angle is 45 and the result is 70. The cast
        // truncates toward zero.
        int currentPosition = (int)(start + (target - start)
                                        * Math.sin(Math.toRadians(
                                                (this._timeFromStart * 90
                                                        / this._timeToTarget))));
        return currentPosition;
    }

    /**
     * Get Rest time until move completes.
     * @return Rest time[mm sec]
     */
    public int getRestTime() {
        // Negative once elapsed time exceeds the time to target.
        return this._timeToTarget - this._timeFromStart;
    }

    /**
     * Get time to reach target point.
     * @return Time to target[mm sec]
     */
    public int getTimeTtoTarget() {
        return this._timeToTarget;
    }

    /**
     * Is moving.
     * @return true:移動中です。 false:状態変化なし
     */
    public boolean isMoving() {
        // Compares coordinates directly, so this is false once the current point equals the
        // target.
        if(this._currentPoint.x != this._targetPoint.x
                || this._currentPoint.y != this._targetPoint.y) {
            return true;
        }
        return false;
    }
}
