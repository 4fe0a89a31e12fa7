/*
 * Shows a paged list of exams for the logged-in user, with filtering and logout. onCreate sets up
 * the RecyclerView over itemList and sends the first request. Scrolling to the end of a full page
 * of 20 fetches the next page. The filter dialog stores new criteria in the fields and restarts
 * from page 0. getExamesRequest is the single path to the server: it clears the list when asked,
 * shows a progress dialog, sends limit/offset plus any non-empty filters, and appends the results.
 * The scroll listener and the filter dialog both read and write the filter fields and the page
 * counter.
 */
package br.com.vallador.controller;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.vallador.R;
import br.com.vallador.adapter.ExamesAdapter;
import br.com.vallador.model.ExameResponse;
import br.com.vallador.model.ResultVolley;
import br.com.vallador.model.UserEnum;
import br.com.vallador.service.CustomerService;
import br.com.vallador.session.UserSession;

import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ExamesActivity extends AppCompatActivity  {
    private Context context = this;
    /**
     * Current filter values. An empty string leaves that filter out of the request. The same
     * values are reused for every later page, so scrolling keeps the active filter.
     */
    private String nome,medico,liberacaoIni,liberacaoFim,recepcaoIni,recepcaoFim;
    private String situacao;
    private ImageView filter;
    /**
     * Shared by every date field, so each picker opens on the date last chosen in any of them, or
     * on the current date at first.
     */
    private Calendar myCalendar ;
    private DatePickerDialog.OnDateSetListener date;
    private ProgressDialog dialog;
    private RecyclerView recyclerView;
    /**
     * Zero-based index of the last page requested; the server offset is page * 20.
     */
    private int page;
    /**
     * Backs the adapter directly, so it is changed in place and followed by notifyDataSetChanged
     * rather than replaced.
     */
    private List<ExameResponse.Exame> itemList;
    private ExamesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exames);
        myCalendar = Calendar.getInstance();
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);


        // The title follows the session user's type code: "M" and "P" get their own titles, and
        // any other code falls to the default.
        switch (UserSession.getUser(context).getTipo()) {
            case "M":
                ab.setTitle("Médico");
                break;
            case "P":
                ab.setTitle("Procedência");
                break;
            default:
                ab.setTitle("Cliente");
                break;
        }

        // Empty strings rather than null keep showFilter's equalsIgnoreCase call on situacao from
        // failing before any filter has been applied.
        nome = "";
        situacao ="";
        medico = "";
        liberacaoIni = "";
        liberacaoFim= "";
        recepcaoIni= "";
        recepcaoFim = "";
        page = 0;

        itemList = new ArrayList<>();
        recyclerView = findViewById(R.id.recyclerView);
        filter = findViewById(R.id.filter);

        adapter = new ExamesAdapter(itemList, context);
        // One column in vertical orientation makes the grid behave as a plain list; the scroll
        // listener below reads positions from this manager.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider_layout));
        recyclerView.addItemDecoration(dividerItemDecoration);

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {

                // The request needs the last loaded row on screen and a total that is exactly a
                // whole number of pages. With page 0 and 20 items, the next call asks for page 1
                // at offset 20. A short reply such as 35 items never equals 40, so paging stops
                // once the server runs out.
                int visibleItemCount = gridLayoutManager.getChildCount();
                int totalItemCount = gridLayoutManager.getItemCount();
                int pastVisibleItems = gridLayoutManager.findFirstVisibleItemPosition();

                // Load the next page once the end of a full page is reached
                if ( (pastVisibleItems + visibleItemCount >= totalItemCount)  && totalItemCount == ((page + 1) * 20)) {
                    // Incremented before the request. While it is pending the total stays 20
                    // against an expected 40, so further scroll events do not fire duplicates. The
                    // failure paths step page back so the same page is retried on a later scroll.
                    page++;
                    // clear is false here, so the new page is appended to what is already shown.
                    getExamesRequest(nome,situacao,medico,liberacaoIni,liberacaoFim,recepcaoIni,recepcaoFim,page,false);
                }
                super.onScrolled(recyclerView,dx,dy);

            }

        });


        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilter();
            }
        });

        UserSession.getExames(context);

        // The first load uses the empty filters and page 0 with clear set, which also stores the
        // results through saveExames.
        getExamesRequest(nome,situacao,medico,liberacaoIni,liberacaoFim,recepcaoIni,recepcaoFim,page,true);
    }

    /**
     * Opens a calendar dialog that writes the picked date into editText as dd/MM/yyyy. min and max
     * are the paired range fields, and their current text bounds the selectable dates, so a start
     * cannot pass its end or an end precede its start.
     */
    private void openDatePicker(final EditText editText, final EditText min, final EditText max) {

        // Rebuilt on each call so the listener writes into the field that opened this picker.
        date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // Copies the choice into the shared calendar before formatting, which is also why
                // the next picker starts on this date.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel(editText);
            }

        };

        DatePickerDialog datePicker = new DatePickerDialog(ExamesActivity.this, date, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH));


        // A null or empty bound field leaves that side open. Text that does not parse as
        // dd/MM/yyyy is logged, that bound is skipped, and the dialog still opens.
        if(min != null && !min.getText().toString().isEmpty()){

            try {
                Date datemin =new SimpleDateFormat("dd/MM/yyyy").parse(min.getText().toString());
                datePicker.getDatePicker().setMinDate(datemin.getTime());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(max != null  && !max.getText().toString().isEmpty()) {

            try {
                Date maxdate =new SimpleDateFormat("dd/MM/yyyy").parse(max.getText().toString());
                datePicker.getDatePicker().setMaxDate(maxdate.getTime());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        datePicker.show();

    }

    /**
     * Formats the shared calendar, not the picker, so it must run after myCalendar has been set.
     */
    private void updateLabel(EditText date) {
        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
        date.setText(sdf.format(myCalendar.getTime()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.exames_menu, menu);
        return true;
    }
    /**
     * The up arrow closes the screen, and the perfil menu item leads to the logout confirmation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id)
        {
            case android.R.id.home:
                finish();
                return true;
            case R.id.perfil:
                logout();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation first; "Cancelar" has no listener, so it only closes the dialog.
     */
    private void logout(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.logo_azul);
        builder.setTitle("Logout");
        builder.setMessage("Deseja Fazer logout?");
        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Storing a null user and exam list ends the session. MainActivity then starts
                // with NEW_TASK and CLEAR_TASK, removing this screen and the rest of the back
                // stack so Back cannot return to them.
                UserSession.saveUser(ExamesActivity.this.context,null);
                UserSession.saveExames(ExamesActivity.this.context,null);
                Intent it = new Intent(getApplicationContext(), MainActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(it);
                finish();
            }
        });
        builder.setNegativeButton("Cancelar",null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Callers pass the filter values explicitly: page 0 with clear true for a fresh search, or the
     * next page with clear false to append. When offline, it only shows a toast and steps page
     * back for appends.
     */
    private void getExamesRequest(String nome, String situacao, String medico, String liberacaoIni, String liberacaoFim, String recepcaoIni, String recepcaoFim, final int pagina, final boolean clear) {

        if(isOnline()){

            // The observer is attached before CustomerService is called. A PublishSubject does not
            // replay, so subscribing first is what lets the result be received. onSubscribe runs
            // at subscribe time, clearing the list and showing the progress dialog before the
            // request starts.
            Subject<ResultVolley> callback = PublishSubject.create();
            callback.subscribe(new Observer<ResultVolley>() {
                @Override
                public void onSubscribe(Disposable d)
                {
                    if(clear){ itemList.clear(); adapter.notifyDataSetChanged(); }
                    ExamesActivity.this.dialog = ProgressDialog.show(ExamesActivity.this, "", "Carregando exames...", true);
                }
                @Override
                public void onNext(ResultVolley result){
                    try {

                        if(result.isSuccess()){

                            ExameResponse examesResponse = new Gson().fromJson(result.getJsonResult(), ExameResponse.class);
                            // Only the first page is saved to the session, so the stored list is
                            // the top of the current search, not everything scrolled through.
                            if(pagina == 0)UserSession.saveExames(ExamesActivity.this.context,examesResponse.getExames());
                            itemList.addAll(examesResponse.getExames());
                            adapter.notifyDataSetChanged();
                        }else{
                            // The response body is shown as the toast text; for appends, page
                            // steps back so the same offset is requested again.
                            Toast.makeText(context, result.getJsonResult(), Toast.LENGTH_SHORT).show();
                            if(!clear)page--;
                        }

                    }catch (Exception ex){
                        ex.printStackTrace();
                        Toast.makeText(context, "Erro ao buscar exames", Toast.LENGTH_SHORT).show();
                        if(!clear)page--;
                    }
                    // Runs after both the success path and the caught-exception path, so the
                    // progress dialog closes whichever way parsing goes.
                    dialog.cancel();
                }
                @Override
                public void onError(Throwable e){
                    e.printStackTrace();
                    Toast.makeText(context, "Erro ao buscar exames", Toast.LENGTH_SHORT).show();
                    if(!clear)page--;
                    dialog.cancel();
                }
                @Override
                public void onComplete(){}
            });

            HashMap<String,String> params = new HashMap<>();

            // This page size of 20 must match the 20 in the scroll check; for example, pagina 2
            // gives offset 40.
            params.put("max","20");
            params.put("offset", String.valueOf((pagina * 20)) );

            // Each filter is sent only when non-empty, so an unset field puts no restriction on
            // that key.
            if(nome!=null && !nome.isEmpty())params.put("q",nome);
            if(liberacaoIni!=null && !liberacaoIni.isEmpty())params.put("dataLiberacaoInicio",liberacaoIni);
            if(liberacaoFim!=null && !liberacaoFim.isEmpty())params.put("dataLiberacaoFim",liberacaoFim);
            if(recepcaoIni!=null && !recepcaoIni.isEmpty())params.put("dataRecepcaoInicio",recepcaoIni);
            if(recepcaoFim!=null && !recepcaoFim.isEmpty())params.put("dataRecepcaoFim",recepcaoFim);
            if(situacao!=null && !situacao.isEmpty())params.put("etapa", situacao);
            if(medico!=null && !medico.isEmpty())params.put("medicoRequisitante", medico);

            CustomerService.getExames(params,this.context,callback,null);
        }else{
            Toast.makeText(context, "Sem conexão com a internet", Toast.LENGTH_SHORT).show();
            if(!clear)page--;
        }

    }


    /**
     * Returns false when there is no active network, since getActiveNetworkInfo then returns null;
     * a connecting network also counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }


    /**
     * Builds a modal whose fields are pre-filled from the current filter state. Its filter button
     * saves the new values and reloads from the first page.
     */
    public void showFilter(){
        AlertDialog.Builder dialogo = new AlertDialog.Builder(context);
        // Back and outside touches do not dismiss it, so the close and filter buttons are the only
        // ways out.
        dialogo.setCancelable(false);
        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.modal_filter,null);

        LinearLayout layout_nome = view.findViewById(R.id.layout_nome);
        EditText nomeEditText = view.findViewById(R.id.nome);
        EditText medicoEditText = view.findViewById(R.id.medico);
        Spinner situacaoSpinner = view.findViewById(R.id.situacao);

        EditText liberacaoIniEditText = view.findViewById(R.id.liberacaoIni);
        EditText liberacaofimEditText = view.findViewById(R.id.liberacaoFim);
        EditText recepcaoIniEditText = view.findViewById(R.id.recepcaoIni);
        EditText recepcaofimEditText = view.findViewById(R.id.recepcaoFim);

        Button filter = view.findViewById(R.id.filter);
        RelativeLayout btn_close = view.findViewById(R.id.btn_close);

        // For a user whose type maps to PACIENTE the name row is hidden, but its field still holds
        // the current nome and carries it back when filtering.
        if(UserEnum.getFromKey(UserSession.getUser(context).getTipo()) == UserEnum.PACIENTE){
            layout_nome.setVisibility(View.GONE);
        }


        nomeEditText.setText(nome);
        medicoEditText.setText(medico);

        // Position 2 is chosen for "Liberado" and 1 for "Andamento"; any other stored value leaves
        // the spinner at its default position.
        if(situacao.equalsIgnoreCase("Liberado"))situacaoSpinner.setSelection(2);
        else if(situacao.equalsIgnoreCase("Andamento"))situacaoSpinner.setSelection(1);

        liberacaoIniEditText.setText(liberacaoIni);
        liberacaofimEditText.setText(liberacaoFim);
        recepcaoIniEditText.setText(recepcaoIni);
        recepcaofimEditText.setText(recepcaoFim);

        // Each date field opens its picker on gaining focus. A start field passes its end field as
        // the max bound, and an end field passes its start field as the min bound.
        liberacaoIniEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b)openDatePicker(liberacaoIniEditText,null,liberacaofimEditText);
            }
        });

        liberacaofimEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b)openDatePicker(liberacaofimEditText,liberacaoIniEditText,null);
            }
        });

        recepcaoIniEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b)openDatePicker(recepcaoIniEditText,null,recepcaofimEditText);
            }
        });

        recepcaofimEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b)openDatePicker(recepcaofimEditText,recepcaoIniEditText,null);
            }
        });


        dialogo.setView(view);
        final Dialog alert = dialogo.create();
        // A transparent window background lets only the modal_filter layout's own drawing show.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.cancel();
            }
        });

        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.cancel();

                nome = nomeEditText.getText().toString();
                medico = medicoEditText.getText().toString();
                // The label shown in the spinner is stored as situacao and sent unchanged as
                // etapa.
                situacao = situacaoSpinner.getSelectedItem().toString();
                liberacaoIni = liberacaoIniEditText.getText().toString();
                liberacaoFim = liberacaofimEditText.getText().toString();
                recepcaoIni = recepcaoIniEditText.getText().toString();
                recepcaoFim = recepcaofimEditText.getText().toString();
                // Resetting page and passing clear restarts the list from offset 0 with the new
                // criteria.
                page = 0;
                getExamesRequest(nome,situacao,medico,liberacaoIni,liberacaoFim,recepcaoIni,recepcaoFim,page,true);
            }
        });

        alert.show();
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
