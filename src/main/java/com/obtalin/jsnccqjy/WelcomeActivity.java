/*
 * Acts as the launch screen: it sets up the shared Global object, makes sure the user has accepted
 * the service agreement, and after a delay hands off to a main or login screen chosen from the
 * stored user flag. onCreate calls initLoad and then checkIsAccept. When the stored accept flag is
 * 1, run is posted after three seconds. Otherwise an agreement dialog with a WebView is shown, and
 * its accept button posts run after one second. A separate permission path (checkPermision,
 * onRequestPermissionsResult, onActivityResult) comes back to the same initLoad and checkIsAccept
 * pair once permissions are settled.
 */
package com.obtalin.jsnccqjy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtalin.jsnccqjy.common.Configuration;
import com.obtalin.jsnccqjy.common.LocalData;
import com.obtalin.jsnccqjy.core.request.Global;
import com.obtalin.jsnccqjy.widget.webclient.MyWebChromeClient;
import com.obtalin.jsnccqjy.widget.webclient.MyWebViewClient;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends Activity implements Runnable, Global.UICallback, MyWebChromeClient.OpenFileChooserCallBack {

    /**
     * Shared Global singleton, initialised in initLoad with this activity as both context and UI
     * callback.
     */
    private Global global;

    /**
     * Holds the most recently created dialog, whether a permission prompt or the agreement dialog;
     * the button handlers check or dismiss through it.
     */
    private AlertDialog mDialog;
    /**
     * Progress bar inside the agreement dialog; assigned in userServiceAgreement and hidden by the
     * web clients when loading ends or fails.
     */
    private ProgressBar progressBar;

    /**
     * Set once the agreement page reports a load error, so the WebView stays hidden even when
     * progress later reaches 100.
     */
    private boolean receivedError;

    //权限提示框不在提示
    private static int NOT_NOTICE = 0;

    //运行时权限处理
    private String[] permissions = new String[]{
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.VIBRATE, // 震动
            Manifest.permission.CAMERA,
    };
    /**
     * Denied permissions from the latest check; cleared at the start of each check so repeated
     * calls do not pile up duplicates.
     */
    private List<String> mPermissionList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // initLoad runs before checkIsAccept so Global is set up whichever branch the agreement
        // check takes.
        initLoad();
        // Only an already accepted agreement schedules run here (3000 ms); otherwise checkIsAccept
        // has opened the agreement dialog, whose accept button schedules run itself.
        if (checkIsAccept())
            new Handler().postDelayed(WelcomeActivity.this, 3000);
    }

    /**
     * Collects every listed permission that is not yet granted. With none missing it runs the same
     * startup as onCreate, but with a one-second delay; otherwise it asks only for the missing
     * ones under request code 1, which onRequestPermissionsResult answers.
     */
    private void checkPermision() {
        mPermissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(WelcomeActivity.this, permissions[i])
                    != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }

        if (mPermissionList.isEmpty()) {
            initLoad();
            if (checkIsAccept()) {
                new Handler().postDelayed(WelcomeActivity.this, 1000);
            }
        } else {
            ActivityCompat.requestPermissions(
                    this, mPermissionList.toArray(new String[mPermissionList.size()]), 1);
        }
    }

    /**
     * Handles request code 1 only. hasNum counts denied permissions, and the loop stops at the
     * first permission for which no rationale would be shown, setting neverNum to 1, so hasNum
     * only counts up to that point. For example, if the first of three is denied with no
     * rationale, hasNum is 1, neverNum is 1 and the settings dialog follows. With no denials,
     * startup proceeds as in checkPermision.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            int hasNum = 0;
            int neverNum = 0;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    ++hasNum; //失败的权限个数
                }
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    neverNum = 0;
                } else {
                    neverNum = 1;
                    break;
                }
            }

            if (hasNum > 0) {
                // NOT_NOTICE is static, so its increment persists across activity instances for
                // the life of the process.
                if (++NOT_NOTICE < 1 && neverNum == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("权限提示").setMessage("点击允许才可以使用APP！").setPositiveButton("去允许",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mDialog != null && mDialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    // Asks again for whatever is still missing.
                                    checkPermision();
                                }
                            });
                    mDialog = builder.create();
                    mDialog.setCanceledOnTouchOutside(false);
                    mDialog.show();
                } else {
                    if (neverNum > 0) {
                        /**
                         * 另一部分权限被永久禁止
                         * */
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("权限提示").setMessage("APP运行需要的权限不足，请在设置里允许APP使用您的相机和照片！").setPositiveButton(
                                "去允许", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (mDialog != null && mDialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                        // Opens this app's system settings page; the result comes
                                        // back to onActivityResult under request code 2.
                                        Intent intent = new Intent(
                                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(
                                                Uri.fromParts("package", getPackageName(), null));
                                        startActivityForResult(intent, 2);
                                    }
                                });
                        mDialog = builder.create();
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.show();
                    } else {
                        // Some permissions were denied but the loop marked none as never-ask, and
                        // the retry prompt was not shown: startup continues without them.
                        initLoad();
                        if (checkIsAccept()) {
                            new Handler().postDelayed(WelcomeActivity.this, 1000);
                        }
                    }
                }

            } else {
                initLoad();
                if (checkIsAccept()) {
                    new Handler().postDelayed(WelcomeActivity.this, 1000);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the settings page re-checks permissions, since the user may have changed
        // them there.
        if (requestCode == 2) {
            checkPermision();
        }

    }

    /**
     * Reached from several paths (onCreate and the permission handlers), so Global.init may run
     * more than once per activity.
     */
    private void initLoad() {
        global = Global.instance();
        global.init(this, this);


    }

    /**
     * Returns true only when the stored accept flag is exactly 1, after loading saved values
     * through Configuration.init. Any other value opens the agreement dialog and returns false. An
     * exception from either step is printed and also gives false.
     */
    public boolean checkIsAccept() {
        try {
            int isAccept = LocalData.getIsAccept(this);
            if (isAccept == 1) {
                Configuration.getInstance().init(WelcomeActivity.this);
                return true;
            } else {
                userServiceAgreement();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the agreement dialog. A WebView loads the agreement page from DEFAULT_BASEURL without
     * cache, and two text views act as buttons that either record acceptance and continue, or
     * close the app.
     */
    private void userServiceAgreement() {
        AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this, R.style.DialogTheme);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_web_view, null);
        WebView webView = view.findViewById(R.id.dialogWebView);
        progressBar = view.findViewById(R.id.progressBar);
        final TextView accept_use = view.findViewById(R.id.accept_use);
        final TextView not_use = view.findViewById(R.id.not_use);
        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new MyWebChromeClient(this) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress 100 marks the end of loading; the WebView is revealed only if no error
                // came first.
                if (newProgress == 100) {
                    //网页加载完毕，隐藏进度条
                    progressBar.setVisibility(View.GONE);
                    if (!receivedError)
                        webView.setVisibility(View.VISIBLE);
                }
            }
        });
        webView.setWebViewClient(new MyWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Every link followed from the agreement page opens in WebViewActivity with the
                // address under "url". Returning true keeps the dialog's WebView on the agreement
                // page, and null or empty addresses are simply ignored.
                if (url != null && !"".equals(url)) {
                    Intent intent = new Intent();
                    intent.setClass(WelcomeActivity.this, WebViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                receivedError = true;
                progressBar.setVisibility(View.GONE);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        webView.loadUrl(Configuration.DEFAULT_BASEURL + "app/my/toagree.do");

        builder.setView(view);
        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(false);

        mDialog.show();
        // The size is set after show so it applies to the window the dialog actually uses: 80% of
        // display width and 60% of height, for example 864 x 1152 on a 1080 x 1920 display.
        Display display = getWindowManager().getDefaultDisplay();
        Window alertDialogWindow = mDialog.getWindow();
        alertDialogWindow.setLayout((int) (display.getWidth() * 0.8), (int) (display.getHeight() * 0.6));

        accept_use.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the accept flag as 1 so later launches skip the dialog, then loads saved
                // values just as checkIsAccept does for an accepted user.
                LocalData.saveIsAccept(getApplicationContext(), 1);
                Configuration.getInstance().init(getApplicationContext());
                mDialog.dismiss();
                new Handler().postDelayed(WelcomeActivity.this, 1000);
            }
        });
        not_use.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
                finish();

                // Declining ends the whole process, not just this screen.
                System.exit(0);
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void run() {
        // Guards against a delayed run after the screen has already closed, for example when back
        // was pressed during the wait; without it the next screen would still open.
        if (isFinishing()) {
            return;
        }
        this.finish();
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Routing uses the stored user flag: 1 opens VipMainActivity and 2 opens
        // AdminMainActivity. Any other value, including the default 0 when nothing was saved,
        // opens LoginActivity with 0 as the "userflag" extra.
        int userflag = LocalData.getUserFlag(getApplicationContext());
        if (userflag == 1) {
            intent.setClass(WelcomeActivity.this, VipMainActivity.class);
            bundle.putInt("userflag", 1);
        } else if (userflag == 2) {
            intent.setClass(WelcomeActivity.this, AdminMainActivity.class);
            bundle.putInt("userflag", 2);
        } else {
            intent.setClass(WelcomeActivity.this, LoginActivity.class);
            bundle.putInt("userflag", 0);
        }

        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 按键的监听事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes this screen. Returning true for every key consumes all key presses, so none
        // reach the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return true;
    }

    /**
     * The file chooser and Global UI callbacks have empty bodies; this screen takes no action on
     * them.
     */
    @Override
    public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType) {

    }

    @Override
    public void onShowFileChooserCallBack(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                          WebChromeClient.FileChooserParams fileChooserParams) {

    }

    @Override
    public void call(short gid) {


    }

}
