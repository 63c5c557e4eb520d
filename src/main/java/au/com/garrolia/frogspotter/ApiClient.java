/*
 * Talks to the survey web service over HTTP using static calls only. Each public call builds a
 * JSON body, posts it to a path under serviceUrl(), and turns the reply into app objects. postJson
 * expects one JSON object holding a success flag plus a message or result fields, while
 * postJsonArray expects a bare JSON array and is used by the fetch methods. I/O and JSON failures
 * become ApiException with a fixed retry text. addAssessment can call addPlace first, so one
 * survey upload may make two requests in a row, and uploadPhoto sends a multipart body for an
 * existing assessment id.
 */
package au.com.garrolia.frogspotter;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
    /**
     * The survey service's address: the frogspotter.service system property, when set.
     */
    private static String serviceUrl() {
        return System.getProperty("frogspotter.service", "https://survey-service.example/api");
    }

    /**
     * Returns the place_id the server assigns. A reply with success false becomes an ApiException
     * carrying the server's message. A reply missing success, message or place_id throws
     * JSONException and is reported as malformed.
     */
    public static int addPlace(String authToken, String name, double latitude, double longitude, String photo, String notes) throws ApiException {
        try {
            JSONObject json = new JSONObject();
            // api_version 1 goes into every JSON body built here except login's.
            json.put("auth_token", authToken).put("api_version", 1).put("name", name);
            json.put("latitude", latitude).put("longitude", longitude).put("photo", photo);
            json.put("notes", "");
            // For a 4xx or 5xx status, getInputStream in postJson throws IOException, which is
            // reported below as a request error.
            JSONObject response = postJson("/add_place", json.toString(), false);
            if (!response.getBoolean("success"))
                throw new ApiException(response.getString("message"));
            return response.getInt("place_id");
        } catch(IOException ex) {
            throw new ApiException("There was an error while making the request, please try again.");
        } catch(JSONException e) {
            throw new ApiException("Received a malformed response from the server, please try again.");
        }
    }

    /**
     * Returns the assessment id from the reply. When the survey has a place name, a place is
     * created first and its id replaces the survey's stored place id; otherwise the stored id is
     * sent. Every failure, including an ApiException from addPlace, reaches the caller through
     * sneakyThrow, although the method declares none.
     */
    public static int addAssessment(String authToken, String deviceUid, Survey assessment) {
        try {
            try {
                int placeId = assessment.getPlaceId();
                if(assessment.getPlaceName() != null) {
                    // The site photo path is the cache dir plus /site/<survey id>.jpeg. For
                    // example, survey 42 reads <cache>/site/42.jpeg.
                    String photoBase64 = Utils.readFileAsBase64(
                            AppPrefs.getCacheDirPath() + "/site/" +
                                    String.valueOf(assessment.getId()) +
                                    ".jpeg"
                    );
                    // If addPlace throws, the exception skips everything below, so no assessment
                    // is posted.
                    placeId = addPlace(
                            authToken,
                            assessment.getPlaceName(),
                            assessment.getLatitude(),
                            assessment.getLongitude(),
                            photoBase64,
                            null
                    );
                }
                JSONObject json = new JSONObject();
                json.put("auth_token", authToken).put("api_version", 1);
                json.put("device_os", "Android").put("device_category", AppPrefs.getDeviceCategory());
                json.put("device_uid", deviceUid);
                json.put("timestamp", assessment.getTimeAdded());
                json.put("region_id", 0);
                json.put("place_id", placeId);
                json.put("latitude", assessment.getLatitude());
                json.put("longitude", assessment.getLongitude());
                json.put("audio", Utils.readFileAsBase64(assessment.getAudioPath()));
                json.put("rain", assessment.getRain());
                // These two yes/no values go out as 1 or 0, while frogs_calling below is a JSON
                // boolean.
                json.put("rain_2days", assessment.isRainLast2Days() ? 1 : 0);
                json.put("moon_visible", assessment.isMoonVisible() ? 1 : 0);
                json.put("wind", assessment.getWind());
                // Any en dash in the cloud cover text is swapped for an ASCII hyphen, so a value
                // like "25–50%" is sent as "25-50%".
                json.put("cloud_cover", assessment.getCloudCover().replace('–', '-'));
                json.put("temp", assessment.getTemperature());
                json.put("temp_c", 0);
                json.put("frogs_calling", true);
                json.put("call_type", assessment.getCallType());
                json.put("habitat_type", assessment.getHabitatType());
                json.put("habitat_condition", new JSONArray(assessment.getHabitatConditions()));
                JSONObject speciesJson = new JSONObject();
                // Species become an object keyed by the species id as text, e.g. id 12 with
                // abundance 3 gives {"12": 3}. Only the map's values are read. If two entries
                // share a specieId, the later put replaces the earlier one.
                for (Survey.SpeciesAbundance species : assessment.getSpecies().values())
                    speciesJson.put(Integer.toString(species.specieId), species.abundance);
                json.put("species", speciesJson);
                JSONObject response = postJson("/add_assessment", json.toString(), false);
                if(!response.getBoolean("success"))
                    throw new ApiException(response.getString("message"));
                return response.getInt("id");
            } catch(IOException e) {
                throw new ApiException("There was an error while making the request, please try again.");
            } catch(JSONException e) {
                throw new ApiException("Received a malformed response from the server, please try again.");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns the token and username for the given credentials. Unlike the other calls, an
     * IOException is not wrapped and reaches the caller as is. Only JSON failures become
     * ApiException.
     */
    public static LoginResult login(String email, String password) throws ApiException, IOException {
        try {
            JSONObject json = new JSONObject();
            json.put("email", email).put("pass", password);
            JSONObject response = postJson("/login", json.toString(), false);
            if (!response.getBoolean("success"))
                throw new ApiException(response.getString("message"));
            return new LoginResult(response.getString("token"), response.getString("username"));
        } catch(JSONException e) {
            throw new ApiException("Received a malformed response from the server, please try again.");
        }
    }

    /**
     * Checked exception carrying either the server's own message or one of the fixed retry texts
     * used in this class.
     */
    public static final class ApiException extends Exception {
        public ApiException(String message) {
            super(message);
        }
    }

    /**
     * A since value of zero or less omits the filter and asks for all places. Failures are thrown
     * as the declared ApiException, through sneakyThrow.
     */
    public static List<SiteLocation> fetchPlaces(long since) throws ApiException {
        try {
            try {
                JSONObject json = new JSONObject();
                json.put("api_version", 1);
                if (since > 0)
                    json.put("since", since);
                JSONArray array = postJsonArray("/update_places", json.toString());
                List<SiteLocation> places = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); ++i) {
                    // Every entry needs id, name, photo, latitude and longitude. One missing field
                    // fails the whole fetch as malformed, so no partial list is returned.
                    JSONObject object = array.getJSONObject(i);
                    places.add(new SiteLocation(
                            object.getInt("id"),
                            object.getString("name"),
                            object.getString("photo"),
                            object.getDouble("latitude"),
                            object.getDouble("longitude")
                    ));
                }
                return places;
            } catch (IOException e) {
                throw new ApiException("There was an error while making the request, please try again.");
            } catch (JSONException e) {
                throw new ApiException("Received a malformed response from the server, please try again.");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Maps the status text new, for_assessment and for_expert to its enum value. Any other text,
     * unknown ones included, counts as Live. Only Live entries must carry a species array of ints;
     * for the other statuses the array is never read.
     */
    public static List<SurveySummary> fetchAssessments(String authToken) throws ApiException {
        try {
            try {
                JSONObject json = new JSONObject();
                json.put("auth_token", authToken).put("api_version", 1);
                JSONArray array = postJsonArray("/update_assessments", json.toString());
                List<SurveySummary> surveys = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject object = array.getJSONObject(i);
                    int id = object.getInt("id");
                    String statusText = object.getString("status");
                    SurveyStatus status;
                    if (statusText.equals("new"))
                        status = SurveyStatus.New;
                    else if (statusText.equals("for_assessment"))
                        status = SurveyStatus.AwaitingAssessment;
                    else if (statusText.equals("for_expert"))
                        status = SurveyStatus.NeedsExpert;
                    else
                        status = SurveyStatus.Live;
                    if (status == SurveyStatus.Live)
                        surveys.add(new SurveySummary(id, toIntArray(object.getJSONArray("species"))));
                    else
                        surveys.add(new SurveySummary(id, status));
                }
                return surveys;
            } catch (IOException e) {
                throw new ApiException("There was an error while making the request, please try again.");
            } catch (JSONException e) {
                throw new ApiException("Received a malformed response from the server, please try again.");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Posts params as the body and parses the full reply as one JSON object. The reply's lines are
     * joined without their line breaks, which JSON treats only as whitespace.
     */
    private static JSONObject postJson(String path, String params, boolean hasError) throws IOException, JSONException {
        URL url = new URL(serviceUrl() + path);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        try {
            // disconnect in the finally block releases the connection even when writing, reading
            // or parsing throws.
            connection.setRequestProperty("Connection", "close");
            // send request
            byte[] buffer = params.getBytes();
            // Enabling output makes HttpURLConnection send a POST rather than its default GET.
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(buffer.length);
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
            writer.write(params);
            // Closing the writer flushes the whole body; the reply can be read only after that.
            writer.close();
            // read response
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
                sb.append(line);
            // A failure while closing is ignored because the reply has already been read in full.
            try {
                reader.close();
            } catch (Exception ignore) { }
            String response = sb.toString();
            return new JSONObject(response);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Same exchange as postJson, but the reply must be a top-level JSON array. No success flag is
     * checked, so any array is taken as the result.
     */
    private static JSONArray postJsonArray(String path, String params) throws IOException, JSONException {
        URL url = new URL(serviceUrl() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestProperty("Connection", "close");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(params.length());
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
            writer.write(params);
            writer.close();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
                sb.append(line);
            try {
                reader.close();
            } catch (Exception ignore) {
            }
            return new JSONArray(sb.toString());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends the file as a multipart/form-data POST, with the token in the Authorization header and
     * the assessment id and filename in the query string. The body holds a single part named
     * image. The reply is read to the end and then dropped, so only an IOException, such as one
     * from an error status, signals failure.
     */
    public static void uploadPhoto(String authToken, int assessmentId, String filename, File file) throws IOException {
        DataOutputStream dataOutputStream = null;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // Each part starts with -- plus this boundary, and the closing delimiter adds a trailing
        // --, as written below.
        String boundary =  "*****";
        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        int maxBufferSize = 8192;
        URL url = new URL(serviceUrl() + "/upload_photo?assessment=" + assessmentId + "&photo=" + filename);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        connection.setRequestProperty("Authorization", authToken);
        dataOutputStream = new DataOutputStream(connection.getOutputStream());
        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
        dataOutputStream
                .writeBytes("Content-Disposition: form-data; name=\"image\";"
                        + "filename=\"" + "image.jpeg" + "\"" + lineEnd);
        // The blank line ends the part headers; the file bytes follow directly after it.
        dataOutputStream.writeBytes(lineEnd);
        FileInputStream fileInputStream = new FileInputStream(file);
        // The file is copied in chunks of at most 8192 bytes, each sized by available(). The loop
        // stops once a read returns 0 or -1. A 20000-byte file goes out as 8192 + 8192 + 3616
        // bytes. An empty file gives a zero-size buffer and an empty part.
        bytesAvailable = fileInputStream.available();
        bufferSize = Math.min(bytesAvailable, maxBufferSize);
        buffer = new byte[bufferSize];
        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        while (bytesRead > 0)
        {
            dataOutputStream.write(buffer, 0, bytesRead);
            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        }
        fileInputStream.close();
        // This CRLF ends the file data before the closing delimiter.
        dataOutputStream.writeBytes(lineEnd);
        dataOutputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
        dataOutputStream.flush();
        dataOutputStream.close();
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null)
            sb.append(line);
        reader.close();
        connection.disconnect();
    }

    /**
     * Returns an int array of the same length. An entry that can't be read as an int throws
     * JSONException.
     */
    private static int[] toIntArray(JSONArray array) throws JSONException {
        int[] result = new int[array.length()];
        for(int i = 0; i < array.length(); ++i)
            result[i] = array.getInt(i);
        return result;
    }

    /**
     * Same as toIntArray but for strings, keeping the array's order.
     */
    private static ArrayList<String> toStringList(JSONArray array) throws JSONException {
        ArrayList<String> result = new ArrayList<>(array.length());
        for(int i = 0; i < array.length(); ++i)
            result.add(array.getString(i));
        return result;
    }

    /**
     * Unlike the other fetch methods, the I/O error message here also includes the exception text.
     */
    public static List<Species> fetchSpecies(long since) throws ApiException {
        // The request has the same shape as fetchPlaces. Every listed field is required; images
        // must be an array of strings and bio_regions an array of ints.
        try {
            JSONObject json = new JSONObject();
            json.put("api_version", 1);
            if(since > 0)
                json.put("since", since);
            JSONArray array = postJsonArray("/update_species", json.toString());
            List<Species> species = new ArrayList<>(array.length());
            for(int i = 0; i < array.length(); ++i) {
                JSONObject object = array.getJSONObject(i);
                Species entry = new Species(
                        object.getInt("id"),
                        object.getString("scientific_name"),
                        object.getString("common_name"),
                        object.getString("audio"),
                        object.getString("description"),
                        object.getString("size_range"),
                        object.getString("habitat"),
                        object.getString("call_description"),
                        object.getString("easily_confused_with"),
                        toStringList(object.getJSONArray("images")),
                        ApiClient.toIntArray(object.getJSONArray("bio_regions")),
                        object.getString("map_file")
                );
                species.add(entry);
            }
            return species;
        } catch(IOException e) {
            throw new ApiException("There was an error while making the request, please try again. " + e.toString());
        } catch(JSONException e) {
            throw new ApiException("Received a malformed response from the server, please try again.");
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged.
        // The RuntimeException return type lets callers write throw sneakyThrow(t); the method
        // never returns.
        throw (T) thrown;
    }
}
