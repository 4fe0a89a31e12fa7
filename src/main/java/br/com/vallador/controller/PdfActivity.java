/*
 * Checks connectivity, then subscribes an observer to a PublishSubject and hands that subject to
 * CustomerService.getPdf. The subscription comes first because a PublishSubject delivers only to
 * subscribers present when a value is emitted. On success the decoded file is exposed through
 * FileProvider and opened with ACTION_VIEW. A refused request shows its body as a toast. Every
 * answer or error ends the activity, but when offline it stays open with only a toast.
 */
package br.com.vallador.controller;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import br.com.vallador.R;
import br.com.vallador.model.ResultVolley;
import br.com.vallador.service.CustomerService;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Fetches the exam's PDF (extras "id" and "name"), which the API sends base64-encoded, saves it in
 * the app's files under name and hands it to the device's PDF viewer.
 */
public class PdfActivity extends AppCompatActivity {

    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);

        final String name = getIntent().getStringExtra("name");
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(name);

        if (isOnline()) {
            Subject<ResultVolley> callback = PublishSubject.create();
            callback.subscribe(new Observer<ResultVolley>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(ResultVolley result) {
                    try {
                        if (result.isSuccess()) {
                            // The file name is the name extra as given, and FileOutputStream
                            // truncates an existing file of that name, so a second open of the
                            // same exam overwrites it.
                            File file = new File(getFilesDir(), name);
                            FileOutputStream out = new FileOutputStream(file);
                            // Malformed base64 throws IllegalArgumentException, which the catch
                            // below turns into the error toast.
                            out.write(Base64.decode(result.getJsonResult(), Base64.DEFAULT));
                            out.close();

                            // The authority has to match a FileProvider declared for the app, or
                            // getUriForFile throws into the catch; the content URI lets another
                            // app read a file in private storage.
                            Uri uri = FileProvider.getUriForFile(context, "br.com.vallador.fileprovider", file);
                            Intent view = new Intent(Intent.ACTION_VIEW);
                            view.setDataAndType(uri, "application/pdf");
                            // Without this flag the viewer app cannot open the content URI it
                            // receives.
                            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(view);
                        } else {
                            // For a refused request the body text itself is the message shown.
                            Toast.makeText(context, result.getJsonResult(), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(context, "Erro ao abrir PDF", Toast.LENGTH_SHORT).show();
                    }
                    // Back from the viewer returns to the exam list.
                    finish();
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Erro ao abrir PDF", Toast.LENGTH_SHORT).show();
                    finish();
                }

                @Override
                public void onComplete() {
                }
            });

            // A missing id extra is sent as 0.
            CustomerService.getPdf(getIntent().getIntExtra("id", 0), context, callback, findViewById(R.id.progress));
        } else {
            Toast.makeText(context, "Sem conexão com a internet", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just finishes, returning to whatever screen started this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network still connecting also counts as online, so a request sent then can still fail
        // and reach onError or a refused result.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
