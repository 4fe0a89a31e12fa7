/*
 * Carries one request outcome from the Volley request methods to subscribers through a Subject. On
 * success only the flag and the raw response text are set, so statusCode and volleyError stay
 * null. On failure all four fields are filled.
 */
package br.com.vallador.model;

import com.android.volley.VolleyError;

public class ResultVolley {

    private boolean success;
    /**
     * Raw response text on success. On failure it is the error body decoded as UTF-8, or empty
     * when the error has none.
     */
    private String jsonResult;
    /**
     * HTTP status as text, such as "404". It is empty when the error carries no network response.
     */
    private String statusCode;
    private VolleyError volleyError;

    public ResultVolley() {
    }

    public ResultVolley(boolean success, String jsonResult) {
        this.success = success;
        this.jsonResult = jsonResult;
    }

    public ResultVolley(boolean success, String jsonResult, String statusCode, VolleyError volleyError) {
        this.success = success;
        this.jsonResult = jsonResult;
        this.statusCode = statusCode;
        this.volleyError = volleyError;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getJsonResult() {
        return jsonResult;
    }

    public void setJsonResult(String jsonResult) {
        this.jsonResult = jsonResult;
    }

    public VolleyError getVolleyError() {
        return volleyError;
    }

    public void setVolleyError(VolleyError volleyError) {
        this.volleyError = volleyError;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

}
