/*
 * Holds the two fields of a ChangeMobilePin reply, a result string and a count of remaining mobile
 * PIN tries, and converts them to and from JSON with flexjson. valueOf builds a new instance from
 * raw bytes, and toJsonString writes the current field values back out.
 */
package com.sylatix.mpsdk.remotemanagement.json.response;

import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

/**
 * Response type for the ChangeMobilePin CMS-D operation
 */
public class ChangeMobilePinResponse extends CmsDBaseResponse {

	private final LogUtils mLogUtils = LogUtils.getInstance("REMOTE MANAGEMENT");
	
	@JSON(name = "result")
	private String result;
	
	/**
	 * Being an int, it stays 0 when a reply has no such key.
	 */
	@JSON(name = "mobilePinTriesRemaining")
	private int mobilePinTriesRemaining;

	public String getResult() {
		return result;
	}

	public void setResult(String v) {
		this.result = v;
	}

	public int getMobilePinTriesRemaining() {
		return mobilePinTriesRemaining;
	}

	public void setMobilePinTriesRemaining(int v) {
		this.mobilePinTriesRemaining = v;
	}
	
	/**
	 * Returns this instance in the form of a JSON string.
	 */
	@Override
	public String toJsonString() {

		JSONSerializer serializer = new JSONSerializer();

		// Stops flexjson from emitting a "class" property for this object and any nested object.
		serializer.exclude(new String[] { "*.class" });

		// flexjson types null values as void, so this sends every null through
		// SuppressNullTransformer.
		serializer.transform(new SuppressNullTransformer(), void.class);

		return serializer.serialize(this);
	}

	/**
	 * Parse JSON data into a CMS-D response object.
	 * 
	 * @param data
	 * @return The parsed instance.
	 */
	public static ChangeMobilePinResponse valueOf(byte[] data) {

		// No charset is given, so the bytes are decoded with the platform default charset.
		InputStreamReader in = new InputStreamReader(new ByteArrayInputStream(data));
		
		
		return new JSONDeserializer<ChangeMobilePinResponse>()
				.deserialize(in, ChangeMobilePinResponse.class); 
	}
	
	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("ChangeMobilePinResponse{");
		sb.append("result='").append(result).append('\'');
		sb.append(", mobilePinTriesRemaining=").append(mobilePinTriesRemaining);
		sb.append('}');
		
		return ChangeMobilePinResponse.class.getSimpleName();
	}
	
}
