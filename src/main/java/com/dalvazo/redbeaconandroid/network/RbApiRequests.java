/*
 * Builds and queues one HTTP request per server call of the app, using the Volley library. Every
 * method fills a list of RbNameValuePair, configures a RequestBuilder (or, in cancelJob, a
 * StringRequestBuilder) with an endpoint path, an HTTP method, an optional secure flag, URL or
 * body parameters, the caller's listener, error listener and tag. It then hands the built Request
 * to VolleyManager.addRequest. The class holds no fields, so calls share no state and need no
 * order. Each method returns nothing; the parsed result or the failure reaches the caller only
 * through the listeners it passed in.
 */
package com.dalvazo.redbeaconandroid.network;

import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.dalvazo.base.model.BillingModel;
import com.dalvazo.base.model.MediaModel;
import com.dalvazo.base.model.NetworkResponseModel;
import com.dalvazo.network.RbNameValuePair;
import com.dalvazo.network.RequestBuilder;
import com.dalvazo.network.StringRequestBuilder;
import com.dalvazo.network.VolleyManager;
import com.dalvazo.redbeaconandroid.ForgotPasswordActivity.ForgotPasswordModel;
import com.dalvazo.redbeaconandroid.JobDetailsActivity;
import com.dalvazo.redbeaconandroid.RequestV2Activity.NewJobModel;
import com.dalvazo.redbeaconandroid.RequestV2Activity.SearchThdProResult;
import com.dalvazo.redbeaconandroid.fragments.ZipCodeFragment.ZipCodeCheckModel;
import com.dalvazo.redbeaconandroid.models.AssociateModel;
import com.dalvazo.redbeaconandroid.models.JobDetailsModel;
import com.dalvazo.redbeaconandroid.models.JobsModelV2;
import com.dalvazo.redbeaconandroid.models.OccupationsModel;
import com.dalvazo.redbeaconandroid.models.ProReviewsModel;
import com.dalvazo.redbeaconandroid.models.ProsListModel;
import com.dalvazo.redbeaconandroid.models.ResponseAppBlock;
import com.dalvazo.redbeaconandroid.models.ResponseMessagesModel;
import com.dalvazo.redbeaconandroid.models.ResponsesModel;
import com.dalvazo.redbeaconandroid.models.SubtaskQueryModelV2;
import com.dalvazo.redbeaconandroid.models.UserModelV2;
import com.dalvazo.redbeaconandroid.models.VersionCheckResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stateless holder of static request factories. Callers pass a tag and a matched listener pair,
 * and must handle both callbacks because nothing is returned synchronously.
 */
public class RbApiRequests {

    /**
     * GET with no parameters, marked secure. The response is parsed into ResponseAppBlock before
     * the listener sees it, because the builder is given that class.
     */
    public static void checkAppBlock(Object tag, Response.Listener<ResponseAppBlock> listener,
                                     Response.ErrorListener errorListener) {
        // The generic type, the class literal and the listener type must agree. Changing the model
        // class here without changing the listener parameter would not compile.
        Request<ResponseAppBlock> request = new RequestBuilder<ResponseAppBlock>(ResponseAppBlock.class)
                .setEndpoint("/api/v2/legacy-consumerapp/")
                .setMethod(Method.GET)
                .setSecure(true)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();

        // Queuing is the last step in every method of this class. A request that is built but
        // never added would not be sent.
        VolleyManager.addRequest(request);

    }

    /**
     * Secure GET with no parameters whose reply is parsed into UserModelV2. It shares that model
     * with login, newAccount and facebookLogin, so one listener type can serve all four.
     */
    public static void whoAmI(Object tag, Response.Listener<UserModelV2> listener, Response.ErrorListener errorListener) {
        Request<UserModelV2> request = new RequestBuilder<UserModelV2>(UserModelV2.class)
                .setEndpoint("/rpc/whoami")
                .setMethod(Method.GET)
                .setSecure(true)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * Version check sent as a GET with query parameters. Unlike most GETs in the class that carry
     * user data, it does not call setSecure.
     */
    public static void checkIfOutdated(Object tag,
                                       Response.Listener<VersionCheckResponse> listener,
                                       Response.ErrorListener errorListener,
                                       int currentVersion) {

        // The capacity of 2 matches the two pairs added below. Adding more pairs still works
        // because ArrayList grows; the capacity is only a sizing hint.
        List<RbNameValuePair> params = new ArrayList<RbNameValuePair>(2);
        params.add(new RbNameValuePair("source", "android"));
        // The int is turned into its decimal text. For example, a currentVersion of 57 is sent as
        // version=57.
        params.add(new RbNameValuePair("version", String.valueOf(currentVersion)));

        Request<VersionCheckResponse> request = new RequestBuilder<VersionCheckResponse>(VersionCheckResponse.class)
                .setEndpoint("/m/consumer/is_outdated_app")
                .setMethod(Method.GET)
                .setUrlParams(params)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();

        VolleyManager.addRequest(request);
    }

    /**
     * Secure GET that sends the associate and store identifiers as query parameters and parses the
     * reply into AssociateModel.
     */
    public static void validateAssociate(Object tag, Response.Listener<AssociateModel> listener,
                                         Response.ErrorListener errorListener, String associateId, String key) {
        List<RbNameValuePair> params = new ArrayList<>(2);
        params.add(new RbNameValuePair("associate_id", associateId));
        // The key parameter travels under the name store_id. Because key is a String,
        // String.valueOf resolves to the Object overload. A null key is therefore sent as the
        // four-letter text "null" rather than being omitted.
        params.add(new RbNameValuePair("store_id", String.valueOf(key)));

        Request<AssociateModel> request = new RequestBuilder<AssociateModel>(AssociateModel.class)
                .setEndpoint("/m/consumer/validate_associate_and_store_id")
                .setMethod(Method.GET)
                .setSecure(true)
                .setUrlParams(params)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * Secure POST that creates an account from form-style body parameters. The username argument
     * is sent under the name email and the password under password1.
     */
    public static void newAccount(Object tag, Response.Listener<UserModelV2> listener,
                                  Response.ErrorListener errorListener, String username, String phone, String password,
                                  String firstName, String lastName) {
        List<RbNameValuePair> params = new ArrayList<>(5);
        params.add(new RbNameValuePair("email", username));
        params.add(new RbNameValuePair("password1", password));
        params.add(new RbNameValuePair("phone", phone));
        // Names are optional. A null first or last name leaves its pair out entirely, so the body
        // holds 3, 4 or 5 pairs. Email, password and phone are always added, even when null.
        if (firstName != null) {
            params.add(new RbNameValuePair("first_name", firstName));
        }

        if (lastName != null) {
            params.add(new RbNameValuePair("last_name", lastName));
        }

        Request<UserModelV2> request = new RequestBuilder<UserModelV2>(UserModelV2.class)
                .setEndpoint("/rpc/signup")
                .setSecure(true)
                .setMethod(Method.POST)
                .setBodyParameters(params)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();

        VolleyManager.addRequest(request);
    }

    /**
     * Secure POST of the two credentials as body parameters, with the reply parsed into
     * UserModelV2.
     */
    public static void login(Object tag, Response.Listener<UserModelV2> listener,
                             Response.ErrorListener errorListener, String userName, String password) {
        List<RbNameValuePair> params = new ArrayList<>(2);
        // The server field names are username and password here, while newAccount uses email and
        // password1. The two calls cannot share one parameter list.
        params.add(new RbNameValuePair("username", userName));
        params.add(new RbNameValuePair("password", password));

        Request<UserModelV2> request = new RequestBuilder<UserModelV2>(UserModelV2.class)
                .setEndpoint("/rpc/login")
                .setSecure(true)
                .setMethod(Method.POST)
                .setBodyParameters(params)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();

        VolleyManager.addRequest(request);
    }

    /**
     * Secure GET that sends one email query parameter and parses the reply into the generic
     * NetworkResponseModel.
     */
    public static void checkSandbox(Object tag, Response.Listener<NetworkResponseModel> listener,
                                    Response.ErrorListener errorListener,
                                    String email) {

        List<RbNameValuePair> params = new ArrayList<>(1);
        params.add(new RbNameValuePair("email", email));

        Request<NetworkResponseModel> request = new RequestBuilder<NetworkResponseModel>(NetworkResponseModel.class)
                .setEndpoint("/accounts/check_sandbox_user/")
                .setMethod(Method.GET)
                .setSecure(true)
                .setUrlParams(params)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * Secure POST that exchanges an access key obtained elsewhere for a signed-in user. The key is
     * sent as the access_token body field.
     */
    public static void facebookLogin(Object tag, Response.Listener<UserModelV2> listener,
                                     Response.ErrorListener errorListener, String accessKey) {

        List<RbNameValuePair> params = new ArrayList<>(1);
        params.add(new RbNameValuePair("access_token", accessKey));

        Request<UserModelV2> request = new RequestBuilder<UserModelV2>(UserModelV2.class)
                .setEndpoint("/home/signup_with_fb_access_key")
                .setSecure(true)
                .setMethod(Method.POST)
                .setBodyParameters(params)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();

        VolleyManager.addRequest(request);
    }

    /**
     * GET with no parameters and no setSecure call. The reply is parsed into NetworkResponseModel.
     */
    public static void logout(Object tag, Response.Listener<NetworkResponseModel> listener,
                              Response.ErrorListener errorListener) {
        Request<NetworkResponseModel> request = new RequestBuilder<NetworkResponseModel>(NetworkResponseModel.class)
                .setEndpoint("/rpc/logout")
                .setMethod(Method.GET)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();

        VolleyManager.addRequest(request);
    }

    /**
     * The parameter order differs from the rest of the class: email and registrationKey come
     * before the listeners. Callers moving between methods must not swap the argument positions.
     */
    public static void registerDevice(Object tag, String email, String registrationKey,
                                      Response.Listener<NetworkResponseModel> listener,
                                      Response.ErrorListener errorListener) {

        // The registration key is sent as device_id, the same field name that unRegisterDevice
        // sends alone.
        List<RbNameValuePair> body = new ArrayList<RbNameValuePair>(2);
        body.add(new RbNameValuePair("username", email));
        body.add(new RbNameValuePair("device_id", registrationKey));

        Request<NetworkResponseModel> request = new RequestBuilder<NetworkResponseModel>(
                NetworkResponseModel.class)
                .setEndpoint("/m/android/device/register")
                .setMethod(Method.POST)
                .setBodyParameters(body)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();

        VolleyManager.addRequest(request);
    }

    /**
     * POST carrying only device_id. Unlike registerDevice, it sends no username.
     */
    public static void unRegisterDevice(Object tag, Response.Listener<NetworkResponseModel> listener,
                                        Response.ErrorListener errorListener, String deviceId) {

        List<RbNameValuePair> body = new ArrayList<RbNameValuePair>(1);
        body.add(new RbNameValuePair("device_id", deviceId));

        Request<NetworkResponseModel> request = new RequestBuilder<NetworkResponseModel>(
                NetworkResponseModel.class)
                .setEndpoint("/m/android/device/unregister")
                .setMethod(Method.POST)
                .setBodyParameters(body)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();

        VolleyManager.addRequest(request);
    }

    /**
     * POST of the email as a body field. The reply is parsed into the ForgotPasswordModel nested
     * type, so that type must be visible to this package.
     */
    public static void forgotPassword(Object tag, Response.Listener<ForgotPasswordModel> listener,
                                      Response.ErrorListener errorListener, String email) {
        List<RbNameValuePair> body = new ArrayList<RbNameValuePair>(1);
        body.add(new RbNameValuePair("email", email));

        Request<ForgotPasswordModel> request = new RequestBuilder<ForgotPasswordModel>(ForgotPasswordModel.class)
                .setEndpoint("/rpc/password_reset")
                .setMethod(Method.POST)
                .setBodyParameters(body)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();

        VolleyManager.addRequest(request);
    }

    /**
     * Secure GET with no parameters. The listener receives a BillingModel parsed from the reply.
     */
    public static void getCreditCards(Object tag, Response.Listener<BillingModel> listener,
                                      Response.ErrorListener errorListener) {
        Request<BillingModel> request = new RequestBuilder<BillingModel>(BillingModel.class)
                .setEndpoint("/payment/credit_card/get_all/")
                .setMethod(Method.GET)
                .setSecure(true)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * GET that passes the job id as the job_id query parameter. getResponses uses the same field
     * name for the same kind of id.
     */
    public static void getJobDetails(Object tag, Response.Listener<JobDetailsModel> listener,
                                     Response.ErrorListener errorListener, String id) {
        List<RbNameValuePair> params = new ArrayList<RbNameValuePair>(1);
        params.add(new RbNameValuePair("job_id", id));

        Request<JobDetailsModel> request = new RequestBuilder<JobDetailsModel>(JobDetailsModel.class)
                .setEndpoint("/m/consumer/get_job_details")
                .setMethod(Method.GET)
                .setUrlParams(params)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * The job id goes into the path while the note text goes into the POST body under details.
     */
    public static void saveNote(Object tag, Response.Listener<JobDetailsActivity.NewNoteResponse> listener,
                                Response.ErrorListener errorListener, String id, String note) {
        List<RbNameValuePair> params = new ArrayList<RbNameValuePair>(1);
        params.add(new RbNameValuePair("details", note));

        // String.format with %s inserts the id as text. For example, id "42" yields
        // "/jobsdone/add_job_update/42/", and a null id yields ".../null/".
        Request<JobDetailsActivity.NewNoteResponse> request = new RequestBuilder<JobDetailsActivity.NewNoteResponse>(JobDetailsActivity.NewNoteResponse.class)
                .setEndpoint(String.format("/jobsdone/add_job_update/%s/", id))
                .setMethod(Method.POST)
                .setBodyParameters(params)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * The only method here that uses StringRequestBuilder. The listener receives the raw response
     * body as a String instead of a parsed model.
     */
    public static void cancelJob(Object tag, Response.Listener<String> listener,
                                 Response.ErrorListener errorListener, String id,
                                 String feedback, String customFeedback) {
        List<RbNameValuePair> params = new ArrayList<RbNameValuePair>(2);
        params.add(new RbNameValuePair("rejection_reason", feedback));
        // Both reasons are always added, so a null customFeedback is still handed to the builder
        // as an "other" pair.
        params.add(new RbNameValuePair("other", customFeedback));

        // The id is placed in the path the same way as in saveNote. For example, id "7" produces
        // "/jobsdone/cancel_op/7/".
        Request<String> request = new StringRequestBuilder()
                .setEndpoint(String.format("/jobsdone/cancel_op/%s/", id))
                .setMethod(Method.POST)
                .setBodyParameters(params)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * POST, not GET, even though it is a search. The query text travels in the body under query,
     * and the reply is parsed into SubtaskQueryModelV2.
     */
    public static void getFormData(Object tag, Response.Listener<SubtaskQueryModelV2> listener,
                                   Response.ErrorListener errorListener, String query) {
        List<RbNameValuePair> params = new ArrayList<RbNameValuePair>(1);
        params.add(new RbNameValuePair("query", query));

        Request<SubtaskQueryModelV2> request = new RequestBuilder<SubtaskQueryModelV2>(SubtaskQueryModelV2.class)
                .setEndpoint("/jobsdone/rpc/search_subtasks")
                .setMethod(Method.POST)
                .setBodyParameters(params)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * POST of a zip code and subtask id, with the result parsed into the SearchThdProResult nested
     * type.
     */
    public static void searchThdSubtask(Object tag,
                                        Response.Listener<SearchThdProResult> listener,
                                        Response.ErrorListener errorListener,
                                        String zip, long subtaskId) {
        List<RbNameValuePair> params = new ArrayList<RbNameValuePair>(2);
        params.add(new RbNameValuePair("zipcode", zip));
        // The long is passed straight to RbNameValuePair rather than through String.valueOf, so
        // that class must accept a long argument.
        params.add(new RbNameValuePair("subtask_id", subtaskId));

        Request<SearchThdProResult> request = new RequestBuilder<SearchThdProResult>(SearchThdProResult.class)
                .setEndpoint("/jobsdone/rpc/search_thd_pro")
                .setMethod(Method.POST)
                .setBodyParameters(params)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * GET with no parameters and no secure flag. The reply is parsed into OccupationsModel.
     */
    public static void getCoreOccs(Object tag, Response.Listener<OccupationsModel> listener,
                                   Response.ErrorListener errorListener) {
        Request<OccupationsModel> request = new RequestBuilder<OccupationsModel>(OccupationsModel.class)
                .setEndpoint("/jobsdone/rpc/get_core_occs_and_verticals")
                .setMethod(Method.GET)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * Overload that adds subtask_id to the query. It builds three pairs against the same endpoint
     * as the two-argument version below.
     */
    public static void checkIfLaunchedZipcode(Object tag, Response.Listener<ZipCodeCheckModel> listener,
                                              Response.ErrorListener errorListener,
                                              String zip, String occupation, long subtaskId) {
        List<RbNameValuePair> params = new ArrayList<RbNameValuePair>(3);
        params.add(new RbNameValuePair("zipcode", zip));
        params.add(new RbNameValuePair("occupation", occupation));
        params.add(new RbNameValuePair("subtask_id", subtaskId));

        Request<ZipCodeCheckModel> request = new RequestBuilder<ZipCodeCheckModel>(ZipCodeCheckModel.class)
                .setEndpoint("/m/consumer/check_if_launched_zip")
                .setMethod(Method.GET)
                .setUrlParams(params)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * Overload without a subtask id. It sends only zipcode and occupation, so the server receives
     * no subtask_id field at all rather than an empty one.
     */
    public static void checkIfLaunchedZipcode(Object tag, Response.Listener<ZipCodeCheckModel> listener,
                                              Response.ErrorListener errorListener, String zip, String occupation) {
        List<RbNameValuePair> params = new ArrayList<RbNameValuePair>(2);
        params.add(new RbNameValuePair("zipcode", zip));
        params.add(new RbNameValuePair("occupation", occupation));

        Request<ZipCodeCheckModel> request = new RequestBuilder<ZipCodeCheckModel>(ZipCodeCheckModel.class)
                .setEndpoint("/m/consumer/check_if_launched_zip")
                .setMethod(Method.GET)
                .setUrlParams(params)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * POST whose zip argument is sent under the field name address, not zipcode as in the other
     * zip-based calls.
     */
    public static void requestLaunchNotification(Object tag, Response.Listener<NetworkResponseModel> listener,
                                                 Response.ErrorListener errorListener, String email,
                                                 String zip, String occupation, String details) {
        List<RbNameValuePair> params = new ArrayList<RbNameValuePair>(4);
        params.add(new RbNameValuePair("address", zip));
        params.add(new RbNameValuePair("email", email));
        params.add(new RbNameValuePair("occupation", occupation));
        params.add(new RbNameValuePair("job_details", details));

        Request<NetworkResponseModel> request = new RequestBuilder<NetworkResponseModel>(NetworkResponseModel.class)
                .setEndpoint("/jobsdone/suggest_job")
                .setMethod(Method.POST)
                .setBodyParameters(params)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * The caller assembles the whole body. The list is passed to the builder untouched, so its
     * field names and completeness are the caller's responsibility.
     */
    public static void submitRequest(Object tag, Response.Listener<NewJobModel> listener,
                                     Response.ErrorListener errorListener, List<RbNameValuePair> body) {
        Request<NewJobModel> request = new RequestBuilder<NewJobModel>(NewJobModel.class)
                .setEndpoint("/m/consumer/create_job")
                .setMethod(Method.POST)
                .setBodyParameters(body)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * Same shape and reply type as submitRequest. Only the endpoint differs, so a caller picks the
     * job kind by picking the method.
     */
    public static void submitRbMediumRequest(Object tag, Response.Listener<NewJobModel> listener,
                                             Response.ErrorListener errorListener, List<RbNameValuePair> body) {
        Request<NewJobModel> request = new RequestBuilder<NewJobModel>(NewJobModel.class)
                .setEndpoint("/m/consumer/create_rbmedium_job")
                .setMethod(Method.POST)
                .setBodyParameters(body)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * GET with no parameters. The reply is parsed into JobsModelV2.
     */
    public static void getAllJobs(Object tag, Response.Listener<JobsModelV2> listener,
                                  Response.ErrorListener errorListener) {
        Request<JobsModelV2> request = new RequestBuilder<JobsModelV2>(JobsModelV2.class)
                .setEndpoint("/m/consumer/get_all_jobs")
                .setMethod(Method.GET)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * GET listing the responses for one job, keyed by job_id in the query string.
     */
    public static void getResponses(Object tag, Response.Listener<ResponsesModel> listener,
                                    Response.ErrorListener errorListener, String id) {
        List<RbNameValuePair> params = new ArrayList<RbNameValuePair>(1);
        params.add(new RbNameValuePair("job_id", id));

        Request<ResponsesModel> request = new RequestBuilder<ResponsesModel>(ResponsesModel.class)
                .setEndpoint("/m/consumer/get_responses")
                .setMethod(Method.GET)
                .setUrlParams(params)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * GET keyed by bid_id. It is the only method in the class that calls setShouldCache(true),
     * asking Volley to allow a cached reply for this request.
     */
    public static void getResponseDetails(Object tag, Response.Listener<ResponseMessagesModel> listener,
                                          Response.ErrorListener errorListener, String id) {
        List<RbNameValuePair> params = new ArrayList<RbNameValuePair>(1);
        params.add(new RbNameValuePair("bid_id", id));

        Request<ResponseMessagesModel> request = new RequestBuilder<ResponseMessagesModel>(ResponseMessagesModel.class)
                .setEndpoint("/m/consumer/get_response_details")
                .setMethod(Method.GET)
                .setUrlParams(params)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .setShouldCache(true)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * POST of a message plus any attached files to a path that ends with the id.
     */
    public static void sendPrivateMessage(Object tag, Response.Listener<NetworkResponseModel> listener,
                                          Response.ErrorListener errorListener, String message,
                                          List<MediaModel> files, String id) {
        // The capacity of 10 is only a starting size. A message with more than nine files still
        // fits because the list grows.
        List<RbNameValuePair> body = new ArrayList<RbNameValuePair>(10);
        body.add(new RbNameValuePair("message", message));
        // Each file adds another pair with the same key, job_file_id. For example, two files give
        // three pairs: message, job_file_id and job_file_id. The loop needs a non-null files list;
        // a null list throws NullPointerException before any request is built.
        for (MediaModel media : files) {
            body.add(new RbNameValuePair("job_file_id", media.getId()));
        }

        // The id is appended with plain concatenation and no trailing slash. For example, id "15"
        // gives "/jobsdone/private_mesg/15".
        Request<NetworkResponseModel> request = new RequestBuilder<NetworkResponseModel>(NetworkResponseModel.class)
                .setEndpoint("/jobsdone/private_mesg/" + id)
                .setMethod(Method.POST)
                .setBodyParameters(body)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * POST of the bid id with the phone and address to contact. All three pairs are added even
     * when a value is null.
     */
    public static void connectWithPro(Object tag, Response.Listener<NetworkResponseModel> listener,
                                      Response.ErrorListener errorListener, String id,
                                      String phone, String address) {
        List<RbNameValuePair> body = new ArrayList<RbNameValuePair>(3);
        body.add(new RbNameValuePair("bid_id", id));
        body.add(new RbNameValuePair("phone", phone));
        body.add(new RbNameValuePair("address", address));

        Request<NetworkResponseModel> request = new RequestBuilder<NetworkResponseModel>(NetworkResponseModel.class)
                .setEndpoint("/jobsdone/call-me/")
                .setMethod(Method.POST)
                .setBodyParameters(body)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * The rating arrives as a String and is sent as given, so any number formatting must happen in
     * the caller.
     */
    public static void postReview(Object tag, Response.Listener<NetworkResponseModel> listener,
                                  Response.ErrorListener errorListener, String id, String rating, String review) {
        List<RbNameValuePair> body = new ArrayList<RbNameValuePair>(3);
        body.add(new RbNameValuePair("bid_id", id));
        body.add(new RbNameValuePair("rating", rating));
        body.add(new RbNameValuePair("review", review));

        Request<NetworkResponseModel> request = new RequestBuilder<NetworkResponseModel>(NetworkResponseModel.class)
                .setEndpoint("/jobsdone/job-review")
                .setMethod(Method.POST)
                .setBodyParameters(body)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * The reply is a JSON object read as a map of string to string. A Class literal cannot express
     * that generic type.
     */
    public static void getProSurveyQuestions(Object tag,
                                             Response.Listener<Map<String, String>> listener,
                                             Response.ErrorListener errorListener) {

        // The empty anonymous subclass of Gson's TypeToken captures Map<String, String> at
        // runtime. That Type is then handed to the builder's Type-accepting constructor.
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        Request<Map<String, String>> request = new RequestBuilder<Map<String, String>>(type)
                .setEndpoint("/jobsdone/rpc/get-pro-survey")
                .setMethod(Method.GET)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * Same decoding pattern as getProSurveyQuestions, aimed at a different endpoint. Both
     * listeners receive a Map<String, String>.
     */
    public static void getNotHiredSurveyQuestions(Object tag,
                                                  Response.Listener<Map<String, String>> listener,
                                                  Response.ErrorListener errorListener) {

        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        Request<Map<String, String>> request = new RequestBuilder<Map<String, String>>(type)
                .setEndpoint("/jobsdone/rpc/get-pro-not-hired-survey")
                .setMethod(Method.GET)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * The caller's list is sent as the body after bid_id is appended to it.
     */
    public static void postAdditionalReviewQuestions(Object tag,
                                                     Response.Listener<NetworkResponseModel> listener,
                                                     Response.ErrorListener errorListener,
                                                     String bidId, List<RbNameValuePair> params) {

        // The caller's list is modified here, so it must be mutable; an unmodifiable list throws
        // UnsupportedOperationException. Passing the same list twice leaves two bid_id pairs in
        // it.
        params.add(new RbNameValuePair("bid_id", bidId));

        Request<NetworkResponseModel> request = new RequestBuilder<NetworkResponseModel>(NetworkResponseModel.class)
                .setEndpoint("/jobsdone/job-review-additional")
                .setMethod(Method.POST)
                .setBodyParameters(params)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * Like postAdditionalReviewQuestions, it appends bid_id to the list the caller passes in and
     * sends that list as the body.
     */
    public static void postNotHiredSurvey(Object tag, Response.Listener<NetworkResponseModel> listener,
                                          Response.ErrorListener errorListener, String id,
                                          List<RbNameValuePair> params) {
        // The addition stays in the caller's list after the call, so reusing one list for a retry
        // repeats the bid_id pair.
        params.add(new RbNameValuePair("bid_id", id));

        Request<NetworkResponseModel> request = new RequestBuilder<NetworkResponseModel>(NetworkResponseModel.class)
                .setEndpoint("/jobsdone/not-hired-feedback")
                .setMethod(Method.POST)
                .setBodyParameters(params)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * POST that sends the bid id together with the free-text reason under dismiss_reason.
     */
    public static void dismissBid(Object tag, Response.Listener<NetworkResponseModel> listener,
                                  Response.ErrorListener errorListener, String id, String reason) {
        List<RbNameValuePair> params = new ArrayList<RbNameValuePair>(2);
        params.add(new RbNameValuePair("bid_id", id));
        params.add(new RbNameValuePair("dismiss_reason", reason));

        Request<NetworkResponseModel> request = new RequestBuilder<NetworkResponseModel>(NetworkResponseModel.class)
                .setEndpoint("/jobsdone/rpc/dismiss-bid")
                .setMethod(Method.POST)
                .setBodyParameters(params)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * The additional argument is sent as amount and message as note. The card argument identifies
     * a stored card by card_id, as returned from getCreditCards.
     */
    public static void sendPayment(Object tag, Response.Listener<NetworkResponseModel> listener,
                                   Response.ErrorListener errorListener, String id, String card,
                                   String additional, String message) {
        List<RbNameValuePair> params = new ArrayList<RbNameValuePair>(4);
        params.add(new RbNameValuePair("bid_id", id));
        params.add(new RbNameValuePair("card_id", card));
        params.add(new RbNameValuePair("amount", additional));
        params.add(new RbNameValuePair("note", message));

        Request<NetworkResponseModel> request = new RequestBuilder<NetworkResponseModel>(NetworkResponseModel.class)
                .setEndpoint("/m/consumer/send_payment")
                .setMethod(Method.POST)
                .setBodyParameters(params)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * Uses the same amount and note fields as sendPayment but replaces card_id with
     * outside_payment.
     */
    public static void recordOutsidePayment(Object tag,
                                            Response.Listener<NetworkResponseModel> listener,
                                            Response.ErrorListener errorListener,
                                            String id, String outsidePayment, String additional,
                                            String message) {

        List<RbNameValuePair> params = new ArrayList<RbNameValuePair>(4);
        params.add(new RbNameValuePair("bid_id", id));
        params.add(new RbNameValuePair("outside_payment", outsidePayment));
        params.add(new RbNameValuePair("amount", additional));
        params.add(new RbNameValuePair("note", message));

        Request<NetworkResponseModel> request = new RequestBuilder<NetworkResponseModel>(NetworkResponseModel.class)
                .setEndpoint("/m/consumer/record_outside_payment")
                .setMethod(Method.POST)
                .setBodyParameters(params)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * POST to a separate invoice path, with the bid, the payment and the reason as body fields.
     */
    public static void requestRefund(Object tag, Response.Listener<NetworkResponseModel> listener,
                                     Response.ErrorListener errorListener,
                                     String id, String paymentId, String reason) {
        List<RbNameValuePair> params = new ArrayList<RbNameValuePair>(3);
        params.add(new RbNameValuePair("bid_id", id));
        params.add(new RbNameValuePair("payment_id", paymentId));
        params.add(new RbNameValuePair("reason", reason));

        Request<NetworkResponseModel> request = new RequestBuilder<NetworkResponseModel>(NetworkResponseModel.class)
                .setEndpoint("/invoice/request-refund/")
                .setMethod(Method.POST)
                .setBodyParameters(params)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * POST whose offset and count select a slice of the reviews.
     */
    public static void getProReviews(Object tag, Response.Listener<ProReviewsModel> listener,
                                     Response.ErrorListener errorListener, long profileId,
                                     int offset, int count) {
        List<RbNameValuePair> body = new ArrayList<RbNameValuePair>(3);
        // profileId is a long passed directly, while offset and count below are converted with
        // String.valueOf. For example, offset 20 and count 10 are sent as "20" and "10".
        body.add(new RbNameValuePair("profile_id", profileId));
        body.add(new RbNameValuePair("offset", String.valueOf(offset)));
        body.add(new RbNameValuePair("count", String.valueOf(count)));

        Request<ProReviewsModel> request = new RequestBuilder<ProReviewsModel>(ProReviewsModel.class)
                .setEndpoint("/jobsdone/rpc/get_pro_reviews")
                .setMethod(Method.POST)
                .setBodyParameters(body)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }

    /**
     * GET that sends the zip code and subtask id as query parameters and parses the reply into
     * ProsListModel.
     */
    public static void getMatchedPros(Object tag, Response.Listener<ProsListModel> listener,
                                      Response.ErrorListener errorListener, String zipcode,
                                      long subtaskId) {
        // The list is attached with setUrlParams on a GET, so these pairs go into the query
        // string.
        List<RbNameValuePair> params = new ArrayList<RbNameValuePair>(2);
        params.add(new RbNameValuePair("zipcode", zipcode));
        // As in searchThdSubtask, the long subtask id is handed to RbNameValuePair without being
        // converted to a String.
        params.add(new RbNameValuePair("subtask_id", subtaskId));

        Request<ProsListModel> request = new RequestBuilder<ProsListModel>(ProsListModel.class)
                .setEndpoint("/m/consumer/get_matched_pros")
                .setMethod(Method.GET)
                .setUrlParams(params)
                .setListener(listener)
                .setErrorListener(errorListener)
                .setTag(tag)
                .build();
        VolleyManager.addRequest(request);
    }
}
