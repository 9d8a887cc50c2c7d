/*
 * Presents a grid of image buttons for reporting occurrences, choosing the capital or the interior
 * button set from the user's location. onCreate gets the shared DataModel and checks the
 * fine-location permission. When the permission is granted, solicitarLocalizacao asks
 * SingleLocationProvider for one fix, either at once or later from onRequestPermissionsResult. The
 * callback resolves a campus and hands it to showMenuBotao, which installs a BotaoArrayAdapter
 * through carregarMenuCapital or carregarMenuInterior. A button click maps its drawable id to an
 * integer occurrence type and starts PrefeituraActivity or SegurancaActivity with that type in the
 * TYPE_OCCOR extra. openSegurancaActivity and openPrefeituraActivity do the same from fixed
 * ImageButton ids.
 */
package br.usp.campus_usp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class OptionsActivity extends AppCompatActivity {

    /**
     * Request code passed to every requestPermissions call here and matched in
     * onRequestPermissionsResult, so only results of this location request are handled there.
     */
    private static final int SOLICITAR_PERMISSAO_LOCALIZACAO = 1;

    private static final String TAG = "OptionsActivity";
    /**
     * Menu codes; menuBotao returns MENU_CAPITAL.
     */
    private static final char MENU_CAPITAL  = 'C';
    private static final char MENU_INTERIOR = 'I';
    /**
     * Intent extra key under which the integer occurrence type is sent to SegurancaActivity or
     * PrefeituraActivity.
     */
    final static String TYPE_OCCOR = "type_occor";


    private List<Integer> listaBotoes = new ArrayList<Integer>();

    private GridView mGridView;
    /**
     * Set once in onCreate; the location callback reads it, and the menu loaders write the chosen
     * service code into it.
     */
    private DataModel mDataModel;

    /**
     * While false, every MyLog call in this class is skipped.
     */
    private static boolean DEBUG = false;

    // ---------- Metodos overriden das Activitys
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_options_gridview);

        ActionBar actionBar = getSupportActionBar();
        // Requires the theme to supply an action bar; the Up arrow enabled here is handled in
        // onOptionsItemSelected by finishing the activity.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Must be assigned before the permission check, because that check can reach the location
        // callback and the menu loaders, both of which use the model.
        mDataModel =  DataModel.getInstance(this);

        /*
         * Solicita permissao para usuario para uso da localizacao
         */
        verificarPermissaoLocalizacao();
    }

    /*
     * Verifica se o usuario possui permissao para utilizar a localizacao
     * e caso o mesmo nao possuir solicita permissao. Util para o android 6 ou superior.
     */
    private void verificarPermissaoLocalizacao()
    {
        // Collects the permissions still missing; only fine location is checked, so the list ends
        // with zero or one entry.
        List<String> requestPermissionLocalizacao = new ArrayList<String>();

        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED){
            requestPermissionLocalizacao.add(Manifest.permission.ACCESS_FINE_LOCATION);

        }

        if(requestPermissionLocalizacao.size() > 0)
        {
            // True when the user denied the permission earlier without choosing never to be asked
            // again; an explanation is shown first and OK re-requests. Otherwise the request is
            // made directly. In both paths the answer arrives asynchronously in
            // onRequestPermissionsResult.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Permissão de localização");
                builder.setMessage(getResources().getString(R.string.mensagem_alerta));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Request permission again
                        String[] permissao = {Manifest.permission.ACCESS_FINE_LOCATION};
                        ActivityCompat.requestPermissions(OptionsActivity.this,
                                permissao,SOLICITAR_PERMISSAO_LOCALIZACAO);
                    }
                });
                // Cancel only closes the dialog, so no location is requested and no adapter is
                // installed on the grid.
                builder.setNegativeButton("Cancela", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else
            {
                String[] permissao = {Manifest.permission.ACCESS_FINE_LOCATION};
                ActivityCompat.requestPermissions(this,
                        permissao,SOLICITAR_PERMISSAO_LOCALIZACAO);
            }
        }
        else
        // Esta com permissao para acessar a localizacao e obtem...
        {
            // Permission already held, so the location lookup starts immediately.
            solicitarLocalizacao();
        }
    }

    /**
     * Installs the capital set of fifteen buttons and stores service code 0 in the model; 0
     * matches the capital code used by showMenuBotao and Util.
     */
    private void carregarMenuCapital()
    {
        mGridView = findViewById(R.id.grid_view);
        // Resource 0 is passed because getView inflates its own button layout, so ArrayAdapter's
        // default item layout is never used.
        mGridView.setAdapter(new BotaoArrayAdapter(getApplication(), 0, carregaCapital()));
        mDataModel.setServicoPrefeitura(0);
    }

    /**
     * Installs the interior set of twelve buttons and stores service code 1 in the model.
     */
    private void carregarMenuInterior()
    {
        mGridView = findViewById(R.id.grid_view);
        mGridView.setAdapter(new BotaoArrayAdapter(getApplication(), 0, carregaInterior()));
        mDataModel.setServicoPrefeitura(1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ocorrencias, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Trate o acionamento do botao na barra de acao na Parent Activity
        if( id == android.R.id.home)
        {
            // Up closes this screen and returns to the activity below it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * Chamada pela tela de ocorrencia de seguranca
     */
    public void openSegurancaActivity(View view) {
        // Maps the clicked button's id to an occurrence type; for example value_13_button_id sends
        // 13. A view that is not an ImageButton, or an id not listed, keeps the default 2.
        Intent intent = new Intent(this, SegurancaActivity.class);
        int type_occor = 2;     // Default Atividade Suspeita

        if( view instanceof ImageButton)
        {
            // Registro de todos os botoes existentes na tela
            // para inclusao do tipo de ocorrencia associada ao botao
            switch(view.getId())
            {
                case R.id.value_1_button_id:
                    type_occor = 1;
                    break;
                case R.id.value_4_button_id:
                    type_occor = 4;
                    break;
                case R.id.value_5_button_id:
                    type_occor = 5;
                    break;
                case R.id.value_6_button_id:
                    type_occor = 6;
                    break;
                case R.id.value_8_button_id:
                    type_occor = 8;
                    break;
                case R.id.value_13_button_id:
                    type_occor = 13;
                    break;
                case R.id.value_14_button_id:
                    type_occor = 14;
                    break;
                case R.id.value_15_button_id:
                    type_occor = 15;
                    break;
                default:
                    break;
            }
        }

        // Grave o tipo de ocorrencia
        intent.putExtra(TYPE_OCCOR, type_occor);
        // The type travels to SegurancaActivity only as the TYPE_OCCOR extra.
        startActivity(intent);
    }

    /**
     * Same scheme for city services: the ids for 3, 7 and 9 send those values, and any other view
     * sends the default 3.
     */
    public void openPrefeituraActivity(View view) {
        Intent intent = new Intent(this, PrefeituraActivity.class);
        int type_occor = 3; // default iluminacao

        if( view instanceof ImageButton)
        {
            switch(view.getId())
            {
                case R.id.value_3_button_id:
                    type_occor = 3;
                    break;
                case R.id.value_7_button_id:
                    type_occor = 7;
                    break;
                case R.id.value_9_button_id:
                    type_occor = 9;
                    break;
                default:
                    break;
            }

        }

        // Grave o tipo de ocorrencia
        intent.putExtra(TYPE_OCCOR, type_occor);
        startActivity(intent);
    }



    /*
     * @brief Inicialmente e criada para ser utilizado no grid view que ira servir
     * De arranjo de botoes para acesso as telas relacionadas aos servicos
     */
    private List<Integer>
    carregaCapital()
    {
        // The order defines the grid: position n shows the nth drawable, because getView reads
        // botoes.get(position). The list holds fifteen entries.
        List<Integer> capital = new ArrayList<Integer>();
        capital.add(R.drawable.ic_furto_roubo_borda_100dp);
        capital.add(R.drawable.ic_sequestro_android_borda_100dp);
        capital.add(R.drawable.ic_atividade_supeita_borda_100dp);
        capital.add(R.drawable.ic_vandalismo_borda_100dp);
        capital.add(R.drawable.ic_acidente_borda_100dp);
        capital.add(R.drawable.ic_buracos_borda_100dp);
        capital.add(R.drawable.ic_iluminacao_borda_100dp);
        capital.add(R.drawable.ic_vazamento_agua_borda_100dp);
        capital.add(R.drawable.ic_arvores_borda_100dp);
        capital.add(R.drawable.ic_incendio_borda_100dp);
        capital.add(R.drawable.ic_emergencia_borda_100dp);
        capital.add(R.drawable.ic_violencia_borda_100dp);
        capital.add(R.drawable.ic_descarte_borda_100dp);
        capital.add(R.drawable.ic_onibus_borda_100dp);
        capital.add(R.drawable.ic_ciclovia_borda_100dp);

        return capital;
    }

    private List<Integer>
    carregaInterior()
    {
        // Shares its first eight entries with the capital list, puts the animals button where the
        // trees button is, and omits disposal, bus and cycle lane, leaving twelve entries.
        List<Integer> interior = new ArrayList<Integer>();
        interior.add(R.drawable.ic_furto_roubo_borda_100dp);
        interior.add(R.drawable.ic_sequestro_android_borda_100dp);
        interior.add(R.drawable.ic_atividade_supeita_borda_100dp);
        interior.add(R.drawable.ic_vandalismo_borda_100dp);
        interior.add(R.drawable.ic_acidente_borda_100dp);
        interior.add(R.drawable.ic_buracos_borda_100dp);
        interior.add(R.drawable.ic_iluminacao_borda_100dp);
        interior.add(R.drawable.ic_vazamento_agua_borda_100dp);
        interior.add(R.drawable.ic_animais_borda_100dp);
        interior.add(R.drawable.ic_incendio_borda_100dp);
        interior.add(R.drawable.ic_emergencia_borda_100dp);
        interior.add(R.drawable.ic_violencia_borda_100dp);

        return interior;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        if(DEBUG)
        { MyLog.d("onRequestPermissionsResult"); }

        // Results for any other request code are ignored.
        if(requestCode == SOLICITAR_PERMISSAO_LOCALIZACAO)
        {
            // An empty result array means the permission dialog was interrupted before the user
            // answered; it is only logged, and no location is requested.
            if(grantResults.length <= 0)
            {
                if(DEBUG)
                { MyLog.d(TAG, "Usuário não conseguiu interagir..."); }
            }
            else if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Only the first result is read, because each request here asks for the single
                // fine-location permission.
                solicitarLocalizacao();
            }
            else
            {
                // O usuario recusou o uso da permissao
                if(DEBUG)
                {
                    MyLog.d(TAG, "Foi negado pelo usuário o uso da localização");
                }
                // Criar um alerta explicando o caso...
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // On denial, a dialog that cannot be dismissed by tapping outside offers the app's
                // system settings page, where the permission can be granted by hand.
                builder.setTitle(getResources().getString(R.string.titulo_alerta));
                builder.setMessage(getResources().getString(R.string.mensagem_alerta));
                builder.setCancelable(false);

                builder.setPositiveButton("CONFIGURAÇÕES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The settings screen is targeted at this app through a package URI built
                        // from BuildConfig.APPLICATION_ID.
                        Uri uri = Uri.fromParts("package", BuildConfig.APPLICATION_ID, null);
                        intent.setData(uri);
                        // Launches the settings screen in a new task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });

                builder.setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }


    /*
     * @brief Usada na criacao da atividade para verificar qual campus pertence
     * as coordenadas do usuario
     */
    private void solicitarLocalizacao()
    {
        if(DEBUG)
        { MyLog.d(TAG, "Obter localização para apresentar as opções de registro"); }

        // Asks for one location fix; the callback runs later and its result alone decides which
        // menu is installed.
        SingleLocationProvider.requestSingleUpdate(this,
                new SingleLocationProvider.LocationCallback()
                {
                    @Override
                    public void onNewLocationAvailable(SingleLocationProvider.GPSCoordinates location)
                    {
                        if(DEBUG)
                        { MyLog.d("SingleLocationProvider::onNewLocationAvailable",
                                "my location is " + location.getLatitude()+","+location.getLongitude()); }

                        // Nothing happens without a model, since both the campus lookup and the
                        // menu loaders use it.
                        if(mDataModel != null)
                        {
                            Campus campus = null;
                            if(location != null)
                            {
                                // Returns null when the position matches no campus. The toast
                                // informs the user, but showMenuBotao still runs so that the last
                                // visited campus can serve as a fallback.
                                campus = mDataModel.getCampusToRegistration(location);

                                if(campus == null)
                                {
                                    Toast.makeText(getApplicationContext(),
                                            "Esta fora da área do serviço de segurança..",
                                            Toast.LENGTH_SHORT).show();
                                }
                                // The stored code is passed as -1 for none, 0 for capital or 1 for
                                // interior, which are the values showMenuBotao tests.
                                showMenuBotao(campus, location, Util.solicitarUltimoCampusVisitado(getApplicationContext()));

                            }
                            else
                            {
                                // Without a location, only the toast is shown and the grid gets no
                                // adapter.
                                Toast.makeText(getApplicationContext(),
                                        "Não foi possivel obter localização do usuário...",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }


    /**
     * Picks the menu. A known campus with the user inside its area wins and is remembered;
     * otherwise the last visited code is used. For example, a null campus with a stored 1 loads
     * the interior set. A campus found outside its area with nothing stored matches no branch and
     * leaves the grid unchanged.
     */
    private void showMenuBotao(@Nullable Campus campus, SingleLocationProvider.GPSCoordinates location,
                               int ultimo_campus_visitado)
    {
        // Se nao pode obter campus e o usuario nao visitou nenhum campus ainda
        // registrado no aplicativo
        if(campus == null && ultimo_campus_visitado == -1)
        {
            // The early return keeps the checks below from running with a null campus and no
            // history.
            carregarMenuCapital();
            return;
        }

        // The null test must come first, because isInsideAreaCampus receives the campus itself.
        if(campus != null && (mDataModel.isInsideAreaCampus(campus, location)))
        {
            if(DEBUG)
            {
                MyLog.i(TAG,
                        " Nome campus: "+campus.getCampusName()+
                                " Phone: "+campus.getCampusPhone()+
                                " IdCampus: "+campus.getCampusId());
            }

            // Service code 0 selects the capital buttons; any other value selects the interior
            // set. The matching code is saved so that later launches from outside any campus reuse
            // it.
            if(Util.obterServicoPrefeitura(campus) == 0)
            {
                Util.registrarUltimoCampusVisitado(this, 0);
                carregarMenuCapital();
            }
            else
            {
                Util.registrarUltimoCampusVisitado(this, 1);
                carregarMenuInterior();
            }
        }
        // Nao esta dentro do campus mas existe um anterior para ser utilizado
        else if(ultimo_campus_visitado == 0)
        {
            carregarMenuCapital();
        }
        else if(ultimo_campus_visitado == 1)
        {
            carregarMenuInterior();
        }
    }



    // Verifica se o usuario possui permissao para utilizar
    // a localizacao
    private boolean verificarPermissao()
    {
        // Returns true only when fine location is currently granted.
        boolean permitir;
        int resultado = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        // Esta com permissao retorna TRUE
        permitir = (resultado == PackageManager.PERMISSION_GRANTED) ? true : false;
        return permitir;
    }

    /**
     * Requests fine location; when the rationale applies, a dialog that cannot be dismissed by
     * tapping outside offers PERMITIR, which starts the system request. Its result goes to
     * onRequestPermissionsResult under the same request code.
     */
    private void solicitarPermissao()
    {
        /*
        shouldShowRequestPermissionRational ira procurar pelo botao NUNCA PERGUNTAR NOVAMENTE
        quando este botao e acionado pelo usuario esta funcao retornara FALSE para esta permissao
         */
        Boolean permitir = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        if(permitir)
        {
            // Alerta
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.titulo_alerta));
            builder.setMessage(getResources().getString(R.string.mensagem_alerta));
            builder.setCancelable(false);

            builder.setPositiveButton("PERMITIR", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Usuario quer permitir a utilizacao do GPS
                    ActivityCompat.requestPermissions(
                            OptionsActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            SOLICITAR_PERMISSAO_LOCALIZACAO);
                }
            });
            builder.setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        }
        else
        {
            // Esta requisicao e implicita
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    SOLICITAR_PERMISSAO_LOCALIZACAO);
        }
    }

    /**
     * Returns MENU_CAPITAL regardless of any state.
     */
    private char menuBotao()
    {
        return MENU_CAPITAL;
    }

    /**
     * Adapter whose items are drawable resource ids. Each cell shows its id on an ImageButton and
     * keeps it in the button's tag; a click converts that id into an occurrence type and opens the
     * matching screen.
     */
    private class BotaoArrayAdapter
    extends
            ArrayAdapter<Integer>
    {
        /**
         * Points to the same list given to super, so positions used by getView agree with the
         * adapter's count.
         */
        List<Integer> botoes = new ArrayList<Integer>();

        public BotaoArrayAdapter(@NonNull Context context, int resource, @NonNull List<Integer> objects) {
            super(context, resource, objects);
            botoes = objects;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            View rootView = convertView;

            // A recycled cell is reused as is; the image, tag and listener are always reset below,
            // so a reused cell reflects its new position.
            if(rootView == null)
            {
                rootView = LayoutInflater.from(getContext()).inflate(R.layout.botao_registrar_ocorrencia,
                        parent,
                        false);
            }

            ImageButton button = rootView.findViewById(R.id.botao_id);
            button.setImageResource(botoes.get(position));
            // The tag carries the drawable id into the click handler, which receives only the view
            // and not the position.
            button.setTag(botoes.get(position));
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view){
                    Integer idDrawable = (Integer)view.getTag();

                    // Acionar o metodo para registro de ocorrencias
                    iniciarRegistro(idDrawable);
                }
            });

            return rootView;
        }

        /**
         * Routes by type: 3, 7, 9 and 1001 to 1004 open PrefeituraActivity, and any other value
         * opens SegurancaActivity, including -1 for an unmapped drawable. For example, the
         * potholes drawable gives 7 and opens PrefeituraActivity, while the animals drawable gives
         * 1 and opens SegurancaActivity.
         */
        private void iniciarRegistro(Integer idDrawable)
        {
            int type_occor = this.obterTipoOcorrencia(idDrawable);
            Intent intent;

            /* Telas relacionadas com o servico da prefeitura
             */
            if(type_occor == 3
                    ||
               type_occor == 7
                    ||
               type_occor == 9
                    ||
               type_occor == 1001
                    ||
               type_occor == 1002
                    ||
               type_occor == 1003
                    ||
               type_occor == 1004)
            {
                // Destino para a atividade de interesse
                intent = new Intent(OptionsActivity.this, PrefeituraActivity.class);

                // Coloque o tipo de ocorrencia dentro do intent extern
                intent.putExtra(TYPE_OCCOR, type_occor);
                startActivity(intent);
            }
            // Intents relacionados a seguranca
            // Sequestro
            // Furto/Roubo
            // Atividade Suspeita
            // Vandalismo
            // Acidente
            // Incendio
            // Emergência
            // Violência contra mulher
            else
            {
                // Destino para a atividade de interesse
                intent = new Intent(OptionsActivity.this, SegurancaActivity.class);
                intent.putExtra(TYPE_OCCOR, type_occor);
                startActivity(intent);
            }
        }

        /**
         * Translates a drawable id into the occurrence type sent as the extra. For example, the
         * trees drawable gives 1001. A drawable with no case returns -1.
         */
        private int obterTipoOcorrencia(Integer idDrawable)
        {
            // Pacote de ocorrencias da PrefeituraActivity
            // Adicionar ao panote de seguranca da SegurancaActivity
            int type_ocor = -1;

            switch(idDrawable.intValue())
            {
                case R.drawable.ic_furto_roubo_borda_100dp:
                    type_ocor = 4;
                    break;
                case R.drawable.ic_sequestro_android_borda_100dp:
                    type_ocor = 5;
                    break;
                case R.drawable.ic_atividade_supeita_borda_100dp:
                    type_ocor = 2;
                    break;
                case R.drawable.ic_vandalismo_borda_100dp:
                    type_ocor = 8;
                    break;
                case R.drawable.ic_acidente_borda_100dp:
                    type_ocor = 6;
                    break;
                case R.drawable.ic_buracos_borda_100dp:
                    type_ocor = 7;
                    break;
                case R.drawable.ic_iluminacao_borda_100dp:
                    type_ocor = 3;
                    break;
                case R.drawable.ic_vazamento_agua_borda_100dp:
                    type_ocor = 9;
                    break;
                case R.drawable.ic_arvores_borda_100dp:
                    type_ocor = 1001;
                    break;
                case R.drawable.ic_incendio_borda_100dp:
                    type_ocor = 15;
                    break;
                case R.drawable.ic_emergencia_borda_100dp:
                    type_ocor = 14;
                    break;
                case R.drawable.ic_violencia_borda_100dp:
                    type_ocor = 13;
                    break;
                case R.drawable.ic_descarte_borda_100dp:
                    type_ocor = 1004; // PrefeituraActivity
                    break;
                case R.drawable.ic_onibus_borda_100dp:
                    type_ocor = 1002; // PrefeituraActivity
                    break;
                case R.drawable.ic_ciclovia_borda_100dp:
                    type_ocor = 1003; // PrefeituraActivity
                    break;
                case R.drawable.ic_animais_borda_100dp:
                    type_ocor = 1;
                    break;

            }
            return type_ocor;
        }
    }
}
