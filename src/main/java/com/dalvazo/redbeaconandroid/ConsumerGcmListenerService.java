/*
 * Turns incoming push messages into status-bar notifications and refreshes cached data. The JSON
 * "message" payload is parsed into GCMMessageModel. For the BI, RP and PC types a per-type counter
 * in default shared preferences is raised and used to word the text. Any job or bid id in the
 * message starts a background fetch whose result is written to the disk cache and broadcast within
 * the app package. The notification opens ResponsePagerActivity with the same type and ids. Each
 * type has a fixed notification id, so a new message replaces the earlier notification of the same
 * type.
 */
package com.dalvazo.redbeaconandroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;
import com.dalvazo.base.DiskBasedCache;
import com.dalvazo.base.GsonManager;
import com.dalvazo.redbeaconandroid.models.ResponseMessagesModel;
import com.dalvazo.redbeaconandroid.models.ResponsesModel;
import com.dalvazo.redbeaconandroid.network.RbApiRequests;
import com.dalvazo.redbeaconandroid.utils.Utils;

public class ConsumerGcmListenerService extends GcmListenerService {
	public static final String DATA_KEY = "data";
	@Override
	public void onMessageReceived(String from, Bundle data) {
	 super.onMessageReceived(from, data);
     Log.i("GCM_SERVICE", "GCMIntentService onMessage called");
     // Messages without a "message" string are logged and dropped, and no notification is shown.
     String jsonData = data.getString("message");
     if(jsonData != null){
     	processMessage(jsonData);
     }
     else{
     	Log.i("GCM_SERVICE", "GCM Received with NULL Payload! >:");
     }
	}
	
	private void processMessage(String jsonData) {
		Gson gson = GsonManager.getGson();
        GCMMessageModel message = gson.fromJson(jsonData, GCMMessageModel.class);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String type = message.getType();
		String ticker = message.getTitle();
		String text = message.getContent();

		if (message.is("BI")) { // A message meant to be incremented
			// Counters are stored under the message type itself; this class only increments them.
			// Example: a third BI message reads 2, stores 3 and shows "You have 3 new responses".
			int bidCount = prefs.getInt(type, 0);
			bidCount++;
			prefs.edit().putInt(type, bidCount).apply();
			
			if (bidCount < 2) {
	            text = "You have received a new response";
	        } else {
	            text = Utils.format("You have %d new responses", bidCount);
	        }
	
			
		}
		else if (message.is("RP")) {
			int proposalCount = prefs.getInt(type, 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(type, ++proposalCount).apply();
			// With a count of 1 the server's own content text is kept; only from the second
			// proposal on is it replaced by a count.
			if (proposalCount >= 2) {
				text = Utils.format("You have %d new proposals", proposalCount);
			}
		}
		else if (message.is("PC")) {
			int messageCount = prefs.getInt(type, 0);
			messageCount++;
			prefs.edit().putInt(type, messageCount).apply();
			if (messageCount < 2) {
				text = "You have received a new private message";
			} else {
				text = Utils.format("You have %d new private messages", messageCount);
			}
		}

		
		
		Intent startApp = new Intent(this,
				ResponsePagerActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a ResponsePagerActivity already in the task instead of
		// stacking another copy.
		startApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startApp.putExtra("type", type);

		String jobId = message.getJobId();
		String bidId = message.getBidId();
		// Either, both or neither id may be present, and each present id both goes into the intent
		// and triggers its own refresh.
		if (jobId != null) {
			startApp.putExtra("job_id", jobId);
			updateJob(jobId);
		}
		if (bidId != null) {
			startApp.putExtra("bid_id", bidId);
			updateMessageList(bidId);
		}
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification notification = generateNotification(this,
				text, ticker, startApp, getId(type));
		// The same type-derived id is used as the PendingIntent request code, so a replaced
		// notification also replaces its pending intent.
		notificationManager.notify(getId(type), notification);
	}
	
	private void updateJob(String jobId) {
		RbApiRequests.getResponses(this, newFetchResponsesListener(jobId),
				getDefualtErrorHandler(), jobId);
	}

	/**
	 * Serializes the fetched responses back to JSON and stores them under the job's responses
	 * cache key. It then broadcasts the same JSON so open screens can update.
	 */
	private Response.Listener<ResponsesModel> newFetchResponsesListener(
			final String jobId) {
		return new Response.Listener<ResponsesModel>() {
			@Override
			public void onResponse(ResponsesModel response) {
				Gson gson = GsonManager.getGson();
				String flatResponse = gson.toJson(response);
				String chacheKey = BaseResponseActivity
						.getResponsesCacheKey(jobId);
				cacheResult(chacheKey, flatResponse);
				broadcastModelUpdated("com.dalvazo.redbeaconandroid.RESPONSES_UPDATED",
						flatResponse);
			}
		};
	}

	private void updateMessageList(final String bidId) {
		RbApiRequests.getResponseDetails(this,
				newFetchMessageListListener(bidId), getDefualtErrorHandler(),
				bidId);
	}

	/**
	 * The broadcast action ends with the bid id, so only receivers registered for that bid's
	 * action get the refreshed message list.
	 */
	private Response.Listener<ResponseMessagesModel> newFetchMessageListListener(
			final String bidId) {
		return new Response.Listener<ResponseMessagesModel>() {
			@Override
			public void onResponse(ResponseMessagesModel response) {
				Gson gson = GsonManager.getGson();
				String flatResponse = gson.toJson(response);
				String cacheKey = BaseResponseActivity
						.getMessageListCacheKey(bidId);
				cacheResult(cacheKey, flatResponse);
				String action = "com.dalvazo.redbeaconandroid.MESSAGE_LIST_UPDATED_"
						+ bidId;
				broadcastModelUpdated(action, flatResponse);
			}
		};
	}
	
	/**
	 * Fetch failures are ignored: the cache keeps its previous entry and no broadcast is sent.
	 */
	private Response.ErrorListener getDefualtErrorHandler() {
		 return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Do Nothing
			}
		};
	}

	private void cacheResult(String key, String result) {
		DiskBasedCache cache = DiskBasedCache.getIsntance();
		cache.put(key, result);
	}

	private void broadcastModelUpdated(String action, String result) {
		Intent intent = new Intent();
		intent.setAction(action);
		// Setting the package limits delivery of the broadcast to receivers inside this app.
		intent.setPackage(getPackageName());
		intent.putExtra(DATA_KEY, result);
		sendBroadcast(intent);
	}
	
	/**
	 * Maps each type to a notification id: RI 0, PC 1, QU 2, RP 3, BI 4, and 5 for any other type
	 * or null. Example: an unknown type "XY" gets id 5, shared with every other unknown type.
	 */
	private int getId(String type) {
		return "RI".equals(type) ? 0 
				: "PC".equals(type) ? 1 
						: "QU".equals(type) ? 2 
								: "RP".equals(type) ? 3 
										: "BI".equals(type) ? 4 : 5;
	}

	private Notification generateNotification(Context context, String message,
			String ticker, Intent goToIntent, int id) {
		int icon = R.drawable.ic_status_b;
		long when = System.currentTimeMillis();

		String title = context.getString(R.string.dalvazo);

		// FLAG_CANCEL_CURRENT drops an earlier pending intent with the same request code, so the
		// tap opens the latest intent extras.
		PendingIntent intent = PendingIntent.getActivity(context, id,
				goToIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);

		builder.setSmallIcon(icon);
		builder.setContentText(message);
		builder.setContentTitle(title);
		builder.setTicker(ticker);
		builder.setWhen(when);
		builder.setContentIntent(intent);
		// Auto-cancel removes the notification once the user taps it.
		builder.setAutoCancel(true);

		return builder.build();
	}
	
	/**
	 * Holds the parsed push payload. is() is null-tolerant, so a payload without a type matches
	 * none of the counted types.
	 */
	private class GCMMessageModel {
		private String type;
		private String title;
		private String content;
		private String jobId;
		private String bidId;
		
		public boolean is(String type) {
			return (this.type != null && this.type.equals(type));
		}

		public String getType() {
			return type;
		}

		public String getTitle() {
			return title;
		}

		public String getContent() {
			return content;
		}

		public String getJobId() {
			return jobId;
		}

		public String getBidId() {
			return bidId;
		}
	}
	
}
