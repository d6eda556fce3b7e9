package com.sylatix.mpsdk.remotemanagement.json.response;

import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

public class GetTaskStatusResponse extends CmsDBaseResponse{

	private final LogUtils mLogUtils = LogUtils.getInstance("REMOTE MANAGEMENT");
	
	/**
	 * Stays null when the response carries no "status" key.
	 */
	@JSON(name = "status")
	private String status;

	
	/**
	 * Returns the status
	 * 
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Sets the status
	 *            
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Parse JSON data into a CMS-D response object.
	 * 
	 * @param data
	 * @return The parsed instance.
	 */
	public static GetTaskStatusResponse valueOf(byte[] data) {

		// Bytes are read with the platform default charset. A null array throws
		// NullPointerException before any parsing.
		InputStreamReader in = new InputStreamReader(new ByteArrayInputStream(data));
		
		
		return new JSONDeserializer<GetTaskStatusResponse>()
				.deserialize(in, GetTaskStatusResponse.class); 
	}
	
	/**
	 * Returns this instance in the form of a JSON string.
	 */
	@Override
	public String toJsonString() {

		JSONSerializer serializer = new JSONSerializer();

		// Removes the class property that flexjson emits for each object.
		serializer.exclude(new String[] { "*.class" });

		// Null fields, status included, are routed to SuppressNullTransformer, which flexjson keys
		// on void.class.
		serializer.transform(new SuppressNullTransformer(), void.class);

		return serializer.serialize(this);
	}

	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("GetTaskStatusResponse{");
		sb.append("status='").append(status).append('\'');
		sb.append('}');
		
		return GetTaskStatusResponse.class.getSimpleName();
	}
}
