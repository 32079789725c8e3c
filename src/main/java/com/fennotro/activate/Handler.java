/*
 * Callback through which HttpRequest hands back the outcome of one fetch: a success flag and the
 * response text.
 */
package com.fennotro.activate;

interface Handler {
	   void HandleResponse(boolean success, String response);
}
