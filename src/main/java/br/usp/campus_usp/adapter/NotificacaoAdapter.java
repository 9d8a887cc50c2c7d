/*
 * Renders each notification as a list row, styling it from two inputs given at construction: a set
 * of read notification codes and a consultation timestamp string. getView fills a recycled or
 * newly inflated row and picks faded or opaque text by read state. It then asks notificacaoNova
 * whether the new-item icon applies, and that icon shows only for unread items sent at or after
 * the consultation time. A null read set means every item is treated as unread.
 */
package br.usp.campus_usp.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.usp.campus_usp.R;
import br.usp.campus_usp.Util;
import br.usp.campus_usp.model.Notificacao;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Lists notifications, shown as read when their code is in notificacoesLidas. A notification is
 * flagged new when it was sent at or after dataConsulta and has not been read.
 */
public class NotificacaoAdapter extends ArrayAdapter<Notificacao> {

    private String dataConsulta;
    private Set<String> notificacoesLidas;

    public NotificacaoAdapter(Activity context, List<Notificacao> notificacoes, Set<String> notificacoesLidas, String dataConsulta) {
        // Layout id 0 is passed because getView inflates layout_item_notificacao itself instead of
        // relying on the superclass.
        super(context, 0, notificacoes);
        this.notificacoesLidas = notificacoesLidas;
        this.dataConsulta = dataConsulta;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Notificacao notificacao = getItem(position);

        // Rows are recycled, so each branch below sets text, color and visibility on every view;
        // skipping one would leave values from a previously shown item.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_item_notificacao, parent, false);
        }

        ImageView iconeNovo = convertView.findViewById(R.id.id_notificacao_nova_imageview);
        TextView dataHoraView = convertView.findViewById(R.id.id_data_hora_textview);
        TextView tituloView = convertView.findViewById(R.id.id_texto_linha_1);
        TextView subTituloView = convertView.findViewById(R.id.id_texto_linha_2);

        if (this.notificacoesLidas != null && this.notificacoesLidas.contains(notificacao.getCodigo())) {

            dataHoraView.setText(Util.exibirDataHora(notificacao.getData()));
            dataHoraView.setTextColor(Color.parseColor("#7B7B7B")); // Cinza

            tituloView.setText(notificacao.getTitulo());
            // Read items use black at 0x99 alpha, a faded tone, while unread ones use opaque
            // black.
            tituloView.setTextColor(Color.parseColor("#99000000")); // Black

            // A null or empty subtitle falls back to the full message text for the second line.
            if (notificacao.getSubTitulo() != null && !notificacao.getSubTitulo().isEmpty()) {
                subTituloView.setText(notificacao.getSubTitulo());
            } else {
                subTituloView.setText(notificacao.getMensagem());
            }

            subTituloView.setTextColor(Color.parseColor("#99000000")); 

        } else {

            dataHoraView.setText(Util.exibirDataHora(notificacao.getData()));
            dataHoraView.setTextColor(Color.parseColor("#7B7B7B")); // Cinza

            tituloView.setText(notificacao.getTitulo());
            tituloView.setTextColor(Color.parseColor("#000000")); //Black

            if (notificacao.getSubTitulo() != null && !notificacao.getSubTitulo().isEmpty()) {
                subTituloView.setText(notificacao.getSubTitulo());
            } else {
               subTituloView.setText(notificacao.getMensagem());
            }

            subTituloView.setTextColor(Color.parseColor("#000000")); 
        }

        // The read check is repeated here because notificacaoNova only compares dates.
        if (notificacaoNova(notificacao) && (this.notificacoesLidas == null || !this.notificacoesLidas.contains(notificacao.getCodigo()))) {
            iconeNovo.setVisibility(View.VISIBLE);
        } else {
            iconeNovo.setVisibility(View.GONE);
        }

        return convertView;
    }

    private boolean notificacaoNova(Notificacao notificacao) {

        if (this.dataConsulta == null)
            return true;
        else {
            try {
                Date data = Util.textoParaDataHoraNotificacao(this.dataConsulta);
                Date dataNotificacao = Util.textoParaDataHoraNotificacao(notificacao.getData());
                // compareTo <= 0 means the consultation time is not later than the send time, so a
                // notification sent at exactly the consultation time still counts as new.
                return (data.compareTo(dataNotificacao) <= 0);

            } catch (Exception e) {
                // A date that fails to parse hides the icon instead of showing it.
                return false;
            }
        }
    }

}
