/*
 * Hosts a WebView for the app's server pages and sends every navigation through its own loader,
 * which adds query parameters to the URL. Each page's behaviour comes from a shared title map
 * keyed by page path. The text before "###" becomes the header title, and markers after it decide
 * whether a link closes this screen, opens a new instance for result, leaves the app, or blocks
 * in-page back. Loads go through setTitleAndUrl, which removes any accesstoken parameter and
 * re-appends the global token and unit id, and then through loadUrl, which resets the error and
 * progress views. A file input on the page triggers a permission check and a camera-or-gallery
 * choice, and onActivityResult passes the chosen file back to the stored callback.
 */
package com.obtalin.jsnccqjy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtalin.jsnccqjy.common.Configuration;
import com.obtalin.jsnccqjy.common.LocalData;
import com.obtalin.jsnccqjy.core.request.Global;
import com.obtalin.jsnccqjy.model.response.TitleRes;
import com.obtalin.jsnccqjy.widget.webclient.ImageUtil;
import com.obtalin.jsnccqjy.widget.webclient.MyWebChromeClient;
import com.obtalin.jsnccqjy.widget.webclient.MyWebViewClient;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebViewActivity extends Activity implements Global.UICallback, MyWebChromeClient.OpenFileChooserCallBack {
    /**
     * Current page URL, updated on each intercepted navigation. myFinish, retry and
     * onActivityResult read it to rebuild the page key or reload the page.
     */
    private String url;
    private WebView webView;
    private Context mContext;
    /**
     * receivedError is set by onReceivedError and cleared by loadUrl. While it is set, reaching
     * 100% progress does not show the WebView over the error panel again.
     */
    private boolean isRetry, receivedError;
    private ProgressBar progressBar;
    private RelativeLayout top;
    private TextView retry, topTitle, descriptionContent;
    private ImageView back, add;
    private LinearLayout network;
    private static int NOT_NOTICE;
    /**
     * Permission-denied dialog, kept in a field so its button handler can check whether it is
     * showing.
     */
    private AlertDialog mDialog;
    /**
     * Decides whether back (key or header button) steps through WebView history; false makes back
     * close the screen. Errors and the ###unableGoBack and ###onlyClose markers clear it.
     */
    private boolean canGoBack = true;
    /**
     * File callback for the older openFileChooser path. It is cleared after receiving null on
     * cancel or failure.
     */
    private ValueCallback<Uri> mUploadMsg;
    /**
     * Full title-map entry of the page last loaded through setTitleAndUrl, markers included. The
     * ###blank branch checks it for "_currentNoRefresh".
     */
    private String currentTitle = "";
    // 处理Lollipop、打开文件和拍摄照片
    private ValueCallback<Uri[]> mUploadMsgLollipop;
    /**
     * Request codes for gallery pick and camera capture; onActivityResult sends both to the file
     * callback handling.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 10;
    private static final int REQUEST_CODE_IMAGE_CAPTURE = 11;
    /**
     * Intent last launched from showOptions. ImageUtil.retrievePath gets it together with the
     * result intent to find the chosen file.
     */
    private Intent mSourceIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_web_view);
        // The "url" extra is a precondition: the contains calls below dereference it straight
        // away.
        this.url = getIntent().getStringExtra("url");
        top = findViewById(R.id.top);
        back = findViewById(R.id.back);
        topTitle = findViewById(R.id.topTitle);
        add = findViewById(R.id.add);

        // The home page is shown without the header bar.
        if (url.contains("page-home.do")) {
            top.setVisibility(View.GONE);
        } else {
            top.setVisibility(View.VISIBLE);
        }

        // Login-success page. The token and account are read from its query string and stored in
        // Global and LocalData. The caller receives LOGIN_SUCCEED, which an opening
        // WebViewActivity answers by reloading its page with the new token.
        if (url.contains("glApp/my.do?method=loginSucceed")) {
            Global.ACCESSTOKEN = getAccesstokenOfUrl(url);
            LocalData.saveAccesstoken(this, Global.ACCESSTOKEN);
            String account = getAccountOfUrl(url);
            // A null or blank account leaves the stored account unchanged.
            if (account != null && !"".equals(account.trim())) {
                LocalData.saveAccount(this, account);
                Global.ACCOUNT = account;
            }
            setResult(Configuration.LOGIN_SUCCEED, new Intent());
            finish();
        }

        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);
        network = findViewById(R.id.network);
        descriptionContent = findViewById(R.id.descriptionContent);
        retry = findViewById(R.id.retry);

        // The same settings are applied again in shouldOverrideUrlLoading for each navigation.
        WebSettings ws = webView.getSettings();

        ws.setJavaScriptEnabled(true);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 不允许加载混合内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        ws.setLoadWithOverviewMode(true);
        ws.setDomStorageEnabled(true);
        ws.setBlockNetworkImage(false);
        ws.setUseWideViewPort(true);

        // Mall pages open in an external viewer, and the WebView is then left without a page.
        if (url.contains("/app/mall/m-web/")) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            this.startActivity(intent);
        } else {
            // The first load goes through setTitleAndUrl, so the header title is set and the token
            // and unit id are appended before the first request.
            this.loadUrl(webView, this.setTitleAndUrl(url), false);
        }

        webView.setDownloadListener(new MyWebViewDownLoadListener());
        webView.setWebChromeClient(new MyWebChromeClient(this) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only completion is handled. The progress bar stays up until 100, and the WebView
                // is shown again only if no error was reported for this load.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    if (!receivedError) {
                        webView.setVisibility(View.VISIBLE);
                    }
                }
            }

        });
        webView.setWebViewClient(new MyWebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Phone links open the dialer instead of loading in the WebView.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                }
                view.getSettings().setLoadWithOverviewMode(true);
                view.getSettings().setDomStorageEnabled(true);
                view.getSettings().setBlockNetworkImage(false);
                view.getSettings().setUseWideViewPort(true);
                // Stored before anything else, because myFinish, retry and the back handling read
                // this field to find the page key.
                WebViewActivity.this.url = url;
                // Page key is the URL with the base removed and the query dropped; replaceAll
                // treats the base string as a regular expression. For example, base +
                // "my/list.do?x=1" gives "my/list.do".
                String pageStr = WebViewActivity.this.url.replaceAll(Configuration.DEFAULT_BASEURL, "");
                int indexOf = pageStr.indexOf("?");
                if (indexOf > -1) {
                    pageStr = pageStr.substring(0, indexOf);
                }
                TitleRes titles = Global.instance().getTitleResponse();
                // Null when the map has not been fetched yet. Every marker check below then fails,
                // and the link falls through to a normal load unless one of the URL tests matches.
                String title = titles == null || titles.getData() == null ? null : titles.getData().get(pageStr);

                String isAppSelectAreaOk = getAppSelectAreaOkOfUrl(WebViewActivity.this.url);
                // appSelectAreaOk=1 ends area selection. The unit id is saved globally and
                // locally, and the caller receives the URL and the flag with BACK_REFRESH.
                if ("1".equals(isAppSelectAreaOk)) {
                    Global.APPUNITID = getAppUnitIdOfUrl(WebViewActivity.this.url);
                    LocalData.saveAppUnitId(WebViewActivity.this, Global.APPUNITID);
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", WebViewActivity.this.url);
                    bundle.putString("isAppSelectAreaOk", isAppSelectAreaOk);
                    intent.putExtras(bundle);
                    WebViewActivity.this.setResult(Configuration.BACK_REFRESH, intent);
                    WebViewActivity.this.myFinish();
                } else {
                    WebViewActivity.this.top.setVisibility(View.VISIBLE);
                }

                // finish and finishRefresh close this screen; myFinish turns finishRefresh into
                // BACK_REFRESH so the opener reloads.
                if (title != null && (title.contains("###" + "finish") || title.contains("###" + "finishRefresh"))) {
                    WebViewActivity.this.myFinish();
                }

                // unableGoBack hides the back button and makes back close the screen. Without the
                // marker the button is shown again, but canGoBack keeps its value until the next
                // setTitleAndUrl call.
                if (title != null && title.contains("###" + "unableGoBack")) {
                    WebViewActivity.this.back.setVisibility(View.GONE);
                    canGoBack = false;
                } else {
                    WebViewActivity.this.back.setVisibility(View.VISIBLE);
                }

                // Same login handling as in onCreate, matched on a shorter path and without
                // storing the account.
                if (WebViewActivity.this.url.contains("app/my.do?method=loginSucceed")) {
                    Global.ACCESSTOKEN = getAccesstokenOfUrl(WebViewActivity.this.url);
                    LocalData.saveAccesstoken(WebViewActivity.this, Global.ACCESSTOKEN);
                    Intent intent = new Intent();
                    WebViewActivity.this.setResult(Configuration.LOGIN_SUCCEED, intent);
                    WebViewActivity.this.finish();
                } else if (WebViewActivity.this.url.contains("/app/my/openBankApp.do")) {
                    Map map = getBankInfoOfUrl(WebViewActivity.this.url);

                    String packageName = "";
                    String openProductUrl = "";
                    String downloadUrl = "";

                    if (map != null) {
                        if (map.get("packageName") != null && !"".equals(map.get("packageName"))) {
                            packageName = String.valueOf(map.get("packageName"));
                        }
                        if (map.get("openProductUrl") != null && !"".equals(map.get("openProductUrl"))) {
                            try {
                                openProductUrl = String.valueOf(map.get("openProductUrl"));
                                openProductUrl = URLDecoder.decode(openProductUrl, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        if (map.get("downloadUrl") != null && !"".equals(map.get("downloadUrl"))) {
                            try {
                                downloadUrl = String.valueOf(map.get("downloadUrl"));
                                downloadUrl = URLDecoder.decode(downloadUrl, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The install check is whether the package's data directory exists. An empty
                    // packageName counts as not installed, so the download URL or the toast is
                    // used.
                    if (isInstallByread(packageName)) {
                        if (openProductUrl != null && !"".equals(openProductUrl)) {
                            Uri uri = Uri.parse(openProductUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } else {
                            // With no product URL, the installed app's launch entry point is
                            // started.
                            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
                            startActivity(intent);
                        }
                    } else {
                        if (downloadUrl != null && !"".equals(downloadUrl)) {
                            Uri uri = Uri.parse(downloadUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } else {
                            // Neither the app nor a download link is available, so a toast asks
                            // the user to contact the loan company.
                            Toast.makeText(mContext, "请您与贷款公司联系！", Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (title != null && (title.contains("###" + "blank") || title.contains("###" + "blankRefresh"))) {
                    Intent intent = new Intent();
                    intent.setClass(WebViewActivity.this, WebViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", WebViewActivity.this.url);
                    intent.putExtras(bundle);
                    // If the current page is marked "_currentNoRefresh", the request code is
                    // NO_REFRESH, which onActivityResult excludes from the BACK_REFRESH reload.
                    // Request code 1 lets that reload happen.
                    if (WebViewActivity.this.currentTitle.contains("_currentNoRefresh")) {
                        startActivityForResult(intent, Configuration.NO_REFRESH);
                    } else {
                        startActivityForResult(intent, 1);
                    }
                } else if ((title != null && title.contains("###" + "external")) || WebViewActivity.this.url.contains("http://zc-item.taobao.com") || WebViewActivity.this.url.contains("https://wx.tenpay.com")
                        || WebViewActivity.this.url.contains("/app/mall/m-web/")) {
                    // 跳转到外部浏览器打开
                    Uri uri = Uri.parse(WebViewActivity.this.url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } else {
                    // Any other link reloads in place through the loader that adds the parameters.
                    WebViewActivity.this.loadUrl(view, WebViewActivity.this.setTitleAndUrl(WebViewActivity.this.url), false);
                }
                // Every path returns true, so the WebView does not navigate on its own. Pages load
                // only through loadUrl, with the token attached.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The flag stops onProgressChanged from showing the WebView over the error panel
                // until loadUrl clears it.
                receivedError = true;

                // After an error, back closes the screen instead of stepping through history.
                canGoBack = false;
                webView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                network.setVisibility(View.VISIBLE);

                // A host lookup failure shows the disconnected message, a timeout shows the
                // timed-out message, and any other code shows a generic network message.
                if (errorCode == ERROR_HOST_LOOKUP) {
                    descriptionContent.setText(R.string.ERR_INTERNET_DISCONNECTED);
                } else if (errorCode == ERROR_TIMEOUT) {
                    descriptionContent.setText(R.string.ERR_CONNECTION_TIMED_OUT);
                } else {
                    descriptionContent.setText(R.string.ERR_INTERNET);
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        // These touch listeners show pressed artwork on down and act on up. Returning true
        // consumes every event, so no click listener runs.
        add.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        add.setBackgroundResource(R.drawable.add_press);
                        break;
                    case MotionEvent.ACTION_UP:
                        add.setBackgroundResource(R.drawable.add_normal);
                        Intent intent = new Intent();
                        intent.setClass(WebViewActivity.this, WebViewActivity.class);
                        Bundle bundle = new Bundle();
                        // Opens the fixed "my/sqykOne.htm" page in a new instance with request
                        // code 1, so a BACK_REFRESH from it reloads this page.
                        bundle.putString("url", Configuration.DEFAULT_BASEURL + "my/sqykOne.htm");
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 1);
                        break;
                }
                return true;
            }
        });

        back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        back.setBackgroundResource(R.drawable.back_press);
                        break;
                    case MotionEvent.ACTION_UP:
                        back.setBackgroundResource(R.drawable.back_normal);
                        // Steps back only when the WebView has history and neither a marker nor an
                        // error has disabled it. Otherwise the screen closes through myFinish, so
                        // refresh markers still reach the caller.
                        if (webView.canGoBack() && canGoBack) {
                            WebViewActivity.this.back();
                        } else {
                            WebViewActivity.this.myFinish();
                        }
                        break;
                }
                return true;
            }
        });

        retry.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        retry.setBackgroundResource(R.drawable.bt_press);
                        break;
                    case MotionEvent.ACTION_UP:
                        retry.setBackgroundResource(R.drawable.bt_normal);
                        // Retry reloads the last recorded URL with isRetry set, adding the current
                        // token again.
                        WebViewActivity.this.loadUrl(webView, WebViewActivity.this.setTitleAndUrl(WebViewActivity.this.url), true);
                        break;
                }
                return true;
            }
        });

    }

    /**
     * Runtime permissions needed by the camera and gallery choices.
     */
    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,};

    private List<String> mPermissionList = new ArrayList<>();

    /**
     * Requests only the permissions not yet granted, with request code 1. When all are already
     * held, the chooser appears at once.
     */
    private void checkPermision() {
        mPermissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }

        if (!mPermissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[mPermissionList.size()]), 1);
        } else {
            showOptions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 comes from checkPermision.
        if (requestCode == 1) {
            boolean hasPermissionDismiss = false;// 有权限没有通过
            // Once any permission is denied the flag stays set. The break only ends the scan early
            // at a denied permission that will no longer show a rationale.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    hasPermissionDismiss = true;
                }
                if (hasPermissionDismiss && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    break;
                }
            }
            if (hasPermissionDismiss) {
                // 没有权限不能选图片: 与取消相同, 页面得到空值
                new ReOnCancelListener().onCancel(null);
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                // The dialog's button opens the app's system settings page with request code 2,
                // which onActivityResult gives no special handling.
                dialog.setTitle("权限提示").setMessage("此功能运行需要的权限不足，请在设置里允许APP使用您的相机和照片！").setPositiveButton("去允许", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mDialog != null && mDialog.isShowing()) {
                            dialog.dismiss();
                        }
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 2);
                    }
                });
                mDialog = dialog.create();
                // The dialog cannot be dismissed by touching outside it, so the user must use its
                // button or the back key.
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.show();
            } else {
                showOptions();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void call(short reason) {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key follows the same rule as the header back button. When it closes the screen,
        // the key is still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            if (webView.canGoBack() && canGoBack) {
                WebViewActivity.this.back();
                return true;
            } else {
                WebViewActivity.this.myFinish();
            }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Steps back in history and runs setTitleAndUrl on the current history entry for its effect on
     * the header title and canGoBack. The URL it returns is not used.
     */
    private void back() {
        webView.goBack();
        WebBackForwardList wblist = webView.copyBackForwardList();
        WebHistoryItem item = wblist.getCurrentItem();
        String url = item.getUrl();
        this.setTitleAndUrl(url);
    }

    /**
     * Returns true only for a non-empty package name whose data directory exists.
     */
    private boolean isInstallByread(String packageName) {
        if (packageName != null && !"".equals(packageName)) {
            return new File("/data/data/" + packageName).exists();
        }
        return false;
    }

    /**
     * Package-manager lookup: true when the package is known, false on NameNotFoundException.
     */
    public static boolean isAvilible(Context context, String packageName) {
        // 获取packagemanager
        final PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

    }

    /**
     * Sets BACK_REFRESH when the current page's title carries blankRefresh or finishRefresh, so
     * the opener's onActivityResult reloads. Other pages finish with whatever result was already
     * set.
     */
    private void myFinish() {
        String pageStr = this.url.replaceAll(Configuration.DEFAULT_BASEURL, "");
        int indexOf = pageStr.indexOf("?");
        if (indexOf > -1) {
            pageStr = pageStr.substring(0, indexOf);
        }
        TitleRes titles = Global.instance().getTitleResponse();
        String title = titles == null || titles.getData() == null ? null : titles.getData().get(pageStr);
        if (title != null && (title.contains("###" + "blankRefresh") || title.contains("###" + "finishRefresh"))) {
            Intent intent = new Intent();
            setResult(Configuration.BACK_REFRESH, intent);
        }
        finish();
    }

    /**
     * Resets the view state for a new load: the error flag is cleared, the WebView and progress
     * bar are shown and the error panel is hidden, so a retry after a failure starts clean.
     * isRetry is only recorded.
     */
    private void loadUrl(WebView webview, String url, boolean isRetry) {
        this.isRetry = isRetry;
        receivedError = false;
        this.webView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        network.setVisibility(View.GONE);
        webview.loadUrl(url);
    }

    /**
     * Returns the URL to load. As side effects it updates the header title, currentTitle and
     * canGoBack from the title map.
     */
    private String setTitleAndUrl(String url) {
        String pageStr = url.replaceAll(Configuration.DEFAULT_BASEURL, "");
        int indexOf = pageStr.indexOf("?");
        if (indexOf > -1) {
            pageStr = pageStr.substring(0, indexOf);
        }
        // Without the map, the title is left as it is and a fetch is requested; canGoBack keeps
        // its previous value.
        if (Global.instance().getTitleResponse() != null) {
            HashMap<String, String> data = Global.instance().getTitleResponse().getData();
            if (data != null) {
                String title = data.get(pageStr);
                // onlyClose disables history back; any other title found in the map turns it back
                // on.
                if (title != null && title.contains("###onlyClose")) {
                    canGoBack = false;
                } else {
                    canGoBack = true;
                }
                if (title != null) {
                    currentTitle = title;
                    if (title.contains("###")) {
                        // The display text is the part before the first "###", so
                        // "Orders###blankRefresh" shows "Orders".
                        title = title.split("###")[0];
                    }
                    topTitle.setText(title);
                }
            }
        } else {
            Global.instance().requestTitle();
        }

        // Any existing token is removed first so the current global token is appended exactly
        // once. The token is added only to URLs that start with the base and do not contain the
        // excluded path.
        url = removeAccesstokenOfUrl(url);
        if (url != null && url.startsWith(Configuration.DEFAULT_BASEURL) && !url.contains("https://wx.tenpay.com/cgi-bin/")) {
            if (url.contains("?")) {
                url += "&accesstoken=" + Global.ACCESSTOKEN;
            } else {
                url += "?accesstoken=" + Global.ACCESSTOKEN;
            }
        }

        // The unit id is appended only when the URL lacks one (missing or blank) and a global one
        // is set. For example, base + "a.do?accesstoken=T" gains "&appUnitId=U".
        String appUnitId = getAppUnitIdOfUrl(url);
        if ((appUnitId == null || "".equals(appUnitId.trim())) && (Global.APPUNITID != null && !"".equals(Global.APPUNITID))) {
            if (url.contains("?")) {
                url += "&appUnitId=" + Global.APPUNITID;
            } else {
                url += "?appUnitId=" + Global.APPUNITID;
            }
        }
        return url;
    }

    /**
     * Splits the query on "&" and keeps only pairs with exactly one "="; a value spelled "null"
     * becomes empty. Without "?" indexOf returns -1, so the whole URL is parsed as the query.
     */
    private Map getBankInfoOfUrl(String url) {
        Map map = new HashMap();
        int indexOf = url.indexOf("?");
        String paraStr = url.substring(indexOf + 1);
        String[] paraArray = paraStr.split("&");
        for (int i = 0; i < paraArray.length; i++) {
            if (paraArray[i].split("=").length == 2) {
                String paraName = paraArray[i].split("=")[0];
                String paraValue = paraArray[i].split("=")[1];

                if (paraValue == null || "null".equals(paraValue)) {
                    paraValue = "";
                }
                map.put(paraName, paraValue);
            }
        }
        return map;
    }

    /**
     * Returns the value of the first parameter whose text contains "accesstoken" and splits into
     * exactly two parts on "=". For example, "?a=1&accesstoken=T" gives "T"; with no match the
     * result is an empty string.
     */
    private String getAccesstokenOfUrl(String url) {
        String accesstoken = "";
        int indexOf = url.indexOf("?");
        String paraStr = url.substring(indexOf + 1);
        String[] paraArray = paraStr.split("&");
        for (int i = 0; i < paraArray.length; i++) {
            if (paraArray[i].contains("accesstoken")) {
                String paraValue = "";
                if (paraArray[i].split("=").length == 2) {
                    paraValue = paraArray[i].split("=")[1];
                    accesstoken = paraValue;
                    break;
                }
            }
        }
        return accesstoken;
    }

    /**
     * Same scan for "account". It is a substring match, so the first parameter containing the word
     * wins.
     */
    private String getAccountOfUrl(String url) {
        String account = "";
        int indexOf = url.indexOf("?");
        String paraStr = url.substring(indexOf + 1);
        String[] paraArray = paraStr.split("&");
        for (int i = 0; i < paraArray.length; i++) {
            if (paraArray[i].contains("account")) {
                String paraValue = "";
                if (paraArray[i].split("=").length == 2) {
                    paraValue = paraArray[i].split("=")[1];
                    account = paraValue;
                    break;
                }
            }
        }
        return account;
    }

    /**
     * Same scan for "appUnitId"; returns an empty string when the parameter is absent.
     */
    private String getAppUnitIdOfUrl(String url) {
        String appUnitId = "";
        int indexOf = url.indexOf("?");
        String paraStr = url.substring(indexOf + 1);
        String[] paraArray = paraStr.split("&");
        for (int i = 0; i < paraArray.length; i++) {
            if (paraArray[i].contains("appUnitId")) {
                String paraValue = "";
                if (paraArray[i].split("=").length == 2) {
                    paraValue = paraArray[i].split("=")[1];
                    appUnitId = paraValue;
                    break;
                }
            }
        }
        return appUnitId;
    }

    /**
     * Same scan for "appSelectAreaOk"; the caller compares the result with "1".
     */
    private String getAppSelectAreaOkOfUrl(String url) {
        String appSelectAreaOk = "";
        int indexOf = url.indexOf("?");
        String paraStr = url.substring(indexOf + 1);
        String[] paraArray = paraStr.split("&");
        for (int i = 0; i < paraArray.length; i++) {
            if (paraArray[i].contains("appSelectAreaOk")) {
                String paraValue = "";
                if (paraArray[i].split("=").length == 2) {
                    paraValue = paraArray[i].split("=")[1];
                    appSelectAreaOk = paraValue;
                    break;
                }
            }
        }
        return appSelectAreaOk;
    }

    /**
     * Splits on "accesstoken=", trims a trailing "&" or "?" from the head, and re-attaches
     * whatever follows the token's next "&". For example, "p.do?accesstoken=T&x=1" becomes
     * "p.do?x=1", and "p.do?x=1&accesstoken=T" also becomes "p.do?x=1".
     */
    private String removeAccesstokenOfUrl(String url) {
        if (url.contains("accesstoken=")) {
            String[] array = url.split("accesstoken=");
            String start = array[0];
            if (start.lastIndexOf("&") == start.length() - 1) {
                start = start.substring(0, start.lastIndexOf("&"));
            }
            if (start.lastIndexOf("?") == start.length() - 1) {
                start = start.substring(0, start.lastIndexOf("?"));
            }
            if (array.length == 2 && array[1].contains("&")) {
                String end = array[1].substring(array[1].indexOf("&") + 1);
                if (start.contains("?")) {
                    url = start + "&" + end;
                } else {
                    url = start + "?" + end;
                }
            } else {
                url = start;
            }
        }
        return url;
    }

    /**
     * Downloads are handed to an external ACTION_VIEW intent instead of being saved by the
     * WebView.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            WebViewActivity.this.startActivity(intent);
        }
    }

    /**
     * Handles three kinds of results. LOGIN_SUCCEED reloads the current page with the new token.
     * BACK_REFRESH reloads unless this screen started the child with NO_REFRESH. The two image
     * request codes answer the page's file callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Configuration.LOGIN_SUCCEED) {
            loadUrl(webView, this.setTitleAndUrl(this.url), false);
        }
        if (resultCode == Configuration.BACK_REFRESH && requestCode != Configuration.NO_REFRESH) {
            webView.reload();
        }

        if (requestCode == REQUEST_CODE_PICK_IMAGE || requestCode == REQUEST_CODE_IMAGE_CAPTURE) {
            // On a cancelled or failed pick, the older callback gets null. The Lollipop callback
            // gets the result's data URI if there is one, otherwise null, and both callbacks are
            // cleared.
            if (resultCode != RESULT_OK) {
                if (null != this.mUploadMsg) {
                    this.mUploadMsg.onReceiveValue(null);
                    this.mUploadMsg = null;
                }
                if (null != this.mUploadMsgLollipop) {
                    Uri[] uris = null;
                    if (intent != null && intent.getDataString() != null) {
                        uris = new Uri[]{Uri.parse(intent.getDataString())};
                    }
                    mUploadMsgLollipop.onReceiveValue(uris);
                    mUploadMsgLollipop = null;
                }
                return;
            } else if (requestCode == REQUEST_CODE_PICK_IMAGE || requestCode == REQUEST_CODE_IMAGE_CAPTURE) {
                try {
                    // With no callback pending, nothing can receive the file, so the result is
                    // dropped.
                    if (null == this.mUploadMsg && null == mUploadMsgLollipop) {
                        return;
                    }
                    // The path is resolved from the launched intent and the result intent. A
                    // missing or nonexistent file sends nothing to the callbacks.
                    String filePath = ImageUtil.retrievePath(this, this.mSourceIntent, intent);
                    if (!TextUtils.isEmpty(filePath)) {
                        File f = new File(filePath);
                        if (f.exists()) {
                            Uri result = Uri.fromFile(f);
                            if (null != this.mUploadMsg) {
                                this.mUploadMsg.onReceiveValue(result);
                            }
                            if (null != mUploadMsgLollipop) {
                                mUploadMsgLollipop.onReceiveValue(new Uri[]{result});
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Older file-input entry point. It stores the single-URI callback and, from Android M on where
     * runtime permissions apply, checks them before showing the chooser.
     */
    @Override
    public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType) {
        this.mUploadMsg = uploadMsg;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermision();
        } else {
            showOptions();
        }
    }

    /**
     * Entry point for Lollipop and later; the same flow, using the multi-URI callback.
     */
    @Override
    public void onShowFileChooserCallBack(WebView mWebContent, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        this.mUploadMsgLollipop = filePathCallback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermision();
        } else {
            showOptions();
        }
    }

    /**
     * Item 0 launches the camera and any other item the gallery. The launch intent is kept in
     * mSourceIntent for the path lookup in onActivityResult, and cancelling the dialog answers the
     * callbacks with null.
     */
    public void showOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ReOnCancelListener reOnCancelListener = new ReOnCancelListener();
        builder.setOnCancelListener(reOnCancelListener);
        builder.setItems(R.array.options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    mSourceIntent = ImageUtil.takeBigPicture(mContext);
                    WebViewActivity.this.startActivityForResult(mSourceIntent, REQUEST_CODE_IMAGE_CAPTURE);
                } else {
                    mSourceIntent = ImageUtil.choosePicture();
                    WebViewActivity.this.startActivityForResult(mSourceIntent, REQUEST_CODE_PICK_IMAGE);
                }
            }
        });
        builder.show();

    }

    /**
     * Answers both pending callbacks with null and clears them. It is also called directly with a
     * null dialog when permissions are denied.
     */
    private class ReOnCancelListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            if (mUploadMsg != null) {
                mUploadMsg.onReceiveValue(null);
                mUploadMsg = null;
            }
            if (mUploadMsgLollipop != null) {
                mUploadMsgLollipop.onReceiveValue(null);
                mUploadMsgLollipop = null;
            }
        }
    }
}
