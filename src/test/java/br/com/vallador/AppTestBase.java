package br.com.vallador;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import br.com.vallador.controller.LaudosActivity;

import com.sun.net.httpserver.HttpServer;

import labapi.LabApi;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the API stand-in from stubs/, started once on a free
 * port, with the vallador.api property pointing VolleyRequestFactory at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private static HttpServer server;
    protected final Application context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startApi() throws Exception {
        if (server == null) server = LabApi.start(0);
        System.setProperty("vallador.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Runs the main looper, where Volley delivers its answers, until done holds or 10 s pass. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Signs in through LaudosActivity; returns the activity it started, or null if none. */
    protected Intent signIn(String key, String password) throws InterruptedException {
        LaudosActivity laudos = Robolectric.buildActivity(LaudosActivity.class).setup().get();
        ((EditText) laudos.findViewById(R.id.key)).setText(key);
        ((EditText) laudos.findViewById(R.id.password)).setText(password);
        laudos.findViewById(R.id.enter).performClick();
        waitFor(() -> laudos.isFinishing() || ShadowToast.getLatestToast() != null);
        return shadowOf(context).getNextStartedActivity();
    }
}
