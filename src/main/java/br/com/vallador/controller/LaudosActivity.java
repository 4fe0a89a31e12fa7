/*
 * Provides a login screen: it reads a key and password and sends them, with the labemail string
 * resource, through CustomerService.auth. On success it stores the returned user in the session
 * and replaces itself with ExamesActivity. Server errors, parse failures and lack of network each
 * show a toast and leave the form in place for another try.
 */
package br.com.vallador.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import br.com.vallador.R;
import br.com.vallador.model.ResultVolley;
import br.com.vallador.model.UserResponse;
import br.com.vallador.service.CustomerService;
import br.com.vallador.session.UserSession;

import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.HashMap;

public class LaudosActivity extends AppCompatActivity {

    /**
     * Held so the anonymous listeners can reach the activity as a Context.
     */
    private Context context = this;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_laudos);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("ACESSO AOS LAUDOS");

        // Final so the click listener can read them; the text is read at click time, so edits made
        // up to the tap are sent.
        final EditText key = findViewById(R.id.key);
        final EditText password = findViewById(R.id.password);
        Button enter = findViewById(R.id.enter);

        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String keyS = key.getText().toString();
                String passS = password.getText().toString();
                authRequest(keyS,passS);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * When offline it only shows a toast. Otherwise the observer is subscribed before the call so
     * it is already listening when CustomerService pushes its result.
     */
    private void authRequest(String key, String password){

        if(isOnline()){

            Subject<ResultVolley> callback = PublishSubject.create();
            callback.subscribe(new Observer<ResultVolley>() {
                @Override
                public void onSubscribe(Disposable d)
                {
                    // Runs at subscribe time, before the request is sent, so the progress dialog
                    // covers the whole wait.
                    LaudosActivity.this.dialog = ProgressDialog.show(LaudosActivity.this, "", "Autenticando Usuário...", true);
                }
                @Override
                public void onNext(ResultVolley result){
                    try {

                        if(result.isSuccess()){
                            UserResponse userResponse = new Gson().fromJson(result.getJsonResult(), UserResponse.class);
                            // The user is saved before ExamesActivity starts because that screen
                            // reads the user type from the session in onCreate. finish removes
                            // this screen so Back does not return to the login form.
                            UserSession.saveUser(LaudosActivity.this.context, userResponse);
                            Intent i = new Intent(LaudosActivity.this.context,ExamesActivity.class);
                            startActivity(i);
                            finish();
                        }else{
                            // The response body is shown directly as the message, and the entered
                            // key and password stay in the form.
                            Toast.makeText(context, result.getJsonResult(), Toast.LENGTH_SHORT).show();
                        }

                    }catch (Exception ex){
                        ex.printStackTrace();
                        Toast.makeText(context, "Erro ao autenticar usuário", Toast.LENGTH_SHORT).show();
                    }
                    // Closes the progress dialog after a success, a server failure or a parse
                    // exception alike.
                    dialog.cancel();
                }
                @Override
                public void onError(Throwable e){
                    e.printStackTrace();
                    Toast.makeText(context, "Erro ao autenticar usuário", Toast.LENGTH_SHORT).show();
                    dialog.cancel();
                }
                @Override
                public void onComplete(){}
            });

            HashMap<String,String> params = new HashMap<>();
            // The parameter names chave, senha and labemail form the request the auth call sends;
            // the labemail value comes from resources, not from user input.
            params.put("chave",key);
            params.put("senha",password);
            params.put("labemail",getString(R.string.labemail));

            CustomerService.auth(params,this.context,callback,null);


        }else{
            Toast.makeText(context, "Sem conexão com a internet", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Returns false when no network is active, because getActiveNetworkInfo returns null in that
     * case.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }


    /**
     * Opens PesquisaActivity. It is public with a single View parameter, the form a layout onClick
     * attribute calls.
     */
    public void pesquisaSatisfacao(View view) {
        Intent i = new Intent(context,PesquisaActivity.class);
        startActivity(i);
    }
}
