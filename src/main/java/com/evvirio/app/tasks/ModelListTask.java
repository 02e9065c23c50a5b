/*
 * Downloads the list of vehicle models for one make id and converts each entry into a VehicleModel
 * for a handler on the UI thread. Errors never escape: the Response carries success false and the
 * exception message instead, and the message is also logged.
 */
package com.evvirio.app.tasks;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.evvirio.app.entities.VehicleModel;
import com.evvirio.app.helpers.Logger;
import com.evvirio.app.helpers.NetworkHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ModelListTask extends AsyncTask<Void, Void, ModelListTask.Response> {
    public interface Handler {
        void handleModelListUpdate(Response response);
    }

    public class Response {
        public boolean success;
        public String errorMessage;
        /**
         * Left null when the request fails, so check success before reading it.
         */
        public ArrayList<VehicleModel> models;
    }

    /**
     * Holder for the bare array the endpoint returns, filled after the body is wrapped in an
     * object.
     */
    private class ApiVehicleModelResults {
        public ApiVehicleModelResult[] models;
    }

    private class ApiVehicleModelResult {
        public int ModelId;
        public String Name;
    }

    private Handler _handler;
    private int _makeId;

    public ModelListTask(Handler handler, int makeId) {
        _handler = handler;
        _makeId = makeId;
    }

    @Override
    protected Response doInBackground(Void... params) {
        Response response = new Response();
        response.success = true;
        HttpURLConnection con = null;

        try {
            URL url = new URL("https://evvirio.com" + NetworkHelper.API_URL_MODELS_BY_MAKE + _makeId);
            con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            if (con.getResponseCode() != 200) {
                // Using the status message as the exception text puts it into errorMessage through
                // the catch below.
                throw new Exception(con.getResponseMessage());
            }

            Gson gson = new Gson();
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String json = reader.readLine();
            reader.close();
            // The body is a top-level JSON array, e.g. [{"ModelId":3,"Name":"X"}]; wrapping it as
            // {"models":[...]} lets Gson map it onto the models field.
            json = "{\"models\":" + json + "}";
            ApiVehicleModelResults gsonResult = gson.fromJson(json, ApiVehicleModelResults.class);

            response.models = new ArrayList<>();
            // A JSON null body leaves gsonResult null, so this loop throws and the task reports
            // failure.
            for (ApiVehicleModelResult result : gsonResult.models) {
                VehicleModel model = new VehicleModel();
                model.modelId = result.ModelId;
                model.modelName = result.Name;
                response.models.add(model);
            }
        } catch (Exception e) {
            response.errorMessage = e.getMessage();
            response.success = false;
            Logger.d("ModelListTask", response.errorMessage);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return response;
    }

    @Override
    protected void onPostExecute(Response response) {
        if (_handler != null) {
            _handler.handleModelListUpdate(response);
        }
    }
}
