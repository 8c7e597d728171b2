package com.melsania.http;

import javax.servlet.http.HttpServletRequest;

/**
 * A holder class that uses a thread local variable to get/set the Http Servlet Request on a thread. The request is bound via the static
 * bindRequest method and other classes can then get the request bound to the thread using the getCurrentRequest() method.
 * 
 * @see HttpServletRequest
 */

public class RequestHolder {

	/**
	 * There is one slot per thread, holding whatever bindRequest last stored there. Binding null
	 * makes the thread count as unbound.
	 */
	private static ThreadLocal requests = new ThreadLocal();

	/**
	 * A simple setter method used to put a request onto the thread local variable.
	 * 
	 * @param request
	 *            an HttpServletRequest.
	 */
	public static void bindRequest(HttpServletRequest request) {
		requests.set(request);
	}

	/**
	 * A simple getter method used to retrieve the httpServletRequest bound to the thread if it exists otherwise it throws an IllegalStateException.
	 * 
	 * @return the httpServletRequest.
	 */
	public static HttpServletRequest getCurrentRequest() {
		HttpServletRequest request = (HttpServletRequest) requests.get();
		// Callers that may run without a bound request should call checkHttpServletRequestExists
		// first.
		if (request == null) {
			throw new IllegalStateException(
					"No request has not been bound to this thread. Use bindRequest()");
		}
		return request;
	}

	/**
	 * A simple check method used to see if a request has been bound to the thread.
	 * 
	 * @return true if a request is bound and false otherwise.
	 */
	public static boolean checkHttpServletRequestExists() {
		if ((HttpServletRequest) requests.get() == null) {
			return false;
		}
		return true;
	}
}
