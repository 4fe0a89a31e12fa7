/*
 * Stores each value as a Gson JSON string under its own key in the private UserSession preferences
 * file, and reads it back by parsing that string. Saves use apply, so later reads in the same
 * process see the new value at once while the disk write happens in the background.
 */
package br.com.vallador.session;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.vallador.model.DefaultResponse;
import br.com.vallador.model.ExameResponse;
import br.com.vallador.model.UserResponse;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Keeps the signed-in user, the convênios and the first page of exams across app starts, as JSON
 * in the app's shared preferences. Saving null removes the value, and a missing value reads as
 * null.
 */
public class UserSession {

    private static final String USER = "user";
    private static final String CONVENIOS = "convenios";
    private static final String EXAMES = "exames";

    public static UserResponse getUser(Context context) {
        // Gson's fromJson returns null for a null string, which is how a missing key comes back as
        // null.
        return new Gson().fromJson(prefs(context).getString(USER, null), UserResponse.class);
    }

    public static void saveUser(Context context, UserResponse user) {
        save(context, USER, user);
    }

    public static List<DefaultResponse> getConvenios(Context context) {
        // The anonymous TypeToken subclass keeps the element type at runtime; with a plain
        // List.class Gson would fill the list with maps instead of DefaultResponse objects.
        return new Gson().fromJson(prefs(context).getString(CONVENIOS, null), new TypeToken<List<DefaultResponse>>() {}.getType());
    }

    public static void saveConvenios(Context context, List<DefaultResponse> convenios) {
        save(context, CONVENIOS, convenios);
    }

    public static List<ExameResponse.Exame> getExames(Context context) {
        return new Gson().fromJson(prefs(context).getString(EXAMES, null), new TypeToken<List<ExameResponse.Exame>>() {}.getType());
    }

    public static void saveExames(Context context, List<ExameResponse.Exame> exames) {
        save(context, EXAMES, exames);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("UserSession", Context.MODE_PRIVATE);
    }

    private static void save(Context context, String key, Object value) {
        // Removing the key instead of storing the JSON text null leaves the preference absent, so
        // getters behave as they do before anything was saved.
        if (value == null) prefs(context).edit().remove(key).apply();
        else prefs(context).edit().putString(key, new Gson().toJson(value)).apply();
    }
}
