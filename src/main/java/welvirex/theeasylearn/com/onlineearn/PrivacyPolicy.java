/*
 * Single-button screen: tapping btnaccept starts Dashboard and then finishes this activity.
 */
package welvirex.theeasylearn.com.onlineearn;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the privacy policy once, after registration; its button goes on to Dashboard. */
public class PrivacyPolicy extends AppCompatActivity {
    Button btnaccept;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        btnaccept = findViewById(R.id.btnaccept);
        btnaccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PrivacyPolicy.this, Dashboard.class));
                // Finishing drops this screen from the back stack, so Back from Dashboard does not
                // return to the policy.
                finish();
            }
        });
    }
}
