/*
 * Runs the game's native libraries inside an Android activity and connects the game to platform
 * services. Static entry points reach this activity and the GameCommon helper through static
 * fields that onCreate fills in. Most of them post their work onto the UI thread and hand it to
 * GameCommon, the billing object, the vibrator or DeviceUtils, and results reach the game through
 * GameBindingClass. Lifecycle callbacks keep GameCommon and GCAirBridge in step with resume and
 * pause, and the picture-in-picture handling adds extra resume calls. Every static entry point
 * dereferences fields that onCreate sets, so onCreate must run before any of them.
 */
package com.obdemex.pristontalem;

import android.app.PictureInPictureParams;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Rational;

import com.eldeto.rcl.RCLMainActivity;
import com.game.common.DeviceUtils;
import com.game.common.GCAirBridge;
import com.game.common.GameBindingClass;
import com.game.common.GameCommon;

public class MainActivity extends RCLMainActivity {
	/**
	 * Static handle to the live instance, assigned in onCreate and null before then; static
	 * methods use it to reach instance fields such as the vibrator, the version info and
	 * isUseGameCode.
	 */
	private static MainActivity mainActivity = null;
	/**
	 * Version values sent to the game with the device info when clientJsonCommand receives command
	 * type 1.
	 */
	private int	 				versionCode = 10175;	
	private String				versionName = "1.01.75";
	/**
	 * When this equals "Live", onCreate passes true as the live flag to both GameCommon and
	 * GCAirBridge.
	 */
	private String				buildType	= "Live";

	/**
	 * Obtained in onCreate and used only by clientVibration.
	 */
	Vibrator mVibrator = null;

	private static final String	FINISH_PURCHASE_CODE = "o6fywt";



	/**
	 * Set by onRestart when the activity restarts in picture-in-picture mode, and read and cleared
	 * by the next onPause, so it causes one extra onResume per restart.
	 */
	private boolean resumeNeededInPIPMode = false;
	/**
	 * Last state reported to onPictureInPictureModeChanged; onRestart and onStop check it
	 * alongside isInPictureInPictureMode().
	 */
	private boolean isInPIPMode = false;
	/**
	 * Stays false until the game sends command type 1; before that, picture-in-picture changes are
	 * not reported to the game.
	 */
	private boolean isUseGameCode = false;

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private static GameCommon			androidGameCommon		= null;
	/**
	 * Created by InitBilling at the end of onCreate; the shop methods and onActivityResult
	 * dereference it.
	 */
	private static GCBilling_GooglePlay billingGooglePlay = null;

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	static{
		// The static initializer loads both native libraries in this order when the class is
		// initialized, before onCreate runs.
		System.loadLibrary( "Detour_Lib_Android" );
		System.loadLibrary( "Game_Lib_Android" );
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState){
		// Both static references are assigned before super.onCreate, so anything the base class
		// triggers during its own onCreate can already reach this instance.
		rclMainActivity = this;
		mainActivity	= this;
		super.onCreate(savedInstanceState);	
		// On Android 12 and later the system enters picture-in-picture automatically through these
		// params; older versions rely on onUserLeaveHint. The ratio 1920:1200 reduces to 8:5.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S )
		{
			PictureInPictureParams params = new PictureInPictureParams.Builder().setAspectRatio( new Rational(1920, 1200) )
			.setAutoEnterEnabled( true )
			.build();

			setPictureInPictureParams( params );
		}
		androidGameCommon = new GameCommon();

		// Store tag "kr_playstore" and the live flag are passed; all remaining numeric arguments
		// are zero.
		androidGameCommon.InitGameCommon(this, "kr_playstore", buildType.equals("Live"), "0", 0, 0, 0, 0, 0);

		GCAirBridge.getInstance().setLiveMode(buildType.equals("Live"));

		// Only when GameCommon.bUsePermission is true is clientAdjustStart posted here.
		if(GameCommon.bUsePermission == true) { clientAdjustStart(); }

		mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);

		// Billing is set up last; onActivityResult and the shop entry points assume it already
		// exists.
		InitBilling();
	}


	@Override
	public void onRequestPermissionsResult( final int requestCode , final String permissions[] , final int[] grantResults )
	{
		super.onRequestPermissionsResult( requestCode, permissions, grantResults );

		// The result is handled on the UI thread. Only the notification permission request code
		// has a case; any other request code leaves the switch without action.
		rclMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				switch( requestCode )
				{
					// notification permission request
					case GameCommon.PERMISSION_REQUEST_VALUE.PERMISSION_VALUE:
					{
						// An empty grantResults array counts as a denial. Both GameCommon and the
						// game binding receive 1 for granted and -1 for denied, under the same
						// permission name.
						if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
						{
							androidGameCommon.clientPermissionsRequestUpdate( "android.permission.POST_NOTIFICATIONS", 1 );
							GameBindingClass.clientPermissionsRequestReceive( "android.permission.POST_NOTIFICATIONS", 1 );
						}
						else
						{	
							androidGameCommon.clientPermissionsRequestUpdate( "android.permission.POST_NOTIFICATIONS", -1 );
							GameBindingClass.clientPermissionsRequestReceive( "android.permission.POST_NOTIFICATIONS", -1 );
						} 
					}
					break;
				}
			}
		});
	}


	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		// On API 26 and later, a restart while in picture-in-picture mode (as reported by the
		// system or by the last mode-change callback) arms the flag for the next onPause.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ( isInPictureInPictureMode() || isInPIPMode ))
		{
			resumeNeededInPIPMode = true;
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		androidGameCommon.onResume();
		GCAirBridge.getInstance().onResume(getIntent());
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onPause(){
		super.onPause();
		androidGameCommon.onPause();
		// When the flag is set, onPause calls this activity's onResume right after pausing, which
		// reruns super.onResume and the GameCommon and GCAirBridge resume hooks. The flag is then
		// cleared so this happens only once.
		if ( resumeNeededInPIPMode ){
			onResume();
			resumeNeededInPIPMode = false;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onStop() {
		// While in picture-in-picture mode on API 26 and later, onPause runs before super.onStop
		// and may itself trigger the extra onResume described above.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ( isInPictureInPictureMode() || isInPIPMode ) ){
			onPause();
		}
		super.onStop();
	}

	@Override
	public void onDestroy(){
		
		// The base class is destroyed first, and billing is ended afterward.
		super.onDestroy();
		 EndBilling();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// called when user pressses Home 

	@Override
	public void onUserLeaveHint() {
		// Only for API 26 through 30 does leaving via Home enter picture-in-picture by hand; from
		// API 31 the auto-enter params set in onCreate apply instead.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
			enterPipMode();
		}
	}

	@Override
	public void onPictureInPictureModeChanged(boolean isInPIPMode, Configuration newConfig) {
		
		// The field shadows the parameter of the same name, so this assignment stores the new
		// state. Entering picture-in-picture calls onResume again; leaving it does not.
		this.isInPIPMode = isInPIPMode;
		if ( this.isInPIPMode ){
			onResume();
		}

		// Once the game has sent command type 1, it receives command 12 with "on" or "off" on
		// every mode change.
		if(isUseGameCode == true)
		{
			if(this.isInPIPMode == true)
			{
				GameBindingClass.clientJsonCommandReceive(12, "on");
			}
			else
			{
				GameBindingClass.clientJsonCommandReceive(12, "off");
			}
		}
	}


	private void enterPipMode(){

		// Uses the same 8:5 ratio as the auto-enter params in onCreate.
		Rational ratio = new Rational(1920, 1200);
		PictureInPictureParams pipParams = new PictureInPictureParams.Builder().setAspectRatio(ratio).build();

		// enterPictureInPictureMode can throw if the device or activity does not allow the mode;
		// the stack trace is printed and the activity stays in its current mode.
		try{      
			enterPictureInPictureMode(pipParams);
		} catch(Exception e){
			e.printStackTrace();
			//返回了不支持画中画的错误
		}
  	}


	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// GameCommon gets the result first. When it returns true, the billing check is skipped;
		// otherwise the billing object examines the same request.
		if( androidGameCommon.onActivityResult(requestCode, resultCode, data) == true )
			return;


		if( billingGooglePlay.actionBillingCheck(requestCode, resultCode, data) == true )
			return;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientPermissionsRequest( final String name )
	{
		// Like the other posted entry points, this may be called from any thread. runOnUiThread
		// runs the Runnable at once when already on the UI thread and queues it otherwise, so
		// calls from one thread keep their order.
		rclMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				androidGameCommon.clientPermissionsRequest(name);
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientPermissionsRequestGet(final String name) 
	{
		rclMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				androidGameCommon.clientPermissionsRequestGet(name);
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientSignAutoLoginCheck( final int nSignType )
	{
		rclMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				androidGameCommon.clientSignAutoLoginCheck(nSignType);
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientSignIn( final int nSignType )
	{
		rclMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				androidGameCommon.clientSignIn(nSignType);
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientSignCancel()
	{
		rclMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				androidGameCommon.clientSignCancel();
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientSignOut()
	{
		rclMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				androidGameCommon.clientSignOut();
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientSignOutProcess( final int nSignType )
	{
		rclMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				androidGameCommon.clientSignOutProcess(nSignType);
			}
		});
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientAdjustEvent(final String strValue) 
	{
		rclMainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				androidGameCommon.clientAdjustEvent(strValue);
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientAdjustEventTW(final int eventIndex, final String strKey1, final String strValue1, final String strKey2, final String strValue2, final String strKey3, final String strValue3, final String strKey4, final String strValue4, final String strReservated5 ) 
	{
		rclMainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			}
		});
		
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientAdjustStart() 
	{
		rclMainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			}
		});
		
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientAdjustStop() 
	{
		rclMainActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				androidGameCommon.clientAdjustStop();
			}
		});
		
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientAdjustEvent_Cash(final String strValue, final String orderID, final String currencyID)	
	{
		rclMainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// An empty string fills the first parameter, and the value, order ID and currency
				// follow in that order.
				androidGameCommon.clientAdjustEvent_Cash("", strValue, orderID, currencyID);
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientEfunAccountLogin(final String value)	
	{
		rclMainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientEfunHeroLoginData(final int flag, final String productID, final String roverList, final String serverId, final String roleId, final String roleName , final String levelId )
	{
		rclMainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientEfunHeroLoginOut(final String value, final String value2, final String value3, final String value4, final  String value5, final String value6 )	
	{
		rclMainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			}
		});
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientEfunSDKContents(final int stageNum, final String value, final String value2, final String value3, final String levelId, final String levelName, final String levelNum)	
	{
		rclMainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientEfunLanguage( final int languageType )	
	{
		rclMainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientShopListUpdate( final String productID )
	{
		// Fills the product list one ID per call. The list is meant to be bracketed by
		// clientShopListUpdateStart and clientShopListUpdateEnd, and queued posts preserve that
		// order.
		rclMainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				billingGooglePlay.AddBillingProductID( productID );
			}
		});	
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientShopListUpdateStart()
	{
		rclMainActivity.runOnUiThread(new Runnable() {
		
			@Override
			public void run() {
				// Begins a product-list update; the IDs added afterward belong to this batch.
				billingGooglePlay.AddBillingProductIDStart();
			}
		});	
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientShopListUpdateEnd()
	{
		rclMainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Closes the batch that clientShopListUpdateStart opened.
				billingGooglePlay.AddBillingProductIDEnd();
			}
		});	
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientShopBuy( final String productID, final String payloadString )
	{
		rclMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The purchase is first reported to GameCommon and then started in billing with
				// the same product ID and payload.
				androidGameCommon.clientShopBuy(productID, payloadString);
				billingGooglePlay.UseBilling(productID, payloadString);
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientShopBuy_Efun(final String configJson, final String productID, final String productName, final String price, final String notifyURL, final String extension, final String signature, final String language, final String currency, final String rate)	
	{
		rclMainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientShopBuyEFunCheck(final String value, final String productID, final String value2, final String value3, final String value4)	
	{
		rclMainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientShopConsume( final String productID, final String token )
	{
		rclMainActivity.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				// Consumes a purchase identified by both the product ID and the token the game
				// supplies.
				billingGooglePlay.UseBillingConsume_Token(productID, token);
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientVibration(long vibtime)
	{
		rclMainActivity.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				// Vibrator.vibrate(long) takes a duration in milliseconds; for example, 200 gives
				// a 200 ms pulse.
				mainActivity.mVibrator.vibrate(vibtime);
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientJsonCommand( final int nCommandKeyType , final String strKeyJson )
	{
		rclMainActivity.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				// Command type 1 marks the game side as ready and sends build type, version code,
				// version name and the boot resources version, with an empty final string. Every
				// command, type 1 included, is then passed on to GameCommon.
				if(1 == nCommandKeyType)
				{
					mainActivity.isUseGameCode = true;
					GameBindingClass.clientDeviceInfoReceive( mainActivity.buildType, mainActivity.versionCode, mainActivity.versionName, BootActivity.bootResourcesVersion, "" );
				}
				androidGameCommon.clientJsonCommand	( nCommandKeyType , strKeyJson );
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	 
	public void InitBilling()
	{
		// Each call replaces the static billing object; the static shop methods use whichever
		// instance was created last.
		billingGooglePlay = new GCBilling_GooglePlay();

		billingGooglePlay.InitBilling( this );
	}

	public void EndBilling()
	{
		// Called from onDestroy after super.onDestroy.
		billingGooglePlay.EndBilling();
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static int clientCheckBatteryCharging()
	{
		// Unlike the posted methods, this and the next two queries run synchronously on the
		// caller's thread and return their value directly.
		return DeviceUtils.isBatteryCharging( mainActivity );
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static int getNetworkStateInfo( final int networkType )
	{
		return DeviceUtils.getNetworkStateInfo( networkType );
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static boolean clientCheckInstallStorage(long totalsize )
	{
		// The required size is passed through unchanged to DeviceUtils, which decides whether
		// enough storage is free.
		return DeviceUtils.checkInstallStorage(totalsize);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static void clientSetLocalPush(final long time, final String message){
		// Lambda form of the same post-to-UI-thread pattern used above.
		rclMainActivity.runOnUiThread(()->{
			androidGameCommon.clientSetLocalPush(time, message);
		});
	}

	/**
	 * Like clientSetLocalPush, but it also carries a title; the time and message are forwarded
	 * unchanged.
	 */
	public static void clientAddLocalPush(final long time, final String title, final String message){
		rclMainActivity.runOnUiThread(()->{
			androidGameCommon.clientAddLocalPush(time, title, message);
		});
	}

	/**
	 * Overloaded: this form takes no argument, while the next one passes a message string to
	 * GameCommon.
	 */
	public static void clientRemoveLocalPush(){
		rclMainActivity.runOnUiThread(()->{
			androidGameCommon.clientRemoveLocalPush();
		});
	}
	public static void clientRemoveLocalPush(final String msg){
		rclMainActivity.runOnUiThread(()->{
			androidGameCommon.clientRemoveLocalPush(msg);
		});
	}
	/**
	 * Posts removal of all scheduled local pushes to GameCommon.
	 */
	public static void clientRemoveAllLocalPush(){
		rclMainActivity.runOnUiThread(()->{
			androidGameCommon.clientRemoveAllLocalPush();
		});
	}
}
