/*
 * Covers the launcher's routing, sign-in through LaudosActivity with accepted, refused and offline
 * credentials, and the survey screen's WebView. Started activities are read from Robolectric's
 * queue, and each read removes one, so every click that starts a screen is followed by exactly one
 * read.
 */
package br.com.vallador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import br.com.vallador.controller.ConveniosActivity;
import br.com.vallador.controller.ExamesActivity;
import br.com.vallador.controller.LaudosActivity;
import br.com.vallador.controller.MainActivity;
import br.com.vallador.controller.PesquisaActivity;
import br.com.vallador.session.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartAndSignInTest extends AppTestBase {

    private String next() {
        // getNextStartedActivity returns the oldest unread started intent; if the click started
        // nothing it returns null and getComponent throws NullPointerException.
        return shadowOf(context).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launcherOffersSignInOrExamsAndConvenios() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("br.com.vallador");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        main.findViewById(R.id.resultados).performClick();
        // With no user saved, the results button goes to sign-in.
        assertEquals(LaudosActivity.class.getName(), next());
        main.findViewById(R.id.convenios).performClick();
        assertEquals(ConveniosActivity.class.getName(), next());

        // signIn already read the ExamesActivity it started, so the next read below comes from the
        // results click on the same MainActivity.
        signIn("12345", "paciente");
        main.findViewById(R.id.resultados).performClick();
        assertEquals(ExamesActivity.class.getName(), next());
    }

    @Test
    public void signInSavesUserAndOpensExams() throws Exception {
        Intent started = signIn("CRM1001", "medico");
        assertEquals(ExamesActivity.class.getName(), started.getComponent().getClassName());
        // The tipo saved is the one the API returns for this account.
        assertEquals("M", UserSession.getUser(context).getTipo());
    }

    @Test
    public void refusedOrOfflineSignInShowsMessageAndSavesNothing() throws Exception {
        // A wrong password starts no activity, so signIn returns null, and the session stays
        // empty.
        assertNull(signIn("CRM1001", "errada"));
        assertEquals("Chave ou senha inválida", ShadowToast.getTextOfLatestToast());
        assertNull(UserSession.getUser(context));

        // With no active network, sign-in stops before any request and shows the offline toast.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(signIn("CRM1001", "medico"));
        assertEquals("Sem conexão com a internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void surveyButtonOpensSurveyPage() {
        LaudosActivity laudos = Robolectric.buildActivity(LaudosActivity.class).setup().get();
        laudos.findViewById(R.id.pesquisa).performClick();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(PesquisaActivity.class.getName(), started.getComponent().getClassName());

        PesquisaActivity pesquisa = Robolectric.buildActivity(PesquisaActivity.class, started).setup().get();
        WebView webView = pesquisa.findViewById(R.id.webView);
        // Comparing with the resource itself keeps the test valid for any value of pesquisa_url.
        assertEquals(context.getString(R.string.pesquisa_url), shadowOf(webView).getLastLoadedUrl());
    }
}
