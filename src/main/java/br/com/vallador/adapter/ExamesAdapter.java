/*
 * Binds a list of exam records to RecyclerView rows, filling in the protocol number, patient,
 * requesting doctor, status and release date. Which person fields show depends on the logged-in
 * user's type, which is read from UserSession on every bind. A released exam, meaning one with a
 * release date, gets an enabled PDF icon that opens PdfActivity. An exam still in progress gets a
 * disabled icon and no date.
 */
package br.com.vallador.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.vallador.R;
import br.com.vallador.controller.PdfActivity;
import br.com.vallador.model.ExameResponse;
import br.com.vallador.model.UserEnum;
import br.com.vallador.session.UserSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ExamesAdapter extends RecyclerView.Adapter<ExamesAdapter.MyViewHolder> {

    /**
     * The caller's list is kept by reference, not copied, so changes to it need the adapter's
     * notify methods before the rows update.
     */
    private List<ExameResponse.Exame> itemList;
    private Context context;

    /**
     * Looks up every row view once when the row is created, so binding only sets text, images and
     * visibility.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView protocol, name, medico, dtLiberacao, status;
        public ImageView pdf, imgMedico, imgPaciente;

        public MyViewHolder(View view) {
            super(view);
            protocol = view.findViewById(R.id.protocol);
            name = view.findViewById(R.id.name);
            medico = view.findViewById(R.id.medico);
            dtLiberacao = view.findViewById(R.id.dtLiberacao);
            status = view.findViewById(R.id.status);
            pdf = view.findViewById(R.id.pdf);
            imgMedico = view.findViewById(R.id.imgMedico);
            imgPaciente = view.findViewById(R.id.imgPaciente);
        }
    }


    public ExamesAdapter(List<ExameResponse.Exame> itemList, Context context) {
        this.itemList = itemList;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_item_exame, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final ExameResponse.Exame item = itemList.get(position);
        // The year-first timestamp with a literal T is parsed without a time zone, then shown as
        // day/month/two-digit year.
        final SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        final SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yy");

        try {
            holder.protocol.setText(String.valueOf(item.getNumero()));
            // The role checks below run after the doctor branch, so they override its visibility
            // for the current user's type.
            final UserEnum type = UserEnum.getFromKey(UserSession.getUser(context).getTipo());
            holder.name.setText(item.getNomePaciente());
            if(item.getMedicoRequisitante() != null && !item.getMedicoRequisitante().isEmpty()){
                holder.medico.setText(item.getMedicoRequisitante());
                // A reused row may have hidden these for an exam without a doctor.
                holder.medico.setVisibility(View.VISIBLE);
                holder.imgMedico.setVisibility(View.VISIBLE);
            }
            else{
                holder.medico.setVisibility(View.GONE);
                holder.imgMedico.setVisibility(View.GONE);
            }

            //Hide patient data for paciente
            if(type == UserEnum.PACIENTE){
                holder.name.setVisibility(View.GONE);
                holder.imgPaciente.setVisibility(View.GONE);
            }

            //Hide medico data for medico
            if(type == UserEnum.MEDICO){
                holder.medico.setVisibility(View.GONE);
                holder.imgMedico.setVisibility(View.GONE);
            }
            // A null release date alone decides that the exam is in progress; no other field sets
            // the status.
            if (item.getDataLiberacao() == null) {
                holder.status.setText("Em Andamento");
                holder.pdf.setEnabled(false);
                holder.pdf.setClickable(false);
                holder.pdf.setImageDrawable(context.getResources().getDrawable(R.drawable.pdf_unavailable_icon));
                holder.dtLiberacao.setVisibility(View.GONE);
            } else {
                holder.status.setText("Liberado");
                holder.pdf.setEnabled(true);
                holder.pdf.setClickable(true);
                holder.pdf.setImageDrawable(context.getResources().getDrawable(R.drawable.pdf_available_icon));
                holder.pdf.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent pdfIntent = new Intent(context, PdfActivity.class);
                        // The exam id and a file name made from the exam number plus ".pdf" are
                        // passed under the keys "id" and "name".
                        pdfIntent.putExtra("id", item.getId());
                        pdfIntent.putExtra("name", item.getNumero() + ".pdf");
                        context.startActivity(pdfIntent);
                    }
                });

                // Parsing comes after the status, icon and listener are set, so an unparseable
                // date still leaves the row shown as released and clickable.
                Date date = sdf1.parse(item.getDataLiberacao());
                String formattedDate = sdf2.format(date);
                holder.dtLiberacao.setText(formattedDate);
                holder.dtLiberacao.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            // Any exception in binding, such as a ParseException from the date, ends the bind
            // here. The fields already set stay, and only the date is hidden.
            holder.dtLiberacao.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }
}
