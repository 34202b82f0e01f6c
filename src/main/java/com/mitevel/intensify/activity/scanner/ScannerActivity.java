/*
 * decodeSingle arms a one-shot callback in onCreate, so at most one result is ever delivered and
 * the screen then finishes. resume and pause limit the camera to the time the screen is visible,
 * so the camera is released whenever the screen is covered or left. The decode callback stays
 * armed across those pauses.
 */
package com.mitevel.intensify.activity.scanner;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.mitevel.intensify.R;
import com.mitevel.intensify.fragments.account.AccountFragment;

/**
 * Scans a gift card's code with the camera. The first code read is returned as the
 * AccountFragment.BARCODE_SCANNER_RESULT extra with RESULT_OK; back returns RESULT_CANCELED.
 */
public class ScannerActivity extends AppCompatActivity {

    public static final String TAG = "ScannerActivity";

    @BindView(R.id.barcode_scanner)
    DecoratedBarcodeView barcodeScanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        ButterKnife.bind(this);
        // result.getText() is the decoded content as a string, whatever the symbology.
        barcodeScanner.decodeSingle(result -> {
            Intent data = new Intent();
            data.putExtra(AccountFragment.BARCODE_SCANNER_RESULT, result.getText());
            setResult(RESULT_OK, data);
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opens the camera and starts the preview; the decoding runs on its frames.
        barcodeScanner.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera so other apps, and the next onResume, can open it.
        barcodeScanner.pause();
    }
}
