/*
 * Renders a two-layer parallax live wallpaper with libGDX, shifting a background and a foreground
 * layer by the launcher's horizontal page offset and by smoothed accelerometer tilt. create builds
 * the sprite batch, registers a local broadcast receiver and loads layers for the resource the
 * resolver reports as current. The receiver later posts a reload onto the render thread, so layers
 * are rebuilt there when the selection changes. The sensor listener writes target offsets and
 * render copies them once per frame. visibilityChanged, also reached through pause and resume,
 * registers or unregisters the listener and controls whether anything is drawn.
 */
package com.evtevio.HalloweenLibrary.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;
import android.view.WindowManager;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidWallpaperListener;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.evtevio.HalloweenLibrary.graphics.Layer;
import com.evtevio.HalloweenLibrary.model.WallpaperResource;
import com.evtevio.HalloweenLibrary.model.WallpaperResourceResolver;

import java.util.ArrayList;
import java.util.List;

public class HalloweenWallpaperApplication implements ApplicationListener, AndroidWallpaperListener {

    private final Context mContext;

    private SpriteBatch mBatch;
    /**
     * Launcher page offset, normally 0 to 1 across the home screens, and pinned to 0.5 in preview.
     */
    private float mOffset;
    /**
     * Id of the loaded resource; loadValuesFromSettings rebuilds the layers only when the current
     * id differs from it.
     */
    private String mCurrentAnimal = "";
    private List<Layer> mLayers;
    private WallpaperResourceResolver mResourceResolver;
    private boolean mVisibility;
    private boolean mIsInPreview;
    private int mWidth;
    private int mHeight;

    public HalloweenWallpaperApplication(Context context) {
        mContext = context;
        mResourceResolver = WallpaperResourceResolver.get(mContext);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            //reload wallpaper
            if (intent.getAction().equals("com.evtevio.update.settings")) {
                HalloweenLog.d("dbgwp", "update animal");
                // Layer textures have to be created and disposed on the libGDX render thread, so
                // the reload is posted there instead of running on the receiver's thread. The
                // resize that follows passes the unchanged size to the new layers without
                // recreating the batch.
                Gdx.app.postRunnable(new Runnable() {

                    @Override
                    public void run() {
                            loadValuesFromSettings();
                            resize(mWidth, mHeight);
                    }
                });
            }
        }
    };

    private void loadValuesFromSettings(){
        String currentAnimal = mResourceResolver.getCurrentResource();
        HalloweenLog.d("dbgwp", "currentAnimal: " + currentAnimal);
        boolean needToReload;
        // A broadcast that leaves the selection unchanged keeps the existing layers and their
        // textures.
        if (!mCurrentAnimal.equals(currentAnimal)) {
            mCurrentAnimal = currentAnimal;
            needToReload = true;
        } else {
            needToReload = false;
        }
        if (needToReload) {
            WallpaperResource wallpaperResource = mResourceResolver.findResourceById(mCurrentAnimal);
            List<Layer> tmpLayers = mLayers;
            // mLayers is cleared before the old layers are disposed, so no draw or resize can
            // reach layers whose textures are being released; disposeLayers also empties the old
            // list.
            mLayers = null;
            disposeLayers(tmpLayers);
            // Order matters because the batch draws in list order: the background plane goes
            // first, and the foreground, built from the first plane with the foreground parallax
            // factors, is drawn over it.
            List<Layer> tmp = new ArrayList<Layer>();
    		Layer firstPlane = new Layer(wallpaperResource.getBgTexture(), 0.f, 1.f);
    		Layer secondPlane = new Layer(firstPlane, wallpaperResource.getFgTexture(), Parallax.FOREGROUND_OFFSET_MAGIC_NUMBER, Parallax.FOREGROUND_SENSOR_MAGIC_NUMBER);
    		tmp.add(firstPlane);
    		tmp.add(secondPlane);
            mLayers = tmp;
        }
    }

    @Override
    public void create() {
        HalloweenLog.d("dbgwp", "create");
        HalloweenLog.d("dbgwp", "deviceInfo: " + DeviceInfo.get(mContext).density + ", " + DeviceInfo.get(mContext).screenSize);
        HalloweenLog.d("dbgwp", "resolvedPath: " + DeviceInfo.get(mContext).resolveResourcePath());
        // Prepares a message queue for the thread that runs create.
        Looper.prepare();

        mIsInPreview = false;
        mBatch = new SpriteBatch();
        mOffset = 0.f;
        mCurrentAnimal = "";

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.evtevio.update.settings");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        localBroadcastManager.registerReceiver(mReceiver, intentFilter);
        mSensorXOffset = 0;
        mSensorYOffset = 0;
        loadValuesFromSettings();
    }

    private void unregisterSensors() {
        SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor aSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.unregisterListener(eventListener, aSensor);
    }

    private void registerSensors() {
        SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor aSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(eventListener, aSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
	public void resize(int width, int height) {
        HalloweenLog.d("dbgwp", "resize: " + width + ", " + height);
        // The batch is rebuilt only when the size changes. The first resize after create differs
        // from the initial 0 by 0, so it disposes and replaces the batch built in create.
        if (mWidth!=width || mHeight != height){
    		if (mBatch !=null) mBatch.dispose();
    		mBatch = new SpriteBatch();
        }
        mWidth = width;
		mHeight = height;

		if (mLayers != null) {
            for (Layer l : mLayers) {
                if (l != null) {
                    l.resize(mWidth, mHeight);
                }
            }
        }
	}

	@Override
	public void render() {
        // Nothing is drawn, not even the clear, while external storage is not mounted or the
        // wallpaper is hidden.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)){
    		if (Gdx.gl20 != null) {
                if (mVisibility) {
                    // Clear the screen
                    Gdx.gl20.glClearColor(0, 0, 0, 0);
                    Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
                    Gdx.gl20.glViewport(0, 0, mWidth, mHeight);
                    if (mLayers != null) {
                        // Offsets are copied before begin, so both layers in one frame use the
                        // same tilt even if the listener updates the targets mid-draw.
                        readSensors();
                        mBatch.begin();
                        drawBitmaps();
                        mBatch.end();
                    }
                }
            }
        } 
	}

    private float[] accelerometerValues = new float[3];
    private float[] magneticFieldValues = new float[3];
    private float[] rotationValues = new float[3];

    private float mSensorValueX;
    private float mSensorValueY;
    private int mSensorXOffset;
    private int mSensorYOffset;

    /**
     * Target offsets written by the sensor listener, which readSensors copies into mSensorXOffset
     * and mSensorYOffset once per frame.
     */
    private int mTargetXSensorOffset;
    private int mTargetYSensorOffset;
    private void readSensors() {
        mSensorXOffset = mTargetXSensorOffset;
        mSensorYOffset = mTargetYSensorOffset;
    }

    private void drawBitmaps() {
        for (Layer l : mLayers) {
            if (l != null) {
                l.draw(mBatch, mOffset, mSensorXOffset, mSensorYOffset);
            }
        }
    }

   
    @Override
	public void pause() {
        HalloweenLog.d("dbgwp", "pause");
        visibilityChanged(false);
    }

    @Override
	public void resume() {
        HalloweenLog.d("dbgwp", "resume");
        visibilityChanged(true);
    }

    @Override
	public void dispose() {
        HalloweenLog.d("dbgwp", "dispose");
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
        disposeLayers(mLayers);
        if (mBatch != null) {
            mBatch.dispose();
        }
	}

	/**
	 * Disposes each layer and then empties the list, so a list passed here must not be drawn
	 * again.
	 */
	private void disposeLayers(List<Layer> layers) {
		if (layers != null){
			for (Layer l : layers) {
				l.dispose();
			}
			layers.clear();
		}
	}

    @Override
	public void offsetChange(float xOffset, float yOffset, float xOffsetStep,
			float yOffsetStep, int xPixelOffset, int yPixelOffset) {
        HalloweenLog.d("dbgwp", "onOffsetsChanged: " + xOffset);
        // In preview the reported offset is ignored and the wallpaper is pinned to the middle of
        // its range.
        if (mIsInPreview) {
            HalloweenLog.d("dbgwp", "is preview, set offset to 0.5");
            mOffset = 0.5f;
        } else {
            mOffset = xOffset;
        }
    }

	public void visibilityChanged(boolean visibility) {
        HalloweenLog.d("dbgwp", "visibilityChanged: " + visibility);
        mVisibility = visibility;
        if (mVisibility) {
            registerSensors();
        } else {
            unregisterSensors();
        }
    }

    @Override
	public void previewStateChange(boolean isPreview) {
        HalloweenLog.d("dbgwp", "previewStateChange: " + isPreview);
        mIsInPreview = isPreview;
    }

    SensorEventListener eventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Exponential low-pass filter in which each reading contributes 5 percent (1 -
            // FILTER_K). Starting from 0 with a steady reading of 9.8, the value is 0.49 after one
            // event and about 3.9 after ten.
            mSensorValueY = mSensorValueY * Parallax.FILTER_K + event.values[1] * (1.f - Parallax.FILTER_K);
            mSensorValueX = mSensorValueX * Parallax.FILTER_K + event.values[0] * (1.f - Parallax.FILTER_K);

            int sensorValue;
            // The offset range is 15 percent of the shorter screen side: 1080 by 1920 gives
            // (int)(1080 * 0.15) = 162 pixels.
            if (mWidth < mHeight) {
                sensorValue = (int) (mWidth * Parallax.SENSOR_OFFSET_PART);
            } else {
                sensorValue = (int) (mHeight * Parallax.SENSOR_OFFSET_PART);
            }

            // map accelerometer axes to screen axes for the current display rotation
            int rotation = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            // A phone held upright in its natural orientation reads about 9.8 on y, so yCoef =
            // (9.8 - 5) / 10 = 0.48 and the vertical offset is (int)(162 * 0.48) = 77. An x
            // reading near 0 gives no horizontal shift.
            if (rotation == Surface.ROTATION_0) {
                float yCoef = (mSensorValueY - 5.f) / 10f;
                float xCoef = (mSensorValueX - 0.f) / 10f;
                mTargetYSensorOffset = (int) (sensorValue * yCoef);
                mTargetXSensorOffset = (int) (-sensorValue * xCoef);
            } else if (rotation == Surface.ROTATION_180) {
                float yCoef = (mSensorValueY - 5.f) / 10f;
                float xCoef = (mSensorValueX - 0.f) / 10f;
                mTargetYSensorOffset = (int) (sensorValue * yCoef);
                mTargetXSensorOffset = (int) (sensorValue * xCoef);
            } else if (rotation == Surface.ROTATION_90) {
                float yCoef = (mSensorValueX - 5.f) / 10f;
                float xCoef = (mSensorValueY - 0.f) / 10f;
                mTargetYSensorOffset = (int) (sensorValue * yCoef);
                mTargetXSensorOffset = (int) (sensorValue * xCoef);
            } else if (rotation == Surface.ROTATION_270) {
                float yCoef = (mSensorValueX - 5.f) / 10f;
                float xCoef = (mSensorValueY - 0.f) / 10f;
                mTargetYSensorOffset = (int) (-sensorValue * yCoef);
                mTargetXSensorOffset = -(int) (sensorValue * xCoef);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };
}
