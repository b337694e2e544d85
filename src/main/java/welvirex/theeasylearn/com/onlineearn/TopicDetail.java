/*
 * Shows one topic's page from the server in a WebView, with two banner ads, an interstitial shown
 * on the way out, and a menu action that adds the topic to the user's favourites. It reads the
 * title, pageurl and topicno extras set by TopicAdapter, and the user id that Splash stored under
 * "id". onCreate loads ads and the page only when online; when offline, the network dialog's Retry
 * reloads the page alone. Back, from the system or the action bar, goes through onBackPressed.
 */
package welvirex.theeasylearn.com.onlineearn;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicDetail extends AppCompatActivity {
    WebView webtopicdetail;
    private Context ctx = TopicDetail.this;
    private AdView mAdView, mAdView1;
    private TextView lblad;
    DataStorage storage;
    private AdRequest adRequest1;
    private InterstitialAd mInterstitialAd;
    ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_detail);
        storage = new DataStorage("welvirex", this);
        webtopicdetail = findViewById(R.id.webtopicdetail);


        ActionBar ab = getSupportActionBar();
        // Requires the starting intent to carry extras, as TopicAdapter's does.
        ab.setTitle(getIntent().getExtras().getString("title"));
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        if (NetworkConnetionState.isInternetOn(ctx)) {
            LoadAds();
            getTopicDetail();
        } else {
            NetworkErrorDialogbox(ctx);
        }
    }

    private void getTopicDetail() {
        String PageUrl = getIntent().getExtras().getString("pageurl");

        // The stored user id goes as q and the pageurl extra as p.
        String topicPageURL = CommonUtility.getServerURL + "getpage.php?" +
                "q=" + storage.read("id", 3).toString() +
                "&p=" + PageUrl;
        webtopicdetail.loadUrl(topicPageURL);
        webtopicdetail.getSettings().setJavaScriptEnabled(true);
        // Loading the link and returning true keeps every link tapped on the page inside this
        // WebView instead of handing it to another app.
        webtopicdetail.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    private void LoadAds() {
        mAdView = findViewById(R.id.adView);
        mAdView1 = findViewById(R.id.adView1);

        // Each banner gets its own request. The interstitial is loaded ahead of time so
        // onBackPressed can show it if it is ready.
        AdRequest adRequest1 = new AdRequest.Builder().build();
        mAdView1.loadAd(adRequest1);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        mInterstitialAd = new InterstitialAd(this);
        // The interstitial's ad unit id comes from string resources.
        mInterstitialAd.setAdUnitId(getString(R.string.Admob_fullscreen));
        AdRequest adreq = new AdRequest.Builder().build();

        mInterstitialAd.loadAd(adreq);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_album, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {

            onBackPressed();
        } else if (item.getItemId() == R.id.action_add_favourite) {
            // GET request where q is the stored user id and t is the topic number extra.
            String AddToFavURL = CommonUtility.getServerURL + "addfav.php?" +
                    "q=" + storage.read("id", 3).toString() +
                    "&t=" + getIntent().getExtras().getString("topicno");
            Log.e("trace addfavurl", AddToFavURL);
            final JsonArrayRequest jsonRequest = new JsonArrayRequest(AddToFavURL, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    try {
                        // Shows the server's msg only when "error" is "no". Any other value shows
                        // nothing, and a malformed reply is only printed to the log.
                        if (response.getJSONObject(0).getString("error").equals("no")) {
                            JSONObject job = response.getJSONObject(1);
                            Toast.makeText(ctx, job.getString("msg"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(ctx, "Could not add to favourites. Please retry.", Toast.LENGTH_LONG).show();
                }
            });
            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(jsonRequest);

            // Returning true marks the favourites action as handled.
            return true;

        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Close App calls finishAffinity, which on Android 4.1 and later finishes this activity and
     * those below it in the task with the same affinity. On older versions the button only closes
     * the dialog. Retry reloads the page but not the ads.
     */
    public void NetworkErrorDialogbox(final Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("Network Error");
        builder.setCancelable(false);
//bulid interface to handle click events
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            finishAffinity();
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
//call main fuction again=============================
                        if (NetworkConnetionState.isInternetOn(ctx)) {
                            getTopicDetail();
                        } else {
                            NetworkErrorDialogbox(ctx);
                        }
                        break;
                }
            }
        };
//handle dilalog actions
        builder.setMessage("Error! No Internet Connection. Please ensure that your internet connection is working and retry.").setPositiveButton("Close App", dialogClickListener)
                .setNegativeButton("Retry", dialogClickListener).show();
    }

    @Override
    public void onBackPressed() {
        // ads are only set up when the page was opened online
        if (mInterstitialAd != null) {
            // The interstitial is shown only once a load has completed, and a fresh one is
            // requested each time. The activity finishes in both cases.
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
        finish();
    }

    private void showpDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * The null check makes a repeated call do nothing.
     */
    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }
}
