package br.com.vallador.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import br.com.vallador.model.ResultVolley;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import io.reactivex.subjects.Subject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Classe responsável por realizar a requisição para a API, seja de GET, POST,
 * PUT, PATCH ou DELETE
 */
public class VolleyRequestFactory {

    /**
     * Every path is appended to this as is, so a path starting with "/" would produce a double
     * slash. The vallador.api system property points it at another server, such as the stand-in.
     */
    private String baseURL = System.getProperty("vallador.api", "https://api.example/");
    private static RequestQueue queue;
    private Context context;
    /**
     * Gets one onNext per finished request, for success and failure alike. onError and onComplete
     * are never called here, so the subject stays open for further requests.
     */
    private Subject<ResultVolley> mObservable;
    private LinearLayout progresBar;

    private static synchronized RequestQueue queue(Context context) {
        if (queue == null) queue = Volley.newRequestQueue(context.getApplicationContext());
        return queue;
    }

    /**
     * @param context     contexto cuja aplicação cria a fila de requisições, na primeira delas
     * @param mObservable recebe o resultado da requisição
     * @param progresBar  indicador de carregamento exibido durante a requisição
     */
    public VolleyRequestFactory(Context context, Subject<ResultVolley> mObservable, LinearLayout progresBar) {
        // progresBar may be null; showPb and hidePb then do nothing.
        this.context = context;
        this.mObservable = mObservable;
        this.progresBar = progresBar;
    }

    /**
     * É feita a requisição de POST para buscar do servidor as informações
     *
     * @param path       url relativa
     * @param header     o token é utilizado aqui para fazer a autorização do usuário nas chamadas da API
     * @param stringBody o corpo da requisição a ser enviado
     */
    public void post(String path, final HashMap<String, String> header, final String stringBody) {

        Log.d("IS", "METHOD: POST");
        Log.d("IS", "URL: " + baseURL + path);
        // Only header names are logged, so token values stay out of logcat.
        Log.d("IS", "HEADER (REQUEST): " + new Gson().toJson(header == null ? null : header.keySet()));
        Log.d("IS", "BODY (REQUEST): " + stringBody);

        // This touches a View, so the request methods must be called on the main thread.
        showPb();

        String url = baseURL + path;

        // All requests share one queue, started on the first call and kept for the app's lifetime.
        RequestQueue requestQueue = queue(context);

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The indicator is hidden before onNext, so it disappears even if a
                        // subscriber throws.
                        hidePb();

                        ResultVolley resultVolley = new ResultVolley(true, response);

                        Log.d("IS", "BODY (RESPONSE): " + response);

                        mObservable.onNext(resultVolley);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hidePb();

                        // The error body only exists as raw bytes on the NetworkResponse, so it is
                        // decoded here. It is "" when no HTTP response arrived.
                        String body = parseBodyResponse(error.networkResponse);

                        // Stays "" when no HTTP response arrived, for example on a timeout or a
                        // lost connection.
                        String statusCode = "";
                        if (error.networkResponse != null)
                            statusCode = String.valueOf(error.networkResponse.statusCode);

                        Log.e("IS", "erro (statusCode): " + statusCode);
                        Log.e("IS", "erro (body): " + body);
                        Log.e("IS", "erro (volley): " + error.getMessage());
                        // Gson turns the stack trace array into a single log line.
                        Log.e("IS", "erro (volleyStack): " + new Gson().toJson(error.getStackTrace()));

                        ResultVolley resultVolley = new ResultVolley(false, body, statusCode, error);
                        mObservable.onNext(resultVolley);
                    }
                }) {
            @Override
            // Cabeçalhos enviados na requisição
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The caller's map is used as the complete set of request headers.
                return header;
            }

            @Override
            // O corpo em JSON já vem como String e é enviado em bytes UTF-8
            public byte[] getBody() {
                // A null or empty body means the request is sent without a body.
                if (TextUtils.isEmpty(stringBody))
                    return null;
                try {
                    // UTF-8 must be supported by every Java platform, so this catch is not
                    // expected to run.
                    return stringBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                // Only POST declares the charset. PUT, PATCH, DELETE and GET send plain
                // application/json.
                return "application/json; charset=utf-8";
            }
        };

        // The first attempt times out after 100000 ms (100 s). Retry count and backoff use
        // Volley's defaults.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Realizar a requisição
        requestQueue.add(stringRequest);
    }

    /**
     * É feita a requisição de PUT para salvar do servidor as informações
     *
     * @param path       url relativa
     * @param header     o token é utilizado aqui para fazer a autorização do usuário nas chamadas da API
     * @param stringBody o corpo da requisição a ser enviado
     */
    public void put(String path, final HashMap<String, String> header, final String stringBody) {

        // Same flow as post, apart from the method and the content type without a charset.
        Log.d("IS", "METHOD: PUT");
        Log.d("IS", "URL: " + baseURL + path);
        Log.d("IS", "HEADER (REQUEST): " + new Gson().toJson(header == null ? null : header.keySet()));
        Log.d("IS", "BODY (REQUEST): " + stringBody);

        showPb();

        String url = baseURL + path;

        RequestQueue requestQueue = queue(context);

        StringRequest stringRequest = new StringRequest(
                Request.Method.PUT,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hidePb();

                        ResultVolley resultVolley = new ResultVolley(true, response);

                        Log.d("IS", "BODY (RESPONSE): " + response);

                        mObservable.onNext(resultVolley);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hidePb();

                        String body = parseBodyResponse(error.networkResponse);

                        String statusCode = "";
                        if (error.networkResponse != null)
                            statusCode = String.valueOf(error.networkResponse.statusCode);

                        ResultVolley resultVolley = new ResultVolley(false, body, statusCode, error);

                        Log.e("IS", "erro (statusCode): " + statusCode);
                        Log.e("IS", "erro (body): " + body);
                        Log.e("IS", "erro (volley): " + error.getMessage());
                        Log.e("IS", "erro (volleyStack): " + new Gson().toJson(error.getStackTrace()));

                        mObservable.onNext(resultVolley);
                    }
                }) {

            @Override
            // Cabeçalhos enviados na requisição
            public Map<String, String> getHeaders() throws AuthFailureError {
                return header;
            }

            @Override
            // O corpo em JSON já vem como String e é enviado em bytes UTF-8
            public byte[] getBody() {
                if (TextUtils.isEmpty(stringBody))
                    return null;
                try {
                    return stringBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(stringRequest);
    }

    /**
     * É feita a requisição de PATCH para salvar do servidor as informações
     *
     * @param path       url relativa
     * @param header     o token é utilizado aqui para fazer a autorização do usuário nas chamadas da API
     * @param stringBody o corpo da requisição a ser enviado
     */
    public void patch(String path, final HashMap<String, String> header, final String stringBody) {

        // Same flow as put, sent with the PATCH method.
        Log.d("IS", "METHOD: PATCH");
        Log.d("IS", "URL: " + baseURL + path);
        Log.d("IS", "HEADER (REQUEST): " + new Gson().toJson(header == null ? null : header.keySet()));
        Log.d("IS", "BODY (REQUEST): " + stringBody);

        showPb();

        String url = baseURL + path;

        RequestQueue requestQueue = queue(context);

        StringRequest stringRequest = new StringRequest(
                Request.Method.PATCH,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hidePb();

                        ResultVolley resultVolley = new ResultVolley(true, response);

                        Log.d("IS", "BODY (RESPONSE): " + response);

                        mObservable.onNext(resultVolley);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hidePb();

                        String body = parseBodyResponse(error.networkResponse);

                        String statusCode = "";
                        if (error.networkResponse != null)
                            statusCode = String.valueOf(error.networkResponse.statusCode);

                        ResultVolley resultVolley = new ResultVolley(false, body, statusCode, error);

                        Log.e("IS", "erro (statusCode): " + statusCode);
                        Log.e("IS", "erro (body): " + body);
                        Log.e("IS", "erro (volley): " + error.getMessage());
                        Log.e("IS", "erro (volleyStack): " + new Gson().toJson(error.getStackTrace()));

                        mObservable.onNext(resultVolley);
                    }
                }) {

            @Override
            // Cabeçalhos enviados na requisição
            public Map<String, String> getHeaders() throws AuthFailureError {
                return header;
            }

            @Override
            // O corpo em JSON já vem como String e é enviado em bytes UTF-8
            public byte[] getBody() {
                if (TextUtils.isEmpty(stringBody))
                    return null;
                try {
                    return stringBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(stringRequest);
    }

    /**
     * É feita a requisição de DELETE para remover do servidor as informações
     *
     * @param path       url relativa
     * @param header     o token é utilizado aqui para fazer a autorização do usuário nas chamadas da API
     */
    public void delete(String path, final HashMap<String, String> header) {

        // Same flow as post, but without a body and with no stringBody parameter.
        Log.d("IS", "METHOD: DELETE");
        Log.d("IS", "URL: " + baseURL + path);
        Log.d("IS", "HEADER (REQUEST): " + new Gson().toJson(header == null ? null : header.keySet()));

        showPb();

        String url = baseURL + path;

        RequestQueue requestQueue = queue(context);

        // There is no getBody override, so DELETE carries only the URL and headers.
        StringRequest stringRequest = new StringRequest(
                Request.Method.DELETE,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hidePb();

                        ResultVolley resultVolley = new ResultVolley(true, response);

                        Log.d("IS", "BODY (RESPONSE): " + response);

                        mObservable.onNext(resultVolley);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hidePb();

                        String body = parseBodyResponse(error.networkResponse);

                        String statusCode = "";
                        if (error.networkResponse != null)
                            statusCode = String.valueOf(error.networkResponse.statusCode);

                        Log.e("IS", "erro (statusCode): " + statusCode);
                        Log.e("IS", "erro (body): " + body);
                        Log.e("IS", "erro (volley): " + error.getMessage());
                        Log.e("IS", "erro (volleyStack): " + new Gson().toJson(error.getStackTrace()));

                        ResultVolley resultVolley = new ResultVolley(false, body, statusCode, error);
                        mObservable.onNext(resultVolley);
                    }
                }) {
            @Override
            // Cabeçalhos enviados na requisição
            public Map<String, String> getHeaders() throws AuthFailureError {
                return header;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Realizar a requisição
        requestQueue.add(stringRequest);
    }

    /**
     * É feita a requisição de GET para buscar do servidor as informações
     *
     * @param path        url relativa
     * @param header      o token é utilizado aqui para fazer a autorização do usuário nas chamadas da API
     * @param isGetCookie não é utilizado
     */
    public void get(String path, final HashMap<String, String> header, final boolean isGetCookie) {

        // Same flow as the other methods. isGetCookie never affects the request.
        Log.d("IS", "\uD83D\uDE09 METHOD: GET");
        Log.d("IS", "\uD83E\uDD2A URL: " + baseURL + path);
        Log.d("IS", "\uD83D\uDE0E HEADER (REQUEST): " + new Gson().toJson(header == null ? null : header.keySet()));

        showPb();

        String url = baseURL + path;

        RequestQueue requestQueue = queue(context);

        // There is no getBody override, so GET carries only the URL and headers.
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hidePb();

                        ResultVolley resultVolley = new ResultVolley(true, response);

                        Log.d("IS", "\uD83E\uDD29 BODY (RESPONSE): " + response);

                        mObservable.onNext(resultVolley);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hidePb();

                        String body = parseBodyResponse(error.networkResponse);

                        String statusCode = "";
                        if (error.networkResponse != null)
                            statusCode = String.valueOf(error.networkResponse.statusCode);

                        ResultVolley resultVolley = new ResultVolley(false, body, statusCode, error);

                        Log.e("IS", "erro (statusCode): " + statusCode);
                        Log.e("IS", "erro (body): " + body);
                        Log.e("IS", "erro (volley): " + error.getMessage());
                        Log.e("IS", "erro (volleyStack): " + new Gson().toJson(error.getStackTrace()));

                        mObservable.onNext(resultVolley);
                    }
                }
        ) {

            @Override
            // Cabeçalhos enviados na requisição
            public Map<String, String> getHeaders() throws AuthFailureError {
                return header;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        // Same 100 s first-attempt timeout as the other methods.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Realizar a requisição
        requestQueue.add(stringRequest);
    }

    /**
     * Null-safe. setVisibility must run on the main thread.
     */
    private void showPb() {
        if (progresBar != null) progresBar.setVisibility(View.VISIBLE);
    }

    /**
     * Called from the listeners, which Volley delivers on the main thread by default.
     */
    private void hidePb() {
        if (progresBar != null) progresBar.setVisibility(View.GONE);
    }

    /**
     * Decodes the raw bytes as UTF-8 whatever charset the server declares. Returns "" when there
     * is no response, no data, or decoding fails.
     */
    private String parseBodyResponse(NetworkResponse networkResponse) {

        if (networkResponse != null && networkResponse.data != null) {
            try {
                return new String(networkResponse.data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return "";
    }
}
