package ir.selnora.selnora;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import ir.selnora.selnora.core.SocketController;
import ir.selnora.selnora.ui.LaunchActivity;

import org.junit.Test;

/** The app's own screens against the tracking server stand-in, up to a live position. */
public class SignInTest extends AppTestCase {

    @Test
    public void registerSignInAndSeeLivePosition() throws Exception {
        live();
        server.report(imei, 35.7, 51.4, 0, 90, 12.6f, 0, 1);
        server.report(imei, 35.701, 51.4, 63, 90, 12.6f, 0, 1);
        waitFor(() -> ((TextView) main.findViewById(R.id.speed)).getText().toString().equals("63 km/h"));
    }
}
