/*
 * Robolectric tests that start SelectLocationActivity from the manifest's launch intent and check
 * its labels, passcode dialog, back handling, toasts and stored location. Tests that need the
 * server call serve before launching, so a local HTTP server answers at the changeLocation address
 * and records the request body in received. Because the reply is delivered on the main looper,
 * waitFor polls while idling that looper until the expected state appears; stopServer runs after
 * each test so the port is free again.
 */
package am.dyn.mic.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.dyn.mic.R;
import am.dyn.mic.controller.CustomTypefaceSpan;
import am.dyn.mic.util.APIHandler;
import am.dyn.mic.util.SharedPreferencesManager;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectLocationActivityTest {

    private HttpServer server;
    /**
     * Written on the server's handler thread and read by the test only after waitFor has seen the
     * reply take effect.
     */
    private String received;

    @After
    public void stopServer() {
        // Tests that never call serve leave the server null.
        if (server != null) {
            // A zero delay closes the socket at once so the next test can bind the same port.
            server.stop(0);
        }
    }

    /** Serves reply at APIHandler's changeLocation address and keeps the body it receives. */
    private void serve(String reply) throws Exception {
        URI uri = URI.create(APIHandler.restAPI.changeLocation);
        // Host and port come from the app's own URL, so the server follows any change to BASE_URL;
        // a backlog of 0 selects the system default.
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), exchange -> {
            // The body is read before the reply is written, so received holds exactly what the
            // activity sent.
            received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The known body length sends a fixed-length response rather than a chunked one.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** Starts the activity from the launch intent that the manifest gives. */
    private SelectLocationActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest stops launching this activity.
        assertEquals(SelectLocationActivity.class.getName(), intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume so its views are filled in.
        return Robolectric.buildActivity(SelectLocationActivity.class, intent).setup().get();
    }

    private static String text(SelectLocationActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the passcode dialog, types passcode and presses Set. */
    private static Dialog enterPasscode(SelectLocationActivity activity, String passcode) {
        activity.findViewById(R.id.btnChangeLocation).performClick();
        // The dialog just opened by the click is the latest one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtxtPasscode)).setText(passcode);
        dialog.findViewById(R.id.btnSet).performClick();
        return dialog;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Idling the main looper runs posted callbacks, including the network response.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void pressBack(SelectLocationActivity activity) {
        // A full press, key down then key up, reaches the activity's back handling.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void opensWithTheStoredLocation() {
        SelectLocationActivity activity = launch();
        assertEquals("Current Location : Not selected", text(activity, R.id.txtCurrentLocation));
        Spanned label = (Spanned) ((TextView) activity.findViewById(R.id.txtCurrentLocation)).getText();
        CustomTypefaceSpan[] spans = label.getSpans(0, label.length(), CustomTypefaceSpan.class);
        assertEquals(2, spans.length);
        // The second span begins at 19, the length of "Current Location : ", so it covers only the
        // location value.
        assertEquals(19, label.getSpanStart(spans[1]));
        assertEquals("0.4", text(activity, R.id.txtAppVersion));
        assertEquals(View.GONE, activity.findViewById(R.id.imgBack).getVisibility());

        // Values stored now are read at the next launch; the name and city are joined as given, so
        // "Main, " plus "Springfield" gives "Main, Springfield".
        SharedPreferencesManager.write("newLocationId", "7");
        SharedPreferencesManager.write("locationName", "Main, ");
        SharedPreferencesManager.write("locationCity", "Springfield");
        activity = launch();
        assertEquals("Current Location : Main, Springfield", text(activity, R.id.txtCurrentLocation));
        assertEquals("Change Location", text(activity, R.id.btnChangeLocation));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgBack).getVisibility());
    }

    @Test
    public void changesLocationByPasscode() throws Exception {
        serve("{\"result\":\"success\",\"location\":{\"id\":\"2\",\"name\":\"North Wing\",\"city\":\"Shelbyville\","
                + "\"state\":\"IL\",\"passcode\":\"NORTH2\",\"maintenanceStarttime\":\"01:00\",\"maintenanceEndtime\":\"01:30\"}}");
        SelectLocationActivity activity = launch();
        activity.findViewById(R.id.btnChangeLocation).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel only closes the dialog; nothing is sent.
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());

        dialog = enterPasscode(activity, "no-rth 2");
        // The typed "no-rth 2" loses its hyphen and space and is upper-cased, leaving "NORTH2" in
        // the field.
        assertEquals("NORTH2", ((EditText) dialog.findViewById(R.id.edtxtPasscode)).getText().toString());
        // The stored id is the last thing the success path changes before the alert, so waiting on
        // it ensures the request body was received.
        waitFor(() -> !SharedPreferencesManager.read("newLocationId", "").isEmpty());
        JSONObject sent = new JSONObject(received);
        assertEquals("ChangeLocation", sent.getString("type"));
        assertEquals("NORTH2", sent.getString("passcode"));
        // With no location stored yet, the request's newLocationId field reads as "null".
        assertEquals("null", sent.getString("newLocationId"));
        assertEquals("android", sent.getString("os"));
        // Only presence is checked because the values depend on the device.
        assertTrue(sent.has("company") && sent.has("model"));

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your location is changed successfully!", shadowOf(alert).getMessage().toString());
        // The location is stored before the alert is dismissed.
        assertEquals("2", SharedPreferencesManager.read("newLocationId", ""));
        // Dismissing the success alert refreshes the label and finishes the activity.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Current Location : North Wing, Shelbyville", text(activity, R.id.txtCurrentLocation));
        assertEquals("Change Location", text(activity, R.id.btnChangeLocation));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavesOnlyOnceALocationIsStored() {
        SelectLocationActivity activity = launch();
        // Without a stored location the back key is ignored.
        pressBack(activity);
        assertFalse(activity.isFinishing());

        // Storing just the id is enough for back to be allowed.
        SharedPreferencesManager.write("newLocationId", "7");
        activity = launch();
        pressBack(activity);
        assertTrue(activity.isFinishing());

        activity = launch();
        // The back image leaves the same way as the back key.
        activity.findViewById(R.id.imgBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyPasscodeIsRefused() {
        // "-- " filters down to nothing, so the dialog closes with a toast and no request.
        Dialog dialog = enterPasscode(launch(), "-- ");
        assertFalse(dialog.isShowing());
        assertEquals("Passcode should not be empty!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkSendsNothing() {
        Context context = RuntimeEnvironment.getApplication();
        // A null active network makes the connectivity check false, so no server is needed.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        enterPasscode(launch(), "MAIN01");
        assertEquals("Please check your internet connection!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherResultIsAWrongPasscode() throws Exception {
        // Any result other than success counts as a wrong passcode.
        serve("{\"result\":\"fail\"}");
        enterPasscode(launch(), "WRONG1");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Please enter the correct passcode!", ShadowToast.getTextOfLatestToast());
        assertEquals("WRONG1", new JSONObject(received).getString("passcode"));
        // A failed change stores no location.
        assertEquals("", SharedPreferencesManager.read("newLocationId", ""));
    }
}
