/*
 * Stand-in for the scanning library's capture screen, which no package registry serves: own code,
 * written from this app's calls. Decoding is handed to ZXing core's MultiFormatReader; the camera
 * stand-in delivers its frames as Bitmaps to decodeFrame.
 */
package jim.h.common.android.lib.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import jim.h.common.android.lib.zxing.camera.CameraManager;
import jim.h.common.android.lib.zxing.config.ZXingLibConfig;

/**
 * Shows the viewfinder, a status line, a start button and a back button. Decodes frames until a
 * code is found, hands it to handleDecode and decodes no further frame until startNewscan().
 * The intent's "SCAN_FORMATS" (comma-separated ZXing format names) limits what is read.
 */
public abstract class CaptureActivity extends ActionBarActivity implements View.OnClickListener {
    protected TextView statusView;
    protected View viewfinderView;
    protected Button startScan;
    protected Button backButton;

    private final MultiFormatReader reader = new MultiFormatReader();
    private ZXingLibConfig config;
    private boolean decoding = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (ZXingLibConfig) getIntent().getSerializableExtra(ZXingLibConfig.INTENT_KEY);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        String formats = getIntent().getStringExtra("SCAN_FORMATS");
        if (formats != null) {
            List<BarcodeFormat> possibleFormats = new ArrayList<>();
            for (String format : formats.split(",")) {
                possibleFormats.add(BarcodeFormat.valueOf(format.trim()));
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);
        }
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        viewfinderView = new View(this);
        viewfinderView.setBackgroundColor(Color.DKGRAY);
        layout.addView(viewfinderView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        statusView = new TextView(this);
        layout.addView(statusView);
        startScan = new Button(this);
        startScan.setText("Scan");
        layout.addView(startScan);
        backButton = new Button(this);
        backButton.setText("Back");
        backButton.setOnClickListener(this);
        layout.addView(backButton);
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CameraManager.get().openDriver(config != null && config.useFrontLight);
    }

    @Override
    protected void onPause() {
        CameraManager.get().closeDriver();
        super.onPause();
    }

    /**
     * One camera frame. Ignored while a decoded code waits for startNewscan().
     */
    public void decodeFrame(Bitmap frame) {
        if (!decoding) {
            return;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))));
        } catch (ReaderException e) {
            return;
        } finally {
            reader.reset();
        }
        decoding = false;
        handleDecode(result, frame);
    }

    public void handleDecode(Result rawResult, Bitmap barcode) {
        if (config != null && config.vibrateOnDecoded) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(200L);
            }
        }
    }

    protected void resetStatusView() {
        statusView.setVisibility(View.VISIBLE);
    }

    /**
     * Lets the next frame be decoded.
     */
    protected void startNewscan() {
        decoding = true;
        resetStatusView();
    }
}
