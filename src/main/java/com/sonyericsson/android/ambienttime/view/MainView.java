package com.sonyericsson.android.ambienttime.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sonyericsson.android.ambienttime.R;
import com.sonyericsson.android.ambienttime.util.DeviceShakeDetector;

/**
 * The activity's content view: the AmbientView with the splash logo over it.<br>
 */
public class MainView extends FrameLayout {

    /**
     * How long the splash logo stays after startLogo. [msec]
     */
    private static final int LOGO_TIME = 2000;

    private AmbientView _ambientView;
    private ImageView _logoView;
    private DeviceShakeDetector _shakeDetector;

    private final Runnable _hideLogo = new Runnable() {
        @Override
        public void run() {
            _logoView.setVisibility(View.GONE);
        }
    };

    /**
     * Constructor, used by the layout inflater.
     * @param context Context
     * @param attrs Attributes
     */
    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _ambientView = new AmbientView(context);
        addView(_ambientView);
        _logoView = new ImageView(context);
        _logoView.setImageResource(R.drawable.ambienttime_lite_splash);
        addView(_logoView);
    }

    /**
     * @param listener listener of the AmbientView
     */
    public void setRunAppListener(AmbientView.RunAppListener listener) {
        _ambientView.setRunAppListener(listener);
    }

    /**
     * Initializes the AmbientView and, once, starts the shake detector for it.
     */
    public void startChildViewInitialize() {
        _ambientView.init();
        if (_shakeDetector == null) {
            _shakeDetector = new DeviceShakeDetector(getContext());
            _shakeDetector.register(_ambientView);
        }
    }

    /**
     * Shows the splash logo and hides it after LOGO_TIME.
     */
    public void startLogo() {
        _logoView.setVisibility(View.VISIBLE);
        removeCallbacks(_hideLogo);
        postDelayed(_hideLogo, LOGO_TIME);
    }

    public void resume() {
        _ambientView.resume();
    }

    public void pause() {
        _ambientView.pause();
    }

    public void changeOrientation(int orientation) {
        _ambientView.changeOrientation(orientation);
    }

    /**
     * Releases the AmbientView and the shake detector.
     */
    public void destroy() {
        _ambientView.destroy();
        if (_shakeDetector != null) {
            _shakeDetector.destory();
            _shakeDetector = null;
        }
    }
}
