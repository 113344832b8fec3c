/*
 * Scans QR codes from the camera preview, asks the user to authenticate, and sends the scanned
 * code with a device token over a Socket.IO connection to the server at Constants.BASE_URL. A
 * detected code, or the token from a VIEW link, is stored in sData by prepareSocketData.
 * goAuthenticate then shows a fingerprint or a password dialog. When userAuthenticated is true and
 * the socket is connected, emitQRCode sends the pair as a "qr-code" event. The scanLocked flag is
 * shared by the detector thread, the socket callbacks and the UI; once set, it blocks new scans
 * until a server reply, an error or a connect callback clears it. Server replies drive the status
 * text and the success animation, and a Pop dialog picks whether the fingerprint route is used,
 * saving that choice in Realm.
 */
package br.com.telvoria.e_digitalcl.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.telvoria.e_digitalcl.Constants;
import br.com.telvoria.e_digitalcl.R;
import br.com.telvoria.e_digitalcl.activities.fragments.AuthFragment;
import br.com.telvoria.e_digitalcl.activities.fragments.FingerprintFragment;
import br.com.telvoria.e_digitalcl.helpers.AnimationHelper;
import br.com.telvoria.e_digitalcl.helpers.AppHelper;
import br.com.telvoria.e_digitalcl.helpers.CameraHelper;
import br.com.telvoria.e_digitalcl.helpers.DBHelper;
import br.com.telvoria.e_digitalcl.helpers.TokenHelper;
import br.com.telvoria.e_digitalcl.models.User;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import io.realm.Realm;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.EngineIOException;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nullable;

import net.hockeyapp.android.CrashManager;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Static, so every instance shares it. needToEmitQRCode allows a send only while it is true,
     * and emitQRCode sets it back to false after each send, so a later send waits until it is true
     * again.
     */
    public static boolean userAuthenticated = false;

    /**
     * Self reference used as the Context inside anonymous listeners, where this would mean the
     * listener.
     */
    public MainActivity activity;

    public Socket socket;
    public final String socketURL = Constants.BASE_URL;
    /**
     * Last network state seen by the reconnect handler. While false, assertSocketConnection does
     * not call connect, and reconnect attempts only poll the network.
     */
    private boolean checkConnectivity = true;
    /**
     * Set when a scan starts or the socket drops. While true, receiveDetections ignores camera
     * frames and sandboxSocket does nothing.
     */
    public boolean scanLocked = false;
    /**
     * Set only for launches with ACTION_VIEW; it makes emitQRCode send a back key press after
     * emitting, so the activity closes.
     */
    public boolean exit = false;
    /**
     * Pending payload: index 0 is the scanned code and index 1 the device token. prepareSocketData
     * fills it and emitQRCode reads it.
     */
    public ArrayList<String> sData = new ArrayList<>();

    private ImageView imgCheck;
    private ImageView imgTarget;
    private ViewGroup frameTarget;
    private ImageView imgConfig;
    /**
     * True selects the fingerprint dialog in goAuthenticate. False, set when there is no hardware
     * or the stored preference is "Clave", selects AuthFragment. The value is also passed to Pop
     * to preselect a radio button.
     */
    public boolean call = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The launch intent is read first, so a link's token can be handled after the views and
        // camera are set up.
        Intent intent = getIntent();
        String action = intent.getAction();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setParams();
        // Camera binding registers the surface callback that later starts the preview and opens
        // the socket, so no socket exists until the surface is created.
        bindCamera();

        imgConfig = findViewById(R.id.imgConfig);

        //Fingerprint support API 23+

         try {
             // Below API 23, call keeps its default of true and imgConfig stays visible, yet
             // goAuthenticate still uses the password dialog.
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                 FingerprintManager fingerprintManager = (FingerprintManager) this.getSystemService(FINGERPRINT_SERVICE);
                 if(fingerprintManager != null && fingerprintManager.isHardwareDetected()){
                     call = true;
                 } else {
                     imgConfig.setVisibility(View.INVISIBLE);
                     call = false;
                 }
             }
             // A stored User preference of "Clave" overrides detected hardware. Any exception in
             // this block is ignored, leaving call as set above.
             Realm.init(this);
             User usuario = DBHelper.getRealm().where(User.class).findFirst();
             if (usuario!=null) {
                 if (usuario.getPreference().equals("Clave")) {
                     call = false;
                 }
             }
         } catch (Exception e) {

         }

       // A link carrying ?token=abc is treated like a scanned code "abc": scanning is locked, exit
       // is set so the activity closes after sending, and the authentication dialog opens.
       if (Intent.ACTION_VIEW.equals(action)) {
            // pega o dado através do getData:
            Uri uri = intent.getData();
            // pega o parametro token:
            String texto = uri.getQueryParameter("token");
            scanLocked = true;
            exit = true;
            changeStatus("Id Authentication");

            prepareSocketData(texto);
            goAuthenticate();
       }

       // Opens Pop with request code 999 and hides the scan target while the dialog is up;
       // onActivityResult makes the target visible again.
       imgConfig.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               ImageView img = findViewById(R.id.imgTarget);
               img.setVisibility(View.INVISIBLE);
               Intent intent = new Intent(MainActivity.this,Pop.class);
               intent.putExtra("check",call);
               MainActivity.this.startActivityForResult(intent, 999);
           }
       });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The target is restored for any result, including a cancelled dialog.
        ImageView img = findViewById(R.id.imgTarget);
        img.setVisibility(View.VISIBLE);
        // check that it is the Pop activity with an OK result

        if (requestCode == 999) {
            if (resultCode == Activity.RESULT_OK) {

                // get String data from Intent
                String returnString = data.getStringExtra("msg");

                // Any text other than "Clave" turns fingerprint mode on, including the empty
                // string Pop returns when nothing is checked.
                if(returnString.equals("Clave")){
                    call = false;
                }else{
                    call = true;
                }

                try {
                    Realm realm;
                    Realm.init(this);
                    User usuario = DBHelper.getRealm().where(User.class).findFirst();
                    // With no stored User, one is created with DBHelper's next ID in one
                    // transaction and its preference is set in a second. Otherwise the first
                    // existing User is updated.
                    if (usuario==null) {
                        Realm.init(this);
                        realm = Realm.getDefaultInstance();
                        realm.beginTransaction();
                        usuario = DBHelper.getRealm().createObject(User.class, DBHelper.getNextID(User.class));
                        realm.commitTransaction();
                        realm.beginTransaction();
                        usuario.setPreference(returnString);
                        realm.commitTransaction();
                        Toast.makeText(this,usuario.getPreference(),Toast.LENGTH_SHORT).show();

                    } else {
                        realm = Realm.getDefaultInstance();
                        realm.beginTransaction();
                        usuario.setPreference(returnString);
                        realm.commitTransaction();
                        Toast.makeText(this,usuario.getPreference(),Toast.LENGTH_SHORT).show();

                    }
                    // Closes the default instance opened in either branch above.
                    realm.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("MyTag", String.valueOf(e));
                }
            }
        }

    }

    /**
     * SUCCESS plays the check-mark animation; SCANNING only shows the scan prompt.
     */
    public enum State {
        SUCCESS,
        SCANNING
    }

    /**
     * Button handler that sends a fixed code string through the same socket path as a scan,
     * skipping the authentication dialog. It does nothing while scanning is locked.
     */
    public void sandboxSocket(View v) {
        if(!scanLocked) {
            scanLocked = true;
            changeStatus("Id Authentication");
            prepareSocketData("codigo qualquer");
            emitQRCode();
        }
    }

    private void setParams(){
        this.activity           = this;

        this.frameTarget        = findViewById(R.id.frameTarget);
        this.imgTarget          = findViewById(R.id.imgTarget);
        this.imgCheck           = findViewById(R.id.imgCheck);
    }

    /**
     * Creates the socket with timeout -1 and wires every server event. Socket.IO client callbacks
     * do not run on the UI thread, so all UI updates go through changeStatus and the toast helper.
     */
    private void bindSocket() {
        try{
            IO.Options opts = new IO.Options();
            opts.timeout = -1;
            socket = IO.socket(this.socketURL, opts);

            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    socketConnectedCallback();
                }
            });

            // A dropped connection locks scanning so codes are not taken while offline. A later
            // connect or reconnect unlocks it through socketConnectedCallback.
            socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    scanLocked = true;
                }
            }).on("reconnect_attempt", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // The first attempt after losing the network shows one toast and sets
                    // checkConnectivity to false. Later attempts only re-check until the network
                    // returns, so the toast is not repeated on each attempt.
                    if(checkConnectivity) {
                        scanLocked = true;
                        changeStatus("reconnecting...");
                        checkConnectivity = AppHelper.isNetworkAvailable(activity);
                        if (!checkConnectivity) {
                            AppHelper.toast(getApplicationContext(), "No internet connection.");
                        }
                    } else {
                        if (AppHelper.isNetworkAvailable(activity)) {
                            checkConnectivity = true;
                        }
                    }
                }
            }).on("reconnect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    checkConnectivity = true;
                    socketConnectedCallback();
                }
            }).on("error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    String message = getMessage(args);
                    changeState(State.SCANNING, null);
                    // An aborted connection leaves scanning locked until a reconnect; any other
                    // error unlocks it so the user can scan again.
                    if(message.contains("connection abort")) {
                        displayError("Error: Connection to server stopped. Check your internet connection.");
                    } else {
                        displayError("Socket server error. Please try again");
                        scanLocked = false;
                    }
                }
            }).on("auth-success", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    displaySuccessFromSocket(args);
                    scanLocked = false;
                }
            }).on("auth-failed", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    String message = getMessage(args);
                    scanLocked = false;

                    // getMessage gives the empty string rather than null when it fails, so the
                    // generic text appears only for a null first argument. A message containing
                    // "Invalid/mismatched" is replaced with a re-registration notice.
                    if(message==null){
                        displayError("There was an error trying to authenticate you.\nPlease try again.");
                    } else {
                        if (message.contains("Invalid/mismatched")) {
                            message = "Error: Sorry, this user is already validated on another device.".concat("\nRequest re-registration.");
                            displayError(message);
                        } else {
                            displayError(message);
                        }
                    }
                }
            }).on("signup-success", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    displaySuccessFromSocket(args);
                    scanLocked = false;
                }
            }).on("signup-failed", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    displayError(getMessage(args));
                    scanLocked = false;
                }
            }).on("bad-message", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    displayError(getMessage(args));
                    scanLocked = false;
                }
            });

            // Connects at once if the network was last seen available; the connect event then
            // finishes the setup.
            assertSocketConnection();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * On connect, a pending payload is sent if the user has already authenticated; otherwise
     * scanning is unlocked.
     */
    private void socketConnectedCallback() {
        changeState(State.SCANNING, null);
        if(needToEmitQRCode()) {
            this.dispatchPendingQRCode();
        } else {
            scanLocked = false;
        }
    }

    /**
     * Reads the first argument. For an EngineIOException the result is its cause's message;
     * otherwise the argument is cast to String. No arguments, a non-String argument or a missing
     * cause all give the empty string.
     */
    private String getMessage(Object[] args) {
        String message = "";
        try{
            message = (args.length > 0) ? (args[0] instanceof EngineIOException) ? ((EngineIOException) args[0]).getCause().getMessage() : (String) args[0] : "";
        } catch (Exception e){}
        return message;
    }

    /**
     * SUCCESS shows "Wait..." and plays the animation. Its callback toasts msg and returns to
     * SCANNING, which sets "Scan QR Code".
     */
    private void changeState(final State newState, final String msg) {
        switch (newState) {
            case SUCCESS:
                changeStatus("Wait...");
                animateState(true, new Runnable() {
                    @Override
                    public void run() {
                        AppHelper.toast(getApplicationContext(), msg);
                        changeState(State.SCANNING, null);
                    }
                });
                break;

            case SCANNING:
                this.changeStatus("Scan QR Code");
                break;
        }
    }

    private void animateState() {
        animateState(false, null);
    }

    /**
     * The success path waits 200 ms, scales the target out, runs the callback, scales the check
     * mark in, then starts the reset path. The reset path waits 2000 ms, scales the check mark out
     * and the target back in. Each step starts from the previous step's completion Runnable, so
     * this order is fixed.
     */
    private void animateState(boolean success, @Nullable final Runnable callback) {
        if(success) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    AnimationHelper.scale(frameTarget, imgTarget, 0.3f, 100L, false, true, new Runnable() {
                        @Override
                        public void run() {
                            if(callback!=null) {
                                callback.run();
                            }
                            AnimationHelper.scale(frameTarget, imgCheck, 0.3f, 100L, true, true, new Runnable() {
                                @Override
                                public void run() {
                                    animateState();
                                }
                            });
                        }
                    });
                }
            }, 200);
        } else {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    AnimationHelper.scale(frameTarget, imgCheck, 0.3f, 100L, false, true, new Runnable() {
                        @Override
                        public void run() {
                            AnimationHelper.scale(frameTarget, imgTarget, 0.3f, 100L, true, true, null);
                        }
                    });
                }
            }, 2000);
        }
    }

    /**
     * Joins every event argument with a trailing newline; for example, arguments "ok" and 42 give
     * "ok\n42\n", which the SUCCESS callback shows as a toast.
     */
    private void displaySuccessFromSocket(Object data) {
        String msg = "";
        for(int i=0; i < ((Object[]) data).length; i++) {
            msg = msg.concat(((Object[]) data)[i] + "\n");
        }
        changeState(State.SUCCESS, msg);

        // Requested after changeState, so it replaces the "Wait..." text until the animation
        // callback switches back to the scan prompt.
        this.changeStatus("Validation Completed");
    }

    /**
     * Connects only when the socket is disconnected and the network was last seen available, and
     * locks scanning until the connect callback unlocks it.
     */
    private void assertSocketConnection() {
        if(!socket.connected() && checkConnectivity) {
            scanLocked = true;
            socket.connect();
        }
    }

    /**
     * Every error path ends here: a toast, the scan prompt, and a reconnect attempt if the socket
     * has dropped.
     */
    private void displayError(String error) {
        AppHelper.toast(getBaseContext(), error);
        changeState(State.SCANNING, null);
        assertSocketConnection();
    }

    /**
     * Callers include socket, timer and detector threads, so the text view is looked up and
     * changed inside a Runnable handed to AppHelper.runOnUiThreadHelper.
     */
    public void changeStatus(final String text) {
        try {
            AppHelper.runOnUiThreadHelper(new Runnable() {
                @Override
                public void run() {
                    TextView txtStatus = findViewById(R.id.txtStatus);
                    txtStatus.setText(text);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a detector limited to QR codes and a camera source whose requested preview size is
     * the screen size in pixels, for example 1080 by 1920. The source feeds frames to the
     * detector's processor set below.
     */
    public void bindCamera() {
        try {
            final SurfaceView cameraView = findViewById(R.id.cameraView);
            BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screen_height = displayMetrics.heightPixels;
            int screen_width = displayMetrics.widthPixels;

            final CameraSource cameraSource = new CameraSource.Builder(this, barcodeDetector)
                    .setRequestedPreviewSize(screen_width, screen_height).build();

            cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder)
                {
                    try
                    {
                        cameraSource.start(cameraView.getHolder());
                        CameraHelper.cameraFocus(cameraSource, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

                        // The socket is bound only after the camera starts; if starting the camera
                        // throws, no socket is created.
                        bindSocket();
                    } catch (Exception e)
                    {
                        Log.e(getString(R.string.app_name) , e.getMessage());
                        e.printStackTrace();
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
                {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder)
                {
                    // Stopping the camera also drops the socket connection, so leaving the preview
                    // ends the session with the server.
                    cameraSource.stop();
                    if (socket != null) {
                        socket.disconnect();
                    }
                }
            });

            barcodeDetector.setProcessor(new Detector.Processor<Barcode>()
            {
                @Override
                public void release()
                {

                }

                @Override
                public void receiveDetections(Detector.Detections<Barcode> detections)
                {
                    // Only the first code of the first frame seen while unlocked is taken. Setting
                    // scanLocked before authentication starts makes later frames return early
                    // until a socket reply unlocks scanning.
                    if(!scanLocked) {
                        final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                        if (barcodes.size() != 0) {
                            scanLocked = true;
                            changeStatus("Id Authentication");

                            prepareSocketData(barcodes.valueAt(0).displayValue);
                            goAuthenticate();
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e("Erro: ", e.getMessage());
        }
    }

    /**
     * Reuses the stored token when TokenHelper has one, or asks it for a new one with argument 32.
     * The list is cleared first, so it holds exactly the code and the token.
     */
    public void prepareSocketData(String qrCodePending) {
        TokenHelper tokenHelper = new TokenHelper(activity);
        String token;
        if(tokenHelper.hasCurrentToken()) {
            token = tokenHelper.getCurrentToken();
        } else {
            token = tokenHelper.generateSecureToken(32);
        }

        try {
            this.sData.clear();
            this.sData.add(qrCodePending);
            this.sData.add(token);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the payload only when one is pending and userAuthenticated is true; otherwise it does
     * nothing.
     */
    public void dispatchPendingQRCode() {
        if(this.needToEmitQRCode()) {
            this.emitQRCode();
        }
    }

    private boolean needToEmitQRCode() {
        return (this.QRCodeQueuePending() && this.userAuthenticated);
    }

    /**
     * Nothing in this class empties sData after a send, so once prepareSocketData has run this
     * stays true and userAuthenticated alone decides whether a send happens.
     */
    private boolean QRCodeQueuePending() {
        return (this.sData.size() > 0);
    }

    /**
     * When disconnected, this only starts a reconnect and leaves sData in place;
     * socketConnectedCallback sends it later if the user has authenticated. When connected, it
     * sends {"0": code, "1": token} as "qr-code" and clears userAuthenticated.
     */
    public void emitQRCode() {
        try {
            if(!socket.connected()) {
                this.assertSocketConnection();
            } else {
                JSONObject sData = new JSONObject();
                sData.put("0", this.sData.get(0));
                sData.put("1", this.sData.get(1));

                socket.emit("qr-code", sData);
                userAuthenticated = false;

                // For a link launch, a back key press and release are dispatched on the UI thread
                // so the activity leaves right after sending.
                if(exit) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                        } });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * On API 23 or higher, with call true and fingerprint hardware present, FingerprintFragment is
     * shown. Every other case initialises Realm and shows AuthFragment.
     */
    private void goAuthenticate() {

        FragmentManager fm = getFragmentManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) this.getSystemService(FINGERPRINT_SERVICE);
            if(fingerprintManager != null && call) {
                if (fingerprintManager.isHardwareDetected()) {
                    FingerprintFragment fingerprintFragment = new FingerprintFragment();
                    fingerprintFragment.show(fm, "Title");
                } else {
                    Realm.init(this);
                    AuthFragment authFragment = new AuthFragment();
                    authFragment.show(fm, "Title");
                }
            }else{
                Realm.init(this);
                AuthFragment authFragment = new AuthFragment();
                authFragment.show(fm, "Title");
            }

        } else {
            Realm.init(this);
            AuthFragment authFragment = new AuthFragment();
            authFragment.show(fm, "Title");
        }
    }

    /**
     * Disconnects the socket if one was created and closes the Realm from DBHelper; exceptions are
     * printed, not thrown.
     */
    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            if (socket != null) {
                socket.disconnect();
            }
            DBHelper.getRealm().close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Registers with the HockeyApp CrashManager each time the activity resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkForCrashes();
    }

    private void checkForCrashes() {
        CrashManager.register(this);
    }

}
