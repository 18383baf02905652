package com.eldeto.rcl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.VideoView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.fmod.FMOD;

/**
 * This activity hosts the native engine on a single surface view. Static fields carry the instance
 * and the state that the static helpers share with the lifecycle callbacks.
 */
public class RCLMainActivity extends Activity implements SurfaceHolder.Callback {

    // Static stuff
    static
    {
        // C++ stuff
        System.loadLibrary("c++_shared");

        // FMOD stuff
        System.loadLibrary("fmod");
        // fmodstudio is loaded after fmod. The libraries are loaded dependencies first, and an
        // out-of-order load can fail with UnsatisfiedLinkError.
        System.loadLibrary("fmodstudio");

        // PLF stuff
        System.loadLibrary("PLF_Lib_Android");

        // CURL stuff
        System.loadLibrary("OpenSSL_Lib_Android");
        // OpenSSL is loaded before CURL.
        System.loadLibrary("CURL_Lib_Android");

        // MiniZip stuff
        System.loadLibrary("ZLib_Lib_Android");
        // The compression libraries come before both MiniZip variants.
        System.loadLibrary("ZSTD_Lib_Android");
        System.loadLibrary("LZ4_Lib_Android");
        System.loadLibrary("MiniZip_Lib_Android");
        System.loadLibrary("MiniZipNg_Lib_Android");

        // Font stuff
        System.loadLibrary("FreeType_Lib_Android");
        System.loadLibrary("HarfBuzz_Lib_Android");

        // FFI stuff
        System.loadLibrary("FFI_Lib_Android");

        // PNG stuff
        System.loadLibrary("SPNG_Lib_Android");

        // SQLite stuff
        System.loadLibrary("BotanSQLite_Lib_Android");
        System.loadLibrary("SQLiteCpp_Lib_Android");

        // Blake3 stuff
        System.loadLibrary("Blake3_Lib_Android");

        // Protobuf stuff
        System.loadLibrary("Protobuf_Lib_Android");

        // Spine2D stuff
        System.loadLibrary("Spine2D_Lib_Android");

        // STB stuff
        System.loadLibrary("STB_Lib_Android");

        // KTX stuff
        System.loadLibrary("KTX_Lib_Android");

        // QuickJS stuff
        System.loadLibrary("QuickJS_Lib_Android");

        // RCE stuff
        System.loadLibrary("RCE_Lib_Android");

        // RCL stuff
        System.loadLibrary("RCL_Lib_Android");

    }

    public static RCLMainActivity rclMainActivity = null;

    /**
     * This becomes true only once swappy has confirmed initialization, and never goes back to
     * false.
     */
    public static boolean appInitialized = false;
    /**
     * This is set when cppSwappyInitialize still has to be called.
     */
    public static boolean swappyInitializeScheduled = false;
    /**
     * This is set when initialize was called but did not finish; later passes only wait again.
     */
    public static boolean swappyIsInitializeScheduled = false;
    /**
     * This is set when a resize arrived before initialization; it is replayed with the stored
     * size.
     */
    public static boolean swappyResizeScheduled = false;
    public static int swappyResizeScheduledWidth = 0;
    public static int swappyResizeScheduledHeight = 0;

    static boolean maybe_app_player = true;
    /**
     * Each blocking helper has a done flag and a result slot, and resets both before posting to
     * the UI thread.
     */
    static volatile boolean create_web_view_done = false;
    static volatile Object create_web_view_object;
    static volatile boolean create_video_view_done = false;
    static volatile Object create_video_view_object;
    static volatile boolean get_utf8string_from_clipboard_done = false;
    static volatile String get_utf8string_from_clipboard_string;
    static volatile boolean get_thermal_headroom_done = false;

    /**
     * This is the last reported keyboard rectangle, in window pixels.
     */
    public static int softwareKeyboardLeft = 0;
    public static int softwareKeyboardTop = 0;
    public static int softwareKeyboardWidth = 0;
    public static int softwareKeyboardHeight = 0;

    public static boolean isSoftwareKeyboardVisible = false;

    /**
     * This always reports no hardware keyboard.
     */
    public static boolean has_hardware_keyboard() {
        return false;
    }

    MyPhoneStateListener mPhoneStateListener;
    TelephonyManager mTelephonyManager;

    // Non-static private stuff
    private final int visibilityFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    // Non-static public stuff
    public volatile boolean uiThreadIsActive = true;

    /**
     * The field stays null until onCreate finds the view, and the listeners check it.
     */
    public RCLSurfaceView rclSurfaceView = null;

    // Cutout stuff
    int leftCutoutSize = 0;
    /**
     * These are the cutout widths in pixels, updated by the layout listener.
     */
    int rightCutoutSize = 0;

    protected void onCreate(Bundle savedInstanceState) {
       Log.d("Debugging", "onCreate()");

        // This must precede setContentView, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // From API 35 the cutout mode is ALWAYS, and from P to 34 SHORT_EDGES; below P nothing is
        // set. The attributes are changed in place before setContentView, while the window is not
        // yet attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // No status bar
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(this.visibilityFlags);
        decorView.setOnSystemUiVisibilityChangeListener
        (
            visibility ->
            {
               // Whenever the system drops fullscreen, for example after an edge swipe, the
               // immersive flags are restored.
               if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
               {
                  decorView.setSystemUiVisibility(this.visibilityFlags);
               }
            }
        );

        // Get the current package name via reflection
        String packageName = "";
        // ActivityThread.currentPackageName is a hidden API. If reflection is refused, packageName
        // stays "" and is still passed on.
        try
        {
            @SuppressLint("PrivateApi") final Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            final Method method = activityThreadClass.getDeclaredMethod("currentPackageName");
            // The method is static, so the Class object passed as the receiver is ignored.
            packageName = (String)method.invoke(activityThreadClass);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // This must come before FMOD.init, cppSwappyInit and any surface callback. The fourth
        // argument carries the package name.
        cppSetDataFolder(getFilesDir().getAbsolutePath(),
                         getCacheDir().getAbsolutePath(),
                         getApplicationInfo().nativeLibraryDir,
                         packageName);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Set main view
        setContentView(R.layout.main);
        // The static entry points all reach the activity through this field. Almost all of them
        // dereference it unchecked, so they need onCreate to have run.
        rclMainActivity = this;

        // Initialize FMOD
        FMOD.init(this);

        // Get the surface
        rclSurfaceView = findViewById(R.id.surface_view);

        // Add a callback for when the size changes
        rclSurfaceView.getHolder().addCallback(this);

        // Want input focus on this view
        rclSurfaceView.setFocusable(true);
        // Focus in touch mode is needed for requestFocus in show_or_hide_software_keyboard to
        // succeed, and so for the input method to attach.
        rclSurfaceView.setFocusableInTouchMode(true);

        // No highlighting effects, good
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            rclSurfaceView.setDefaultFocusHighlightEnabled(false);
        }

        // Set up swappy
        cppSwappyInit();

        // Handle software keyboard changes
       final View main_layout = this.findViewById(R.id.main_layout);
       main_layout.getViewTreeObserver().addOnGlobalLayoutListener
       (
          () ->
          {
             if(rclSurfaceView == null)
             {
                return;
             }

             Rect r = new Rect();
             //r will be populated with the coordinates of your view that area still visible.
             main_layout.getWindowVisibleDisplayFrame(r);

             final int screenHeight = rclSurfaceView.getHeight();

             // r.bottom is the position above soft keypad or device button.
             // if keypad is shown, the r.bottom is smaller than that before.
             final int keypadHeight = screenHeight - r.bottom;

             // A quarter of the surface height separates a keyboard from navigation bars. With a
             // 2400 px surface and a visible bottom of 1500, keypadHeight is 900, above 600, so
             // the keyboard counts as shown. A 100 px bar stays below the threshold.
             final boolean isKeyboardShown = keypadHeight > screenHeight / 4;

             if (isKeyboardShown == true)
             {
                this.maybe_app_player = false;
             }

             // The keyboard top is the bottom of the visible frame. When the keyboard is hidden,
             // the rectangle passed here is ignored, because the hide path sends zeros.
             SetSoftwareKeyboardVisibility(isKeyboardShown,
                                           r.left, r.bottom,
                                           r.width(), keypadHeight);

          }
       );

       // getDisplayCutout on insets exists only from P.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          main_layout.addOnLayoutChangeListener
          (
             (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
             {
                // Cutouts are measured only in full-screen, single-window mode.
                final boolean isInMultiWindowOrPictureInPicture = isInMultiWindowMode() || isInPictureInPictureMode();
                if(isInMultiWindowOrPictureInPicture == false)
                {
                   final WindowInsets windowInsets = main_layout.getRootWindowInsets();
                   DisplayCutout displayCutout = windowInsets.getDisplayCutout();

                   if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                   {
                      if ((displayCutout == null) && (isInMultiWindowMode() == false) && (isInPictureInPictureMode() == false))
                      {
                         // Display.getCutout exists only from Q. It is the fallback when the
                         // window insets carry no cutout.
                         displayCutout = getWindowManager().getDefaultDisplay().getCutout();
                      }
                   }

                   // With no cutout found, nothing is pushed and the previous sizes stay in the
                   // fields.
                   if(displayCutout != null)
                   {
                      this.leftCutoutSize = displayCutout.getSafeInsetLeft();
                      this.rightCutoutSize = displayCutout.getSafeInsetRight();

                      final int stableLeftInset = windowInsets.getStableInsetLeft();
                      final int stableRightInset = windowInsets.getStableInsetRight();

                      // One side's cutout can read 0 while its stable inset is not. In that case
                      // it takes the other side's size, so left 0, stable left 132, right 96 gives
                      // 96 on both sides.
                      if ((this.leftCutoutSize == 0) && (stableLeftInset != 0) && (this.rightCutoutSize != 0))
                      {
                         this.leftCutoutSize = this.rightCutoutSize;
                      }

                      if ((this.rightCutoutSize == 0) && (stableRightInset != 0) && (this.leftCutoutSize != 0))
                      {
                         this.rightCutoutSize = this.leftCutoutSize;
                      }

                      // Message 1012 is pushed on every layout change while a cutout is known,
                      // even if the sizes are unchanged.
                      rclSurfaceView.PushMessage(RCLSurfaceView.MSG_CUTOUT_SIZE_CHANGED, "", this.leftCutoutSize, this.rightCutoutSize, 0L);

                      Log.d("Debugging", "cutoutSize changed left = " + this.leftCutoutSize + ", right = " + this.rightCutoutSize);
                   }
                }
                else
                {
                   // In multi-window or picture-in-picture mode, zero cutouts are reported on both
                   // sides.
                   rclSurfaceView.PushMessage(RCLSurfaceView.MSG_CUTOUT_SIZE_CHANGED, "", 0L, 0L, 0L);

                   Log.d("Debugging", "cutoutSize changed left = " + 0 + ", right = " + 0);
                }

             }
          );
       }

       // Let's register a listener for signal strength
       mPhoneStateListener = new MyPhoneStateListener();
       mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
       mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

       // Back handling through the back invoked dispatcher on newer Android versions
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
       {
          // From Tiramisu back also arrives here. Both paths push the same event 1000, so native
          // sees one back event whichever path the platform uses.
          this.getOnBackInvokedDispatcher().registerOnBackInvokedCallback
          (
             OnBackInvokedDispatcher.PRIORITY_DEFAULT,
             new OnBackInvokedCallback()
             {
                @Override
                public void onBackInvoked() {
                   Log.d("Debugging", "onBackInvoked()");

                   if(rclSurfaceView != null)
                   {
                      rclSurfaceView.PushMotionEvent(RCLSurfaceView.MSG_BACK_BUTTON, 0.0f, 0.0f, 0.0, 0L);
                   }
                }
             }
          );
       }

       // Say we are active for app draw
       this.uiThreadIsActive = true;
    }


    /**
     * Dialogs and the keyboard can clear the immersive flags, so they are restored each time focus
     * comes back.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus)
        {
            final View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(this.visibilityFlags);
        }
    }

    protected void onStart() {
        Log.d("Debugging", "onStart()");
        super.onStart();
        {
            try
            {
                // Only Java exceptions raised through JNI are caught. The lifecycle continues
                // either way.
                cppHandleAppStarted();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    protected void onResume() {
        Log.d("Debugging", "onResume()");
        super.onResume();

        // Register the broadcast receiver for the ACTION_BATTERY_CHANGED
        try {
          IntentFilter iFilter = new IntentFilter();
          iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
          // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current level at once.
          // No updates arrive while paused.
          this.registerReceiver(this.mBRBattery, iFilter);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        // The native resume runs first. uiThreadIsActive is set before cppSwappyStart and the
        // scheduled jobs, because those jobs do nothing while it is false.
        try
        {
            cppHandleAppResumed();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Say we are active for app draw
        this.uiThreadIsActive = true;

        // Start
        cppSwappyStart();

        // Do any scheduled swappy jobs
        DoSchduledSwappyJobs();
    }

    protected void onPause() {
        Log.d("Debugging", "onPause()");
        super.onPause();

        // Unregister the broadcast receiver for the ACTION_BATTERY_CHANGED
        try
        {
          // If registration failed in onResume, unregistering throws; the exception is caught and
          // logged.
          this.unregisterReceiver(this.mBRBattery);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        // Say we are inactive for app draw
        this.uiThreadIsActive = false;

        // uiThreadIsActive is already false at this point, which also ends any blocking wait loop
        // in the static helpers and WaitForSwappyToInitialize.
        try
        {
            cppHandleAppPaused();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Stop
        cppSwappyStop();
    }

    protected void onStop() {
        Log.d("Debugging", "onStop()");
        super.onStop();
        {
            try
            {
                cppHandleAppStopped();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The native side is notified before FMOD is closed, and super runs last. Nothing is caught
     * here.
     */
    protected void onDestroy() {
        Log.d("Debugging", "onDestroy()");

        cppHandleAppDestroyed();

        FMOD.close();
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    /**
     * Order matters here. Pending jobs run first, then the surface is handed over, and then swappy
     * is initialized only if the activity is active and not yet initialized. The resize is applied
     * only when initialization is confirmed; otherwise the size is parked for
     * DoSchduledSwappyJobs.
     */
    public void surfaceChanged(SurfaceHolder holder,
                               int format,
                               int width,
                               int height) {

        Surface surface = holder.getSurface();

        Log.d("Debugging", "surfaceChanged(surface = " + surface + ", format = " + format + ", width = " + width + ", height = " + height + ")");

        // We can initialize swappy if the ui thread is active
        DoSchduledSwappyJobs();

        // Set the surface
        cppSwappySetSurface(surface, width, height);

        // In case this is called before swappy has been initialized
        // Tag that we need to initialize it if if is not initialized
        // When the ui thread becomes active
        swappyInitializeScheduled = appInitialized == false;

        // we can initialize swappy if we have not already and the app is active
        if (this.uiThreadIsActive && (appInitialized == false))
        {
            // Initialize swappy
            Log.d("Debugging", "cppSwappyInitialize()");

            // This blocks the UI thread for up to 300 × 10 ms, about 3 s. On timeout
            // swappyIsInitializeScheduled is set, so later passes only wait again and never call
            // cppSwappyInitialize a second time.
            cppSwappyInitialize();

            // We just did it
            swappyInitializeScheduled = false;

            // Wait on it
            if (WaitForSwappyToInitialize(300))
            {
                // Say what we did
                appInitialized = true;
            }
            else
            {
                // It got tagged as needing an initializion,
                // so that we don't double do it, as it should be done later
                swappyIsInitializeScheduled = true;
            }
        }

        // We can do the resize if the app is initialized
        if (appInitialized)
        {
            // Set the new window resolution
            cppSwappyResize(width, height);

            // Tell IDE about the resize
            rclSurfaceView.PushMessage(RCLSurfaceView.MSG_SCREEN_RESIZED, "", width, height);
        }
        else
        {
            // It didn't work, so tag for future reference
            swappyResizeScheduled = true;

            // The new sizes
            swappyResizeScheduledWidth = width;
            // Only the latest size is kept. Two early resizes of 1080x2400 and then 2400x1080
            // replay as one 2400x1080 resize once appInitialized becomes true.
            swappyResizeScheduledHeight = height;
        }
    }

    /**
     * This polls every 10 ms until swappy reports initialized, the activity goes inactive, or
     * numberOfTries runs out. It returns the live state, which can be true even when the loop
     * stopped for inactivity.
     */
    boolean WaitForSwappyToInitialize(int numberOfTries) {
        int count = 0;

        while ((this.uiThreadIsActive) && (cppSwappyIsInitialized() == false) && (count < numberOfTries))
        {
            // On the 1st, 10th, 30th, 100th, 200th and 300th try, request a draw
            if ((count == 0) || (count == 10) || (count == 30) || (count == 100) || (count == 200) || (count == 300))
            {
                // With 300 tries, draws are requested at counts 0, 10, 30, 100 and 200, roughly 0,
                // 0.1, 0.3, 1 and 2 seconds in.
                Log.d("Debugging", "cppSwappyRequestDraw()");

                cppSwappyRequestDraw();
            }

            // Advance
            count++;

            // Wait a bit
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                // An interrupt is rethrown unchecked, so it ends the wait by throwing on the
                // calling thread.
                throw new RuntimeException(e);
            }
        }

        // Return if it worked or not
        return cppSwappyIsInitialized();
    }

    /**
     * This does nothing while the activity is inactive. The resize is held back until
     * appInitialized is true, so it never reaches an uninitialized swappy.
     */
    void DoSchduledSwappyJobs() {
        // We do this as long as the app is active
        if (this.uiThreadIsActive)
        {
            // See if the initialize of swappy is scheduled, but did not work yet
            if((swappyInitializeScheduled == true) || (swappyIsInitializeScheduled == true))
            {
                // Do it if was scheduled, but not done yet
                if(swappyInitializeScheduled == true)
                {
                    cppSwappyInitialize();
                    swappyInitializeScheduled = false;
                }

                if (WaitForSwappyToInitialize(300))
                {
                    // It worked, so tag it
                    swappyIsInitializeScheduled = false;
                    appInitialized = true;
                }
                else
                {
                    // It got tagged as needing an initializion,
                    // so that we don't double do it, as it should be done later
                    swappyIsInitializeScheduled = true;
                }
            }

            // See if the resize is scheduled, but did not work yet, and we can do it now
            if ((swappyResizeScheduled == true) && (appInitialized == true))
            {
                // Set the new window resolution
                cppSwappyResize(swappyResizeScheduledWidth, swappyResizeScheduledHeight);

                // Tell IDE about the resize
                rclSurfaceView.PushMessage(RCLSurfaceView.MSG_SCREEN_RESIZED, "",
                                           swappyResizeScheduledWidth, swappyResizeScheduledHeight);

                // It worked, so tag it
                swappyResizeScheduled = false;
            }
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Surface surface = holder.getSurface();

        Log.d("Debugging", "surfaceCreated(surface = " + surface + ")");

    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Surface surface = holder.getSurface();

        Log.d("Debugging", "surfaceDestroyed(surface = " + surface + ") enter");
        {
            // The native side must drop the surface before this returns, since the holder's
            // surface is not valid after surfaceDestroyed.
            cppSwappyResetSurface();

        }
        Log.d("Debugging", "surfaceDestroyed(surface = " + surface + ") leave");
    }

    // Swappy stuff
    public native void cppSwappyInit();

    public native void cppSwappySetSurface(Surface surface, int width, int height);

    public native void cppSwappyStart();

    public native void cppSwappyRequestDraw();

    public native void cppSwappyInitialize();

    public native boolean cppSwappyIsInitialized();

    public native void cppSwappyResetSurface();

    public native void cppSwappyResize(int width, int height);

    public native void cppSwappyStop();

    public native void cppSwappyFinalize();

    // Extra assets stuff
    public static native void cppAddExtraAssetsFolder(String name, String progressCallbackArgument);

    public static native void cppSetExtraAssetsDeliveryProgress(String name, float totalProgress, boolean isFinished, boolean isFailed, boolean isPaused, boolean isCancelled);

    // State messages
    public static native void cppSetDataFolder(String dataFolder, String cacheFolder, String nativeLibraryFolder, String packageName);

    public static native void cppHandleScreenResized(int width, int height);

    public static native void cppHandleDeviceRotated(int degrees);

    public static native void cppHandleAppStarted();

    public static native void cppHandleAppResumed();

    public static native void cppHandleAppPaused();

    public static native void cppHandleAppStopped();

    public static native void cppHandleAppDestroyed();

    // Device messages
    public static native void cppHandleDeviceButton(int deviceButton, double ms);

    public static native void cppHandleText(String text, boolean isComposing, double ms);

    public static native void cppHandleSelectText(int start, int length);

    public static native void cppHandleComposingRegionChanged(int start, int length);

    public static native void cppHandleFinishComposing();

    public static native void cppHandleKey(int key, boolean isPressed, int repeatCount, double ms, boolean isHighSurrogate);

    public static native void cppHandleTouchBegin(float x, float y, double ms, long pointerId);

    public static native void cppHandleTouchMove(float x, float y, double ms, long pointerId);

    public static native void cppHandleTouchEnd(float x, float y, double ms, long pointerId);

    public static native void cppHandleTouchCancel(double ms);


    public static native void cppHandleCutoutSizeChanged(int leftCutoutSize, int rightCutoutSize);

    public static native void cppHandleSoftwareKeyboardAppear(int left, int top, int width, int height);

    public static native void cppHandleSoftwareKeyboardResize(int leftNew, int topNew, int widthNew, int heightNew,
                                                              int leftOld, int topOld, int widthOld, int heightOld);

    public static native void cppHandleSoftwareKeyboardDisappear();

    /**
     * super is not called, so back never finishes the activity; native decides what to do with
     * event 1000.
     */
    @Override
    public void onBackPressed() {
       Log.d("Debugging", "onBackPressed()");

        // Forward the back press to the surface view
        if (this.rclSurfaceView != null)
        {
            rclSurfaceView.PushMotionEvent(RCLSurfaceView.MSG_BACK_BUTTON, 0.0f, 0.0f, 0.0, 0L);
        }
    }

    // Stop the animation for a view.
    public void stopAnimation(View view)
    {
        // The property animator and the view animation are both cancelled.
        view.animate().cancel();
        Animation animation = view.getAnimation();
        if (animation != null) {
            animation.cancel();
            view.clearAnimation();
            // The listener is cleared after cancel, so its end callback still fires once for the
            // cancellation.
            animation.setAnimationListener(null);
        }
        view.setAnimation(null);
    }

    // GUI web view
    public WebView CreateWebView(int x, int y, int width, int height)
    {
        // Get the main layout
        RelativeLayout main_layout = this.findViewById(R.id.main_layout);
        if (main_layout != null)
        {
            // Allocate and initialize web view
            WebView webView = new WebView(this);
            {
                WebSettings settings = webView.getSettings();
                settings.setMediaPlaybackRequiresUserGesture(false);
                settings.setAllowFileAccess(true);
                settings.setLoadsImagesAutomatically(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                webView.setWebChromeClient(new WebChromeClient());
                // Long clicks are consumed, which suppresses WebView text selection. performClick
                // keeps the click reachable for accessibility.
                webView.setOnLongClickListener(v -> {
                            v.performClick();
                            return true;
                        }
                );

                // Pages with certificate errors are logged and not loaded. Links load inside this
                // WebView.
                webView.setWebViewClient(new SSLErrorCancelingWebViewClient());
            }

            // Create a layout whose pixel coordinates represent the corner of the UIView in
            // pixel coordinates, and whose pixel size is that of which the view shows.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                    (
                            /* width  = */ width,
                            /* height = */ height
                    );

            {
                // Coordinates are window pixels, applied as margins from the layout's top-left
                // corner.
                layoutParams.leftMargin = x;
                layoutParams.topMargin = y;
            }

            main_layout.addView(webView, layoutParams);
            {
                this.stopAnimation(webView);
            }

            return webView;
        }

        return null;
    }

    public void DestroyWebView(WebView view)
    {
        // Get the main layout
        RelativeLayout main_layout = this.findViewById(R.id.main_layout);
        if (main_layout != null)
        {
            main_layout.removeView(view);
        }

        {
            this.stopAnimation(view);
        }
    }

    public void MoveWebView(WebView view, int x, int y, int width, int height)
    {
        // Create a layout whose pixel coordinates represent the corner of the UIView in
        // pixel coordinates, and whose pixel size is that of which the view shows.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                (
                        /* width  = */ width,
                        /* height = */ height
                );

        {
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
        }

        // Set its new size
        view.setLayoutParams(layoutParams);

        {
            this.stopAnimation(view);
        }

    }

    public void ShowOrHideWebView(WebView view, boolean isVisible)
    {
        int visibility = isVisible ? WebView.VISIBLE : WebView.INVISIBLE;

        view.setVisibility(visibility);

        {
            this.stopAnimation(view);
        }

    }

    /**
     * Base64 avoids loadData's handling of '#', '%' and '?' in unencoded data, which can truncate
     * or corrupt HTML.
     */
    public void LoadHTMLString(WebView view, byte[] utf8HTMLByteArray)
    {
        // Base 64 encode it for not barfing Android
        String baseStr64Encoded = Base64.encodeToString(utf8HTMLByteArray, Base64.NO_WRAP);

        // Load it
        view.loadData(baseStr64Encoded, "text/html; charset=UTF-8", "base64");

    }

    public void LoadURL(WebView view, String utf8URLstring)
    {

        view.loadUrl(utf8URLstring);

    }

    public void SetWebViewScrollPosition(WebView view, int scrollPosition)
    {
        view.setScrollY(scrollPosition);

    }

    /**
     * The value is a percentage; 0 means the WebView default.
     */
    public void SetWebViewInitialScale(WebView view, int initialScale)
    {
        view.setInitialScale(initialScale);

    }

    /**
     * This blocks the caller until the UI thread has created the view, polling every 10 ms. On the
     * UI thread itself runOnUiThread runs the block at once, so the loop exits immediately. The
     * result is null if main_layout is missing or the activity goes inactive before the block
     * runs.
     */
    public static Object create_web_view(int x, int y, int width, int height)
    {
        // Say we did not do it
        RCLMainActivity.create_web_view_done = false;

        // Do it on the ui thread
        RCLMainActivity.create_web_view_object = null;
        rclMainActivity.runOnUiThread
        (
                () ->
                {
                    // Do it
                    RCLMainActivity.create_web_view_object = rclMainActivity.CreateWebView(x, y, width, height);

                    // Say we did it
                    RCLMainActivity.create_web_view_done = true;
                }
        );

        // Wait for is to be done
        try
        {
            while ((rclMainActivity.uiThreadIsActive) && (RCLMainActivity.create_web_view_done == false))
            {
                // Wait a bit
                Thread.sleep(10);
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // Get the result
        Object result = RCLMainActivity.create_web_view_object;

        // Remove the scratch
        RCLMainActivity.create_web_view_object = null;

        // Return result
        return result;
    }

    /**
     * This is fire-and-forget on the UI thread. A view of the wrong type fails its cast there, not
     * in the caller.
     */
    public static void destroy_web_view(Object view)
    {
        // Do it on the ui thread
        rclMainActivity.runOnUiThread
                (
                        () ->
                        {
                            // Do it
                            rclMainActivity.DestroyWebView((WebView)view);
                        }
                );
    }

    public static void move_web_view(Object view, int x, int y, int width, int height)
    {
        // Do it on the ui thread
        rclMainActivity.runOnUiThread
                (
                        () ->
                        {
                            // Do it
                            rclMainActivity.MoveWebView((WebView)view, x, y, width, height);
                        }
                );
    }

    public static void show_or_hide_web_view(Object view, boolean isVisible)
    {
        // Do it on the ui thread
        rclMainActivity.runOnUiThread
                (
                        () ->
                        {
                            // Do it
                            rclMainActivity.ShowOrHideWebView((WebView)view, isVisible);
                        }
                );
    }

    public static void load_html_string(Object view, byte[] utf8HTMLByteArray)
    {
        // Do it on the ui thread
        rclMainActivity.runOnUiThread
                (
                        () ->
                        {
                            // Do it
                            rclMainActivity.LoadHTMLString((WebView)view, utf8HTMLByteArray);
                        }
                );
    }

    public static void load_url(Object view, String utf8URLstring)
    {
        // Do it on the ui thread
        rclMainActivity.runOnUiThread
                (
                        () ->
                        {
                            // Do it
                            rclMainActivity.LoadURL((WebView)view, utf8URLstring);
                        }
                );
    }

    public static void set_web_view_scroll_position(Object view, int scrollPosition)
    {
        // Do it on the ui thread
        rclMainActivity.runOnUiThread
                (
                        () ->
                        {
                            // Do it
                            rclMainActivity.SetWebViewScrollPosition((WebView)view, scrollPosition);
                        }
                );
    }

    public static void set_web_view_initial_scale(Object view, int initialScale)
    {
        // Do it on the ui thread
        rclMainActivity.runOnUiThread
                (
                        () ->
                        {
                            // Do it
                            rclMainActivity.SetWebViewInitialScale((WebView)view, initialScale);
                        }
                );
    }

    // Logs SSL errors and cancels the load
    private static class SSLErrorCancelingWebViewClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.e("Debugging", error.toString());
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false keeps navigation inside this WebView instead of handing it to
            // another app.
            return false; // let WebView load the URL
        }
    }

    // Video view
    public VideoView CreateVideoView(int x, int y, int width, int height)
    {
        // Get the main layout
        RelativeLayout main_layout = this.findViewById(R.id.main_layout);
        if (main_layout != null)
        {
            // Allocate video view
            VideoView videoView = new VideoView(this);

            // Create a layout whose pixel coordinates represent the corner of the UIView in
            // pixel coordinates, and whose pixel size is that of which the view shows.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                    (
                            /* width  = */ width,
                            /* height = */ height
                    );

            {
                layoutParams.leftMargin = x;
                layoutParams.topMargin = y;
            }

            main_layout.addView(videoView, layoutParams);
            {
                this.stopAnimation(videoView);
            }

            return videoView;
        }

        return null;
    }

    public void DestroyVideoView(VideoView view)
    {
        // Get the main layout
        RelativeLayout main_layout = this.findViewById(R.id.main_layout);
        if (main_layout != null)
        {
            main_layout.removeView(view);
        }

        {
            this.stopAnimation(view);
        }
    }

    public void MoveVideoView(VideoView view, int x, int y, int width, int height)
    {
        // Create a layout whose pixel coordinates represent the corner of the UIView in
        // pixel coordinates, and whose pixel size is that of which the view shows.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                (
                        /* width  = */ width,
                        /* height = */ height
                );

        {
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
        }

        // Set its new size
        view.setLayoutParams(layoutParams);

        {
            this.stopAnimation(view);
        }

    }

    /**
     * Hiding suspends playback before the view is hidden. Showing starts playback after it is
     * visible. Failures from suspend and start are ignored.
     */
    public void ShowOrHideVideoView(VideoView view, boolean isVisible)
    {
        if (isVisible == false)
        {
            try
            {
                view.suspend();
            }
            catch (Exception ev)
            {
                // Ignored
            }
        }

        int visibility = isVisible ? VideoView.VISIBLE : VideoView.INVISIBLE;

        try
        {
            view.setVisibility(visibility);

            this.stopAnimation(view);
        }
        catch (IllegalStateException ev)
        {
            ev.printStackTrace();
        }

        if (isVisible == true)
        {
            try
            {
                view.start();
            }
            catch (Exception ev)
            {
                // Ignored
            }
        }
    }

    public void PlayVideo(VideoView view, String utf8URLstring)
    {
        try
        {
            view.setVideoPath(utf8URLstring);

            view.requestFocus();

            view.setOnCompletionListener
            (
                mediaPlayer ->
                {
                    // Do nothing
                }
            );

            view.setOnErrorListener
            (
                (player, what, extra) ->
                {
                    Log.e("Debugging", "What " + what + " extra " + extra);

                    // Returning false leaves error handling to VideoView, which ends in the empty
                    // completion listener.
                    return false;
                }
            );

            view.start();
        }
        catch (Exception e)
        {
            Log.e("Debugging", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * This is the same blocking handoff as create_web_view. It returns null when main_layout is
     * missing or the activity goes inactive first.
     */
    public static Object create_video_view(int x, int y, int width, int height)
    {
        // Say we did not do it
        RCLMainActivity.create_video_view_done = false;

        // Do it on the ui thread
        RCLMainActivity.create_video_view_object = null;
        rclMainActivity.runOnUiThread
                (
                        () ->
                        {
                            // Do it
                            RCLMainActivity.create_video_view_object = rclMainActivity.CreateVideoView(x, y, width, height);

                            // Say we did it
                            RCLMainActivity.create_video_view_done = true;
                        }
                );

        // Wait for is to be done
        try
        {
            while ((rclMainActivity.uiThreadIsActive) && (RCLMainActivity.create_video_view_done == false))
            {
                // Wait a bit
                Thread.sleep(10);
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // Get the result
        Object result = RCLMainActivity.create_video_view_object;

        // Remove the scratch
        RCLMainActivity.create_video_view_object = null;

        // Return result
        return result;
    }

    public static void destroy_video_view(Object view)
    {
        // Do it on the ui thread
        rclMainActivity.runOnUiThread
                (
                        () ->
                        {
                            // Do it
                            rclMainActivity.DestroyVideoView((VideoView)view);
                        }
                );
    }

    public static void move_video_view(Object view, int x, int y, int width, int height)
    {
        // Do it on the ui thread
        rclMainActivity.runOnUiThread
                (
                        () ->
                        {
                            // Do it
                            rclMainActivity.MoveVideoView((VideoView)view, x, y, width, height);
                        }
                );
    }

    public static void show_or_hide_video_view(Object view, boolean isVisible)
    {
        // Do it on the ui thread
        rclMainActivity.runOnUiThread
                (
                        () ->
                        {
                            // Do it
                            rclMainActivity.ShowOrHideVideoView((VideoView)view, isVisible);
                        }
                );
    }

    public static void play_video(Object view, String utf8URLstring)
    {
        // Do it on the ui thread
        rclMainActivity.runOnUiThread
                (
                        () ->
                        {
                            // Do it
                            rclMainActivity.PlayVideo((VideoView)view, utf8URLstring);
                        }
                );
    }

    // Operating system stuff
    public static void open_full_webview(String url)
    {
        // Do it on the ui thread
        rclMainActivity.runOnUiThread
        (
            () -> {
                // ACTION_VIEW hands the URL to whichever app claims it. With no app to handle it,
                // the exception is caught and logged.
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                try
                {
                    rclMainActivity.startActivity(browserIntent);
                }
                catch(Exception ev)
                {
                    Log.w("DEBUG", "Failed to open URL: " + url);

                    ev.printStackTrace();
                }
            }
        );
    }

    public static void set_utf8string_to_clipboard(String content)
    {
        // Do it on the ui thread
        rclMainActivity.runOnUiThread
                (
                        () ->
                        {
                            // Get it
                            ClipboardManager clipboardManager = (ClipboardManager)rclMainActivity.getSystemService(CLIPBOARD_SERVICE);

                            // Set it
                            if(clipboardManager != null)
                            {
                                ClipData clip = ClipData.newPlainText("label", content);

                                clipboardManager.setPrimaryClip(clip);
                            }
                        }
                );
    }

    /**
     * Only the first clip item's text is read. The result is "" for an empty or non-text
     * clipboard, or when the activity goes inactive before the UI thread runs the block.
     */
    public static String get_utf8string_from_clipboard()
    {
        // Say we did not do it
        RCLMainActivity.get_utf8string_from_clipboard_done = false;

        // Do it on the ui thread
        RCLMainActivity.get_utf8string_from_clipboard_string = "";
        rclMainActivity.runOnUiThread
                (
                        () ->
                        {
                            // Get it
                            ClipboardManager clipboardManager = (ClipboardManager)rclMainActivity.getSystemService(CLIPBOARD_SERVICE);
                            if(clipboardManager != null)
                            {
                                // Get it
                                if (clipboardManager.getPrimaryClip() != null)
                                {
                                    // Only item 0 is read; further clip items are ignored.
                                    if (clipboardManager.getPrimaryClip().getItemAt(0) != null)
                                    {
                                        CharSequence text = clipboardManager.getPrimaryClip().getItemAt(0).getText();
                                        if (text != null)
                                        {
                                            RCLMainActivity.get_utf8string_from_clipboard_string = text.toString();
                                        }
                                    }
                                }
                            }

                            // Say we did it
                            RCLMainActivity.get_utf8string_from_clipboard_done = true;
                        }
                );

        // Wait for is to be done
        try
        {
            while ((rclMainActivity.uiThreadIsActive) && (RCLMainActivity.get_utf8string_from_clipboard_done == false))
            {
                // Wait a bit
                Thread.sleep(10);
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // Return result
        return RCLMainActivity.get_utf8string_from_clipboard_string;
    }

    /**
     * This is the density bucket dpi, not a measured physical ppi.
     */
    public static double get_screen_ppi()
    {
        return rclMainActivity.getResources().getDisplayMetrics().densityDpi;
    }

    // Screen
    public static int get_screen_width()
    {
        return rclMainActivity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int get_screen_height()
    {
        return rclMainActivity.getResources().getDisplayMetrics().heightPixels;
    }

    public static void play_sound(String utf8PathToSound)
    {
        try
        {
            // prepare is synchronous and blocks the caller. Only IOException is caught; other
            // MediaPlayer exceptions propagate.
            FileInputStream fileInputStream = new FileInputStream(utf8PathToSound);
            FileDescriptor fileDescriptor = fileInputStream.getFD();

            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.reset();

            mediaPlayer.setDataSource(fileDescriptor);
            fileInputStream.close();
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public static String get_user_language()
    {
        Locale locale  = Locale.getDefault();

        // Example: "en-US". When the locale has no country, the result ends in "-", such as "en-".
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * finish() only schedules teardown. System.exit ends the process right after, so onPause,
     * onStop and onDestroy, with cppHandleAppDestroyed and FMOD.close, may never run. Swappy is
     * finalized here for that reason.
     */
    public static void finish_app()
    {
       Log.d("Debugging", "finish_app()");

       // Close swappy
       rclMainActivity.cppSwappyFinalize();

       // Close the main activity
       rclMainActivity.finish();

       // Exit the process
       System.exit(-1);
    }

    /**
     * This returns an int[4] of left, top, width, height in window pixels. It holds zeros until
     * the keyboard first shows, and the last shown values after it hides.
     */
    public static Object get_software_keyboard_frame_rectangle()
    {
        return new int[]{ RCLMainActivity.softwareKeyboardLeft,
                          RCLMainActivity.softwareKeyboardTop,
                          RCLMainActivity.softwareKeyboardWidth,
                          RCLMainActivity.softwareKeyboardHeight };
    }

    /**
     * This is a small state machine. A change to shown pushes 1003 with the new rectangle, a
     * change to hidden pushes 1004, and a moved or resized keyboard while shown pushes 1005 with
     * the new and old rectangles. Identical calls push nothing.
     */
    public static void SetSoftwareKeyboardVisibility(boolean isShown,
                                                     int newLeft, int newTop,
                                                     int newWidth, int newHeight)
    {
        final RCLSurfaceView rclSurfaceView = rclMainActivity.rclSurfaceView;

        // No surface, no send
        if (rclSurfaceView == null)
        {
            // The visibility state is left untouched here, so the first call after a surface view
            // exists still reports the change.
            return;
        }

        // We need to check if the soft keyboard was shown/hidden now and in the past
        if (RCLMainActivity.isSoftwareKeyboardVisible != isShown)
        {
            // Say what is happening
            RCLMainActivity.isSoftwareKeyboardVisible = isShown;

            // Where is it now
            if (isShown == true)
            {
                RCLMainActivity.softwareKeyboardLeft = newLeft;
                RCLMainActivity.softwareKeyboardTop = newTop;
                RCLMainActivity.softwareKeyboardWidth = newWidth;
                RCLMainActivity.softwareKeyboardHeight = newHeight;

                rclSurfaceView.PushMessage(RCLSurfaceView.MSG_SW_KEYBOARD_APPEAR, "", newLeft, newTop, newWidth, newHeight);
            }
            else
            {
                // Hiding keeps the last rectangle in the static fields; only the visible flag
                // changes.
                rclSurfaceView.PushMessage(RCLSurfaceView.MSG_SW_KEYBOARD_DISAPPEAR, "", 0L, 0L, 0L);
            }
        }
        else if (isShown == true)
        {
            if ((RCLMainActivity.softwareKeyboardLeft != newLeft) ||
                    (RCLMainActivity.softwareKeyboardTop != newTop) ||
                    (RCLMainActivity.softwareKeyboardWidth != newWidth) ||
                    (RCLMainActivity.softwareKeyboardHeight != newHeight))
            {
                int oldLeft = RCLMainActivity.softwareKeyboardLeft;
                int oldTop = RCLMainActivity.softwareKeyboardTop;
                int oldWidth = RCLMainActivity.softwareKeyboardWidth;
                int oldHeight = RCLMainActivity.softwareKeyboardHeight;

                RCLMainActivity.softwareKeyboardLeft = newLeft;
                RCLMainActivity.softwareKeyboardTop = newTop;
                RCLMainActivity.softwareKeyboardWidth = newWidth;
                RCLMainActivity.softwareKeyboardHeight = newHeight;

                rclSurfaceView.PushMessage(RCLSurfaceView.MSG_SW_KEYBOARD_RESIZE, "",
                                           newLeft, newTop, newWidth, newHeight,
                                           oldLeft, oldTop, oldWidth, oldHeight, 0.0);
            }
        }
    }

    public static void play_input_click_sound()
    {
        // Do it on the ui thread
        RCLMainActivity.rclMainActivity.runOnUiThread(() -> RCLMainActivity.rclMainActivity.PlayInputClickSound());
    }

    public void PlayInputClickSound()
    {
        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            // This plays the standard key click at full relative volume.
            audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, 1.0f);
        }
    }

    public static boolean is_software_keyboard_visible()
    {
        return RCLMainActivity.isSoftwareKeyboardVisible;
    }

    public static void show_or_hide_software_keyboard(boolean showKeyboard)
    {
        if (RCLMainActivity.rclMainActivity == null)
        {
            return;
        }

        // Do it on the ui thread
        RCLMainActivity.rclMainActivity.runOnUiThread
                (
                        () ->
                        {
                            // Get the input method control
                            final InputMethodManager imm = (InputMethodManager) RCLMainActivity.rclMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

                            // The view
                            if (showKeyboard)
                            {
                                // The keyboard is requested only when the surface view actually
                                // takes focus.
                                if (RCLMainActivity.rclMainActivity.rclSurfaceView.requestFocus())
                                {
                                    // Show the keyboard, and also take over the external devices
                                    if (imm != null) {
                                        imm.showSoftInput(RCLMainActivity.rclMainActivity.rclSurfaceView, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                }
                            }
                            else
                            {
                                if (imm != null) {
                                    // Hiding goes through the surface view's window token, so it
                                    // works regardless of which view holds focus.
                                    imm.hideSoftInputFromWindow(RCLMainActivity.rclMainActivity.rclSurfaceView.getWindowToken(), 0);
                                }
                            }
                        }
                );
    }

    public static void set_enable_software_keyboard(boolean isEnabled)
    {
        // Do it on the ui thread
        RCLMainActivity.rclMainActivity.runOnUiThread
                (
                        () ->
                        {
                        }
                );
    }

    public static void GUI_textSelectionChanged(int selectionStart, int selectionEnd, boolean isBackwardsSelection)
    {
        // Do it on the ui thread
        RCLMainActivity.rclMainActivity.runOnUiThread
                (
                        () ->
                        {
                            // Set the selection text
                            RCLMainActivity.rclMainActivity.rclSurfaceView.GUI_textSelectionChanged(selectionStart, selectionEnd, isBackwardsSelection);
                        }
                );
    }

    public static void GUI_textChanged(String text)
    {
        // Do it on the ui thread
        RCLMainActivity.rclMainActivity.runOnUiThread
                (
                        () ->
                        {
                            // Set the text
                            RCLMainActivity.rclMainActivity.rclSurfaceView.GUI_textChanged(text);
                        }
                );
    }


    // Battery charge level, 0..1
    float batteryChargeLevel = 1.0f;

    BroadcastReceiver mBRBattery = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {

                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // Example: level 45 on scale 100 gives 0.45. The value stays at 1.0 until the
                // first broadcast arrives.
                batteryChargeLevel = (float)level / scale;

            }
        }
    };


    public static float get_battery_charge_level() {
        return rclMainActivity.batteryChargeLevel;
    }


    /**
     * The listener caches the last strength for get_wireless_connection_info.
     */
    class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            // getGsmSignalStrength reports 0..31, or 99 when unknown.
            mSignalStrength = signalStrength.getGsmSignalStrength();
        }
    }


    /**
     * The value stays 0 until the first signal callback arrives.
     */
    int mSignalStrength = 0;

    // Thermal headroom
    volatile float thermalHeadroom = 0.0f;

    /**
     * This gives -1 without a PowerManager and -2 below R. Otherwise it is the platform's headroom
     * forecast 20 seconds ahead, where 1.0 means the throttling point.
     */
    public static float get_thermal_headroom()
    {
        // Say we did not do it
        RCLMainActivity.get_thermal_headroom_done = false;

        // Do it on the ui thread
        RCLMainActivity.rclMainActivity.runOnUiThread
        (
            () ->
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                {
                    PowerManager pm = (PowerManager) RCLMainActivity.rclMainActivity.getSystemService(Context.POWER_SERVICE);
                    if (pm == null)
                    {
                        // Empty result
                        RCLMainActivity.rclMainActivity.thermalHeadroom = -1.0f;
                    }
                    else
                    {
                        // Figure out thermal headroom 20 seconds into the future
                        RCLMainActivity.rclMainActivity.thermalHeadroom = pm.getThermalHeadroom(20);
                    }
                }
                else
                {
                    // Old phone from the past
                    RCLMainActivity.rclMainActivity.thermalHeadroom = -2.0f;
                }

                // Say we did it
                RCLMainActivity.get_thermal_headroom_done = true;
            }
        );

        // Wait for is to be done
        try
        {
            while ((rclMainActivity.uiThreadIsActive) && (RCLMainActivity.get_thermal_headroom_done == false))
            {
                // Wait a bit
                Thread.sleep(10);
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // Return it
        return RCLMainActivity.rclMainActivity.thermalHeadroom;
    }


    /**
     * Wi-Fi levels come back negated, from 0 down to -(numberOfBars - 1). Mobile comes back as
     * 1..numberOfBars. With neither connected, or on any exception, numberOfBars is returned
     * unchanged.
     */
    public static int get_wireless_connection_info(int numberOfBars)
    {
        int connectionInfo = numberOfBars;

        try
        {
            final ConnectivityManager connManager = (ConnectivityManager) rclMainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            boolean mobileIsConnected    = (mobile != null) && mobile.isConnectedOrConnecting();
            final NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            boolean wifiIsConnected = (wifi != null) && wifi.isConnectedOrConnecting();

            // Let's begin with he wifi
            if (wifiIsConnected == true)
            {
                final WifiManager wifiManager = (WifiManager) rclMainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                final WifiInfo info = wifiManager.getConnectionInfo();

                int rssi = info.getRssi();
                // calculateSignalLevel returns 0..numberOfBars - 1.
                int level = WifiManager.calculateSignalLevel(rssi, numberOfBars);

                // Wifi levels are reported as negative values
                connectionInfo = - level;
            }
            else if (mobileIsConnected == true)
            {
                // Example: strength 31 with 4 bars gives ceil(31 / 90 × 4) = 2. Strength 99 gives
                // ceil(4.4) = 5, clamped to 4.
                connectionInfo = Math.min((int)Math.ceil(rclMainActivity.mSignalStrength / 90.0f * numberOfBars), numberOfBars);

                // A connected mobile network always reports at least one bar, so strength 0 gives
                // 1.
                connectionInfo = Math.max(connectionInfo, 1);
            }
        }
        catch(Exception ex)
        {
            Log.w("DEBUG", "Failed to get battery status.");
        }

        return connectionInfo;
    }

    /**
     * Messages are dispatched on the calling thread; nothing happens before the surface view
     * exists.
     */
    public static void dispatch_messages()
    {
        if (RCLMainActivity.rclMainActivity.rclSurfaceView != null)
        {
            RCLMainActivity.rclMainActivity.rclSurfaceView.DispatchMessages();
        }
    }
}
