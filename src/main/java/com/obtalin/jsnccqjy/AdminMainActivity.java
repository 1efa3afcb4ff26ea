/*
 * Admin home screen: a bottom tab bar whose tabs each replace the content area with a
 * WebViewFragment loading a server page, built from DEFAULT_BASEURL, a path and the current access
 * token. onCreate wires the tabs, shows the home page and calls updateversion. When the server
 * reports a newer version, the user can download the APK on a background thread. That thread
 * reports progress and completion through the handler, so the progress bar and installApk run on
 * the main thread. On Android M and later the download starts only after storage permissions are
 * granted, through checkPermision and onRequestPermissionsResult.
 */
package com.obtalin.jsnccqjy;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtalin.jsnccqjy.common.Configuration;
import com.obtalin.jsnccqjy.common.LocalData;
import com.obtalin.jsnccqjy.common.PhoneInfoTools;
import com.obtalin.jsnccqjy.core.request.Global;
import com.obtalin.jsnccqjy.core.request.Request;
import com.obtalin.jsnccqjy.model.response.UpdateVersionRes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements the fragment callback so a loaded page can report login failure or a switch of user
 * through getValus.
 */
public class AdminMainActivity extends FragmentActivity implements WebViewFragment.CallBackInterface {
		
	private LinearLayout	index;
	private LinearLayout	dealmanage;
	private LinearLayout	pledgemanage;
	private LinearLayout	dealquery;
	private LinearLayout	my;
	
	private ImageView		indexImg;
	private ImageView		dealmanageImg;
	private ImageView		pledgemanageImg;
	private ImageView		dealqueryImg;
	private ImageView		myImg;
	
	private TextView		indexText;
	private TextView		dealmanageText;
	private TextView		pledgemanageText;
	private TextView		dealqueryText;
	private TextView		myText;

	private TextView		topTitle;
	private RelativeLayout	top;
	private TextView		procedure;
	private LinearLayout	bottom_tab;
	
	private TextView		seting;
	
	private Context mContext;
	/**记录点击返回退出应用的上次时间*/
	private long			exitTime				= 0;

	/** 所需的全部权限 */
	private String[]		permissions				= new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
	/**
	 * Rebuilt on each checkPermision call to hold only the permissions not yet granted.
	 */
	private List<String>	mPermissionList			= new ArrayList<>();

	/* 正在下载，也用作存储权限的请求码 */
	private static final int DOWNLOAD				= 1;
	/* 下载完成 */
	private static final int DOWNLOAD_FINISH		= 2;
	/* 下载保存路径 */
	private String			mSavePath;
	/* 更新路径*/
	private String updatePath;
	/* 记录进度条数量 */
	private int				progress;
	/* 是否取消更新 */
	private volatile boolean	cancelUpdate			= false;
	/* 更新进度条 */
	private ProgressBar		mProgress;
	private Dialog			mDownloadDialog;
	/**
	 * Fixed when the activity is created, so the download thread and installApk refer to the same
	 * file name.
	 */
	private String apkFileName = "jsnccqjy_" + System.currentTimeMillis() + ".apk";
	private AlertDialog mDialog;
	
	/**
	 * Built with no Looper argument during field setup, so it binds to the main thread; messages
	 * sent from the download thread are handled here, where touching views is allowed.
	 */
	private Handler			handler					= new Handler() {		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 正在下载
			case DOWNLOAD:
				// 设置进度条位置
				mProgress.setProgress(progress);				
				break;
			case DOWNLOAD_FINISH:
				// 安装文件
				installApk();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_admin_main);

		/**顶部*/
		top = findViewById(R.id.top);
		topTitle = findViewById(R.id.topTitle);
		procedure = findViewById(R.id.procedure);

		/**底部*/
		bottom_tab = findViewById(R.id.bottom_tab);
		index = findViewById(R.id.index);
		dealmanage = findViewById(R.id.dealmanage);
		pledgemanage = findViewById(R.id.pledgemanage);
		dealquery = findViewById(R.id.dealquery);
		my = findViewById(R.id.my);

		indexImg = findViewById(R.id.indexImg);
		dealmanageImg = findViewById(R.id.dealmanageImg);
		pledgemanageImg = findViewById(R.id.pledgemanageImg);
		dealqueryImg = findViewById(R.id.dealqueryImg);
		myImg = findViewById(R.id.myImg);
		
		indexText = findViewById(R.id.indexText);
		dealmanageText = findViewById(R.id.dealmanageText);
		pledgemanageText = findViewById(R.id.pledgemanageText);
		dealqueryText = findViewById(R.id.dealqueryText);
		myText = findViewById(R.id.myText);
		
		seting = findViewById(R.id.seting);
		seting.setVisibility(View.GONE);

		seting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AdminMainActivity.this, SetingActivity.class);
				startActivity(intent);
			}
		});
		
		// The extra is only tested for being empty. When it is missing or empty, the token is
		// cleared, so index() loads the page by account and hides the tab bar.
		String url = this.getIntent().getStringExtra("url");
		//若为空 则设置accesstoken为""
		if(url == null || "".equals(url)){
			Global.ACCESSTOKEN = "";
		}
		//默认首页
		index();
		
		index.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				index();
			}
		});
		dealmanage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			
				topTitle.setText(R.string.dealmanage);
				/**隐藏顶部办事流程*/
				procedure.setVisibility(View.GONE);
				initBottom();
				dealmanageImg.setBackgroundResource(R.drawable.dealmanage_press);
				dealmanageText.setTextColor(getResources().getColor(R.color.green));
				// The token is read at click time, so a token set after login is used by later
				// clicks.
				replaceFragment(Configuration.DEFAULT_BASEURL + "glApp/deal-check.do?accesstoken=" + Global.ACCESSTOKEN);
			}
		});

		dealquery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				topTitle.setText(R.string.dealquery);
				initBottom();
				dealqueryImg.setBackgroundResource(R.drawable.dealquery_press);
				dealqueryText.setTextColor(getResources().getColor(R.color.green));
				replaceFragment(Configuration.DEFAULT_BASEURL + "glApp/deal-synth.do?accesstoken=" + Global.ACCESSTOKEN);
			}
		});

		pledgemanage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				topTitle.setText(R.string.pledgemanage);
				initBottom();
				pledgemanageImg.setBackgroundResource(R.drawable.pledgemanage_press);
				pledgemanageText.setTextColor(getResources().getColor(R.color.green));
				replaceFragment(Configuration.DEFAULT_BASEURL + "glApp/pledge-check/pledgeQuery.do?accesstoken=" + Global.ACCESSTOKEN);
			}
		});
		
		my.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				topTitle.setText(R.string.my);
				/**隐藏顶部办事流程*/
				procedure.setVisibility(View.GONE);
				initBottom();
				myImg.setBackgroundResource(R.drawable.my_press);
				myText.setTextColor(getResources().getColor(R.color.green));
				replaceFragment(Configuration.DEFAULT_BASEURL + "glApp/my/index.do?accesstoken=" + Global.ACCESSTOKEN);
			}
		});
		
		
		// Returns true to consume every touch. The page opens only on ACTION_UP, so one tap starts
		// one activity.
		procedure.setOnTouchListener(new View.OnTouchListener() {		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					Intent intent = new Intent();
					intent.setClass(AdminMainActivity.this, WebViewActivity.class);
					Bundle b = new Bundle();
					
					b.putString("url", Configuration.DEFAULT_BASEURL + "land/landjylc.htm");
					intent.putExtras(b);
					startActivity(intent);
				}
				return true;
			}
		});
		updateversion();

	}
	
	/**
	 * 首页
	 */
	private void index(){
		topTitle.setText(R.string.app_name);
		/**隐藏顶部办事流程*/
		procedure.setVisibility(View.GONE);
		
		// initBottom makes the top bar visible, so the top bar is hidden further down, after that
		// call; the other way round it would show again.
		initBottom();
		indexImg.setBackgroundResource(R.drawable.index_press);
		indexText.setTextColor(getResources().getColor(R.color.green));
		/**ACCESSTOKEN若为空 则按账号加载首页并隐藏底部导航*/
		
		String url = "";
		// Without a token the page is requested by account and the tab bar is hidden. With a token
		// the tab bar's visibility is left as it was.
		if(Global.ACCESSTOKEN == null || "".equals(Global.ACCESSTOKEN)){
			url = "glApp/page-home.do?account=" + Global.ACCOUNT;
			bottom_tab.setVisibility(View.GONE);
		}else{
			url = "glApp/page-home.do?accesstoken=" + Global.ACCESSTOKEN;
		}
		top.setVisibility(View.GONE);
		replaceFragment(Configuration.DEFAULT_BASEURL + url);
	}
	
	/**Fragment替换*/
	private void replaceFragment(String url){
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		// A new fragment is created for every switch; the page address travels in its arguments
		// under "url".
		WebViewFragment fragment = new WebViewFragment();
		Bundle b = new Bundle();
		b.putString("url", url);
		fragment.setArguments(b);
	    fragmentTransaction.replace(R.id.content, fragment);
	    // commitAllowingStateLoss lets the switch happen even after state has been saved, for
	    // example from onActivityResult, where commit would throw.
	    fragmentTransaction.commitAllowingStateLoss();
	}
	
	/**
	 * 底部导航初始化
	 */
	private void initBottom() {
		// Every tab handler calls this first and then highlights its own icon and text, so exactly
		// one tab appears selected.
		top.setVisibility(View.VISIBLE);
		
		indexImg.setBackgroundResource(R.drawable.index_normal);
		dealmanageImg.setBackgroundResource(R.drawable.dealmanage_normal);
		pledgemanageImg.setBackgroundResource(R.drawable.pledgemanage_normal);
		dealqueryImg.setBackgroundResource(R.drawable.dealquery_normal);
		myImg.setBackgroundResource(R.drawable.my_normal);
		
		indexText.setTextColor(getResources().getColor(R.color.darkgray));
		dealmanageText.setTextColor(getResources().getColor(R.color.darkgray));
		pledgemanageText.setTextColor(getResources().getColor(R.color.darkgray));
		dealqueryText.setTextColor(getResources().getColor(R.color.darkgray));
		myText.setTextColor(getResources().getColor(R.color.darkgray));
	}

		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// LOGIN_SUCCEED reloads home with the tabs shown; LOGIN_ERROR reloads home with them hidden.
		if(resultCode == Configuration.LOGIN_SUCCEED) {
			bottom_tab.setVisibility(View.VISIBLE);
			index();
		}
		if(resultCode == Configuration.LOGIN_ERROR) {
			bottom_tab.setVisibility(View.GONE);
			index();
		}
		// Only resultCode is checked, so any request code, including 2 from the settings screen,
		// reloads home when the result is a login code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void getValus(int requestCode, String result) {
		if(requestCode == Configuration.LOGIN_ERROR) {
			bottom_tab.setVisibility(View.GONE);
			index();
		}else if(requestCode == Configuration.SELECT_USERFLAG) {
			finish();
			Intent i = new Intent();
			i.setClass(AdminMainActivity.this, LoginActivity.class);
			startActivity(i);
		}
	}
	
	/**
	 * 点击返回键，回退事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			// exitTime starts at 0, so the first press always shows the toast and records the
			// time. A second press within 2000 ms exits: pressed at t and again at t+1500, the app
			// closes; at t+2500, it toasts again.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// Clears the request cache before the process is ended.
				Request.getInstance().removeDataCache();
				finish();
				System.exit(0);
			}
            return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void updateversion() {
		try {
			// Uses the update response already held by Global; with none, there is nothing to
			// check.
			final UpdateVersionRes updateVersionResponse = Global.instance().getUpdateversionResponse();
			if (updateVersionResponse == null) {
				return;
			}
			if (updateVersionResponse.getCode() == 0) {
				// A publish time different from Global.VERSION is saved locally and the title is
				// requested again. With the same time, the title is requested only when none is
				// loaded yet.
				if (Global.VERSION.equals(updateVersionResponse.getData().getPublishtime())) {
					/* 已保存最新更新信息 */
					if (Global.instance().getTitleResponse() == null) {
						Global.instance().requestTitle();
					}
				} else {
					/* 发布时间有变化，保存并重新请求标题 */
					LocalData.saveVersion(this, updateVersionResponse.getData().getPublishtime());
					Global.instance().requestTitle();
				}
				
				// Both names are compared segment by segment, a missing one counting as 0, so
				// "1.10" is newer than "1.9". A non-numeric segment throws and is caught below, so
				// no dialog is shown.
				if (this.compareVersion(PhoneInfoTools.getVersionName(this), updateVersionResponse.getData().getVersion()) < 0) {
					new AlertDialog.Builder(this).setMessage("检测到新版本").setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Set before the dialog opens because the download thread reads it.
							updatePath = updateVersionResponse.getData().getDownloadurl();
							showDownloadDialog();
						}
					}).setNegativeButton("稍后再说", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 版本号去掉点后转为数字进行比较
	 */
	private int parseInt(String versionName) {
		// Only ever given dot-free segments from compareVersion, where this is plain
		// Integer.parseInt; an empty or non-digit segment throws NumberFormatException.
		return Integer.parseInt(versionName.replaceAll("\\.", ""));
	}

	/** 版本号逐段比较: 负数表示 a 比 b 旧 */
	private int compareVersion(String a, String b) {
		// Trace: "1.2.3" against "1.2" gives 0 and 0 for the first two segments, then 3 - 0 = 3
		// for the third, so the result is positive. "2.0" against "2" gives 0.
		String[] as = a.split("\\."), bs = b.split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			int diff = (i < as.length ? parseInt(as[i]) : 0) - (i < bs.length ? parseInt(bs[i]) : 0);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	/**
	 * 显示软件下载对话框
	 */
	private void showDownloadDialog() {
		// 构造软件下载对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("正在下载中");
		// 给下载对话框增加进度条
		final View v = LayoutInflater.from(this).inflate(R.layout.update_progress, null);
		// Assigned before any download starts, so the handler always has a bar to update.
		mProgress = v.findViewById(R.id.updateProgressBar);
		builder.setView(v);
		// 取消更新
		builder.setNegativeButton("取消下载", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 设置取消状态
				cancelUpdate = true;
			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		
		// From M on, storage access is a runtime permission, so the download waits for the grant;
		// earlier versions start at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//申请存储权限
			checkPermision();
		}else {
			// 下载文件
			downloadApk();
		}
		
	}
	/**
	 * 下载apk文件
	 */
	private void downloadApk() {
		// Each call starts a new thread that shares the activity's fields.
		new downloadApkThread().start();
	}
	/**
	 * 下载文件的线程
	 */
	private class downloadApkThread extends Thread {
		@Override
		public void run() {
			try {
				// 判断SD卡是否已挂载
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// 获得存储卡的路径
					String sdpath = Environment.getExternalStorageDirectory() + "/";
					mSavePath = sdpath + "download";
					URL url = new URL(updatePath);
					// 创建连接
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					
					// 获取文件大小
					int length = conn.getContentLength();
					// 创建输入流
					InputStream is = conn.getInputStream();
					
					File file = new File(mSavePath);
					// 判断文件目录是否存在
					if (!file.exists()) {
						// Creates just the last directory level; the parent is the external
						// storage root.
						file.mkdir();
					}
					File apkFile = new File(mSavePath, apkFileName);
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					// 缓存
					byte buf[] = new byte[1024];
					// 写入到文件中
					do {
						// At end of stream read returns -1; Math.max keeps that from reducing
						// count.
						int numread = is.read(buf);
						count += Math.max(numread, 0);
						// 计算进度条位置
						progress = (int) (((float) count / length) * 100);
						// 更新进度
						handler.sendEmptyMessage(DOWNLOAD);
						// The last DOWNLOAD message is sent before DOWNLOAD_FINISH, so the bar is
						// updated before installApk runs.
						if (numread <= 0) {
							// 下载完成
							handler.sendEmptyMessage(DOWNLOAD_FINISH);
							break;
						}
						// 写入文件
						fos.write(buf, 0, numread);
					} while (!cancelUpdate);// 点击取消就停止下载.
					fos.close();
					is.close();
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 取消下载对话框显示
			mDownloadDialog.dismiss();
		}
	};
	/**
	 * 安装APK文件
	 */
	@SuppressWarnings("deprecation")
	private void installApk() {
		// Same directory and name that the download thread wrote to.
		File apkfile = new File(mSavePath, apkFileName);
		if (!apkfile.exists()) {
			return;
		}
		// 安装包须与当前应用包名及签名一致
		if (!hasSameSignature(apkfile)) {
			apkfile.delete();
			return;
		}
		// 通过Intent安装APK文件
		Intent i = new Intent(Intent.ACTION_VIEW);
		Uri uri;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",apkfile);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}else{
			uri = Uri.parse("file://" + apkfile.toString());
		}
		// Needed because the installer is started as a new task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(uri,"application/vnd.android.package-archive");
		this.startActivity(i);
	}

	/**
	 * 校验安装包的包名和签名是否与当前应用一致
	 */
	@SuppressWarnings("deprecation")
	private boolean hasSameSignature(File apkfile) {
		PackageManager pm = getPackageManager();
		// Returns null when the file cannot be parsed as a package.
		PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signatures in order; the installed and archive arrays
			// must match element by element.
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	private void checkPermision(){
		// Cleared first so repeated calls do not pile up duplicate entries.
		mPermissionList.clear();
		for (int i = 0; i < permissions.length; i++) {
			if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
				mPermissionList.add(permissions[i]);
			}
		}
		/**
		 * 判断是否为空
		 */
		if (mPermissionList.isEmpty()) {// 未授予的权限为空，表示都授予了
			downloadApk();
		} else {
			//请求权限方法
			String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);//将List转为数组
			// DOWNLOAD doubles as the request code that onRequestPermissionsResult checks.
			ActivityCompat.requestPermissions(AdminMainActivity.this, permissions,DOWNLOAD);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == DOWNLOAD) {
			//判断是否所有的权限都已经授予了
			int flag = 0;
			// Counts denied results; it stops early only once a denial has been counted.
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					flag++;
				}
				// For example, with two results where the first is denied and "don't ask again" is
				// set, the loop stops after the first; flag is already above 0 either way.
				if (flag > 0 && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
					break;
				}
			}
			// Any denial leads to a dialog that opens this app's system settings instead of
			// downloading. After returning from settings, nothing restarts the download.
			if (flag > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(AdminMainActivity.this);
				builder.setTitle("权限提示").setMessage("此功能运行需要的权限不足，请在设置里允许APP读取您的存储！").setPositiveButton("去允许", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only mDialog, the dialog this handler belongs to, is checked, and dialog
						// is the instance being dismissed.
						if (mDialog != null && mDialog.isShowing()) {
							dialog.dismiss();
						}
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", getPackageName(), null);
						intent.setData(uri);
						startActivityForResult(intent, 2);
					}
				});
				mDialog = builder.create();
				mDialog.setCanceledOnTouchOutside(false);
				mDialog.show();
			}else {
				downloadApk();
			}
		}
	}
	
	
}
