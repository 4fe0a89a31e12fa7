/*
 * Shows the list of convênios in a RecyclerView. On creation it uses a list cached in UserSession
 * if there is one. Otherwise, when a network is present, it asks CustomerService for the list and
 * passes a PublishSubject whose observer handles the reply. A successful reply is parsed with
 * Gson, saved to UserSession and appended to the list the adapter shares, then the adapter is
 * notified. A progress dialog covers the time from subscription until the result or the error
 * arrives.
 */
package br.com.vallador.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.vallador.R;
import br.com.vallador.adapter.DefaultAdapter;
import br.com.vallador.model.ConvenioResponse;
import br.com.vallador.model.DefaultResponse;
import br.com.vallador.model.ResultVolley;
import br.com.vallador.service.CustomerService;
import br.com.vallador.session.UserSession;

import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.List;

public class ConveniosActivity extends AppCompatActivity {

    /**
     * The activity itself serves as the context for the adapter, session storage, toasts and the
     * connectivity check.
     */
    private Context context = this;
    private RecyclerView recyclerView;
    private DefaultAdapter adapter;
    /**
     * This list instance is shared with the adapter, so it is filled in place and the adapter
     * notified rather than replaced.
     */
    private List<DefaultResponse> itemList;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_convenios);

        ActionBar actionBar = getSupportActionBar();
        // The Up arrow is handled in onOptionsItemSelected, which finishes the activity.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Convênios Atendidos");

        itemList = new ArrayList<>();
        recyclerView = findViewById(R.id.recyclerView);
        adapter = new DefaultAdapter(itemList, context);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider_layout));
        recyclerView.addItemDecoration(dividerItemDecoration);

        List<DefaultResponse> savedConvenios = UserSession.getConvenios(context);
        // Only a null cache triggers the request. A saved empty list counts as cached, so the
        // screen stays empty and no request is made.
        if (savedConvenios == null) {
            getConveniosRequest();
        } else {
            itemList.addAll(savedConvenios);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //Web service requests
    private void getConveniosRequest() {

        if (isOnline()) {
            // The observer is subscribed before the subject goes to the service, because a
            // PublishSubject does not replay items emitted before subscription.
            Subject<ResultVolley> callback = PublishSubject.create();
            callback.subscribe(new Observer<ResultVolley>() {
                @Override
                public void onSubscribe(Disposable d) {
                    // onSubscribe runs synchronously inside subscribe, so the dialog exists before
                    // the request starts and before onNext or onError cancels it.
                    dialog = ProgressDialog.show(ConveniosActivity.this, "", "Carregando convênios...", true);
                }

                @Override
                public void onNext(ResultVolley response) {
                    try {
                        if (response.isSuccess()) {
                            ConvenioResponse conveniosResponse = new Gson().fromJson(response.getJsonResult(), ConvenioResponse.class);

                            //Save on storage
                            UserSession.saveConvenios(context, conveniosResponse.getConvenios());

                            // The items are appended to the list. It is still empty here, because
                            // this path runs only when no cache was found.
                            itemList.addAll(conveniosResponse.getConvenios());
                            adapter.notifyDataSetChanged();
                        } else {
                            // On a failed response, the JSON result text itself becomes the toast
                            // message.
                            Toast.makeText(context, response.getJsonResult(), Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, "Erro ao buscar convênios", Toast.LENGTH_SHORT).show();
                    }
                    // The dialog is cancelled after every branch above, so it closes whether
                    // parsing succeeded, failed or the server reported an error.
                    dialog.cancel();
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Erro ao buscar convênios", Toast.LENGTH_SHORT).show();
                    dialog.cancel();
                }

                @Override
                public void onComplete() {
                }
            });

            CustomerService.getConvenios(context, callback, null);
        } else {
            // When offline, only a toast is shown and there is no retry, so the list stays empty
            // until the activity is opened again.
            Toast.makeText(context, "Sem conexão com a internet", Toast.LENGTH_SHORT).show();
        }
    }

    // Check if has internet connection
    public boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as online, so the request can start before the
        // link is usable.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
