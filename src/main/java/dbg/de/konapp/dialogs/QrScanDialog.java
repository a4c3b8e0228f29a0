/*
 * Scans camera frames for barcodes and takes an invitation code from a scanned value whose
 * next-to-last slash-separated segment is "invitation". The code is handed to the registered
 * OnScanListener, the camera is released and the dialog closes. The detector, camera source and
 * surface callback are created anew in each onResume and released or removed in onPause, so the
 * camera is only used while the dialog is resumed. The camera starts only once the surface exists
 * and camera permission is granted; otherwise the dialog dismisses itself.
 */
package dbg.de.konapp.dialogs;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import dbg.de.konapp.R;
import dbg.de.konapp.utils.KonAppDialogFragment;

import java.io.IOException;

public class QrScanDialog extends KonAppDialogFragment {

    public static final String FRAGMENT_TAG = "QR_SCAN_DIALOG";

    private BarcodeDetector barcodeDetector;
    private SurfaceView surfaceView;
    private CameraSource cameraSource;
    /**
     * Kept so onPause can remove exactly the callback that the last onResume added.
     */
    private SurfaceHolder.Callback surfaceCallback;
    private OnScanListener onScanListener;
    /**
     * Set in onCreateView and read when the camera source is built in onResume.
     */
    private int videoHeight;
    private int videoWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qr_scan_dialog, container, false);
        surfaceView = view.findViewById(R.id.surfaceView);
        // These defaults apply only when no arguments bundle was set.
        videoHeight = 1920;
        videoWidth = 1080;

        Bundle bundle = getArguments();
        if (null != bundle) {
            // When a bundle exists, both values are taken from it and replace the defaults.
            videoHeight = bundle.getInt("video_height");
            videoWidth = bundle.getInt("video_width");
        }

        return view;
    }

    /**
     * The listener is cleared after the first result, so a caller wanting another result must set
     * it again.
     */
    public void setOnScanListener(OnScanListener onScanListener) {
        this.onScanListener = onScanListener;
    }

    /**
     * Runs on every onResume and builds new detector and camera objects, replacing the ones
     * released in the previous onPause.
     */
    private void initialiseDetectorsAndSources() {
        Toast.makeText(getActivity(), R.string.message_searching_qr_code,
                Toast.LENGTH_SHORT).show();

        // Every barcode format is decoded; the filtering by text happens in receiveDetections.
        barcodeDetector = new BarcodeDetector.Builder(getActivity())
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build();

        cameraSource = new CameraSource.Builder(getActivity(), barcodeDetector)
                .setRequestedPreviewSize(videoHeight, videoWidth)
                .setAutoFocusEnabled(true)
                .build();

        surfaceView.getHolder().addCallback(surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // Permission is only checked here, not requested. Without it, the dialog
                    // closes.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) {
                                cameraSource.start(surfaceView.getHolder());
                    } else {
                        dismiss();
                    }
                } catch (IOException e) {
                    // A failure to start is only printed, and the dialog stays open without a
                    // preview.
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                cameraSource.stop();
            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
                Log.d("QR_CODE_SCANNER", "barcode scanner has been stopped");
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // The processor receives detections on a background thread, which is why the
                // result is handed on through runOnUiThread.
                final SparseArray<Barcode> qrcodes = detections.getDetectedItems();

                if (qrcodes.size() != 0) {
                    // Only the first detected item is looked at; any others in the same frame are
                    // ignored.
                    String data = qrcodes.valueAt(0).displayValue;
                    // Containing "invitation" is not enough. For example, "a/invitation/ABC/"
                    // splits into a, invitation and ABC, because split drops trailing empty
                    // strings, and yields ABC. By contrast, "invitations/ABC" fails the segment
                    // check below.
                    if (data.contains("invitation")) {
                        String invitationCode;
                        String[] invitationParts = data.split("/");
                        // The code is the path segment following "invitation"
                        if (invitationParts.length >= 2
                                && invitationParts[invitationParts.length - 2].equals("invitation")) {
                            invitationCode = invitationParts[invitationParts.length - 1];
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cameraSource.release();
                                    dismiss();
                                    if (null != onScanListener) {
                                        onScanListener.onResult(invitationCode);
                                        // Frames already handed on before the release post this
                                        // runnable too; the code is passed on only once.
                                        onScanListener = null;
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing here and removing the callback keeps later surface events from reaching a
        // released camera, and keeps callbacks from piling up across resumes.
        cameraSource.release();
        surfaceView.getHolder().removeCallback(surfaceCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        initialiseDetectorsAndSources();
    }

    public interface OnScanListener {
        void onResult(String invitationCode);
    }
}
