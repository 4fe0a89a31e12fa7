package br.com.vallador.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import br.com.vallador.R;
import br.com.vallador.session.UserSession;

/**
 * Launcher screen, also where logout returns. Its buttons call resultados and convenios through
 * android:onClick.
 */
public class MainActivity extends AppCompatActivity {

    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    /**
     * A user kept in the session goes straight to the exam list; anyone else signs in first.
     */
    public void resultados(View view) {
        Class<?> next = UserSession.getUser(context) != null ? ExamesActivity.class : LaudosActivity.class;
        startActivity(new Intent(context, next));
    }

    public void convenios(View view) {
        startActivity(new Intent(context, ConveniosActivity.class));
    }
}
