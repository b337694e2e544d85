/*
 * Shows the topics the server returns for the user id saved at registration. onCreate hands the
 * empty topicList to the adapter first and then calls getTopics, which sends one JSON array
 * request through the shared queue. Volley delivers the reply on the main thread, where the topics
 * are appended to that same list and the adapter is told to redraw.
 */
package welvirex.theeasylearn.com.onlineearn;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: lists the server's topics for the stored user id. Element 0 of the reply holds
 * the status; the topics follow it and are read only when the status is "no".
 */
public class Dashboard extends AppCompatActivity {
    private Context ctx = Dashboard.this;
    RecyclerView recyclerView;
    DataStorage storage;
    private List<TopicGetSet> topicList = new ArrayList<>();
    private TopicAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        storage = new DataStorage("welvirex", this);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(ctx));
        adapter = new TopicAdapter(ctx, topicList);
        recyclerView.setAdapter(adapter);
        getTopics();
    }

    private void getTopics() {
        String TopicURL = CommonUtility.getServerURL + "gettopic.php?" +
                "q=" + storage.read("id", 3).toString();
        JsonArrayRequest jsonRequest = new JsonArrayRequest(TopicURL, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                try {
                    // Any status but "no" leaves the list empty with no message; an empty array or
                    // a missing error key throws JSONException, which is only logged.
                    if (jsonArray.getJSONObject(0).getString("error").equals("no")) {
                        // Index 0 is the status, so a reply of four elements yields the three
                        // topics at indices 1 to 3.
                        for (int i = 1; i < jsonArray.length(); i++) {
                            JSONObject topic = jsonArray.getJSONObject(i);
                            topicList.add(new TopicGetSet(topic.getInt("topicno"),
                                    topic.getString("title"), topic.getString("pageurl")));
                        }
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    Log.e("trace error", e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and HTTP error statuses land here, and the list stays as it
                // was.
                Toast.makeText(ctx, "Could not load the topics.", Toast.LENGTH_LONG).show();
            }
        });
        AppController.getInstance().addToRequestQueue(jsonRequest);
    }
}
