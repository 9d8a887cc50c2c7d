/*
 * Shows one notification received through the intent extra EXTRA_NOTIFICACAO: its formatted date
 * and time, title, subtitle and message, plus an image when the notification names one. Glide
 * fetches that image from DataAccess.NOTIFICACAO_IMAGEM_URL with the image name appended, sending
 * an extra request header.
 */
package br.usp.campus_usp;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.usp.campus_usp.model.Notificacao;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

public class NotificacaoDetalheActivity extends AppCompatActivity {

    /**
     * Key under which the caller puts the Serializable Notificacao; NotificacaoActivity uses it
     * when opening this screen.
     */
    public static final String EXTRA_NOTIFICACAO = "notificacao";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalhe_notificacao);
        Intent intent = getIntent();
        Notificacao notificacao = (Notificacao) intent.getSerializableExtra(EXTRA_NOTIFICACAO);

        TextView dataHoraTextView = findViewById(R.id.id_data_hora_detalhe_notificacao_textview);
        dataHoraTextView.setText(Util.exibirDataHora(notificacao.getData()));

        TextView tituloTextView = findViewById(R.id.id_titulo_notificacao_detalhe_textview);
        tituloTextView.setText(notificacao.getTitulo());

        TextView subTituloTextView = findViewById(R.id.id_subtitulo_notificacao_detalhe_textview);
        subTituloTextView.setText(notificacao.getSubTitulo());

        TextView conteudoTextView = findViewById(R.id.id_conteudo_notificacao_detalhe_textview);
        conteudoTextView.setText(notificacao.getMensagem());

        ImageView notificacaoImageView = findViewById(R.id.id_image_notificao_detalhe_imageview);
        // With no image name nothing is fetched and the image view keeps its layout content.
        if (notificacao.getImagem() != null) {
            // For an image name a.png the address is NOTIFICACAO_IMAGEM_URL followed by a.png;
            // LazyHeaders attaches the DEV-USP-MOBILE header to that request.
            GlideUrl glideUrl = new GlideUrl(DataAccess.NOTIFICACAO_IMAGEM_URL + notificacao.getImagem(), new LazyHeaders.Builder()
                    .addHeader("DEV-USP-MOBILE", "YOUR_CLIENT_KEY")
                    .build());
            Glide.with(getApplicationContext()).load(glideUrl)
                    .into(notificacaoImageView);
        }
    }
}
