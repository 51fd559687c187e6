// Stand-in for the Facebook SDK (Facebook can't be reached here): an empty response holder;
// the callers never look inside it.
package com.facebook;

/**
 * Holds nothing, unlike the SDK's Response.
 */
public class Response {
    Response() {
    }
}
