/*
 * Builds a fine-lookup GET request from either a vehicle's registration parts or a ready-made
 * query string, runs it on an AsyncTask, and hands the parsed fines or an error message to the
 * callback given at construction. HttpGetter's doInBackground downloads the body and stores either
 * a JSONArray or an error flag and message in its own fields. onPostExecute then reads those
 * fields on the UI thread, converts the array through convertToFineDetails and calls at most one
 * callback method. Each fetch creates its own HttpGetter, so no result state is shared between
 * requests.
 */
package com.torrora.android.apps.fb.btp.fines;

import android.os.AsyncTask;
import android.util.Log;

import com.torrora.android.apps.fb.btp.pojos.FineDetails;
import com.torrora.android.apps.fb.btp.provider.FineTrackerObj;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is to separate all the http activities from Fine fetch.
 */
public class FineFetcher {

    /**
     * Receiver of results; when it is null, fetches still run but nothing is reported.
     */
    private FineFetcherCallBack callBack;

    public FineFetcher(FineFetcherCallBack fetcherCallBack) {
        callBack = fetcherCallBack;
    }

    /**
     * To fetch fine details using query string mapped to request parameter
     */
    public void fetchFineDetails(FineTrackerObj vehicle) {
        // Old-style numbers send two parameters and new-style numbers send four, each value
        // URL-encoded so spaces or symbols cannot break the query; for example new parts "KA",
        // "01", "AB", "1234" give txtNewReg1=KA&txtNewReg2=01&txtNewReg3=AB&txtNewReg4=1234.
        StringBuffer vehNo = new StringBuffer();
        if (vehicle.isOldNum()) {
            vehNo.append("txtOldReg1=").append(encodeParam(vehicle.getOldReg1()));
            vehNo.append("&txtOldReg2=").append(encodeParam(vehicle.getOldReg2()));
        } else {
            vehNo.append("txtNewReg1=").append(encodeParam(vehicle.getNewReg1()));
            vehNo.append("&txtNewReg2=").append(encodeParam(vehicle.getNewReg2()));
            vehNo.append("&txtNewReg3=").append(encodeParam(vehicle.getNewReg3()));
            vehNo.append("&txtNewReg4=").append(encodeParam(vehicle.getNewReg4()));
        }
        String urlString = "http://api.example/btpfines?&appversioncode=34&" + vehNo;

        HttpGetter getter = new HttpGetter();
        try {
            // The vehicle must be set before execute so onPostExecute can pass it back alongside
            // the fines.
            getter.fineTrackerObj = vehicle;
            getter.execute(new URL(urlString));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * String.valueOf turns a null part into the text "null" rather than failing, and URLEncoder
     * turns a space into "+". If UTF-8 were unavailable the raw text would be sent unencoded.
     */
    private static String encodeParam(Object value) {
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Appends the caller's query string as is, with no encoding, so it must already be a valid
     * query. fineTrackerObj is not set on this path, so a successful fetch reports a null vehicle
     * to fineDetailsReceived.
     */
    public void fetchFineDetails(String queryString) {
        String urlString = "http://api.example/btpfines?&appversioncode=34&" + queryString;

        HttpGetter getter = new HttpGetter();
        try {
            getter.execute(new URL(urlString));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps each array element, which must be a JSON object with OFFENCE, AMOUNT, VEHICLE, DATE,
     * TIME and NOTICE NUMBER keys, to a FineDetails; a missing key throws JSONException. DATE and
     * TIME are joined with one space. A null or empty array yields an empty list, which is
     * delivered as a normal result rather than as an error.
     */
    private List<FineDetails> convertToFineDetails(JSONArray jsonArray) throws JSONException {
        List<FineDetails> fines = new ArrayList<FineDetails>();
        if (jsonArray != null && jsonArray.length() > 0) {
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                FineDetails fine = new FineDetails();
                fine.setOffence(((JSONObject) jsonArray.get(i)).getString("OFFENCE"));
                fine.setAmount(((JSONObject) jsonArray.get(i)).getString("AMOUNT"));
                fine.setVeh_no(((JSONObject) jsonArray.get(i)).getString("VEHICLE"));
                fine.setDate(((JSONObject) jsonArray.get(i)).getString("DATE") + " " + ((JSONObject) jsonArray.get(i)).getString("TIME"));
                fine.setNoticeNo(((JSONObject) jsonArray.get(i)).getString("NOTICE NUMBER"));
                fines.add(fine);
            }
        }
        // Ordering comes from FineDetails' own natural ordering.
        Collections.sort(fines);
        return fines;
    }

    public interface FineFetcherCallBack {

        void fineDetailsReceived(List<FineDetails> fineDetails, FineTrackerObj vehicle);

        void errorOccurred(String msg);
    }

    private class HttpGetter extends AsyncTask<URL, Void, Void> {

        /**
         * Set only when the body parses as a JSON array; onPostExecute uses it to choose between
         * the success and error callbacks.
         */
        private JSONArray jsonArray;

        private boolean errorOccurred = false;

        private String errorMsg = null;

        private FineTrackerObj fineTrackerObj;

        protected Void doInBackground(URL... urls) {
            StringBuilder builder = new StringBuilder();

            HttpClient client = new DefaultHttpClient();
            // Resets the error state so each run starts with no error recorded.
            errorOccurred = false;
            errorMsg = null;
            try {
                HttpGet httpGet = new HttpGet(urls[0].toURI());
                HttpResponse response = client.execute(httpGet);

                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();

                if (statusCode == HttpStatus.SC_OK) {

                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));

                    String line;
                    // Lines are appended without separators, so the whole body is handled as one
                    // string.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }

                    String finalResponse = builder.toString();

                    Log.v("Getter", "Your data: " + builder.toString()); //response data
                    // Error replies start with "ERROR" and are checked before JSON parsing, so
                    // they never reach the JSONArray constructor.
                    if (finalResponse.startsWith("ERROR")) {
                        errorOccurred = true;
                        // A reply containing "Timeout" gets the overload message; any other ERROR
                        // reply gets the generic server message.
                        if (finalResponse.contains("Timeout")) {
                            errorMsg = "Sorry, looks like the server is overloaded. Please try after few seconds";
                        } else {
                            errorMsg = "Something went wrong on the server, Please try again later.";
                        }
                        // Returning here leaves jsonArray null, so onPostExecute takes the error
                        // branch.
                        return null;
                    }
                    jsonArray = new JSONArray(builder.toString());
                } else {
                    Log.e("Getter", "request failed with code " + statusCode);
                    errorOccurred = true;
                    errorMsg = "Something went wrong on the server, Please try again. Code: " + statusCode;
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorOccurred = true;
                errorMsg = "Something went wrong in the app, Please try again. Message - " + e.getMessage();
            } finally {
                // Runs on every path, including the early return, to release the client's
                // connections.
                client.getConnectionManager().shutdown();
            }
            return null;
        }


        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A parsed array takes priority; the error branch is reached only when no array was
            // stored. With a null callback neither branch runs.
            if (callBack != null && jsonArray != null) {
                try {
                    List<FineDetails> fines = convertToFineDetails(jsonArray);
                    callBack.fineDetailsReceived(fines, fineTrackerObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parsing failures during conversion are reported through the same
                    // errorOccurred callback as network errors.
                    callBack.errorOccurred("An error occurred during process the data from server" + e.getMessage());
                }
            } else if (callBack != null && errorOccurred) {
                callBack.errorOccurred(errorMsg);
            }
        }
    }
}
