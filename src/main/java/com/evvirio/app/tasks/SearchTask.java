/*
 * Runs the search described by the shared SearchState.currentSearch for one page: it encodes the
 * criteria as a query string, POSTs it to the search endpoint, and converts the JSON reply into
 * SearchResult objects with paging totals. The criteria are read from static state when the
 * background work starts, so edits made before then are included. The handler always receives a
 * non-null Response on the UI thread, with success false and an errorMessage when anything fails.
 */
package com.evvirio.app.tasks;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.evvirio.app.entities.ApiVehicleResult;
import com.evvirio.app.entities.Search;
import com.evvirio.app.entities.SearchResult;
import com.evvirio.app.helpers.Logger;
import com.evvirio.app.helpers.NetworkHelper;
import com.evvirio.app.helpers.QueryStringHelper;
import com.evvirio.app.helpers.StringHelper;
import com.evvirio.app.state.SearchState;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class SearchTask extends AsyncTask<Void, Void, SearchTask.Response> {
    public interface Handler {
        public void handleSearchResults(Response results);
    }

    public class Response {
        public boolean success;
        public String errorMessage;
        public int currentPage;
        public int totalPages;
        /**
         * Total matches across all pages, as reported by the server.
         */
        public int totalResults;
        /**
         * Initialized to an empty list, so on failure the handler sees no results rather than
         * null.
         */
        public ArrayList<SearchResult> results;
    }

    private class ApiSearchResults {
        public int ResultCount;
        public int CurrentPage;
        public int PageCount;
        public ArrayList<ApiVehicleResult> Vehicles;
    }

    private Handler _handler;
    /**
     * Sent as the page parameter; the server's own CurrentPage is what ends up in the response.
     */
    private int _page;

    public SearchTask(Handler handler, int page) {
        _handler = handler;
        _page = page;
    }

    @Override
    protected Response doInBackground(Void... params) {
        Response response = new Response();
        response.success = true;
        response.results = new ArrayList<>();

        Search search = SearchState.currentSearch;
        // A missing search is reported as a failure without touching the network.
        if (search == null) {
            Logger.d("SearchTask", "Null search.");
            response.success = false;
            response.errorMessage = "There was a problem persisting the current search.";
        } else {
            String searchParams = buildQueryStringFromSearch(search);
            try {
                URL url = new URL("https://evvirio.com" + NetworkHelper.API_URL_SEARCH);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                con.setDoInput(true);
                // Enabling output and setting POST before getOutputStream sends the query string
                // in the request body.
                con.setDoOutput(true);
                con.setRequestMethod("POST");

                OutputStream os = con.getOutputStream();
                OutputStreamWriter writer = new OutputStreamWriter(os);
                writer.write(searchParams);
                writer.flush();
                writer.close();

                int responseCode = con.getResponseCode();
                if (responseCode != 200) {
                    // The status code goes into the message, which the catch copies to
                    // errorMessage.
                    throw new Exception("Server returned code " + responseCode + ", search unsuccessful.");
                }

                // Success! Handle incoming JSON
                InputStream is = con.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader reader = new BufferedReader(isr);
                String json = reader.readLine();
                reader.close();

                Gson gson = new Gson();
                ApiSearchResults results = gson.fromJson(json, ApiSearchResults.class);
                response.totalResults = results.ResultCount;
                response.totalPages = results.PageCount;
                response.currentPage = results.CurrentPage;

                // A null Vehicles list throws here and turns the whole response into a failure.
                for (ApiVehicleResult apiResult : results.Vehicles) {
                    SearchResult result = new SearchResult();
                    result.id = apiResult.Id;
                    result.vin = apiResult.VIN;
                    result.make = apiResult.Make;
                    result.model = apiResult.Model;
                    result.year = apiResult.Year;
                    result.dateAdded = StringHelper.parseDate(apiResult.DateAdded);
                    result.yardId = apiResult.LocationId;
                    result.yard = apiResult.LocationName;
                    result.city = apiResult.City;
                    result.state = apiResult.State;
                    result.row = apiResult.Row;
                    result.engine = apiResult.Engine;
                    result.transmission = apiResult.Transmission;
                    result.barcode = apiResult.BarCodeNumber;
                    result.hasImage = apiResult.HasImage;
                    result.imageUrl = apiResult.Url;
                    result.extension = apiResult.Extension;
                    result.size1 = apiResult.Size1;
                    result.size2 = apiResult.Size2;
                    result.size3 = apiResult.Size3;
                    result.size4 = apiResult.Size4;
                    response.results.add(result);
                }
            } catch (Exception e) {
                response.success = false;
                response.errorMessage = e.getMessage();
            }
        }

        return response;
    }

    /**
     * Adds parameters in a fixed order: the page and a newest-first sort always, then filters. A
     * non-empty barcode returns at once, so it overrides every other filter.
     */
    private String buildQueryStringFromSearch(Search search) {
        QueryStringHelper qs = new QueryStringHelper();
        qs.add("page", "" + _page);
        qs.add("sort", "dateadded");
        qs.add("sortdirection", "desc");

        if (search.barCode != null && !search.barCode.isEmpty()) {
            qs.add("barcode", search.barCode);
            return qs.build();
        }

        // Zero or below means unset; with both years, 2001 and 2005 give "2001-2005", and with
        // only one set, that year alone is sent.
        if (search.yearStart > 0 && search.yearEnd > 0) {
            qs.add("year", search.yearStart + "-" + search.yearEnd);
        } else if (search.yearStart > 0) {
            qs.add("year", "" + search.yearStart);
        } else if (search.yearEnd > 0) {
            qs.add("year", "" + search.yearEnd);
        }

        if (search.makeId > 0) {
            qs.add("makeid", "" + search.makeId);
            // A model id is sent only together with a make id.
            if (search.modelId > 0) {
                qs.add("modelid", "" + search.modelId);
            }
        }

        if (search.useLocation) {
            // Yard mode sends a locationid only for a positive yard id; otherwise the zip code and
            // radius are sent.
            if (search.useYardForLocation) {
                if (search.yardId > 0) {
                    qs.add("locationid", "" + search.yardId);
                }
            } else {
                qs.add("zipcode", search.zipCode);
                qs.add("distance", "" + search.zipRadius);
            }
        }

        if (search.hasImagesOnly) {
            qs.add("hasimage", "true");
        }

        if (search.hasCommentsOnly) {
            qs.add("hascomment", "true");
        }

        return qs.build();
    }

    /**
     * Runs on the UI thread; with no handler the result is dropped.
     */
    protected void onPostExecute(Response results) {
        if (_handler != null) {
            _handler.handleSearchResults(results);
        }
    }

}
