/*
 * Decides on launch whether the device still has to register, registers it, and then hands over to
 * the privacy policy or the dashboard. When online, onCreate calls appstart. For an unregistered
 * device, appstart goes through the phone-state permission, then getDeviceImei, then
 * openAppFirstTime (which waits for the push token), then SendRegistrationDetailToServer. A
 * registered device goes straight to openApp. The steps share state through DataStorage keys
 * ("regId", "id", "isFirstRun") and the deviceid and count fields. Network failures land in
 * NetworkErrorDialogbox, whose Retry starts again at appstart.
 */
package welvirex.theeasylearn.com.onlineearn;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends AppCompatActivity {
    DataStorage storage;
    private Context ctx = Splash.this;
    private ProgressDialog pDialog;
    private TelephonyManager mTelephonyManager;
    /**
     * Filled by getDeviceImei and sent as the "t" parameter; it stays empty until then.
     */
    String deviceid = "";
    /**
     * Counts the one-second waits openAppFirstTime has spent waiting for the push token. It is
     * never reset, so the limit of five holds across Retry presses while this activity lives.
     */
    int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//full screen
        setContentView(R.layout.activity_splash);
        // Uses the same store name as TopicDetail, so the "id" written here after registration is
        // the one TopicDetail later sends as q.
        storage = new DataStorage("welvirex", this);

        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Please  wait...");
        pDialog.setCancelable(false);
        // Registration starts only with a connection. Offline, the user must press Retry or close
        // the app.
        if (NetworkConnetionState.isInternetOn(ctx)) {
            appstart();

        } else {
            NetworkErrorDialogbox(ctx);
        }

        // The token request runs alongside appstart. Its result is stored under "regId", which
        // openAppFirstTime polls for and getParams sends. A failure is only logged, so unless a
        // token was stored earlier, the wait in openAppFirstTime ends the process after its
        // retries.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("trace token", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        storage.write("regId", token);

                    }
                });


    }

    private void appstart() {
        // isFirstRun is set to true only once the server accepts the registration. Any stored
        // value other than "true" (case ignored) therefore means the device must still register.
        if (!Boolean.parseBoolean(storage.read("isFirstRun", 4).toString())) {

            // From Android 6 the phone-state permission is requested at run time, and the answer
            // arrives in onRequestPermissionsResult under request code 99.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, 99);
                } else {
                    if (NetworkConnetionState.isInternetOn(ctx)) {
                        getDeviceImei();
                    } else {
                        NetworkErrorDialogbox(ctx);
                    }
                }
            } else {
                if (NetworkConnetionState.isInternetOn(ctx)) {
                    getDeviceImei();
                } else {
                    NetworkErrorDialogbox(ctx);
                }
            }
        } else {
            if (NetworkConnetionState.isInternetOn(ctx)) {
                openApp();
            } else {
                NetworkErrorDialogbox(ctx);
            }

        }
    }

    /**
     * Waits one second, then opens PrivacyPolicy on the first launch and Dashboard on later ones,
     * finishing the splash either way. If the connection dropped meanwhile, it shows the network
     * dialog instead.
     */
    public void openApp() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (NetworkConnetionState.isInternetOn(ctx)) {
                    SharedPreferences prefs;
                    prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    // The flag is written before PrivacyPolicy starts, so that screen is opened
                    // only once, whatever happens on it.
                    if (!prefs.getBoolean("privacy_policy", false)) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("privacy_policy", Boolean.TRUE);
                        editor.commit();
                        Intent mainIntent = new Intent(ctx, PrivacyPolicy.class);
                        startActivity(mainIntent);
                    } else {
                        Intent mainIntent = new Intent(ctx, Dashboard.class);
                        startActivity(mainIntent);
                    }

                    // close this activity
                    finish();
                } else {
                    NetworkErrorDialogbox(ctx);
                }
            }
        }, 1000);

    }

    /**
     * Polls for the push token once a second. Example: count starts at 0, and with no token the
     * checks run at about 1, 2, 3, 4, 5 and 6 seconds. Count reaches 5 at the fifth check, and the
     * sixth empty check ends the process with status 1. As soon as a token is present, the
     * registration request is sent.
     */
    public void openAppFirstTime() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (storage.read("regId", 3).toString().length() == 0) {
                    if (count < 5) {
                        count++;
                        openAppFirstTime();
                    } else {
                        System.exit(1);
                    }

                } else {
                    SendRegistrationDetailToServer();
                }
            }
        }, 1000);

    }

    /**
     * Posts the device id and push token. On error "no" the server id is saved and the first-run
     * flag is set. openApp runs whatever the error value is. A parse failure or a network error
     * shows the Network Error dialog, whose Retry registers again.
     */
    private void SendRegistrationDetailToServer() {
        String registerURL = CommonUtility.getServerURL + "klva.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                registerURL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                //what to do after getting response from server

                try {
                    Log.e("trace res", response);
                    JSONArray jsonArray = new JSONArray(response);
                    // The reply must be a JSON array whose first object carries "error". On "no",
                    // the second object carries the server-side "id".
                    String resp = jsonArray.getJSONObject(0).getString("error");

                    if (resp.equals("no")) {
                        JSONObject userObj = jsonArray.getJSONObject(1);
                        storage.write("id", userObj.getString("id"));
                        // Setting isFirstRun makes appstart skip registration on later launches.
                        storage.write("isFirstRun", true);
                    }
                    openApp();
                } catch (JSONException ex) {
                    Log.e("trace error", ex.getMessage());
                    NetworkErrorDialogbox(ctx);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                NetworkErrorDialogbox(ctx);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The device id goes as "t" and the push token as "q". The log line records only
                // the key names, not the values.
                params.put("t", deviceid);
                params.put("q", storage.read("regId", 3).toString());
                Log.e("trace data", params.keySet().toString());
                return params;
            }
        };

        // Each attempt starts with a 20-second timeout, with up to five retries using Volley's
        // default backoff, before the error listener shows the dialog.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                5,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Shows a blocking dialog. Close App finishes the activity and ends the process with status 0.
     * Retry runs appstart again, or reopens this dialog if still offline. Every caller passes the
     * ctx field, so the parameter and the field are the same activity.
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
                        finish();
                        System.exit(0);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
//call main fuction again=============================
                        if (NetworkConnetionState.isInternetOn(ctx)) {
                            appstart();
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

    /**
     * Reads a device identifier, stores it under "c2vda", then starts waiting for the push token.
     * On Android 6 and later without the permission it returns at once, and the flow stops there.
     */
    private void getDeviceImei() {
        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            deviceid = mTelephonyManager.getDeviceId();
        } catch (SecurityException e) {
            // Android 10 and later refuse the device id to ordinary apps; the Android id stands in.
            deviceid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        storage.write("c2vda", deviceid);
        openAppFirstTime();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 99: {

                // Continues only on a single granted result. A denial, or a cancelled request with
                // empty results, ends the process with status 1.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (NetworkConnetionState.isInternetOn(ctx)) {
                        getDeviceImei();
                    } else {
                        NetworkErrorDialogbox(ctx);
                    }
                } else {
                    System.exit(1);
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void showpDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * The null check makes a second call do nothing.
     */
    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }
}
