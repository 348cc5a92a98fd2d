/*
 * Lets the user turn a host and a request method into an injector payload. onCreate fills the
 * method spinner from a string array. A click cleans the typed host with cleanHost, rejects an
 * empty result, builds the text with buildPayload from the spinner's current item and saves it
 * with AppSettings.setPayload before closing the screen.
 */
package kpn.soft.dev.kpnultimate.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.system.AppSettings;

/**
 * Builds a payload from a host and a request method and saves it as the injector payload. The
 * payload keeps the service's tags for the parts taken from each client request
 * ([host_port], [protocol], [crlf]; "[method]" as method keeps the client's own).
 */
public class GeneratorActivity extends BaseActivity implements View.OnClickListener {

    private EditText hostInput;
    private Spinner methodSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.generator_title);
        setContentView(R.layout.generator_activity);

        hostInput = (EditText) findViewById(R.id.generator_host);
        methodSpinner = (Spinner) findViewById(R.id.generator_method);
        Button generateButton = (Button) findViewById(R.id.generator_button);

        // The spinner items come from R.array.generator_methods, and the selected item's text is
        // used unchanged as the method word.
        ArrayAdapter<CharSequence> methods = ArrayAdapter.createFromResource(this,
                R.array.generator_methods, android.R.layout.simple_spinner_item);
        methods.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        methodSpinner.setAdapter(methods);

        generateButton.setOnClickListener(this);
    }

    /**
     * The request line goes to the client's target ([host_port] [protocol]) while the Host header
     * names the given host, e.g. "CONNECT [host_port] [protocol][crlf]Host: h[crlf][crlf]".
     */
    static String buildPayload(String method, String host) {
        return method + " [host_port] [protocol][crlf]Host: " + host + "[crlf][crlf]";
    }

    /** A typed "http://host/path" is cut down to the host, as a Host header holds. */
    static String cleanHost(String text) {
        String host = text.trim().replaceFirst("^[a-zA-Z]+://", "");
        int slash = host.indexOf('/');
        // Everything from the first '/' is dropped, so "example.com/path" gives "example.com"; a
        // port stays, as in "example.com:8080".
        return slash >= 0 ? host.substring(0, slash) : host;
    }

    @Override
    public void onClick(View v) {
        String host = cleanHost(hostInput.getText().toString());
        if (host.isEmpty()) {
            Toast.makeText(this, R.string.toast_msg_generator_host_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        String method = methodSpinner.getSelectedItem().toString();
        // The previous payload is overwritten without a prompt.
        AppSettings.setPayload(buildPayload(method, host));
        Toast.makeText(this, R.string.toast_msg_payload_generated, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
