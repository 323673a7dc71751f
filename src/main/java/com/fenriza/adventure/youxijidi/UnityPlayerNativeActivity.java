/*
 * Connects a Unity game running inside a NativeActivity to Android services, an analytics SDK and
 * a carrier billing SDK. onCreate sets up the window, analytics, the Unity player view and
 * billing, and the lifecycle overrides pass each event on to both analytics and the player. The
 * public methods are called by name from the game to report events, read device and package data,
 * buy items and exit. PurchaseItem stores the product ID in ClientPayID, and billingCallBack later
 * reads it and sends the result back to the game through UnityCall.
 */
package com.fenriza.adventure.youxijidi;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.cmgame.billing.api.GameInterface;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityPlayerNativeActivity extends NativeActivity {
	
    /**
     * Created in onCreate; every lifecycle override and input hook after it forwards to this
     * player.
     */
    protected UnityPlayer mUnityPlayer; 
	/**
	 * Holds null until SetUserID runs, so StartGame should be called after it.
	 */
	private String userID;
	/**
	 * Set to this activity in onCreate; methods that use it will fail if called before onCreate.
	 */
	private Context context;
	/**
	 * Assigned only inside PhoneNumber.
	 */
	TelephonyManager m_Tel_Mgr;
	
	public String TAG = "com.MI.Pangtasy";
	/// 当前购买的计费点
	private String ClientPayID; 
	
	// 通道ID定义
	private interface PayChannels {
		/**
		 * Of these channel codes, UMPayReport uses only ZHI_FU_BAO.
		 */
		public final int APPSTORE = 1;
		public final int ZHI_FU_BAO = 2;
		public final int WANG_YIN = 3;
		public final int YI_DONG = 5;
		public final int LIAN_TONG = 6;
		public final int DIAN_XIN = 7;
		public final int PAYPAL = 8;
		
		public final int WANDOUJIA = 21;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// Window features must be requested before content is added, so this comes ahead of
    	// super.onCreate.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        context = this;
        
        UMGameAgent.init(this);
        
        UMGameAgent.setPlayerLevel(1);

        // Releases the window surface from NativeActivity's own handling so the Unity view set
        // below draws instead.
        getWindow().takeSurface(null);
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        getWindow().setFormat(PixelFormat.RGB_565);

        mUnityPlayer = new UnityPlayer(this);
        // Player settings default to hiding the status bar when the key is absent.
        if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        			WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Defaults to 1 when the setting is missing; with trueColor8888 false the player matches
        // the RGB_565 window format set above.
        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        boolean trueColor8888 = false;
        mUnityPlayer.init(glesMode, trueColor8888);

        View playerView = mUnityPlayer.getView();
        setContentView(playerView);
        playerView.requestFocus();
        
        GameInterface.initializeApp(this);
    }
	
    public void SetUserID(String id)
    {
    	userID = id;
    }
    
    ///< umeng 交易上报 ----------------------------------------------
    ///< 支付货币, 充值金额, 支付方式
    public void UMPayReport(String inPayInfo)
    {
		// Expects two dash-separated numbers, e.g. "6-60" gives pay(6.0, 60.0, 2); fewer parts or
		// non-numeric text throws.
		String str[] = inPayInfo.split("-");
		UMGameAgent.pay(Double.parseDouble(str[0]), Double.parseDouble(str[1]), PayChannels.ZHI_FU_BAO);
    }
    
    ///< umeng 统计上报 ------------------------------
    public void UMEventReport(String eventID)
    {
    	Log.d(TAG,"UMEventReport Call Success! EventID: " + eventID);		
        // Each call starts a new thread for its upload, so the caller does not wait for it.
        Thread uploadData = new Thread()
        {
            public void run() 
            {
                MobclickAgent.onEvent(context, eventID);
            }
        };
 
        uploadData.start();
    }

    public void StartGame()
    {
        UMGameAgent.onProfileSignIn(userID);
    }
    
    /*
     * 获取手机设备信息  
     */
    public String GetIMEI()
    {
        String deviceID = "";
        // Returns an empty string only when both checks say tablet: an extra-large screen at a
        // listed density and no phone radio.
        if (isTabletDevice(context) && isTablet(context))
            deviceID = "";
        else
        {
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            deviceID = tm.getDeviceId(); 
        }
        return deviceID;
    }
    
    ///< mac address get ......................................................
    public String GetMacAddress(){
        WifiManager mng = (WifiManager)getSystemService(WIFI_SERVICE);
        WifiInfo info = mng.getConnectionInfo();
        return info.getMacAddress();
    }
       
    public static boolean isTablet(Context context) {  
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
        return manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;  
    }  
    
    public static boolean isTabletDevice(Context activityContext) {
        // Verifies if the Generalized Size of the device is XLARGE to be
        // considered a Tablet
        boolean xlarge = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

        // If XLarge, checks if the Generalized Density is at least MDPI
        // (160dpi)
        if (xlarge) {
            DisplayMetrics metrics = new DisplayMetrics();
            // The cast throws if the context is not an Activity.
            Activity activity = (Activity) activityContext;
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // MDPI=160, DEFAULT=160, DENSITY_HIGH=240, DENSITY_XHIGH=320
            if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
                    || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
                    || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {

                // Yes, this is a tablet!
                return true;
            }
        }
        return false;
    }
    
    @Override protected void onDestroy ()
    {    	
    	// Signs the profile out before the player quits and the activity is torn down.
    	UMGameAgent.onProfileSignOff();
        mUnityPlayer.quit(); 
        super.onDestroy();
    }

    @Override protected void onPause()
    {
        // Analytics pauses before the framework, and the player pauses last.
        UMGameAgent.onPause(context);
    	
    	super.onPause();
        mUnityPlayer.pause();
    }

    @Override protected void onResume()
    {
        UMGameAgent.onResume(context);
        
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only ACTION_MULTIPLE events go to the player; all other key events take the default
        // dispatch path.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.onKeyMultiple(event.getKeyCode(), event.getRepeatCount(), event);

        return super.dispatchKeyEvent(event);
    }
    
    public String GetVersion()
    {
    	String version = "";
        PackageManager packageManager = context.getPackageManager();
        try {
			PackageInfo infor = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA); //PackageManager.GET_META_DATA是代表其中能要一些附加的信息
            version = infor.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// On a missing package the result stays "", so callers get an empty string, not an
			// exception.
			return version;
		}

		return version;
    }
    
    public String PhoneNumber() {
        String local;
        String userid = "";
        
        m_Tel_Mgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if ((local = m_Tel_Mgr.getLine1Number()) != null && (local.length() > 0)) 
        {
            // Keeps the text from the first "10" on and adds a leading "0", e.g. "ab10cd" gives
            // "010cd"; if "10" is absent or at index 0 the result is "".
            int index = local.indexOf("10");
            if (index > 0) {
                local = local.substring(index, local.length());
                local = "0" + local;
                userid += local;
            }
        }
        return userid;
    }
    
    // 获取Android包名
    public String GetPackegeName()
    {
    	String name = getPackageName();
    	Log.d(TAG,"GetPackegeName");
    	return name;
    }
    
    public void UnityCall(String FunctionName, String data)
    {
		 // Messages go to the Unity object named "AndroidDevice", which must exist in the scene to
		 // receive them.
		 UnityPlayer.UnitySendMessage("AndroidDevice", FunctionName, data);
    }
    
	public void PurchaseItem(final String PurchaseItem) {
		// 支付
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Saved so billingCallBack can name the product in its success message; a second
				// purchase started before the first returns overwrites it.
				ClientPayID = PurchaseItem;
				// Removes every "P", e.g. "P013" gives billing index "013".
				String BillingIndex = PurchaseItem.replace("P", "");

				Log.d(TAG,"///<AndGame> PurchaseItem ::" + PurchaseItem + " ;BillingIndex: " + BillingIndex);

				// These three indices call doBilling with false as the third argument, and all
				// others pass true.
				if(BillingIndex.equals("001") || BillingIndex.equals("002") || BillingIndex.equals("013")) {

					GameInterface.doBilling(context, true, false, BillingIndex, "", billingCallBack);			
				} else {

					GameInterface.doBilling(context, true, true, BillingIndex, "", billingCallBack);			
				}
			}
		});
    }
	
	// 支付计费回调
	GameInterface.IPayCallback billingCallBack = new GameInterface.IPayCallback() {
	
	@Override
	public void onResult(int resultCode, String billingIndex, Object obj) {

		String result = null;

		// Code 1 counts as success unless obj reads "10", which is reported as "TimeOut"; any
		// other code is reported as failure with the code in the text.
		switch (resultCode) {
			case 1:

				if("10".equals(obj.toString())) {
					result = "TimeOut";
					UnityCall("OnPurchaseFailure", result);
				} else {
					JSONObject jMsg = new JSONObject();
					try {
						// Builds {"productId": ClientPayID}, the ID as the game passed it, "P"
						// included.
						jMsg.put("productId", ClientPayID);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					UnityCall("OnPurchaseSuccess", jMsg.toString());
				}
				break;

			default:
				result = "BillingResult: " + resultCode;
			
				UnityCall("OnPurchaseFailure", result);
				break;
		}

	}						
	};	
	
	public void MoreGame() {
		GameInterface.viewMoreGames(context);
	}	
	
	public void SDKExitGame() {
		
		// Exit runs through the billing SDK's own confirm step and does nothing when the user
		// cancels.
		GameInterface.exit(UnityPlayerNativeActivity.this, new GameInterface.GameExitCallback() {

			@Override
			public void onConfirmExit() {
				// "确认"按钮被按下后回调
				finish();
				// Ends the whole process right after finish, so onDestroy may not get to run.
				System.exit(0);
			}

			@Override
			public void onCancelExit() {
				// "取消"按钮被按下后回调
			}
		});
	}	
	
	public void ExitGame() {
		// Another entry name for the game; it does the same as SDKExitGame.
		SDKExitGame();
	}
	public int GetSoundState() {
		// Maps the SDK's music flag to 1 or 0 for the game.
		if(GameInterface.isMusicEnabled()) {
			return 1;
		}
			
		return 0;
	}
	
	public int GetMoreGameState() {
		// Always 1, whatever the SDK state.
		return 1;
	}
	
}
