/*
 * Shows the user's recent notifications in a list, marks tapped ones as read and opens their
 * detail screen. On first creation it copies the read-codes set and the last query time from
 * SharedPreferences into DataModel. It then takes the read set back from DataModel and starts a
 * background fetch with the user's token. When the fetch ends, the list, the read set and the last
 * query time feed a new NotificacaoAdapter, and the query time is then set to now. The read set
 * goes back to DataModel in onPause and, with the query time, to SharedPreferences in onStop under
 * the keys read at start.
 */
package br.usp.campus_usp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.usp.campus_usp.adapter.NotificacaoAdapter;
import br.usp.campus_usp.model.Notificacao;
import br.usp.campus_usp.repositorio.NotificacaoRepositorio;

import java.util.Date;
import java.util.List;
import java.util.Set;

public class NotificacaoActivity extends AppCompatActivity {

    private DataModel mDataModel;

    /**
     * Background fetch, null until carregarNotificacoes first starts it.
     */
    private NotificacaoListaTask mTask;

    NotificacaoAdapter mAdapter;

    private ListView listView;

    private SharedPreferences preferences;

    /**
     * Codes of notifications marked as read; this field is what the adapter receives and what
     * onPause and onStop save.
     */
    private Set<String> notificacoesLidas;

    /**
     * Last fetched list, null until the task finishes with a result; atualizarLista reads it.
     */
    private List<Notificacao> mNotificacoesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificacao2);
        mDataModel = DataModel.getInstance(getApplication());
        listView = findViewById(R.id.listview);

        listView.setOnItemClickListener(messageClickedHandler);

        // Passes null as the last query time to DataModel and returns false, so the long click is
        // not consumed.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mDataModel.salvarUltimaDataConsultaNotificacoes(null);
                return false;
            }
        });

        // Na primeira criação, copia os dados salvos nas preferências para o DataModel
        if (savedInstanceState == null) {
            restaurarDadosNotificacao();
        }

        // Must run after restaurarDadosNotificacao, so the restored set includes what was saved on
        // disk.
        carregarNotificacoesLidas();

        // Carrega notificações do repositório
        carregarNotificacoes();
    }

    private void restaurarDadosNotificacao() {
        // Same file name and keys that onStop writes, so the values saved at the last stop come
        // back here.
        preferences = getApplicationContext().getSharedPreferences("notificacao_lidas", MODE_PRIVATE);
        notificacoesLidas = preferences.getStringSet("notificacao_lidas", null);
        String dataConsulta = preferences.getString("data_consulta", null);
        // Each value reaches DataModel only if it was saved; an empty date text is skipped as
        // well.
        if (notificacoesLidas != null) {
            mDataModel.salvarNotificacoesLidas(notificacoesLidas);
        }
        if (dataConsulta != null && !dataConsulta.isEmpty()) {
            mDataModel.salvarUltimaDataConsultaNotificacoes(dataConsulta);
        }
    }

    private void carregarNotificacoesLidas() {
        if (mDataModel != null) {
            // Replaces the field with DataModel's set, so later adds and saves work on that
            // object.
            this.notificacoesLidas = mDataModel.restaurarNotificacoesLidas();
        }
    }

    private AdapterView.OnItemClickListener messageClickedHandler = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            // Records now as the last query time before the detail screen opens.
            mDataModel.salvarUltimaDataConsultaNotificacoes(Util.dataHoraParaTextoNotificacao(new Date()));
            // Chama a nova activity
            Notificacao notificacao = (Notificacao) parent.getAdapter().getItem(position);
            registrarNotificacaoComoLida(notificacao);
            Intent i = new Intent(NotificacaoActivity.this, NotificacaoDetalheActivity.class);
            i.putExtra(NotificacaoDetalheActivity.EXTRA_NOTIFICACAO, notificacao);
            startActivity(i);
        }
    };

    /**
     * DataModel.restaurarNotificacoesLidas always gives a set, empty when none was saved, so the
     * read mark is kept.
     */
    private void registrarNotificacaoComoLida(Notificacao notificacao) {
        if (this.notificacoesLidas != null) {
            this.notificacoesLidas.add(notificacao.getCodigo());
        }
        // mAdapter stays null until the first fetch finishes; once set, the list redraws with the
        // updated read set.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void carregarNotificacoes() {
        // The first call starts the fetch; a later call whose task is no longer running only
        // rebuilds the adapter from the stored list.
        if (mTask == null) {
            mTask = new NotificacaoListaTask(mDataModel.getTokenUSP());
            mTask.execute();
        } else if (mTask.getStatus() != AsyncTask.Status.RUNNING) {
            atualizarLista();
        }
    }

    class NotificacaoListaTask extends AsyncTask<Void, Void, List<Notificacao>> {

        private String token;

        NotificacaoListaTask(String token) {
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Notificacao> doInBackground(Void... voids) {
            // Runs off the main thread; a null result leads to the error toast in onPostExecute.
            return NotificacaoRepositorio.obterNotificacaoRecentes(token);
        }

        @Override
        protected void onPostExecute(List<Notificacao> notificacaoList) {
            super.onPostExecute(notificacaoList);
            // Runs on the main thread, so it may set the adapter; an empty list is still shown and
            // still updates the query time, and only null shows the toast.
            if (notificacaoList != null) {
                if (notificacaoList.isEmpty()) {
                    mNotificacoesList = notificacaoList;
                } else {
                    mNotificacoesList = notificacaoList;
                }

                atualizarLista();

                // Saved after atualizarLista, so the adapter received the time of the previous
                // query, not this one.
                mDataModel.salvarUltimaDataConsultaNotificacoes(Util.dataHoraParaTextoNotificacao(new Date()));

            } else {
                Toast.makeText(getApplicationContext(),
                        "Não foi possível atender a sua solitação. Tente mais tarde", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void atualizarLista() {
        // A new adapter is built on each call from the current list, read set and last query time.
        String ultimaConsultaNotificacao = mDataModel.obterUltimaConsultaNotificacao();
        mAdapter = new NotificacaoAdapter(this, mNotificacoesList, this.notificacoesLidas, ultimaConsultaNotificacao);
        listView.setAdapter(mAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hands the read set back to DataModel whenever the screen leaves the foreground.
        salvarNotificacoesLidas();
    }

    private void salvarNotificacoesLidas() {
        if (mDataModel != null) {
            mDataModel.salvarNotificacoesLidas(this.notificacoesLidas);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Após recriação da activity as preferências ainda não foram abertas
        if (preferences == null) {
            preferences = getApplicationContext().getSharedPreferences("notificacao_lidas", MODE_PRIVATE);
        }
        // Writes the read set and last query time under the keys restaurarDadosNotificacao reads.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet("notificacao_lidas", this.notificacoesLidas);
        editor.putString("data_consulta", mDataModel.obterUltimaConsultaNotificacao());
        editor.apply();
        editor.commit();
    }

}
