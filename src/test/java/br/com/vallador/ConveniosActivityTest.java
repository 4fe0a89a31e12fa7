/*
 * Checks that ConveniosActivity fills its list from the API on first open and then from the list
 * UserSession keeps, with no new request.
 */
package br.com.vallador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.recyclerview.widget.RecyclerView;

import br.com.vallador.controller.ConveniosActivity;
import br.com.vallador.session.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ConveniosActivityTest extends AppTestBase {

    private RecyclerView open() {
        return Robolectric.buildActivity(ConveniosActivity.class).setup().get().findViewById(R.id.recyclerView);
    }

    @Test
    public void listsConveniosFromApiThenFromSession() throws Exception {
        RecyclerView first = open();
        // 5 is the number of convênios the test API serves, and waiting on the count also waits
        // for the answer to be cached.
        waitFor(() -> first.getAdapter().getItemCount() == 5);
        assertEquals("Particular", UserSession.getConvenios(context).get(0).getNome());

        // Clearing the recorded dialogs first means any dialog found later must come from the
        // second open.
        ShadowDialog.reset();
        RecyclerView second = open();
        assertEquals(5, second.getAdapter().getItemCount());
        // no "Carregando convênios..." dialog: nothing was requested
        assertNull(ShadowDialog.getLatestDialog());
    }
}
