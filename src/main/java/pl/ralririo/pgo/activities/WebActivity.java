package pl.ralririo.pgo.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.utils.Tools;

/**
 * Hosts a WebView for the URL passed in the URL_TAG extra and, while resumed, takes NFC tag
 * intents in front of other apps.
 */
public class WebActivity extends FragmentActivity {
  public static final String URL_TAG = "URL_TAG";

  private WebView webView;

  @Override
  public void onResume() {

    super.onResume();
    //Get the default NFC Adapter
    NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);

    //Create a PendingIntent object so the Android system can populate it with the details of the tag when it is scanned.
    PendingIntent nfcPendingIntent;
    // From Android 12 (API 31) a PendingIntent must state its mutability; FLAG_MUTABLE lets the
    // system fill in the tag details.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // SINGLE_TOP makes a scanned tag reach this running instance instead of starting a new one.
      nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
    } else {
      nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
    }

    //It's important, that the activity is in the foreground (resumed). Otherwise
    //an IllegalStateException is thrown.
    if (null != nfcAdapter) {
      // Null filters and tech lists mean every tag type is sent to this activity.
      nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_web);
    Tools.updateTheme(this);
    webView = findViewById(R.id.webView);

    // Finishing with a toast covers both a missing intent and an empty or missing URL, so the
    // WebView is only set up when there is a page to load.
    if (getIntent() == null) {
      Toast.makeText(getApplicationContext(), "Brak danych", Toast.LENGTH_SHORT).show();
      finish();
    } else {
      String url = getIntent().getStringExtra(URL_TAG);
      if (TextUtils.isEmpty(url)) {
        Toast.makeText(getApplicationContext(), "Brak danych", Toast.LENGTH_SHORT).show();
        finish();
      } else {
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);


      }
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Check if the key event was the Back button and if there's history
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      // Back walks the page history first and only leaves the activity once there is none.
      webView.goBack();
      return true;
    }
    // If it wasn't the Back key or there's no web page history, bubble up to the default
    // system behavior (probably exit the activity)
    return super.onKeyDown(keyCode, event);
  }


  @Override
  public void onPause() {
    super.onPause();
  }
}
