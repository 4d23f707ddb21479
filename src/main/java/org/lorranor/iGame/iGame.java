/*
 * Runs the game's main Android activity on top of the Cocos2d-x base activity and offers static
 * helpers for device identifiers, package and version info, the screen wake lock, network checks,
 * dialogs, URL and video launching, and folder deletion. onCreate stores the running instance in
 * the static field me, which many helpers dereference, so they need onCreate to have run first.
 * onCreate also computes an MD5 device ID once and caches it for getMD5DeviceId. Download state is
 * kept in static fields that update writes and the getters read.
 */
package org.lorranor.iGame;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.falmingo.userSystem.JNI.UserSystemPurchaseUtil;
import com.iapppay.sdk.main.IAppPay;
import com.reyun.sdk.ReYunTrack;

import java.io.File;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;
import org.lorranor.VideoPlay.VideoPlayActivity;

public class iGame extends Cocos2dxActivity{

	//Fields
	private static iGame me = null;
	/**
	 * Shared by every keepScreenOn call; it stays null until the first call and goes back to null
	 * after a release.
	 */
	private static WakeLock wakeLock = null;
	/**
	 * Uppercase hex MD5 ID filled once in onCreate. It is "" before that and "0" if computing it
	 * failed.
	 */
	private static String m_szUniqueMD5ID="";
	/**
	 * Set to true by update and readable through isDownload. This file does not reset it except
	 * through setDownload.
	 */
	private static boolean isDownload = false;
	private static String strDownloadUrl = "";
	boolean isActive = true;
	
	//static block
	static{
		// Runs at class initialization, so the native library is loaded before onCreate or any
		// static helper executes.
		System.loadLibrary("game");
	}
	

	//Override Methods
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be assigned before getCombinedDeviceID, because its helpers call methods on me.
		// With me still null they would fall into their catch blocks and return "0".
		me = this;
		
		m_szUniqueMD5ID = getCombinedDeviceID();
		System.out.println("onCreate");
		// 设置回调
		UserSystemPurchaseUtil.init(this);
		//横屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		// 传入应用上下文和应用ID
		IAppPay.init(this, 6, "YOUR_IAPPPAY_APP_ID");
		
		//热云渠道号
		String channel = null;
		// A null channel is passed on as is.
		ReYunTrack.initWithKeyAndChannelId(getApplicationContext(), "YOUR_REYUN_APP_KEY", channel);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showTips();
			// The back key is handled here, so the dialog decides whether the game ends.
			return true;
		}
		// Every other key is passed on to the superclass.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The tracking SDK is shut down only after the superclass has finished its own teardown.
		ReYunTrack.exitSdk();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	public static void extenInter(String type, String ext) {
		Log.e("ldt_motu", "extenInter");			
		Log.e("ldt_motu", "type:" + type);
		Log.e("ldt_motu", "ext" + ext);
		if (type.equals("purchase")) {
			
		}
		else if (type.equals("register")) {			
		}
		else if (type.equals("createRole")) {
			// If ext is not valid JSON or has no roleId, getString throws, the trace is printed,
			// and the tracker receives an empty string.
			String roleId = "";
			try {
				JSONObject json = new JSONObject(ext);
				roleId = json.getString("roleId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ReYunTrack.setRegisterWithAccountID(roleId);
		}
		else if (type.equals("rename")){
		}
		else if (type.equals("roleLogin")){
			
			//角色ID
			String roleId = "";
			// Parsed the same way as createRole. A missing or unparsable roleId reports an empty
			// string as the login.
			try {
				JSONObject json = new JSONObject(ext);
				roleId = json.getString("roleId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ReYunTrack.setLoginSuccessBusiness(roleId);
		}
	}
	
	public void closeKeyBoard(){
		InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		// The keyboard is hidden only while an input method is active, using the decor view's
		// window token.
		if(imm.isActive()){ 
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} 
	}
	public static boolean  isTablet() {  
		// The screen-size bits are masked out and compared to LARGE (3). LARGE and XLARGE (4)
		// count as tablets, while NORMAL (2) or SMALL (1) give false.
		return (getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)  
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;  
	}  
	
	
	public static int getActivityInfo(String sKey)
	{
		int nRet = 0;
        try {
            ApplicationInfo appInfo = me.getPackageManager()
                    .getApplicationInfo(me.getPackageName(),
                            PackageManager.GET_META_DATA);
            // getInt returns 0 for a missing key. A manifest with no meta-data leaves metaData
            // null, and the resulting exception is caught, so the result is again 0.
            nRet = appInfo.metaData.getInt(sKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return nRet;
	}
	
	/**
	 * 返回按钮退出
	 */
    private void showTips() {  
        // The dialog is built on this activity. Confirming ends the whole process, and cancelling
        // only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);  
        builder.setMessage("确定离开游戏吗？");  
        builder.setTitle("乱斗堂");  
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
            @Override  
            public void onClick(DialogInterface dialog, int which) {  
                dialog.dismiss();  
                terminateProcess();
            }  
        });  
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
            @Override  
            public void onClick(DialogInterface dialog, int which) {  
                dialog.dismiss();  
            }  
        });  
        builder.create().show();  
    } 
	
	public static void terminateProcess()
	{
		// Audio is stopped first, then the activity is finished, and then the process is killed,
		// which ends execution right there.
		Cocos2dxHelper.stopAllEffects();
		Cocos2dxHelper.stopBackgroundMusic();
		((iGame) iGame.getContext()).finish();
    	android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * 0.使用系统浏览器打开指定URL
	 * 
	 */
	public static void openURL(String url){
		try{
			// A failure such as no app being able to handle the URL is logged and otherwise
			// ignored.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			me.startActivity(i);
		}catch(Exception e){
			Log.e("openURL", "Exception", e);
		}
	}
	/**
	 * 1.IMEI
	 * 
	 */
	public static String getIMEI(){
		String szImei = "";
		try {
			TelephonyManager TelephonyMgr = (TelephonyManager) me.getSystemService(TELEPHONY_SERVICE);
			// getDeviceId can return null. That null then reaches getCombinedDeviceID, where
			// string concatenation turns it into the text "null".
			szImei = TelephonyMgr.getDeviceId();
			System.out.println("szImei = " + szImei);
		} 
		catch ( Exception e ) {
			System.out.println("error at getIMEI");
			szImei = "0";
		}

		return szImei;
	}
	/**
	 * 2.由设备构建信息生成的短ID
	 * 
	 */
	public static String getUniqueID(){
		String m_szDevIDShort = "";
		try {
			// Each Build field contributes the last digit of its length, appended as text after
			// "35", which gives 15 digits. For example, a BRAND of length 6 adds "6" and a MODEL
			// of length 12 adds "2". A null field throws, and the result becomes "0".
			m_szDevIDShort = "35" + 
					Build.BOARD.length()%10
					+ Build.BRAND.length()%10
					+ Build.CPU_ABI.length()%10
					+ Build.DEVICE.length()%10
					+ Build.DISPLAY.length()%10
					+ Build.HOST.length()%10
					+ Build.ID.length()%10
					+ Build.MANUFACTURER.length()%10
					+ Build.MODEL.length()%10
					+ Build.PRODUCT.length()%10 
					+ Build.TAGS.length()%10
					+ Build.TYPE.length()%10
					+ Build.USER.length()%10;
			System.out.println("m_szDevIDShort = " + m_szDevIDShort);
			
		}
		catch ( Exception e ) {
			System.out.println("error at getUniqueID");
			m_szDevIDShort = "0";
		}		
		return m_szDevIDShort;
	}
	public static String getAndroidID(){
		String m_szAndroidID = "";
		try{
			m_szAndroidID = Secure.getString(me.getContentResolver(), Secure.ANDROID_ID);
			System.out.println("m_szAndroidID = " + m_szAndroidID);
		}
		catch ( Exception e ) {
			System.out.println("error at getAndroidID");
			m_szAndroidID = "0";
		}		
		return m_szAndroidID;
	}
	public static String getWLanMacAddress(){
		String m_szWLANMAC = "";
		try{
			WifiManager wm = (WifiManager) me.getSystemService(Context.WIFI_SERVICE);
			m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
			System.out.println("wlan mac address = " + m_szWLANMAC);

		}
		catch (Exception e ) {
			System.out.println("error at getWLanMacAddress");
			m_szWLANMAC = "0";
		}		
		return m_szWLANMAC;	
	}	 	

	public static String getBTMacAddress(){
		String m_szBTMAC = "";
		try{
			// getDefaultAdapter returns null on devices without Bluetooth. The resulting
			// NullPointerException is caught, and the result is "0".
			m_szBTMAC = BluetoothAdapter.getDefaultAdapter().getAddress();  
			System.out.println("m_szBTMAC = " + m_szBTMAC);
		}
		catch (Exception e ) {
			System.out.println("error at getBTMacAddress");
			m_szBTMAC = "0";
		}
		return m_szBTMAC;
	}	 	

	public static String getCombinedDeviceID(){
		String m_szUniqueID = "";
		try{
			String m_szImei = getIMEI(); // Requires READ_PHONE_STATE  
			String m_szDevIDShort = getUniqueID();
			String m_szAndroidID = getAndroidID(); 
			String m_szWLANMAC = getWLanMacAddress(); 
			String m_szBTMAC = getBTMacAddress(); 
			// The parts are joined in a fixed order with no separator, so the same device always
			// yields the same input to the hash. Any null part appears as "null".
			String m_szLongID = m_szImei + m_szDevIDShort + m_szAndroidID+ m_szWLANMAC + m_szBTMAC;  
			// compute md5   
			MessageDigest m = null;   
			try {   
				m = MessageDigest.getInstance("MD5");   
			} catch (NoSuchAlgorithmException e) {   
				e.printStackTrace();   
			}    
			m.update(m_szLongID.getBytes(),0,m_szLongID.length());   
			// get md5 bytes   
			byte p_md5Data[] = m.digest();   
			// create a hex string   
			String m_szUniqueID1 = new String();   
			for (int i=0;i<p_md5Data.length;i++) {   
				// The mask maps signed bytes to 0..255, and values up to 15 get a leading zero.
				// For example, byte -1 becomes 255, which gives "ff", and byte 10 gives "0a".
				// Sixteen bytes produce 32 hex characters, which are uppercased below.
				int b =  (0xFF & p_md5Data[i]);    
				// if it is a single digit, make sure it have 0 in front (proper padding)   
				if (b <= 0xF){
					m_szUniqueID1+="0";   
				}
				// add number to string   
				m_szUniqueID1+=Integer.toHexString(b);   
			}   // hex string to uppercase   
			m_szUniqueID = m_szUniqueID1.toUpperCase();   
			System.out.println("m_szUniqueID = " + m_szUniqueID);
		} 
		catch ( Exception e ) {
			System.out.println("error at getCombinedDeviceID");
			// Any exception in the steps above collapses the ID to "0".
			m_szUniqueID = "0";
		}			

		return m_szUniqueID;
	}	 	
	/**
	 * 获取设备id
	 * 
	 */
	public static String getDeviceId_2()
	{
		String ret = "";
		try
		{
			TelephonyManager tm = (TelephonyManager) me.getSystemService(TELEPHONY_SERVICE);
			ret = tm.getDeviceId();
			
			// The fallback chain is IMEI, then the Android ID, then "". If an exception occurs
			// before any assignment, "" is returned.
			if (null == ret)
			{
				ret = Secure.getString(me.getContentResolver(), Secure.ANDROID_ID);
			}
			if (null == ret)
			{
				ret = "";
			}
			System.out.println("getDeviceId = " +  ret);
		}
		catch(Exception e)
		{
			Log.e("getDeviceId", "Exception", e);
		}
		return ret;
	}
	
	/**
	 * 获取物理地址
	 * 
	 */
	public static String getMacAddress()
	{
		String ret = "";
		try
		{
			WifiManager wm = (WifiManager) me.getSystemService(Context.WIFI_SERVICE);
			ret = wm.getConnectionInfo().getMacAddress();
			// The Wi-Fi MAC is tried first, then the Bluetooth MAC. getBTMacAddress returns "0"
			// rather than null when it throws, so the all-zero address is used only when the
			// adapter itself reports null.
			if (null == ret)
			{
				ret = getBTMacAddress();
			}
			if (null == ret)
			{
				ret = "00:00:00:00:00:00";
			}
		}
		catch(Exception e)
		{
			Log.e("getMacAddress", "Exception", e);
		}
		return ret;
	}
	
	public static String getMD5DeviceId(){
		// Returns the value cached in onCreate without recomputing it.
		return m_szUniqueMD5ID;
	}
	
	/**
	 * 获取包名
	 * */
	public static String getBundleIdentifier(){
		return me.getPackageName();
	}
	
	/**
	 * 获取版本名
	 * 
	 */
	public static String getVersionName(){
		// "1.0" is returned if the package lookup fails.
		String versionName = "1.0";
		try{
			PackageManager pm = me.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(me.getPackageName(), 0);
			versionName = pi.versionName;
		}
		catch(Exception e){
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}
	
	public static int getVersionCode(){
		// 1 is returned if the package lookup fails.
		int iVerCode = 1;
		try{
			PackageManager pm = me.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(me.getPackageName(), 0);
			iVerCode = pi.versionCode;
		}
		catch(Exception e){
			Log.e("VersionInfo", "Exception", e);
		}
		return iVerCode;
	}
	
	public static void keepScreenOn(boolean on){
		System.out.println("on =" + on);
		// The lock is created lazily and not reference-counted, so one release undoes any number of
		// acquires. Releasing it sets it to null, so the next call builds a fresh one.
		if (wakeLock == null){
			wakeLock = ((PowerManager)me.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "iGame");
			wakeLock.setReferenceCounted(false);
		}
		if (wakeLock != null) {
			if (on) {
				System.out.println("on");
				// Acquired without a timeout, so the screen stays on until keepScreenOn(false)
				// releases the lock.
				wakeLock.acquire();
			}
			else {
				// Releasing only when the lock is held keeps an off call without a prior on call
				// from throwing.
				if (wakeLock.isHeld()){
					System.out.println("off");
					wakeLock.release();
					wakeLock = null;
				}
			}
		}
	}
	
	public static void update(String sUrl)
	{
		// The activity launch is requested before the URL and flag are stored. Readers get them
		// through getDownloadUrl and isDownload.
		Intent intent = new Intent(me, DownloadActivity.class);
		me.startActivity(intent);
		
		strDownloadUrl = sUrl;
		setDownload(true);
	}
	public static void showNotification()
	{
		try
		{
		    // The status bar service is fetched by its string name, and the object it returns is
		    // used only through reflection.
		    Object service = me.getSystemService("statusbar");    
		    if ( service != null ) 
		    {    
		         // The method is looked up by reflection, as expandNotificationsPanel since API 17.
		         // If it is absent or the call fails, the exception is swallowed and nothing happens.
		         Method expand = service.getClass().getMethod( "expandNotificationsPanel" );    
		         expand.invoke( service );    
		    }
		} 
		catch (Exception e) 
		{
		}
	}

	public static boolean isDownload() {
		return isDownload;
	}

	public static void setDownload(boolean isDownload) {
		iGame.isDownload = isDownload;
	}
	
	public static String getDownloadUrl() {
		return strDownloadUrl;
	}
	
	public static void exitGame() {
		terminateProcess();
	}
	
	public static void showNetWorkTips() {
        // The dialog is built on the instance in me, so it needs onCreate to have run and a thread
        // that can show dialogs.
        AlertDialog.Builder builder = new AlertDialog.Builder(me);  
        builder.setMessage("检查网络链接");  
        builder.setTitle("点击确定重新连接");  
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {  
            @Override  
            public void onClick(DialogInterface dialog, int which) {  
                dialog.dismiss();  
                // Confirming runs a connectivity check whose boolean result is not used here, so
                // its visible effect is only the printed status.
                isConnectNetwork();
            }  
        });  
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
            @Override  
            public void onClick(DialogInterface dialog, int which) {  
                dialog.dismiss();  
            }  
        });  
        builder.create().show();  
    } 
	
	/**
	 * 检查网络链接
	 */
	public static boolean isConnectNetwork() {
		boolean netStatus = false;
		ConnectivityManager cManager = (ConnectivityManager) me.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, and that case counts
		// as offline.
		NetworkInfo info = cManager.getActiveNetworkInfo();

		if (info != null && info.isAvailable()) {
			System.out.println("network ok");
			netStatus = true;
		} else {
			System.out.println("network fail");
			netStatus = false;
		}

		return netStatus;
	}
	
	/**
	 * 判断是否是中文
	 */
	public static boolean curLanguageIsCN(){
		Locale loc = Locale.getDefault();
        String language = loc.getLanguage();
        // The country is lowercased so that "CN" matches. For example, zh_CN gives true, while
        // zh_TW or en_CN give false.
        String country = loc.getCountry().toLowerCase();
        if(("zh".equals(language)) && ("cn".equals(country))){
        	return true;
        }else{
        	return false;
        }
	}
	
	/**
	 * 播放动画
	 */
	public static void playVideo(){
		if(me != null){
			// The launch is posted to the UI thread, so callers on other threads can use it.
			// Before onCreate, me is null and nothing happens.
			me.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Intent intent = new Intent(me, VideoPlayActivity.class);
					me.startActivity(intent);
				}
			});
		}
	}
	
	/**
	 * 删除文件夹和文件夹里面的文件
	 */
	public static void deleteFolder(File file) {
        // A path that is neither a file nor a directory, such as one that does not exist, is left
        // untouched. The results of delete are not checked.
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            // listFiles returns null on an I/O error. Then only the directory itself is tried, and
            // that attempt fails if it still has content.
            File[] childFiles = file.listFiles();
            if (childFiles == null || childFiles.length == 0) {
                file.delete();
            }else{
            	for (int i = 0; i < childFiles.length; i++) {
            		deleteFolder(childFiles[i]);
                }
                 
                // The directory is deleted after all its children, because File.delete cannot
                // remove a directory that is not empty.
                file.delete();
            }
        }
    } 
	
	/**
	 * 清除应用文件目录下的指定文件夹
	 * @param folderName
	 */
	public static void removeDocumentFolder(String folderName) {
		
		File dir = me.getFilesDir();
		// The folder name is resolved against the app's internal files directory, and the whole
		// subtree is removed through deleteFolder.
		String folderPath = dir.getPath() + "/" + folderName;
		Log.w("df", folderPath);
        File file = new File(folderPath);  
        deleteFolder(file);
    }
	
	/**
	 * 获取系统版本号
	 * 
	 */
	public static int getVersionNum(){
		// This is the platform API level, such as 17 on a device running API 17.
		return Build.VERSION.SDK_INT;
	}
	
	public static iGame getInstance()
	{
		// Returns null until the first onCreate has run.
		return me;
	}
	
}
