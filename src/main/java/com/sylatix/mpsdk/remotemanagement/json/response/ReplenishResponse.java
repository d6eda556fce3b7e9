/*
 * Carries the transaction credentials returned by a Replenish request and maps them to and from
 * JSON with flexjson. Byte-array fields of each credential are written by
 * NativeByteArrayTransformer and read by NativeByteArrayObjectFactory. For a field to survive a
 * round trip, buildAsJson and valueOf must name the same credential paths. atc is included on
 * output but gets no factory on input, so it is read with flexjson's default handling.
 */
package com.sylatix.mpsdk.remotemanagement.json.response;

import com.sylatix.mpsdk.remotemanagement.json.credentials.TransactionCredentialData;
import com.sylatix.mpsdk.utils.json.NativeByteArrayObjectFactory;
import com.sylatix.mpsdk.utils.json.NativeByteArrayTransformer;
import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

public class ReplenishResponse extends CmsDBaseResponse {
	
	private final LogUtils mLogUtils = LogUtils.getInstance("REMOTE MANAGEMENT");
	
	
	/**
	 * Stays null until it is set or parsed, including when a reply has no such key.
	 */
	@JSON(name = "transactionCredentials")
	private TransactionCredentialData[] transactionCredentials;


	/**
	 * Returns the transactionCredentialData
	 * 
	 * @return the transactionCredentialData
	 */
	public TransactionCredentialData[] getTransactionCredentials() {
		return transactionCredentials;
	}

	/**
	 * Sets the transactionCredentialData
	 * 
	 * @param transactionCredentials
	 *            the transactionCredentialData
	 */
	public void setTransactionCredentials(TransactionCredentialData[] transactionCredentials) {
		this.transactionCredentials = transactionCredentials;
	}
	
	/**
	 * Serialise the ReplenishResponse into a JSON string.
	 * 
	 * @return The serialised instance.
	 */
	public String buildAsJson() {

		JSONSerializer serializer = new JSONSerializer();

		serializer.exclude(new String[] { "*.class" });

		// Each include names one credential property under the array. A property added to
		// TransactionCredentialData needs its own include here to be sure it is written.
		serializer.include(new String[] { "transactionCredentials.idn" });

		serializer.include(new String[] { "transactionCredentials.contactlessMdSessionKey" });

		serializer.include(new String[] { "transactionCredentials.contactlessUmdSingleUseKey" });

		serializer.include(new String[] { "transactionCredentials.dsrpMdSessionKey" });

		serializer.include(new String[] { "transactionCredentials.dsrpUmdSingleUseKey" });

		serializer.include(new String[] { "transactionCredentials.dsrpUmdSessionKey" });

		serializer.include(new String[] { "transactionCredentials.contactlessUmdSessionKey" });

		serializer.include(new String[] { "transactionCredentials.atc" });

		// Sends every byte[] value, the credential keys among them, through
		// NativeByteArrayTransformer instead of flexjson's default array output.
		serializer.transform(new NativeByteArrayTransformer(), byte[].class);

		// Registered after the byte[] transformer, and it handles only nulls, so a null key is
		// dropped instead of being passed to the byte-array transformer.
		serializer.transform(new SuppressNullTransformer(), void.class);

		return serializer.serialize(this);
	}
	
	/**
	 * Parse JSON data into a CMS-D response object.
	 * 
	 * @param data
	 * @return The parsed instance.
	 */
	public static ReplenishResponse valueOf(byte[] data) {

		InputStreamReader in = new InputStreamReader(new ByteArrayInputStream(data));

		// Paths contain "values" because flexjson uses that name for the elements of an array or
		// collection. Each use binds one byte[] credential field to its own
		// NativeByteArrayObjectFactory, so a field left out here is read without the native
		// byte-array conversion.
		return new JSONDeserializer<ReplenishResponse>()
				.use(new NativeByteArrayObjectFactory(), new String[] { "transactionCredentials.values.idn" })
				.use(new NativeByteArrayObjectFactory(),
						new String[] { "transactionCredentials.values.contactlessMdSessionKey" })
				.use(new NativeByteArrayObjectFactory(),
						new String[] { "transactionCredentials.values.contactlessUmdSingleUseKey" })
				.use(new NativeByteArrayObjectFactory(),
						new String[] { "transactionCredentials.values.dsrpMdSessionKey" })
				.use(new NativeByteArrayObjectFactory(),
						new String[] { "transactionCredentials.values.dsrpUmdSingleUseKey" })
				.use(new NativeByteArrayObjectFactory(),
						new String[] { "transactionCredentials.values.dsrpUmdSessionKey" })
				.use(new NativeByteArrayObjectFactory(),
						new String[] { "transactionCredentials.values.contactlessUmdSessionKey" })
				.deserialize(in, ReplenishResponse.class);
	}
	
	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("ReplenishResponse{");
		// Arrays.toString prints "null" for a null array and otherwise each credential's own
		// toString between brackets.
		sb.append("transactionCredentials=").append( Arrays.toString(transactionCredentials) );
		sb.append('}');

		return ReplenishResponse.class.getSimpleName();

	}
}
