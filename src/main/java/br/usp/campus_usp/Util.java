package br.usp.campus_usp;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Preferências numeradas, datas das notificações e arquivos de mídia.
 */
public class Util {

    private static final String PREFERENCIAS = "campus_usp";
    private static final String FORMATO_NOTIFICACAO = "yyyy-MM-dd HH:mm:ss";

    // Slots 3 telefone, 4 termos aceitos, 9 receber notificações, 11 mensagem nova.
    static final int SLOT_TELEFONE = 3;
    static final int SLOT_TOKEN = 5;
    static final int SLOT_NUMERO_USP = 6;
    static final int SLOT_NOME = 7;
    static final int SLOT_EMAIL = 8;
    static final int SLOT_LISTA_CAMPUS = 10;
    public static final int SLOT_NOVA_MENSAGEM = 11;
    static final int SLOT_ULTIMO_CAMPUS = 12;
    static final int SLOT_ULTIMA_MIDIA = 13;
    public static final int SLOT_TOKEN_NOTIFICACAO = 14;

    private static Context mContexto;

    public static void saveKeyPreferences(Context context, int slot, String valor) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
        preferences.edit().putString("slot_" + slot, valor).commit();
    }

    public static String loadKeyPreferences(Context context, int slot) {
        return context.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE).getString("slot_" + slot, null);
    }

    /**
     * Restaura no DataModel o usuário, o telefone, a lista de campus e a marca de mensagem nova
     * guardados nas preferências.
     */
    public static void reloadDataUser(Context context) {
        mContexto = context.getApplicationContext();
        DataModel dataModel = DataModel.getInstance(context);
        String token = loadKeyPreferences(context, SLOT_TOKEN);
        if (token != null) {
            dataModel.restaurarUsuario(token, loadKeyPreferences(context, SLOT_NUMERO_USP),
                    loadKeyPreferences(context, SLOT_NOME), loadKeyPreferences(context, SLOT_EMAIL));
        }
        dataModel.setMyPhoneNumber(loadKeyPreferences(context, SLOT_TELEFONE));
        dataModel.setNovaMensagem("S".equals(loadKeyPreferences(context, SLOT_NOVA_MENSAGEM)));
        String campus = loadKeyPreferences(context, SLOT_LISTA_CAMPUS);
        if (campus != null) {
            try {
                dataModel.setListCampus(campus);
            } catch (JSONException e) {
                MyLog.e("Util", e.toString());
            }
        }
    }

    /**
     * Mostra a data de envio "yyyy-MM-dd HH:mm:ss" como "dd/MM/yyyy HH:mm"; devolve o texto
     * recebido se não for desse formato.
     */
    public static String exibirDataHora(String dataHora) {
        try {
            return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(textoParaDataHoraNotificacao(dataHora));
        } catch (Exception e) {
            return dataHora;
        }
    }

    public static Date textoParaDataHoraNotificacao(String texto) throws ParseException {
        return new SimpleDateFormat(FORMATO_NOTIFICACAO).parse(texto);
    }

    public static String dataHoraParaTextoNotificacao(Date data) {
        return new SimpleDateFormat(FORMATO_NOTIFICACAO).format(data);
    }

    /**
     * 0 para a capital e 1 para o interior, como registrarUltimoCampusVisitado guarda.
     */
    public static int obterServicoPrefeitura(Campus campus) {
        return campus.getServicoPrefeitura();
    }

    public static void registrarUltimoCampusVisitado(Context context, int servico) {
        saveKeyPreferences(context, SLOT_ULTIMO_CAMPUS, String.valueOf(servico));
    }

    /**
     * -1 quando nenhum campus foi visitado ainda.
     */
    public static int solicitarUltimoCampusVisitado(Context context) {
        String servico = loadKeyPreferences(context, SLOT_ULTIMO_CAMPUS);
        return servico == null ? -1 : Integer.parseInt(servico);
    }

    /**
     * Novo arquivo na área do aplicativo, numa pasta por tipo (1 é áudio).
     */
    public static File novaMidia(int tipo) {
        File pasta = new File(mContexto.getFilesDir(), "midia" + tipo);
        pasta.mkdirs();
        return new File(pasta, new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".3gp");
    }

    public static void salvarUltimaMidia(Context context, int tipo, String caminho) {
        saveKeyPreferences(context, SLOT_ULTIMA_MIDIA, caminho);
    }
}
