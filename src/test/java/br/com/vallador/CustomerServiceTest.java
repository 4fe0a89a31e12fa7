/*
 * Calls CustomerService and VolleyRequestFactory directly and collects every ResultVolley the
 * shared subject emits into results, in arrival order. Tests wait on the size of that list, so
 * which index holds which answer depends on which request is answered first.
 */
package br.com.vallador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.vallador.model.ResultVolley;
import br.com.vallador.model.UserResponse;
import br.com.vallador.service.CustomerService;
import br.com.vallador.service.VolleyRequestFactory;
import br.com.vallador.session.UserSession;

import com.android.volley.NetworkDispatcher;
import com.google.gson.Gson;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomerServiceTest extends AppTestBase {

    private final List<ResultVolley> results = new ArrayList<>();
    private final Subject<ResultVolley> subject = PublishSubject.create();

    {
        // The instance initializer subscribes before any request is sent, since a PublishSubject
        // drops values emitted with no subscriber; JUnit builds a new instance per test, so each
        // test starts with an empty results list.
        subject.subscribe(results::add);
    }

    @Test
    public void publicListsArriveAsSuccess() throws Exception {
        CustomerService.getServicos(context, subject, null);
        CustomerService.getLocais(context, subject, null);
        waitFor(() -> results.size() == 2);
        // Joining both bodies keeps the check independent of which of the two answers arrives
        // first.
        String bodies = results.get(0).getJsonResult() + results.get(1).getJsonResult();
        assertTrue(results.get(0).isSuccess() && results.get(1).isSuccess());
        assertTrue(bodies.contains("\"servicos\"") && bodies.contains("\"locais\""));

        // Further requests reuse the same queue and so start no more Volley threads.
        long threads = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
        CustomerService.getServicos(context, subject, null);
        waitFor(() -> results.size() == 3);
        assertEquals(threads, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
    }

    @Test
    public void refusedRequestsCarryStatusAndBody() throws Exception {
        // The saved token is one the API refuses, so getExames comes back as a failure with status
        // 401 and the API's message as jsonResult.
        UserSession.saveUser(context, new Gson().fromJson("{\"tipo\":\"A\",\"token\":\"vencido\"}", UserResponse.class));
        CustomerService.getExames(new HashMap<>(), context, subject, null);
        waitFor(() -> results.size() == 1);
        // The status code is held as a string, so it is compared with "401", not with an int.
        assertEquals("401", results.get(0).getStatusCode());
        assertEquals("Sessão inválida, entre novamente", results.get(0).getJsonResult());

        VolleyRequestFactory factory = new VolleyRequestFactory(context, subject, null);
        // The API serves no path nada, so each of put, patch and delete ends as a failed result;
        // only failure is checked, not a status.
        factory.put("nada", new HashMap<>(), "{}");
        factory.patch("nada", new HashMap<>(), "{}");
        factory.delete("nada", new HashMap<>());
        waitFor(() -> results.size() == 4);
        // subList(1, 4) skips the 401 result from the first part of the test.
        for (ResultVolley result : results.subList(1, 4)) {
            assertTrue(!result.isSuccess());
        }
    }
}
