/*
 * For each of the user types A, M and P, checks the exam screen's title and which row fields
 * ExamesAdapter shows. Each case saves a user holding only that tipo into UserSession and launches
 * ExamesActivity through Robolectric. It then binds two exams in turn into one row holder and
 * checks that row's fields.
 */
package br.com.vallador;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import br.com.vallador.adapter.ExamesAdapter;
import br.com.vallador.controller.ExamesActivity;
import br.com.vallador.model.ExameResponse;
import br.com.vallador.model.UserResponse;
import br.com.vallador.session.UserSession;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** The user's type decides the exam list's title and which fields each row hides. */
public class UserTypeTest extends AppTestBase {

    @Test
    public void titleAndHiddenRowFieldsFollowUserType() {
        ExameResponse.Exame exame = new Gson().fromJson("{\"id\":1,\"numero\":\"7\",\"nomePaciente\":\"Ana\","
                + "\"medicoRequisitante\":\"Dr. Lima\",\"dataLiberacao\":null}", ExameResponse.Exame.class);
        // This exam has an empty doctor and no patient name, and it is bound first, so the later
        // bind must undo anything this one hid.
        ExameResponse.Exame semMedico = new Gson().fromJson("{\"id\":2,\"numero\":\"8\",\"medicoRequisitante\":\"\"}", ExameResponse.Exame.class);
        // Each row holds the tipo to save, the expected title, and then the expected visibility of
        // the patient name and of the requesting doctor.
        String[][] cases = {{"A", "Cliente", "GONE", "VISIBLE"}, {"M", "Médico", "VISIBLE", "GONE"}, {"P", "Procedência", "VISIBLE", "VISIBLE"}};
        for (String[] c : cases) {
            UserSession.saveUser(context, new Gson().fromJson("{\"tipo\":\"" + c[0] + "\"}", UserResponse.class));
            ExamesActivity exames = Robolectric.buildActivity(ExamesActivity.class).setup().get();
            assertEquals(c[1], exames.getSupportActionBar().getTitle());

            ExamesAdapter adapter = new ExamesAdapter(Arrays.asList(semMedico, exame), exames);
            ExamesAdapter.MyViewHolder row = adapter.onCreateViewHolder(new FrameLayout(exames), 0);
            // the row is reused, as RecyclerView does, after showing an exam without a doctor
            adapter.onBindViewHolder(row, 0);
            adapter.onBindViewHolder(row, 1);
            // The tipo is the failure message, so a failing case names its user type.
            assertEquals(c[0], c[2].equals("GONE") ? View.GONE : View.VISIBLE, row.name.getVisibility());
            assertEquals(c[0], c[3].equals("GONE") ? View.GONE : View.VISIBLE, row.medico.getVisibility());
            // The exam checked here has a null dataLiberacao, so its release date is hidden for
            // every type.
            assertEquals(View.GONE, row.dtLiberacao.getVisibility());
        }
    }
}
