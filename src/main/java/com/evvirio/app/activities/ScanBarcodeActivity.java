/*
 * Turns a barcode into a vehicle screen. The code comes from an external ZXing scanner app through
 * startActivityForResult, or from a text field. Either way, getVinFromBarcode starts a GET
 * ApiTask, and handleApiResponse routes the result. No match shows a toast, one match opens that
 * vehicle's detail, and several open ResultsActivity with a search built from the barcode. Only
 * one lookup runs at a time, and TaskHelper holds the tasks so they can be disposed in onDestroy.
 */
package com.evvirio.app.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirio.app.R;
import com.evvirio.app.entities.Search;
import com.evvirio.app.entities.SearchResult;
import com.evvirio.app.helpers.IndicatorHelper;
import com.evvirio.app.helpers.JsonHelper;
import com.evvirio.app.helpers.Logger;
import com.evvirio.app.helpers.NetworkHelper;
import com.evvirio.app.helpers.TaskHelper;
import com.evvirio.app.helpers.TrackingHelper;
import com.evvirio.app.state.SearchState;
import com.evvirio.app.tasks.ApiTask;

import java.util.ArrayList;

public class ScanBarcodeActivity extends Row52Activity implements ApiTask.Handler {

    private int _barcode_request_code;

    private ApiTask _getVinListTask;

    private String _barcode;

    private TaskHelper _taskHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        TrackingHelper.trackView("Vehicle by Barcode");
        
        // The header must be added before setContentView so that the scan layout ends up inside
        // it.
        super.addHeader();
        super.setContentView(R.layout.scan_screen);

        _taskHelper = new TaskHelper();
        
        // used as request code for barcode scanner's onActivityResult callback
        _barcode_request_code = getResources().getInteger(R.integer.barcode_request_code);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        _taskHelper.dispose();
    }

    /**
     * Asks for one-dimensional scan mode. If no installed app handles the scan intent, the user is
     * sent to the scanner's market page. Any other error shows a toast.
     */
    public void launchScanner(View view) {
        try {
        		TrackingHelper.trackView("Barcode Scanner");
        		
	        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
	
	        // use the 1D reader mode
	        intent.putExtra("SCAN_MODE", "ONE_D_MODE");
	        startActivityForResult(intent, _barcode_request_code);
        }
        catch (ActivityNotFoundException e) {
            goToMarketForScanner();
        }
        catch (Exception e) {
        	Toast.makeText(this, "An error occurred while trying to open the bar code scanner.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results carrying any other request code are ignored.
        if (requestCode == _barcode_request_code) {
            onBarcodeScanResult(resultCode, data);
        }
    }

    private void onBarcodeScanResult(int resultCode, Intent data) {
        // A cancelled or failed scan closes this screen.
        if (resultCode == RESULT_OK) {
            _barcode = data.getStringExtra("SCAN_RESULT");

            Logger.d("ScanBarcodeActivity", "Barcode scanned: " + _barcode);

            getVinFromBarcode(_barcode);
        }
        else {
        		finish();
        }
    }

    public void showDetailForBarcodeInput(View view) {
    		TrackingHelper.trackView("Manual Barcode Input");
    	
        TextView codeField = findViewById(R.id.barcodeField);
        String code = codeField.getText().toString();

        // Only an exactly empty field is rejected; a field holding only spaces is still looked up.
        if (code.equals("")) {
            Toast.makeText(this, "You must enter a barcode.", Toast.LENGTH_SHORT).show();
        }
        else {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(codeField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    
            getVinFromBarcode(code);
        }
    }

    private void getVinFromBarcode(String barcode) {
        // A new lookup starts only when none has run yet or the last one has finished. A request
        // made while one is running is dropped. The barcode is URI-encoded before being appended
        // to the path.
        if (_getVinListTask == null || _getVinListTask.getStatus() == AsyncTask.Status.FINISHED) {
            IndicatorHelper.showIndicator();
            _barcode = barcode;
                
            _getVinListTask = new ApiTask(this, 0, NetworkHelper.API_URL_GET_VINS_FROM_BARCODE+Uri.encode(barcode), false);
            _getVinListTask.setRequestType(ApiTask.RequestType.GET);
            _getVinListTask.execute();
                            
            _taskHelper.add(_getVinListTask);
        }
    }

    private void goToMarketForScanner() {
    		TrackingHelper.trackView("Download Scanner");
    	
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.google.zxing.client.android"));

        startActivity(intent);
    }

    protected void goToVehicleDetail(String vin) {
        SearchResult selectedResult = new SearchResult();
        selectedResult.vin = vin;
        SearchState.currentlySelectedResult = selectedResult;

        Intent detailIntent = new Intent(ScanBarcodeActivity.this, VehicleDetailActivity.class);
        startActivity(detailIntent);
    }

    @Override
    public void handleApiResponse(int requestCode, ApiTask.ApiResponse response) {
        // Clearing the task lets the next lookup start.
        _getVinListTask = null;
        IndicatorHelper.hideIndicator();

           if (!response.success) {
            Toast.makeText(ScanBarcodeActivity.this, "Could not retrieve that vehicle.", Toast.LENGTH_SHORT).show();
            Logger.d("Could not retrieve vehicle for scanned barcode. Server: " + response.message);
           }
           else {
            ArrayList<BarcodeToVinEntry> vins = new JsonHelper<BarcodeToVinEntry>().fromJsonArray(response.data, BarcodeToVinEntry.class);
            int vinCount = vins.size();

            if (vinCount < 1) {
                Toast.makeText(ScanBarcodeActivity.this, "Barcode not found.", Toast.LENGTH_SHORT).show();
            }
            else if (vinCount == 1) {
                String vin = vins.get(0).VIN;
                goToVehicleDetail(vin);
            }
            else {
                // Stores a new Search holding only the barcode in SearchState.currentSearch before
                // opening ResultsActivity.
                SearchState.currentSearch = new Search();
                SearchState.currentSearch.barCode = _barcode;

                startActivity(new Intent(ScanBarcodeActivity.this, ResultsActivity.class));
                }
           }
    }

    /**
     * Field names match the response's JSON keys. Only VIN is read here.
     */
    protected class BarcodeToVinEntry {
        public String VIN;
        public String YardName;
    }
}
