/*
 * Contract for queued remote-management commands: identity, prepare/finish lifecycle, HTTP method
 * and URL, state, and, after a send, the recommended action, flow, error, retry delay and whether
 * a session is required.
 */
package com.sylatix.mpsdk.remotemanagement.session;

import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.remotemanagement.queue.ProcessingStep;
import com.sylatix.mpsdk.remotemanagement.queue.RecommendedAction;

/**
 * Abstract remote management related command.
 *
 */
public interface RemoteCommand {

	String getRequestId();
	
	void prepare();
	
	void finish();
	
	HttpMethod getHttpMethod();
	
	int getState();
	
	RecommendedAction getAction();
	
	ProcessingStep getFlow();
	
  String getErrorMessage();
  
  void setRetriesLeft(int retries);

  int getRetryDelay();
  
  void setState(int value);
  
  String getFullUrl();
  
  boolean requiresSession();
  
}
