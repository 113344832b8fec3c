/*
 * Base class for the Robolectric tests. Before each test it makes sure the auth server runs,
 * clears the authentication flag and deletes every User row; after each test it ends the started
 * MainActivity. Tests call startMain, then createSurface to open the fake camera and wait for the
 * socket, then drive scans with showCode and dialogs with enterPassword. await advances the main
 * looper until a condition holds. createSurface stores the camera in a static field, so showCode
 * only works after it.
 */
package br.com.telvoria.e_digitalcl;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import authserver.AuthServer;
import br.com.telvoria.e_digitalcl.activities.MainActivity;
import br.com.telvoria.e_digitalcl.helpers.DBHelper;
import br.com.telvoria.e_digitalcl.models.User;

import com.google.android.gms.vision.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** The host's part, as Robolectric plays it: the stand-in auth server, the camera, the surface, the person. */
public abstract class AppHost {
    protected static final String PASSWORD = "Str0ng!pass";
    /**
     * Started once, on the port of the auth.url system property, and then shared by every test
     * class; tests read its bindings map.
     */
    protected static AuthServer server;
    private ActivityController<MainActivity> controller;
    /**
     * Static so the static showCode can reach the camera that createSurface found.
     */
    private static Camera camera;

    @Before
    public void resetApp() throws Exception {
        if (server == null) {
            server = new AuthServer(URI.create(System.getProperty("auth.url")).getPort());
        }
        // userAuthenticated is static, so without this reset it would carry over from the previous
        // test.
        MainActivity.userAuthenticated = false;
        Realm.init(RuntimeEnvironment.getApplication());
        // Runs inside a DBHelper write so each test starts with no registered password.
        DBHelper.createOrUpdate(() -> DBHelper.getRealm().where(User.class).findAll().deleteAllFromRealm());
    }

    @After
    public void closeApp() {
        if (controller != null) {
            // Null when a test never called startMain.
            controller.pause().stop().destroy();
        }
    }

    protected MainActivity startMain(Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the activity returned is
        // already on screen.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** The camera is there and the surface is created; waits until the app has connected to the server. */
    protected static void createSurface(MainActivity activity) throws Exception {
        // Registers camera id 0 so the app's camera open finds a camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowSurfaceView.FakeSurfaceHolder holder = surfaceHolder(activity);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            // Reads the camera out of the CameraSource that the callback holds; with several
            // callbacks, the last one's camera is kept.
            camera = (Camera) field(field(callback, CameraSource.class), Camera.class);
        }
        // Ready means the socket is connected and scanLocked is false, so the app will take a new
        // code.
        await(() -> activity.socket.connected() && !activity.scanLocked);
    }

    protected static ShadowSurfaceView.FakeSurfaceHolder surfaceHolder(MainActivity activity) {
        SurfaceView view = activity.findViewById(R.id.cameraView);
        return ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
    }

    /** The camera sees a QR code holding text (null: a blank frame). */
    protected static void showCode(String text) throws Exception {
        // Frames are built at the preview size the app set, so each fills a whole preview buffer.
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix matrix = text == null ? new BitMatrix(size.width, size.height) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 holds width*height luma bytes followed by half as many chroma bytes; for a 640x480
        // preview that is 307200 + 153600 = 460800. Only the luma part is filled here, and the
        // chroma bytes stay zero.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become luma 0 and light ones 255.
                nv21[y * size.width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        // Runs what the frame handling posted to the main thread, such as a status change or a
        // dialog, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera that the app opened is private to its CameraSource. */
    private static Object field(Object owner, Class<?> type) throws ReflectiveOperationException {
        // Takes the first declared field of the type; inherited fields are not searched.
        for (Field field : owner.getClass().getDeclaredFields()) {
            if (field.getType() == type) {
                field.setAccessible(true);
                return field.get(owner);
            }
        }
        throw new NoSuchFieldException(type.getName());
    }

    protected static DialogFragment dialog(MainActivity activity) {
        // Idling first lets a pending fragment transaction commit before the lookup. Null means no
        // dialog tagged Title is showing.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("Title");
    }

    protected static void enterPassword(DialogFragment fragment, String password, String confirmation) {
        // An empty confirmation is what the tests pass once a password is already registered.
        Dialog dialog = fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.inputPassword1)).setText(password);
        ((EditText) dialog.findViewById(R.id.inputPassword2)).setText(confirmation);
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    protected static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static void await(BooleanSupplier condition) {
        // Ten seconds in all. Each round advances the main looper clock by 50 ms and sleeps 20 ms
        // so the server and socket threads can answer.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
