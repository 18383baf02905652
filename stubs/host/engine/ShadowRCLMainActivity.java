/*
 * Engine stand-in (see NativeEngine): the engine, swappy and input handlers of RCLMainActivity.
 * cppSwappyInitialize marks swappy initialized, so that cppSwappyIsInitialized then answers true.
 */
package engine;

import android.view.Surface;

import com.eldeto.rcl.RCLMainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric runs these methods in place of the native ones of RCLMainActivity, for instance and
 * static methods alike. Each method that returns nothing only records its name and arguments
 * through NativeEngine.call. A Surface argument is recorded as its String.valueOf text.
 */
@Implements(value = RCLMainActivity.class, isInAndroidSdk = false)
public class ShadowRCLMainActivity extends ShadowActivity {

    private boolean swappyInitialized = false;

    @Implementation
    protected void cppSwappyInit() {
        NativeEngine.call("cppSwappyInit");
    }

    @Implementation
    protected void cppSwappySetSurface(Surface surface, int width, int height) {
        NativeEngine.call("cppSwappySetSurface", surface, width, height);
    }

    @Implementation
    protected void cppSwappyStart() {
        NativeEngine.call("cppSwappyStart");
    }

    @Implementation
    protected void cppSwappyRequestDraw() {
        NativeEngine.call("cppSwappyRequestDraw");
    }

    @Implementation
    protected void cppSwappyInitialize() {
        NativeEngine.call("cppSwappyInitialize");
        swappyInitialized = true;
    }

    /**
     * This is the only method here that answers the app. Robolectric makes one shadow per
     * activity, so the flag is kept per activity and starts false for each new one. Nothing here
     * sets it back to false: cppSwappyFinalize and cppSwappyStop only record their call.
     */
    @Implementation
    protected boolean cppSwappyIsInitialized() {
        return swappyInitialized;
    }

    @Implementation
    protected void cppSwappyResetSurface() {
        NativeEngine.call("cppSwappyResetSurface");
    }

    @Implementation
    protected void cppSwappyResize(int width, int height) {
        NativeEngine.call("cppSwappyResize", width, height);
    }

    @Implementation
    protected void cppSwappyStop() {
        NativeEngine.call("cppSwappyStop");
    }

    @Implementation
    protected void cppSwappyFinalize() {
        NativeEngine.call("cppSwappyFinalize");
    }

    @Implementation
    protected static void cppAddExtraAssetsFolder(String name, String progressCallbackArgument) {
        NativeEngine.call("cppAddExtraAssetsFolder", name, progressCallbackArgument);
    }

    @Implementation
    protected static void cppSetExtraAssetsDeliveryProgress(String name, float totalProgress, boolean isFinished, boolean isFailed, boolean isPaused, boolean isCancelled) {
        NativeEngine.call("cppSetExtraAssetsDeliveryProgress", name, totalProgress, isFinished, isFailed, isPaused, isCancelled);
    }

    @Implementation
    protected static void cppSetDataFolder(String dataFolder, String cacheFolder, String nativeLibraryFolder, String packageName) {
        NativeEngine.call("cppSetDataFolder", dataFolder, cacheFolder, nativeLibraryFolder, packageName);
    }

    @Implementation
    protected static void cppHandleScreenResized(int width, int height) {
        NativeEngine.call("cppHandleScreenResized", width, height);
    }

    @Implementation
    protected static void cppHandleDeviceRotated(int degrees) {
        NativeEngine.call("cppHandleDeviceRotated", degrees);
    }

    @Implementation
    protected static void cppHandleAppStarted() {
        NativeEngine.call("cppHandleAppStarted");
    }

    @Implementation
    protected static void cppHandleAppResumed() {
        NativeEngine.call("cppHandleAppResumed");
    }

    @Implementation
    protected static void cppHandleAppPaused() {
        NativeEngine.call("cppHandleAppPaused");
    }

    @Implementation
    protected static void cppHandleAppStopped() {
        NativeEngine.call("cppHandleAppStopped");
    }

    @Implementation
    protected static void cppHandleAppDestroyed() {
        NativeEngine.call("cppHandleAppDestroyed");
    }

    @Implementation
    protected static void cppHandleDeviceButton(int deviceButton, double ms) {
        NativeEngine.call("cppHandleDeviceButton", deviceButton, ms);
    }

    @Implementation
    protected static void cppHandleText(String text, boolean isComposing, double ms) {
        NativeEngine.call("cppHandleText", text, isComposing, ms);
    }

    @Implementation
    protected static void cppHandleSelectText(int start, int length) {
        NativeEngine.call("cppHandleSelectText", start, length);
    }

    @Implementation
    protected static void cppHandleComposingRegionChanged(int start, int length) {
        NativeEngine.call("cppHandleComposingRegionChanged", start, length);
    }

    @Implementation
    protected static void cppHandleFinishComposing() {
        NativeEngine.call("cppHandleFinishComposing");
    }

    @Implementation
    protected static void cppHandleKey(int key, boolean isPressed, int repeatCount, double ms, boolean isHighSurrogate) {
        NativeEngine.call("cppHandleKey", key, isPressed, repeatCount, ms, isHighSurrogate);
    }

    @Implementation
    protected static void cppHandleTouchBegin(float x, float y, double ms, long pointerId) {
        NativeEngine.call("cppHandleTouchBegin", x, y, ms, pointerId);
    }

    @Implementation
    protected static void cppHandleTouchMove(float x, float y, double ms, long pointerId) {
        NativeEngine.call("cppHandleTouchMove", x, y, ms, pointerId);
    }

    @Implementation
    protected static void cppHandleTouchEnd(float x, float y, double ms, long pointerId) {
        NativeEngine.call("cppHandleTouchEnd", x, y, ms, pointerId);
    }

    @Implementation
    protected static void cppHandleTouchCancel(double ms) {
        NativeEngine.call("cppHandleTouchCancel", ms);
    }

    @Implementation
    protected static void cppHandleCutoutSizeChanged(int leftCutoutSize, int rightCutoutSize) {
        NativeEngine.call("cppHandleCutoutSizeChanged", leftCutoutSize, rightCutoutSize);
    }

    @Implementation
    protected static void cppHandleSoftwareKeyboardAppear(int left, int top, int width, int height) {
        NativeEngine.call("cppHandleSoftwareKeyboardAppear", left, top, width, height);
    }

    @Implementation
    protected static void cppHandleSoftwareKeyboardResize(int leftNew, int topNew, int widthNew, int heightNew,
                                                          int leftOld, int topOld, int widthOld, int heightOld) {
        NativeEngine.call("cppHandleSoftwareKeyboardResize", leftNew, topNew, widthNew, heightNew, leftOld, topOld, widthOld, heightOld);
    }

    @Implementation
    protected static void cppHandleSoftwareKeyboardDisappear() {
        NativeEngine.call("cppHandleSoftwareKeyboardDisappear");
    }
}
