/*
 * Parses a Provision reply that carries a card profile and an iccKek string, picking the concrete
 * profile class from the JSON before flexjson binds it. valueOf checks the raw text first. With no
 * "version" text it binds the profile as V1, and with a cardProfile version matching V2 it binds
 * V2. Any other case yields null. toJsonString writes the held fields back out without class
 * markers or nulls.
 */
package com.sylatix.mpsdk.remotemanagement.json.response;

import com.sylatix.mpsdk.card.profile.DigitizedCardProfile;
import com.sylatix.mpsdk.card.profile.v1.DigitizedCardProfileV1Json;
import com.sylatix.mpsdk.card.profile.v2.DigitizedCardProfileV2Json;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;
import com.sylatix.mpsdk.utils.log.LogUtils;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import flexjson.JSON;
import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response type for the Provision CMS-D operation
 */
public class ProvisionResponse extends CmsDBaseResponse {

	private final LogUtils mLogUtils = LogUtils.getInstance("REMOTE MANAGEMENT");
	
	@JSON(name = "cardProfile")
	public DigitizedCardProfile cardProfile;
	
	@JSON(name = "iccKek")
	public String iccKek;

	public DigitizedCardProfile getCardProfile() {
		return cardProfile;
	}

	public void setCardProfile(DigitizedCardProfileV1Json cardProfile) {
		this.cardProfile = cardProfile;
	}

	public String getIccKek() {
		return iccKek;
	}

	public void setIccKek(String iccKek) {
		this.iccKek = iccKek;
	}

	/**
	 * Parse JSON data into a CMS-D response object.
	 * 
	 * @param data
	 * @return The parsed instance, or null if the data could not be parsed.
	 */
	public static ProvisionResponse valueOf(byte[] data) {
		
		InputStreamReader in = new InputStreamReader(new ByteArrayInputStream(data));
		// The same bytes are read twice: as this String for the version check and through the
		// reader for flexjson.
		String dataStr = new String(data);
		
		try{
		// This is a plain substring test over the whole body, so "version" anywhere, even outside
		// cardProfile, selects the versioned branch.
		if(dataStr.contains("version")){
			// The value is trimmed and compared ignoring case with ProfileVersion.V2.toString().
			// Bad JSON or a missing cardProfile or version key throws JSONException here, which
			// ends in null.
			if(new JSONObject(dataStr).getJSONObject("cardProfile").getString("version").trim().equalsIgnoreCase(ProfileVersion.V2.toString()))
				return new JSONDeserializer<ProvisionResponse>().use("cardProfile", DigitizedCardProfileV2Json.class)
                    					 .deserialize(in, ProvisionResponse.class);
			else{
				// Thrown only to reach the catch below, so an unsupported version also returns
				// null.
				throw new JSONException("Profile version not supported");
			}
		}
		else {
				// The catch names org.json's JSONException, so parse failures raised by flexjson
				// in either branch are not caught by it.
				return new JSONDeserializer<ProvisionResponse>().use("cardProfile", DigitizedCardProfileV1Json.class)
                        					 .deserialize(in, ProvisionResponse.class);
		}
	}
	catch(JSONException e){
		McbpLoggerInstance.getInstance();
		e.printStackTrace();
	}
	// Reached only after the catch has run.
	return null;
	}

	/**
	 * Returns this instance in the form of a JSON string.
	 */
	@Override
	public String toJsonString() {

		JSONSerializer serializer = new JSONSerializer();

		serializer.exclude(new String[] { "*.class" });

		serializer.transform(new SuppressNullTransformer(), void.class);

		return serializer.serialize(this);
	}

	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("ProvisionResponse{");
		sb.append("cardProfile=").append(cardProfile);
		sb.append(", iccKek='").append(iccKek).append('\'');
		sb.append('}');
		
		return ProvisionResponse.class.getSimpleName();
	}
	
}
