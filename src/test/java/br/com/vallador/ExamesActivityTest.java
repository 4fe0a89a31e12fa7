/*
 * Before each test it signs in through the API, opens ExamesActivity and waits for the first page
 * of 20 rows to be laid out. Tests then drive the list, the filter dialog, the PDF icon and the
 * logout menu item. Assertions read both the adapter's view holders and what UserSession holds
 * afterwards, so they check the cache as well as the screen.
 */
package br.com.vallador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import br.com.vallador.adapter.ExamesAdapter;
import br.com.vallador.controller.ExamesActivity;
import br.com.vallador.controller.MainActivity;
import br.com.vallador.controller.PdfActivity;
import br.com.vallador.model.ExameResponse;
import br.com.vallador.model.UserResponse;
import br.com.vallador.session.UserSession;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Signed in as the procedência PROC01, who sees all 25 exams of the stand-in's data. */
public class ExamesActivityTest extends AppTestBase {

    private ExamesActivity exames;
    private RecyclerView list;

    @Before
    public void openList() throws Exception {
        signIn("PROC01", "procedencia");
        exames = Robolectric.buildActivity(ExamesActivity.class).setup().get();
        list = exames.findViewById(R.id.recyclerView);
        // Waiting for getChildCount() > 0 also waits for layout, so row(0) has a holder when the
        // tests start.
        waitFor(() -> list.getAdapter().getItemCount() == 20 && list.getChildCount() > 0);
    }

    private ExamesAdapter.MyViewHolder row(int position) {
        // findViewHolderForAdapterPosition returns null for a position not currently laid out, so
        // the tests scroll and wait before reading a row.
        return (ExamesAdapter.MyViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void listsReleasedWithPdfAndLoadsNextPageAtTheEnd() throws Exception {
        // The action bar title follows the signed-in user's type, here PROC01's.
        assertEquals("Procedência", exames.getSupportActionBar().getTitle());
        assertEquals("24001", row(0).protocol.getText().toString());
        assertEquals("Liberado", row(0).status.getText().toString());
        assertEquals("01/09/26", row(0).dtLiberacao.getText().toString());
        assertTrue(row(0).pdf.isEnabled());
        list.scrollToPosition(3);
        waitFor(() -> row(3) != null);
        assertEquals("Em Andamento", row(3).status.getText().toString());
        // Row 3 is an exam still in progress, so its PDF icon is disabled.
        assertTrue(!row(3).pdf.isEnabled());

        list.scrollToPosition(19);
        // Reaching the last row of the first page makes the activity request the next one; 25 is
        // the 20 already shown plus the 5 that remain.
        waitFor(() -> list.getAdapter().getItemCount() == 25);
        // The session still holds only the first page after the second one has loaded.
        assertEquals(20, UserSession.getExames(context).size());
        // Reused rows that hid the doctor of an exam without one show it again. In the stand-in's
        // data every third exam, from the second on, has no doctor.
        for (int i = 0; i < list.getChildCount(); i++) {
            ExamesAdapter.MyViewHolder holder = (ExamesAdapter.MyViewHolder) list.getChildViewHolder(list.getChildAt(i));
            // position % 3 != 1 marks rows that should show a doctor: position 4 gives 1, so its
            // doctor is hidden, and position 5 gives 2, so it is shown.
            assertEquals(holder.getAdapterPosition() % 3 != 1, holder.medico.getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void failedRequestsKeepPagingAndEmptyTheFilteredList() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, reaching the end of the list yields the offline toast instead of
        // a request.
        shadowOf(cm).setActiveNetworkInfo(null);
        list.scrollToPosition(19);
        waitFor(() -> "Sem conexão com a internet".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(cm).setActiveNetworkInfo(network);
        list.scrollToPosition(0);
        waitFor(() -> row(0) != null);
        list.scrollToPosition(19);
        // After the network is back, scrolling away and to the end again still loads the next
        // page, so the offline attempt did not stop paging.
        waitFor(() -> list.getAdapter().getItemCount() == 25);

        // Swapping in a user with a refused token makes the filter's request come back 401.
        UserSession.saveUser(context, new Gson().fromJson("{\"tipo\":\"P\",\"token\":\"vencido\"}", UserResponse.class));
        exames.findViewById(R.id.filter).performClick();
        // The dialog's button shares the filter id with the activity's view, so the lookup is made
        // on the dialog itself.
        ShadowDialog.getLatestDialog().findViewById(R.id.filter).performClick();
        waitFor(() -> "Sessão inválida, entre novamente".equals(ShadowToast.getTextOfLatestToast()));
        // A failed filtered request empties the list rather than leaving the old rows.
        waitFor(() -> list.getChildCount() == 0);
    }

    @Test
    public void filterBySituacaoRefetchesOnlyMatchingExams() throws Exception {
        exames.findViewById(R.id.filter).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        ((Spinner) filter.findViewById(R.id.situacao)).setSelection(2);
        filter.findViewById(R.id.filter).performClick();

        // 6 of the 25 exams are still in progress
        waitFor(() -> list.getAdapter().getItemCount() == 19);
        // The session is overwritten with the filtered result, so every cached exam has a release
        // date.
        for (ExameResponse.Exame exame : UserSession.getExames(context)) {
            assertNotNull(exame.getDataLiberacao());
        }
    }

    @Test
    public void pdfIconOpensPdfActivityWhichSavesAndShowsThePdf() throws Exception {
        row(0).pdf.performClick();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), started.getComponent().getClassName());
        // The extras carry the exam id and the protocol number plus .pdf as the file name.
        assertEquals(1, started.getIntExtra("id", 0));
        assertEquals("24001.pdf", started.getStringExtra("name"));

        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, started).setup().get();
        // PdfActivity finishes once it has handled the answer, so isFinishing marks the end of the
        // download.
        waitFor(pdf::isFinishing);
        // ISO-8859-1 maps each byte to one char, so the raw PDF bytes can be searched as text.
        String saved = new String(Files.readAllBytes(new File(context.getFilesDir(), "24001.pdf").toPath()), "ISO-8859-1");
        assertTrue(saved.startsWith("%PDF") && saved.contains("24001"));

        Intent view = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // A content scheme shows the file was handed over through FileProvider rather than as a
        // file URI.
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void logoutClearsSessionAndReturnsToMainOnClearedTask() throws Exception {
        shadowOf(exames).clickMenuItem(R.id.perfil);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Logout can complete after the click returns, so the test waits on the session instead of
        // checking at once.
        waitFor(() -> UserSession.getUser(context) == null);
        assertNull(UserSession.getExames(context));
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // With CLEAR_TASK, Back from MainActivity does not return to the exam list.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
