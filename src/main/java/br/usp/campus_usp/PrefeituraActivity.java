package br.usp.campus_usp;

/**
 * Pedido de serviço do campus (tipos 3, 7, 9 e 1001 a 1004); o registro é o mesmo de
 * SegurancaActivity, que mostra o nome do tipo.
 */
public class PrefeituraActivity extends SegurancaActivity {
}
