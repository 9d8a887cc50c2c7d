/*
 * Reply envelope: an error flag, its message, and the notification items.
 */
package br.usp.campus_usp.model;

import java.io.Serializable;
import java.util.List;

public class NotificacoesResponse implements Serializable {

	public boolean erro;
	public String mensagemErro;
	public List<NotificacaoResponse> notificacoes;
}
