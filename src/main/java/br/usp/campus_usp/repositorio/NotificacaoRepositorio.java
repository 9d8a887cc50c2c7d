/*
 * Fetches the current notifications with a token and turns the reply into Notificacao objects.
 * Failure is reported as null, both when no reply comes back and when the reply sets erro. A
 * successful reply with no items gives an empty list, so callers can tell the two cases apart.
 */
package br.usp.campus_usp.repositorio;

import br.usp.campus_usp.MyLog;
import br.usp.campus_usp.model.Notificacao;
import br.usp.campus_usp.model.NotificacaoResponse;
import br.usp.campus_usp.model.NotificacoesResponse;
import br.usp.campus_usp.repositorio.http.NotificacaoHttp;

import java.util.ArrayList;
import java.util.List;

public class NotificacaoRepositorio {

    private static final String TAG = NotificacaoRepositorio.class.getSimpleName();
    private static boolean DEBUG;
    private NotificacaoHttp notificacaoHttp;

    public static List<Notificacao> obterNotificacaoRecentes(String token) {

        List<Notificacao> list = null;

        NotificacoesResponse resultado = NotificacaoHttp.obterNotificacoes(token);
        if (resultado == null) {
            if (DEBUG) MyLog.d(TAG, "obterNotificacaoRecentes - resultado null");
            return null;
        } else {
            // When erro is true, any items the reply may also hold are discarded.
            if (resultado.erro)  // Erro de requisicao
                return null;
            else {
                list = new ArrayList<>();
                if (resultado.notificacoes.isEmpty())
                    return list;
                else {
                    for (NotificacaoResponse n : resultado.notificacoes) {
                        // Each item starts with status NOVA; the page URL field of the reply is
                        // not carried over.
                        Notificacao notificacao = new Notificacao(n.getCodntfapp(),
                                n.getTitntfapp(),
                                n.getSubtitntfapp(),
                                n.getTxtntfapp(),
                                n.getDtaenv(),
                                n.getHasaceimg(),
                                Notificacao.NOVA);

                        list.add(notificacao);
                    }
                }
            }
        }
        return list;
    }

}
