/*
 * Shows a live barcode scanner and, when a code is decoded, pauses scanning and opens
 * ChatAddNewFriendFrag with the decoded text. The CaptureManager is built in initEvent around the
 * view made in setCustomContentView, so the lifecycle forwards below need initEvent to have run.
 * Returning from the add-friend screen resumes scanning.
 */
package com.solmeza.shgj.neighbor.friends;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.bellebex.ultimatefram.ui.BaseFragment;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.solmeza.shgj.R;

import java.util.List;

public class ScanFrag extends BaseFragment {
    private CompoundBarcodeView mCompoundScanView;
    private CaptureManager capture; // 扫描管理器
    private BarcodeCallback callback;

    public ScanFrag() {
        this.callback = new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // Pausing first stops further codes from opening more add-friend screens while one
                // is shown. onActivityResult resumes capture.
                capture.onPause();

                // The scanned text is passed under "s_mobile", with request code 0.
                startFragmentForResult(new ChatAddNewFriendFrag()
                        .setArgument(new String[]{"s_mobile"},
                                new Object[]{result.getText()}), 0);
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }
        };
    }

    @Override
    public View setCustomContentView() {
        // The scanner view is built in code rather than inflated from a layout resource.
        mCompoundScanView = new CompoundBarcodeView(getActivity());

        return mCompoundScanView;
    }

    @Override
    public int setContentView() {
        return 0;
    }

    @Override
    public void initView() {
        setFlexTitle(R.string.text_qr_code);
        setOnFlexibleClickListener();
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        capture = new CaptureManager(getActivity(), mCompoundScanView);
        // The capture settings are taken from the host activity's intent and from any saved state.
        capture.initializeFromIntent(getActivity().getIntent(), savedInstanceState);
        // Decoding is continuous, so the callback can fire for each code read until capture is
        // paused.
        mCompoundScanView.decodeContinuous(callback);
    }

    @Override
    public void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the first chance to consume a key, and the base class handles it
        // otherwise.
        return mCompoundScanView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Scanning resumes after any result from the add-friend screen, whatever its codes.
        capture.onResume();
    }
}
