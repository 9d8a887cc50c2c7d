/*
 * Records microphone audio into a new media file for each take, plays the current clip with pause
 * and resume, and on attach writes the clip's path into DataModel before closing. The state lives
 * in mGravando (recording), mTocando (playing) and mIsPause (paused). After each click,
 * atualizarBotoes maps these flags and mCaminhoAudio onto button icons and enabled states. A
 * runnable posted on mHandler rewrites the chronometer with the playback position each second,
 * while during recording the chronometer counts by itself. Microphone and storage permissions are
 * checked before each action and requested when missing. onPause stops the progress updates, and
 * onDestroy ends any recording and releases the player.
 */
package br.usp.campus_usp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioActivity extends AppCompatActivity implements View.OnClickListener {
    private static final boolean DEBUG = false;
    /**
     * Request code for the storage-read prompt. onRequestPermissionsResult has no branch for it.
     */
    private static final int REQUEST_PLAY_AUDIO = 2;
    private static final int REQUEST_RECORD_AUDIO = 1;
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private static final String TAG = "AudioActivity";
    private Button mBtnAttach;
    private Button mBtnCancel;
    private ImageButton mBtnGravar;
    private ImageButton mBtnPlay;
    /**
     * The current clip. It starts from the path saved in DataModel, is replaced by each recording
     * that starts successfully, and stays null until one of these exists.
     */
    private File mCaminhoAudio;
    private Chronometer mChronometer;
    private DataModel mDataModel;
    /**
     * True only from pausePlay until the next resume or completion. While true, the position and
     * duration getters still read from the paused player.
     */
    private boolean mIsPause;
    private MediaPlayer mMediaPlayer;
    private MediaRecorder mMediaRecorder;
    private TextView mTimeDuration;
    /**
     * True from a successful recorder start until pararDeGravar stops the recorder.
     */
    boolean mGravando = false;
    /**
     * True while the player runs. It is cleared by pause, by completion, or by pararDeTocar.
     */
    boolean mTocando = false;
    private Handler mHandler = new Handler();
    // Refreshes the elapsed playback time every second until the audio ends
    private Thread mThreadProgresso = new Thread() {
        @Override
        public void run() {
            AudioActivity.this.atualizarTela();
            // The runnable reposts itself only while time remains. Example: a 30000 ms clip at
            // 12000 ms posts again after 1000 ms. After completion both isPlaying and mIsPause are
            // false, so both getters return 0, 0 > 0 fails, and the loop stops. The object is only
            // posted, never started as a thread, so run executes through mHandler.
            if (AudioActivity.this.getTimeDuration() > AudioActivity.this.getTimeCurrentPosition()) {
                AudioActivity.this.mHandler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        // Locking to sensor landscape or sensor portrait keeps the current orientation family, so
        // turning the device cannot recreate the activity mid-recording.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        this.mDataModel = DataModel.getInstance(this);
        // With no saved path, mCaminhoAudio stays null and the screen opens with nothing to play
        // or attach.
        String caminhoAudio = this.mDataModel.getPathFileAudio();
        if (caminhoAudio != null) {
            this.mCaminhoAudio = new File(caminhoAudio);
        }
        this.mBtnGravar = findViewById(R.id.btnGravar);
        this.mBtnPlay = findViewById(R.id.btnPlay);
        this.mChronometer = findViewById(R.id.chronometer);
        this.mBtnAttach = findViewById(R.id.attach_audio);
        this.mBtnCancel = findViewById(R.id.cancel_audio);
        this.mBtnGravar.setOnClickListener(this);
        this.mBtnPlay.setOnClickListener(this);
        this.mBtnAttach.setOnClickListener(this);
        this.mBtnCancel.setOnClickListener(this);
        // Without a clip, nothing can be attached, cancelled or played. With one, play is disabled
        // here, but the atualizarBotoes call that follows enables play, attach and cancel, since
        // nothing is recording yet.
        if (this.mCaminhoAudio == null) {
            this.mBtnAttach.setEnabled(false);
            this.mBtnCancel.setEnabled(false);
            this.mBtnPlay.setEnabled(false);
        } else {
            this.mBtnPlay.setEnabled(false);
        }
        atualizarBotoes();
        // The microphone is asked for when the screen opens. A refusal does not close the screen,
        // because btnGravarClick checks again and requests again.
        requestRecordAudio();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the per-second updates stop. The player keeps running, and the loop is posted again
        // only by a play or resume click.
        this.mHandler.removeCallbacks(this.mThreadProgresso);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen, by any way out, ends the recording and frees the player.
        pararDeGravar();
        // The player is null if nothing was played on this screen.
        if (this.mMediaPlayer != null) {
            this.mMediaPlayer.release();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_audio, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.attach_audio:
                // The path is stored only if the file exists. A file deleted after a failed stop
                // is not stored. In every case the screen closes.
                if (this.mCaminhoAudio != null && this.mCaminhoAudio.exists()) {
                    this.mDataModel.setPathFileAudio(this.mCaminhoAudio.getAbsolutePath());
                }
                finish();
                return;
            case R.id.btnGravar:
                btnGravarClick();
                return;
            case R.id.btnPlay:
                btnPlayClick();
                return;
            // Cancel closes without writing, so DataModel keeps whatever path it held before.
            case R.id.cancel_audio:
                finish();
                return;
            default:
                return;
        }
    }

    private void requestRecordAudio() {
        // Only the microphone is checked here. Storage is asked for later, when playing.
        int permissionAccessRecordMicrophone = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (permissionAccessRecordMicrophone == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // This returns true when the user has already denied once without blocking further
        // prompts. The dialog then explains the need before asking, and Cancela only dismisses it,
        // with no request made.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            new AlertDialog.Builder(this).setTitle("Registro de áudio").setMessage("É necessário a sua autorização para gerar o áudio.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(AudioActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, AudioActivity.REQUEST_RECORD_AUDIO_PERMISSION);
                }
            }).setNegativeButton("Cancela", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
        }
    }

    /**
     * Returns an array holding the storage-read permission when it is not granted, or an empty
     * array otherwise.
     */
    private String[] listaPlayAudiosPermissoes() {
        List<String> permissoes = new ArrayList<>();
        int permissionAccessReadExternalStorage = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionAccessReadExternalStorage != PackageManager.PERMISSION_GRANTED) {
            permissoes.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        String[] lista = new String[permissoes.size()];
        permissoes.toArray(lista);
        return lista;
    }

    private void requestPlayAudio() {
        // This is called only after the read check failed, so the list passed to the request holds
        // that one permission.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            new AlertDialog.Builder(this).setTitle("Permissão para ouvir o áudio").setMessage("É necessário o acesso ao storage para ouvir o áudio").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(AudioActivity.this, AudioActivity.this.listaPlayAudiosPermissoes(), AudioActivity.REQUEST_PLAY_AUDIO);
                }
            }).setNegativeButton("Cancela", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        } else {
            ActivityCompat.requestPermissions(this, listaPlayAudiosPermissoes(), REQUEST_PLAY_AUDIO);
        }
    }

    private String[] listaGravarAudiosPermissoes() {
        List<String> permissoes = new ArrayList<>();
        int permissionAccessWrite = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionAccessWrite != PackageManager.PERMISSION_GRANTED) {
            permissoes.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        int permissionAccessRecordMicrophone = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (permissionAccessRecordMicrophone != PackageManager.PERMISSION_GRANTED) {
            permissoes.add(Manifest.permission.RECORD_AUDIO);
        }
        String[] lista = new String[permissoes.size()];
        permissoes.toArray(lista);
        return lista;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the record request shows a toast. REQUEST_PLAY_AUDIO shows none.
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Permission to record audio granted", Toast.LENGTH_LONG).show();
        } else if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            Toast.makeText(this, "Permission to record audio denied", Toast.LENGTH_LONG).show();
        }
    }

    private void btnPlayClick() {
        try {
            // Three states: playing pauses; a fresh start needs an existing file and no pause;
            // a pause resumes the paused player.
            if (this.mTocando) {
                pausePlay();
            } else if (this.mCaminhoAudio != null && this.mCaminhoAudio.exists() && !this.mTocando && !this.mIsPause) {
                int permissionAccessReadExternalStorage = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (permissionAccessReadExternalStorage == PackageManager.PERMISSION_GRANTED) {
                    // The player of the clip heard before is done with.
                    if (this.mMediaPlayer != null) {
                        this.mMediaPlayer.release();
                    }
                    this.mMediaPlayer = new MediaPlayer();
                    this.mMediaPlayer.setDataSource(this.mCaminhoAudio.getAbsolutePath());
                    this.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            AudioActivity.this.mTocando = false;
                            AudioActivity.this.mIsPause = false;
                            AudioActivity.this.atualizarBotoes();
                        }
                    });
                    // prepare blocks until the file is ready. If setDataSource or prepare fails,
                    // the catch logs the error and shows the toast, and the flags stay as they
                    // were.
                    this.mMediaPlayer.prepare();
                    this.mMediaPlayer.start();
                    // The progress loop is posted only after start, so its first tick reads a
                    // running player.
                    this.mHandler.post(this.mThreadProgresso);
                    this.mTocando = true;
                    this.mIsPause = false;
                } else {
                    requestPlayAudio();
                }
            } else if (this.mIsPause) {
                // mIsPause becomes true only in pausePlay while a player is playing, so
                // mMediaPlayer exists here.
                this.mIsPause = false;
                this.mMediaPlayer.start();
                this.mTocando = true;
                this.mHandler.post(this.mThreadProgresso);
            }
            atualizarBotoes();
        } catch (Exception err) {
            MyLog.e(TAG, err.getMessage());
            Toast.makeText(this, "Não foi possível gerar o seu áudio.", Toast.LENGTH_SHORT).show();
        }
    }

    private void btnGravarClick() {
        // The chronometer is stopped on every click. A successful start below resets its base to
        // now and restarts it, so each take counts from 00:00.
        this.mChronometer.stop();
        if (this.mGravando) {
            pararDeGravar();
        } else {
            int permissionAccessRecordMicrophone = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            if (permissionAccessRecordMicrophone == PackageManager.PERMISSION_GRANTED) {
                // Each recording gets a new file, which replaces the previous path once recording
                // starts. A paused clip is then dropped, so play starts the new one.
                File caminho = Util.novaMidia(1);
                this.mMediaRecorder = new MediaRecorder();
                // MediaRecorder requires the source, then the output format, then the encoder, all
                // before prepare.
                this.mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                this.mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                this.mMediaRecorder.setOutputFile(caminho.getAbsolutePath());
                this.mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                try {
                    this.mMediaRecorder.prepare();
                    this.mMediaRecorder.start();
                    // The path switches only after start succeeds, so a failed prepare keeps the
                    // previous clip as current.
                    this.mCaminhoAudio = caminho;
                    this.mIsPause = false;
                    this.mChronometer.setBase(SystemClock.elapsedRealtime());
                    this.mChronometer.start();
                    this.mGravando = true;
                } catch (IOException err) {
                    MyLog.e(TAG, err.getMessage());
                    this.mMediaRecorder.release();
                    this.mMediaRecorder = null;
                    Toast.makeText(this, "Não foi possível gerar o seu áudio.", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Unlike requestRecordAudio, this asks directly with no explanation dialog.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
            }
        }
        atualizarBotoes();
    }

    private void atualizarBotoes() {
        if (this.mGravando) {
            // In this branch mGravando is true, so the stop icon is chosen. When there is no
            // recording and no clip, the icon is left unchanged.
            this.mBtnGravar.setImageResource(this.mGravando ? R.drawable.ic_stop : R.drawable.ic_gravar);
        } else if (this.mCaminhoAudio != null) {
            this.mBtnGravar.setImageResource(R.drawable.ic_gravado);
        }
        // Recording is blocked only while the player runs. It stays enabled while playback is
        // paused.
        this.mBtnGravar.setEnabled(!this.mTocando);
        MyLog.i(TAG, "mTocando..." + this.mTocando);
        // The pause icon appears only while playing. Paused and idle both show the play icon.
        this.mBtnPlay.setImageResource(this.mTocando ? R.drawable.ic_pause : R.drawable.ic_play);
        // With no clip, attach, cancel and play keep the states that onCreate set.
        if (this.mCaminhoAudio != null) {
            if (!this.mGravando) {
                this.mBtnAttach.setEnabled(true);
                this.mBtnCancel.setEnabled(true);
                this.mBtnPlay.setEnabled(true);
                return;
            }
            // While recording, attach, cancel and play are off so an unfinished file cannot be
            // attached, abandoned or played mid-write.
            this.mBtnAttach.setEnabled(false);
            this.mBtnCancel.setEnabled(false);
            this.mBtnPlay.setEnabled(false);
        }
    }

    private void pararDeTocar() {
        if (this.mMediaPlayer != null && this.mTocando) {
            this.mMediaPlayer.stop();
            this.mMediaPlayer.release();
            this.mMediaPlayer = null;
            this.mTocando = false;
        }
    }

    private void pararDeGravar() {
        // Does nothing unless a recording is running, so onDestroy can call it on every exit.
        if (this.mMediaRecorder != null && this.mGravando) {
            try {
                this.mMediaRecorder.stop();
            } catch (RuntimeException err) {
                // Stop right after start received no audio, so the file holds no clip.
                MyLog.e(TAG, err.getMessage());
                // mCaminhoAudio keeps the deleted path. Attach's exists check then declines to
                // store it, and play's exists check declines to open it.
                this.mCaminhoAudio.delete();
            }
            this.mMediaRecorder.release();
            this.mMediaRecorder = null;
            this.mGravando = false;
            // Records the path as the latest media only after the recorder has stopped, so a
            // file that stop kept is complete.
            Util.salvarUltimaMidia(this, 1, this.mCaminhoAudio.getAbsolutePath());
        }
    }

    private void pausePlay() {
        // Removing the callback freezes the chronometer text at the paused position until resume
        // posts the loop again.
        if (this.mTocando) {
            this.mTocando = false;
            this.mIsPause = true;
            this.mMediaPlayer.pause();
            this.mHandler.removeCallbacks(this.mThreadProgresso);
        }
    }

    private int getTimeCurrentPosition() {
        // The player is read only while it plays or is paused. Otherwise the result is 0, which
        // also ends the progress loop.
        if (this.mMediaPlayer.isPlaying() || this.mIsPause) {
            return this.mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public int getTimeDuration() {
        if (this.mMediaPlayer.isPlaying() || this.mIsPause) {
            return this.mMediaPlayer.getDuration();
        }
        return 0;
    }

    private void atualizarTela() {
        // Milliseconds are turned into whole seconds, and formatElapsedTime shows them as minutes
        // and seconds. Example: 75000 ms gives 75 s, shown as 01:15.
        int position = getTimeCurrentPosition() / 1000;
        this.mChronometer.setText(DateUtils.formatElapsedTime(position));
    }

    private void showAlertWithPositiveButton(Context context, String title, String message, final boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if (finish) {
                    AudioActivity.this.finish();
                }
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }
}
