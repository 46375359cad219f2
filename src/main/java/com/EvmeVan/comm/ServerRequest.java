/*
 * Builds and runs REST calls against the app's server URL with OkHttp, to fetch, patch or post
 * JSON objects of one resource. The constructor fixes the HTTP method from the RequestName. The
 * Builder stores filters, parameters and upload objects on a new instance, and build assembles the
 * query string into requestUrl. executeSynchronized picks the GET, PATCH or POST path; each goes
 * through executeHttpRequest and leaves its outcome in downloadResults, responseMessage and
 * numUploadedObjects. execute does the same on a background pool. GET and PATCH page through data
 * by recursion on the shared offset field, which is not reset after a run.
 */
package com.EvmeVan.comm;

import android.os.AsyncTask;
import android.util.Log;

import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.LtgUtilities;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequest {
    /**
     * Media type of every PATCH and POST body.
     */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * Each name picks one HTTP method in the constructor: GET_ELEMENTS and GET_RESULT use GET,
     * ADD_UPDATE_ELEMENTS and UPDATE_ELEMENT use PATCH, and ADD_ELEMENT uses POST.
     */
    public enum RequestName {
        GET_ELEMENTS, ADD_UPDATE_ELEMENTS, UPDATE_ELEMENT, ADD_ELEMENT, GET_RESULT
    }
    private enum RequestMethod {
        GET, POST, PATCH
    }

    private String resourceName;
    /**
     * Full URL including the query string; only Builder.build sets it, so an instance made by the
     * constructor alone has none.
     */
    private String requestUrl;
    private RequestName requestName;
    private RequestMethod requestMethod;
    private String userId;
    private String modifiedDate;
    /**
     * When true, the first GET page collects deleted ids; it is set to false before later pages
     * are fetched.
     */
    private Boolean icludeDeleted;
    private String filterField;
    private String[] filterValues;
    private JSONObject[] objectsToUpload;
    /**
     * Set to the whole array length once the last PATCH chunk succeeds, or to 1 or 0 after a POST.
     */
    private int numUploadedObjects;
    /**
     * Holds the raw body for GET_RESULT and POST, or a bracketed list of per-chunk responses for
     * PATCH; null after a failed GET or POST.
     */
    private String responseMessage;
    private DownloadResults downloadResults;
    private boolean isSuccess;
    private OkHttpClient mHttpClient;
    private String[] paramNames;
    private String[] paramValues;
    private Boolean filterByDevice;

    /**
     * Start index of the current page or chunk; it keeps its last value after a run.
     */
    private Integer offset; // used for getting and patching data from the server

    /**
     * Page size sent as the limit parameter.
     */
    private static final int GET_LIMIT = 50;
    /**
     * Objects per PATCH body for ADD_UPDATE_ELEMENTS; 45 objects go out as chunks of 20, 20 and 5.
     */
    private static final int PATCH_LIMIT = 20;

    /**
     * Collects GET_ELEMENTS output: objects from all pages, deleted ids from the first page, and a
     * time stamp taken when the last page arrives.
     */
    public class DownloadResults {
        public JSONArray elements;
        public Object[] deletedIds;
        public String getDate;
    }

    public ServerRequest(String resourceName, RequestName requestName) {
        this.resourceName = resourceName;
        this.requestName = requestName;
        // downloadResults is created only for GET_ELEMENTS, so getDownloadResults returns null for
        // every other name.
        if(requestName == RequestName.GET_ELEMENTS || requestName == RequestName.GET_RESULT) {
            requestMethod = RequestMethod.GET;
            if(requestName == RequestName.GET_ELEMENTS) {
                downloadResults = new DownloadResults();
                downloadResults.elements = new JSONArray();
            }
        } else if(requestName == RequestName.ADD_UPDATE_ELEMENTS || requestName == RequestName.UPDATE_ELEMENT) {
            requestMethod = RequestMethod.PATCH;
        } else if(requestName == RequestName.ADD_ELEMENT) {
            requestMethod = RequestMethod.POST;
        }
        mHttpClient = new OkHttpClient();
        // A call that cannot connect within 10 seconds, or waits over 30 seconds for data, throws;
        // executeHttpRequest turns that into null.
        mHttpClient.setReadTimeout(30, TimeUnit.SECONDS);
        mHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);
    }

    /**
     * Runs the request off the main thread and then runs callback in onPostExecute on the main
     * thread. The callback gets no arguments, so it reads the outcome through the getters.
     * callback must not be null.
     */
    public void execute(final Runnable callback) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                executeSynchronized();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                callback.run();
            }
        };
        // The shared thread pool lets several requests run at the same time, unlike AsyncTask's
        // default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public DownloadResults getDownloadResults() {
        return downloadResults;
    }

    public int getNumUploadedObjects() {
        return numUploadedObjects;
    }

    // synchronous call
    public boolean executeSynchronized() {
        // Success comes from the state each path leaves behind. GET_ELEMENTS needs downloadResults
        // to survive, GET_RESULT needs a body, PATCH needs every object counted, and POST needs
        // one. The GET path re-enters this method for each further page.
        isSuccess = false;
        if(requestMethod == RequestMethod.GET) {
            executeGet();
            if(requestName == RequestName.GET_ELEMENTS) {
                isSuccess = downloadResults != null;
            } else {
                isSuccess = responseMessage != null;
            }
        } else if(requestName == RequestName.ADD_UPDATE_ELEMENTS || requestName == RequestName.UPDATE_ELEMENT) {
            executePatch();
            // objectsToUpload must be set before a PATCH runs.
            isSuccess = numUploadedObjects == objectsToUpload.length;
        } else if(requestName == RequestName.ADD_ELEMENT) {
            executePost();
            isSuccess = numUploadedObjects == 1;
        }
        return isSuccess;
    }

    private void executeGet() {
        String url = requestUrl;
        // Starts a query string or extends the one there, so ".../res?user=7" becomes
        // ".../res?user=7&offset=0&limit=50".
        url += !requestUrl.contains("?") ? "?" : "&";
        offset = offset != null ? offset : 0;
        url += "offset=" + offset + "&limit=" + GET_LIMIT;

        String result = executeHttpRequest(url, null);
        try {
            // An empty or failed page clears downloadResults, which also drops the objects from
            // earlier pages and makes the whole GET_ELEMENTS fail.
            if (result == null || result.isEmpty()) {
                responseMessage = null;
                downloadResults = null;
                return;
            }

            if (requestName == RequestName.GET_ELEMENTS) {
                JSONObject jsonResult = new JSONObject(result);
                if (jsonResult.has("objects")) {
                    // handling the case when we get several objects
                    JSONArray currentObjects = jsonResult.getJSONArray("objects");
                    for (int i = 0; i < currentObjects.length(); ++i) {
                        JSONObject currentObject = currentObjects.getJSONObject(i);
                        downloadResults.elements.put(currentObject);
                    }
                } else {
                    // handling the case when there is only one object
                    downloadResults.elements.put(jsonResult);
                }

                // suppose that deleted objects can't exceed GET_LIMIT
                if(icludeDeleted != null && icludeDeleted) {
                    if(jsonResult.has("deleted_objects")) {
                        JSONArray deletedObjects = jsonResult.getJSONArray("deleted_objects");
                        downloadResults.deletedIds = new Object[deletedObjects.length()];
                        for (int i = 0; i < deletedObjects.length(); ++i) {
                            downloadResults.deletedIds[i] = deletedObjects.get(i);
                        }
                    }
                }

                // download the next chunk
                if(downloadResults.elements.length() == offset + GET_LIMIT) {
                    offset += GET_LIMIT;
                    icludeDeleted = false; // get deleted only once
                    // Later pages reuse the same requestUrl, including include_deleted; only the
                    // local collection of ids is turned off.
                    executeSynchronized();
                } else {
                    // Only the page that ends paging sets getDate. It takes meta.current_time from
                    // the server when present and the local UTC date otherwise.
                    if (jsonResult.has("meta")) {
                        downloadResults.getDate = jsonResult.getJSONObject("meta").getString("current_time");
                    } else {
                        downloadResults.getDate = LtgUtilities.getUtcDate();
                    }
                }
            } else {
                // GET_RESULT keeps the body as unparsed text.
                responseMessage = result;
            }
        } catch (JSONException ex) {
            // A parse failure on any page discards everything collected so far.
            Log.e("LTG", "failed to parse data from the server: " + ex.getMessage());
            downloadResults = null;
            responseMessage = null;
        }
    }

    private void executePatch() {
        try {
            offset = offset != null ? offset : 0;
            // Only the outermost call, at offset 0, opens and closes the bracket; nested calls add
            // their entries inside it.
            boolean firstChunk = offset == 0;
            // The chunk end is clamped to the array size: offset 40 with 45 objects gives end 45.
            int end = offset + PATCH_LIMIT;
            if(objectsToUpload.length < end) {
                end = objectsToUpload.length;
            }

            if(offset == 0) {
                responseMessage = "[";
            }

            JSONObject jsonObject = new JSONObject();
            if (requestName == RequestName.ADD_UPDATE_ELEMENTS) {
                JSONArray currentArray = new JSONArray();
                for(int i = offset; i < end; ++i) {
                    JSONObject object = objectsToUpload[i];
                    currentArray.put(object);
                }
                jsonObject.put("objects", currentArray);
            } else if(requestName == RequestName.UPDATE_ELEMENT) {
                // a single element is sent as is
                jsonObject = objectsToUpload[0];
            }
            String jsonObjectString = jsonObject.toString();
            String result = executeHttpRequest(requestUrl, jsonObjectString);
            if(result != null) {
                // Each chunk adds an entry "{ 'response': <body>}", with a comma before all but
                // the first, so two chunks give "[{ 'response': A},{ 'response': B}]".
                responseMessage += (firstChunk ? "" : ",") + "{ 'response': " + result + "}";
                // Reaching the end counts all objects at once. A failed chunk stops the recursion
                // and leaves numUploadedObjects unchanged, so executeSynchronized reports failure.
                if(offset + PATCH_LIMIT >= objectsToUpload.length) {
                    numUploadedObjects = objectsToUpload.length;
                } else {
                    offset += PATCH_LIMIT;
                    executePatch();
                }
            }
            if(firstChunk) {
                responseMessage += "]";
            }
        } catch (JSONException ex) {
            Log.e("LTG", "failed to upload data to the server: " + ex.getMessage());
        }
    }

    private void executePost() {
        // Only the first object is posted; a non-null body counts it as uploaded.
        String jsonObjectString = objectsToUpload[0].toString();
        responseMessage = executeHttpRequest(requestUrl, jsonObjectString);
        numUploadedObjects = responseMessage != null ? 1 : 0;
    }

    public boolean isExecutionSuccess() {
        return isSuccess;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * Sends one blocking request with JSON headers. An ApiKey authorization header is added only
     * when both the stored key and the user's email exist. Returns the body on a successful
     * status, and null on an error status, a null response or any exception, logging each case.
     */
    private String executeHttpRequest(String url, String data) {
        if(data == null) {
            data = "";
        }
        try {
            Map<String, String> headersMap = new HashMap<String, String>();
            headersMap.put("Accept", "application/json");
            headersMap.put("Content-Type", "application/json");
            String apiKey = LocalStorage.getInstance().get("user_api_key");
            String email = User.singleton.get().email.getValue();
            if(email != null && apiKey != null) {
                headersMap.put("Authorization", "ApiKey " + email + ":" + apiKey);
            }

            Request request = null;
            if(requestMethod == RequestMethod.GET) {
                request = new Request.Builder()
                        .headers(Headers.of(headersMap))
                        .url(url).get()
                        .build();
            } else if(requestMethod == RequestMethod.PATCH) {
                request = new Request.Builder()
                        .headers(Headers.of(headersMap))
                        .url(url)
                        .patch(RequestBody.create(JSON, data))
                        .build();
            } else if(requestMethod == RequestMethod.POST) {
                request = new Request.Builder()
                        .headers(Headers.of(headersMap))
                        .url(url)
                        .post(RequestBody.create(JSON, data))
                        .build();
            }

            // execute blocks until the response arrives, so callers must be off the main thread.
            Response response = mHttpClient.newCall(request).execute();
            if (response != null) {
                // The body is read before the status check so the error text can be logged.
                String s = response.body().string();
                if (response.isSuccessful()) {
                    return s;
                } else {
                    Log.e("LTG", "http request failed: " + s + "\nmethod: " + requestMethod.toString() + ", url: " + url + "\nbody: " + data);
                }
            } else {
                Log.e("LTG", "http request failed: response is null" + "\nmethod: " + requestMethod.toString() + ", url: " + url + "\nbody: " + data);
            }
        } catch (Exception ex) {
            Log.e("LTG", "http request failed: " + url + "\nbody: " + data + ", reason: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Fills a single ServerRequest; build finishes the URL and hands back that same instance.
     */
    public static class Builder {
        private ServerRequest serverRequest;

        public Builder(String resourceName, RequestName requestType) {
            serverRequest = new ServerRequest(resourceName, requestType);
        }

        public Builder setUserId(String userId) {
            serverRequest.userId = userId;
            return this;
        }

        public Builder setModifiedDate(String lastModifiedDate) {
            serverRequest.modifiedDate = lastModifiedDate;
            return this;
        }

        public Builder setIcludeDeleted(Boolean icludeDeleted) {
            serverRequest.icludeDeleted = icludeDeleted;
            return this;
        }

        public Builder setFilter(String fieldName, String[] fieldValues) {
            serverRequest.filterField = fieldName;
            serverRequest.filterValues = fieldValues;
            return this;
        }

        public Builder setFilterByDevice(Boolean excludeCurrentDevice) {
            serverRequest.filterByDevice = excludeCurrentDevice;
            return this;
        }

        public Builder setObjectsToUpload(JSONObject[] objectsToUpload) {
            serverRequest.objectsToUpload = objectsToUpload;
            return this;
        }

        public Builder setObjectToUpload(JSONObject objectToUpload) {
            serverRequest.objectsToUpload = new JSONObject[1];
            serverRequest.objectsToUpload[0] = objectToUpload;
            return this;
        }

        public Builder setParams(String[] paramNames, String[] paramValues) {
            serverRequest.paramNames = paramNames;
            serverRequest.paramValues = paramValues;
            return this;
        }

        public ServerRequest build() {
            // requestUrl is the server base URL followed by the resource name.
            serverRequest.requestUrl = LtgApp.getInstance().getServerUrl() + serverRequest.resourceName;

            String params = "";
            if(serverRequest.filterField != null && serverRequest.filterValues != null) {
                String array = Arrays.toString(serverRequest.filterValues);
                // Arrays.toString gives "[a, b]"; the brackets and spaces are stripped, so
                // {"a","b"} becomes "&field__in=a,b". These values are not URL-encoded.
                params += "&" + serverRequest.filterField + "__in=" + array.substring(1, array.length()-1).replace(" ", "");
            }

            if(serverRequest.icludeDeleted != null && serverRequest.icludeDeleted) {
                params += "&include_deleted";
            }

            try {
                if (serverRequest.modifiedDate != null && !serverRequest.modifiedDate.isEmpty()) {
                    params += "&modified_data__gte=" + URLEncoder.encode(serverRequest.modifiedDate, "UTF-8");
                }
                if(serverRequest.filterByDevice != null && serverRequest.filterByDevice) {
                    // The negative-lookahead regex matches only device_uuid values that do not
                    // contain this device's id, so records from the current device are excluded.
                    params +=  "&device_uuid__iregex=" + URLEncoder.encode("^((?!" + LtgApp.ANDROID_UID + ").)*$", "UTF-8");
                }
            } catch (Exception ex) {
                // After an encoding failure, the parameters added so far are kept and the rest of
                // build continues.
                Log.e("LTG", "can't encode url: " + ex.getMessage());
            }

            if(serverRequest.userId != null) {
                params += "&user=" + serverRequest.userId;
            }

            // Extra pairs are added only when both arrays have the same length, and values are
            // appended unencoded.
            if(serverRequest.paramNames != null && serverRequest.paramNames.length == serverRequest.paramValues.length) {
                for(int i = 0; i < serverRequest.paramNames.length; ++i) {
                    params += "&" + serverRequest.paramNames[i] + "=" + serverRequest.paramValues[i];
                }
            }

            // Every part starts with "&", so the first one is replaced by "?":
            // "&user=7&include_deleted" becomes "?user=7&include_deleted".
            if(!params.isEmpty()) {
                serverRequest.requestUrl += "?" + params.substring(1);
            }
            return serverRequest;
        }
    }
}
