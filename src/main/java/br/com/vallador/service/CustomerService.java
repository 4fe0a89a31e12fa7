/*
 * Builds the headers and body for each API call and hands them to a new VolleyRequestFactory. The
 * factory shows the progress layout, sends the request and pushes a ResultVolley into the given
 * subject. The listing calls send a public token from string resources, while the exam calls send
 * the session user's access token. Each method returns at once and its result arrives later on the
 * subject.
 */
package br.com.vallador.service;

import android.content.Context;
import android.widget.LinearLayout;

import br.com.vallador.R;
import br.com.vallador.model.ResultVolley;
import br.com.vallador.session.UserSession;

import com.google.gson.Gson;

import io.reactivex.subjects.Subject;

import java.util.HashMap;

public class CustomerService {

    /**
     * The path is appended to the factory's base URL, giving base plus "convenios/".
     */
    public static void getConvenios(Context context, Subject<ResultVolley> subject, LinearLayout progressBar) {

        HashMap<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("x-public-token", context.getString(R.string.token));

        new VolleyRequestFactory(context, subject, progressBar).get("convenios/", header, false);
    }

    public static void getServicos(Context context, Subject<ResultVolley> subject, LinearLayout progressBar) {

        HashMap<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("x-public-token", context.getString(R.string.token));

        new VolleyRequestFactory(context, subject, progressBar).get("servicos/", header, false);
    }

    public static void getLocais(Context context, Subject<ResultVolley> subject, LinearLayout progressBar) {

        HashMap<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("x-public-token", context.getString(R.string.token));

        new VolleyRequestFactory(context, subject, progressBar).get("locais/", header, false);
    }

    /**
     * The map becomes a JSON object, e.g. {"a":"1"}, sent as UTF-8 with the application/json
     * content type that post sets. No token header is added.
     */
    public static void auth(HashMap<String, String> body, Context context, Subject<ResultVolley> subject, LinearLayout progressBar) {

        HashMap<String, String> header = new HashMap<>();
        header.put("x-ww-form-urlencoded", "application/x-www-form-urlencoded");

        String stringbody = new Gson().toJson(body);
        new VolleyRequestFactory(context, subject, progressBar).post("autenticar", header, stringbody);
    }

    public static void getExames(HashMap<String, String> body, Context context, Subject<ResultVolley> subject, LinearLayout progressBar) {

        HashMap<String, String> header = new HashMap<>();
        // Takes the token from the session user, so a user must be stored there before this call.
        header.put("x-access-token", UserSession.getUser(context).getToken());
        header.put("x-ww-form-urlencoded", "application/x-www-form-urlencoded");

        String stringbody = new Gson().toJson(body);
        new VolleyRequestFactory(context, subject, progressBar).post("exames/", header, stringbody);
    }

    public static void getPdf(int id, Context context, Subject<ResultVolley> subject, LinearLayout progressBar) {
        // For id 42 the path is "exame/42", without the trailing slash the listing paths have.
        String path = "exame/" + id;
        HashMap<String, String> header = new HashMap<>();

        header.put("x-access-token", UserSession.getUser(context).getToken());
        header.put("x-ww-form-urlencoded", "application/x-www-form-urlencoded");

        new VolleyRequestFactory(context, subject, progressBar).get(path, header, false);
    }

}
