package com.dalvazo.network;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dalvazo.base.model.HttpResultModel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * MediaUploadService for uploading image file to server
 */
public class MediaUploadService extends IntentService {

    public static final String SERVICE_NAME = "MediaUploadService";

    /**
     * One boundary string is shared by the Content-Type header and every delimiter, so it must not
     * occur inside any part's content.
     */
    private static final String BOUNDRY = "xxxxxxxxxxxxxxxxx";

    private static final String OPENING_BOUNDRY = "--" + BOUNDRY + "\r\n";

    /**
     * Always written last, and its byte length is part of the fixed length in sendFile. It starts
     * on a line of its own, after the file bytes.
     */
    private static final String CLOSING_BOUNDRY = "\r\n--" + BOUNDRY + "--"; // Closing boundary don't have \r\n at end

    /**
     * Size of the chunk used to copy file bytes to the connection.
     */
    private static final int BUFFER_SIZE = 5 * 1024;

    /**
     * Connect timeout in milliseconds.
     */
    private static final int TIMEOUT = 5000;

    private static final String CONTENT_TYPE_KEY = "Content-Type";

    private static final String CONTENT_TYPE = "multipart/form-data; boundary="+ BOUNDRY;

    /**
     * Arguments are the generated file name, then the MIME type; the blank line at the end lets
     * the file bytes follow directly.
     */
    private static final String CONTENT_DESCRIPTION = "Content-Disposition: form-data ;name=\"image\"; filename=\"%s\"\r\nContent-Type: %s\r\n\r\n";

    /**
     * Arguments are the param name and value; no line break is added, getPostParams adds the
     * separators.
     */
    private static final String PARAM_CONTENT_DESCRIPTION="Content-Disposition: form-data; name=\"%s\"\r\n\r\n%s";

    public static final String REQUEST_URL_KEY = "request_url";

    public static final String PARAM_TYPE = "param_type";

    public static final int TYPE_URL = 0;

    public static final int TYPE_BODY = 1;

    private static final String APP_VERSION_KEY = "X-Rb-App";

    private static final String API_VERSION_KEY = "x-rb-api-version";

    private static final String AJAX_IDENTIFER_KEY = "X_REQUESTED_WITH";

    private static final String AJAX_IDENTIFER = "XMLHttpRequest";

    public static final String BROADCAST_IDENTIFIER = "com.dalvazo.MEDIA_UPLOAD_SERVICE";

    public static final String BROADCAST_RESULT = "result";

    public static final String BROADCAST_ERROR = "error";

    public static final String BROADCAST_SUCCESS = "success";

    public static final String BROADCAST_IMAGE_URI = "image_uri";

    /**
     * Constructor
     */
    public MediaUploadService() {
        // Used as the name of the service's worker thread.
        super(SERVICE_NAME);
    }

    /**
     * start this service and have it adding the request to the service queue
     * @param context context used for starting the service
     * @param mediaUri uri of the file to upload
     * @param host endpoint domain and port
     * @param endpoint endpoint we are querying
     */
    public static void addRequestToQueue(Context context, Uri mediaUri, String host, String endpoint) {
        // An empty bundle means no path segments are added to the url.
        addUrlParamRequestToQueue(context, mediaUri, host, endpoint, new Bundle());
    }

    /**
     * start this service and have it adding the request to the service queue
     * @param context context used for starting the service
     * @param mediaUri uri of the file to upload
     * @param host endpoint domain and port
     * @param endpoint endpoint we are querying
     * @param params bundle containing parameters to attach in url
     */
    public static void addUrlParamRequestToQueue(Context context, Uri mediaUri, String host, String endpoint, Bundle params) {
        final Intent intent = new Intent(context, MediaUploadService.class);
        intent.setData(mediaUri);
        // Both keys are written into the caller's bundle, replacing any entries of the same name
        // there.
        params.putString(REQUEST_URL_KEY, host + endpoint);
        params.putInt(PARAM_TYPE, TYPE_URL);
        intent.putExtras(params);
        context.startService(intent);
    }

    /**
     * start this service and have it adding the request to the service queue
     * @param context context used for starting the service
     * @param mediaUri uri of the file to upload
     * @param host endpoint domain and port
     * @param endpoint endpoint we are querying
     * @param params bundle containing parameters to attach in the request body
     */
    public static void addPostParamRequestToQueue(Context context, Uri mediaUri, String host, String endpoint, Bundle params) {
        final Intent intent = new Intent(context, MediaUploadService.class);
        intent.setData(mediaUri);
        params.putString(REQUEST_URL_KEY, host + endpoint);
        params.putInt(PARAM_TYPE, TYPE_BODY);
        intent.putExtras(params);
        context.startService(intent);
    }


    @Override
    protected void onHandleIntent(final Intent intent) {
        final Uri mediaUri = intent.getData();
        final Bundle data = intent.getExtras();

        // Intents with no data uri or no url are dropped and nothing is broadcast.
        if (mediaUri != null && data.containsKey(REQUEST_URL_KEY)) {
            processSendFileRequest(mediaUri, data);
        }
    }

    /**
     * Perform upload to website
     * @param mediaUri uri of the image file to upload
     * @param intentData the data bundle
     */
    private void processSendFileRequest(Uri mediaUri, Bundle intentData) {

        final ContentResolver contentResolver = getContentResolver();
        String url = intentData.getString(REQUEST_URL_KEY);
        // Both internal keys are removed so only caller params remain for the url or body.
        intentData.remove(REQUEST_URL_KEY);

        // A missing type falls back to url params.
        int paramType = intentData.getInt(PARAM_TYPE, TYPE_URL);
        String postParams = "";

        intentData.remove(PARAM_TYPE);
        if(paramType == TYPE_URL) {
            // Appends values as path segments, e.g. url ".../upload" with {id: "42"} becomes
            // ".../upload/42/".
            url = url + getUrlParams(intentData);
        } else if(paramType == TYPE_BODY) {
            postParams = getPostParams(intentData);
        }

        HttpURLConnection urlConnection = setUpHttpUrlConnection(url);
        String mediaType = contentResolver.getType(mediaUri);

        // When the connection could not be opened nothing is sent, and the failure is broadcast.
        if(urlConnection != null) {
            // Any MIME type containing "image" that decodes is re-encoded as a JPEG; everything
            // else is streamed byte for byte.
            if (mediaType != null && mediaType.contains("image")) {
                sendImageFile(urlConnection, contentResolver, mediaUri, postParams);
            } else {
                sendFile(urlConnection, mediaUri, contentResolver, postParams);
            }
            HttpResultModel result = getHttpResponse(urlConnection);
            broadcastResult(result, mediaUri);
        } else {
            broadcastResult(new HttpResultModel(false, "", "A network error occured during upload"), mediaUri);
        }
    }
    /**
     * Add the param as post params for body of request
     * @param intentData params to add to the body
     * @return string containing body of request
     */
    private String getPostParams(Bundle intentData) {
        // Each param part ends with an opening boundary, so the file part written after these
        // params starts a new part. Only String extras are read; Bundle.getString gives null for
        // other types.
        final StringBuilder postParams = new StringBuilder();
        for (String key : intentData.keySet()) {
            postParams.append(String.format(Locale.US, PARAM_CONTENT_DESCRIPTION, key,intentData.getString(key)));
            postParams.append("\r\n");
            postParams.append(OPENING_BOUNDRY);
        }
        return postParams.toString();
    }

    /**
     * broadcast the results
     * @param result HttpResultModel of the request
     * @param imageUri uri of the uploaded file
     */
    private void broadcastResult(HttpResultModel result, Uri imageUri) {
        // Receivers match on this action; extras carry the result text, success flag, error text
        // and the uri. Sent within the app only, so no other app can hear or fake it.
        final Intent intent = new Intent(BROADCAST_IDENTIFIER);
        intent.putExtra(BROADCAST_RESULT, result.getResult());
        intent.putExtra(BROADCAST_SUCCESS, result.getSuccess());
        intent.putExtra(BROADCAST_ERROR, result.getError());
        intent.putExtra(BROADCAST_IMAGE_URI, imageUri);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * add params to url
     * @param intentData params for url
     */
    private String getUrlParams(Bundle intentData) {
        // Keys are dropped and values appended as they are, in keySet order: values "a", "b" give
        // "/a/b/"; an empty bundle gives "".
        final StringBuilder params = new StringBuilder();
        for (String key : intentData.keySet()) {
            params.append('/');
            params.append(intentData.getString(key));
        }
        if(intentData.size() > 0) {
            params.append('/');
        }
        return params.toString();
    }

    /**
     * the http connection be needed to upload
     * @param url the url to upload to
     * @return the HttpURLConnection, or null if it could not be opened
     */
    private HttpURLConnection setUpHttpUrlConnection(String url) {

        // Sent as model, a hyphen, then the version name.
        String app = Build.MODEL + "-" + getVersionName();
        String apiVersion = "0";

        HttpURLConnection connection = null;

        try {

            URL urlObject = new URL(url);
            connection = (HttpURLConnection) urlObject.openConnection();

            connection.setDoOutput(true);    // Allow Outputs
            connection.setDoInput(true);     // Allow Inputs
            connection.setUseCaches(false);  // Don't use a cached Copy
            connection.setRequestMethod("POST");
            // A redirect comes back as its own code, which getHttpResponse counts as failure since
            // only 200 succeeds.
            connection.setInstanceFollowRedirects(false); // Don't follow redirects
            connection.setConnectTimeout(TIMEOUT); // set timeout to 5 seconds
            connection.addRequestProperty(APP_VERSION_KEY, app);
            connection.addRequestProperty(API_VERSION_KEY, apiVersion);
            connection.addRequestProperty(AJAX_IDENTIFER_KEY, AJAX_IDENTIFER);
            connection.setRequestProperty(CONTENT_TYPE_KEY, CONTENT_TYPE);
            // Keep-alive is turned off only on platform levels below 8.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                System.setProperty("http.keepAlive", "false");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when the url is malformed or the connection cannot be opened, since both throw
        // IOException.
        return connection;
    }

    /**
     * getVersionName
     * TODO get version name
     * @return the version name, currently always empty
     */
    private String getVersionName() {
        return "";
    }

    /**
     * get the content description of the file type that is sent
     * @param mimeType the MIME type of the bytes sent
     * @return the string representing the content description of media type
     */
    private String getContentDescription(String mimeType) {
        // The file name is the MIME major type, this timestamp and the subtype, e.g. "image/png"
        // gives "image_<yyyyMMdd_HHmmss>.png".
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

        Log.v("MediaUpload", "Content Type: " + mimeType);

        // A missing MIME type is reported as image/jpeg.
        final String contentType = (mimeType == null) ? "image/jpeg" : mimeType;
        final String [] splitType = contentType.split("/");

        final String imageName = splitType[0]+"_"+timeStamp+"."+splitType[1];

        return String.format(Locale.US, CONTENT_DESCRIPTION, imageName, contentType);
    }

    /**
     * Send File
     * @param conn HttpURLConnection used to upload file
     * @param mediaUri uri of file being uploaded
     * @param contentResolver used to retrieve mime type and open file description
     * @param uploadParamString String of additional upload params
     */
    private void sendFile(HttpURLConnection conn, Uri mediaUri, ContentResolver contentResolver, String uploadParamString) {
        int totalLength;

        try {
            AssetFileDescriptor media = contentResolver.openAssetFileDescriptor(mediaUri, "r");

            BufferedInputStream mediaInputStream = new BufferedInputStream(media.createInputStream());
            final StringBuilder requestDescription = new StringBuilder();
            requestDescription.append(OPENING_BOUNDRY);
            requestDescription.append(uploadParamString);
            requestDescription.append(getContentDescription(contentResolver.getType(mediaUri)));

            // The fixed length must equal every byte written below: part header text, file bytes
            // and closing boundary. Any change to the written text must be counted here too.
            totalLength = (int) media.getLength();
            totalLength += requestDescription.toString().getBytes().length;
            totalLength += CLOSING_BOUNDRY.getBytes().length; // length of closing boundary

            Log.v("MediaUpload", "Total Length bytes: " + totalLength);
            // Must be set before getOutputStream; the body is then streamed in chunks instead of
            // being held whole in memory.
            conn.setFixedLengthStreamingMode(totalLength);
            BufferedOutputStream dataOS = new BufferedOutputStream(conn.getOutputStream());

            // Same getBytes call as in the length sum, so the counted and written header bytes
            // match.
            dataOS.write(requestDescription.toString().getBytes());

            byte[] buf = new byte[BUFFER_SIZE];
            int bytes;
            // Copies until the stream reports end of data.
            while ((bytes = mediaInputStream.read(buf)) > 0) {
                dataOS.write(buf, 0, bytes);
            }
            mediaInputStream.close();

            // Close the boundary
            dataOS.write(CLOSING_BOUNDRY.getBytes());

            dataOS.flush();
            dataOS.close();


        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Process and send image images to be compressed before uploading
     * @param conn HttpURLConnection used to upload file
     * @param contentResolver used to retrieve mime type and open file description
     * @param mediaUri uri of file being uploaded
     * @param uploadParamString String of additional upload params
     */
    public void sendImageFile(HttpURLConnection conn, ContentResolver contentResolver, Uri mediaUri, String uploadParamString) {

        try {
            InputStream inputStream = contentResolver.openInputStream(mediaUri);
            BufferedInputStream mediaInputStream = new BufferedInputStream(inputStream);

            // The whole image is decoded into memory and re-encoded as JPEG at quality 50, so the
            // body length is not known ahead and no fixed length is set here.
            final Bitmap bitmap = BitmapFactory.decodeStream(mediaInputStream);

            inputStream.close();
            // A type the decoder can't read (a vector image, say) is sent as it is.
            if (bitmap == null) {
                sendFile(conn, mediaUri, contentResolver, uploadParamString);
                return;
            }

            Log.v("MediaUpload", "Upload Bitmap Size: " + bitmap.getByteCount());

            // Opening boundary, params and the file part header: the bytes sent are a JPEG
            final String content = OPENING_BOUNDRY + uploadParamString + getContentDescription("image/jpeg");
            BufferedOutputStream dataOS = new BufferedOutputStream(conn.getOutputStream());
            dataOS.write(content.getBytes());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, dataOS);
            // Ending upload content
            dataOS.write(CLOSING_BOUNDRY.getBytes());

            dataOS.flush();
            dataOS.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Get http response from end point
     * @param conn HttpURLConnection used to verify response code
     * @return the result of the upload
     */
    private HttpResultModel getHttpResponse(HttpURLConnection conn) {
        // Success only on HTTP 200; any other code sets the result to the error message.
        boolean success = false;
        String result = "";
        String errorMessage = "A network error occured during upload";

        //Read the response
        final StringBuilder sb = new StringBuilder();
        String output;

        try {
            switch (conn.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    success = true;
                    // Lines are joined with "\n", including one after the last line.
                    final BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
                    while ((output = br.readLine()) != null) {
                        sb.append(output);
                        sb.append("\n");
                    }
                    br.close();
                    result = sb.toString();
                    break;
                default:
                    result = errorMessage;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(conn != null) {
                // Runs on every path, so the connection is not reused after the response is read.
                conn.disconnect();
            }
        }
        // The error text is passed whatever the outcome; callers must check the success flag.
        return new HttpResultModel(success, result, errorMessage);
    }
}
