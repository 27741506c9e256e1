/*
 * Parses the parameters of sendFileStatusCodes into a list of FileStatusCodeDto, one per array
 * element, in array order.
 */
package de.bravania.shared.communication.generic.server.core;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import de.bravania.shared.dto.FileStatusCodeDto;

/**
 * Parameter der Methode {@link ServerCoreServiceConstants#METHOD_SENDFILESTATUSCODES}:
 * <code>{"fileStatusCodes":[{...}]}</code>
 */
public class SendFileStatusCodesRequest {

	private final List<FileStatusCodeDto> fileStatusCodes = new ArrayList<>();

	public static SendFileStatusCodesRequest parseJSON(JSONObject params) {
		SendFileStatusCodesRequest request = new SendFileStatusCodesRequest();
		// getJSONArray throws JSONException when the key is missing or not an array, so an absent
		// list fails; an empty array gives an empty list.
		JSONArray array = params.getJSONArray("fileStatusCodes");
		for (int i = 0; i < array.length(); i++)
			request.fileStatusCodes.add(FileStatusCodeDto.parseJSON(array.getJSONObject(i)));
		return request;
	}

	public List<FileStatusCodeDto> getFileStatusCodes() {
		// Returns the internal mutable list itself, not a copy.
		return fileStatusCodes;
	}
}
