/*
 * Base for server responses: a success flag plus errors that arrive either as a map of field names
 * to message lists or as single error or reason strings. getErrorString prefers the map, then
 * error, then reason, then a default message.
 */
package com.dalvazo.base.model;

import com.dalvazo.network.RbNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NetworkResponseModel {

	public boolean success;
	public Map<String, List<String>> errors;
	public String reason = "";
	public String error = "";

	public boolean getSuccess() {
		return success;
	}

	public String getErrorString() {
		return getErrorString("An error has occured");
	}

	/**
	 * Takes only the first message for each key; errors must be non-null and each list non-empty.
	 */
	public List<RbNameValuePair> getErrorsNameValuePairs() {
		List<RbNameValuePair> errorList = new ArrayList<>();
		for (String key : errors.keySet()) {
			List<String> item = errors.get(key);
			String message = item.get(0);
			errorList.add(new RbNameValuePair(key, message));
		}
		return errorList;
	}

	public String getErrorString(String defualtMessage) {

		if (errors != null) {
			return parseErrors();
		} else {
			return tryAltErrorKeys(defualtMessage);
		}

	}

	private String parseErrors() {

		String errorString = "";
		// Counts down so a newline follows every message except the last. Example: lists starting
		// with a and b give "a\nb".
		int index = errors.values().size();

		for (List<String> item : errors.values()) {
			errorString += item.get(0);
			// separate messages, but not after the last one
			if (index > 1) {
				errorString += "\n";
			}
			index--;

		}
		return errorString;

	}

	private String tryAltErrorKeys(String defualtMessage) {
		// An empty string counts as absent, so an empty error falls through to reason.
		if (error != null && error.length() != 0) {
			return error;
		} else if (reason != null && reason.length() != 0) {
			return reason;
		}
		return defualtMessage;

	}
}
