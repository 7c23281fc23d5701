// Stand-in for the Facebook SDK class of the same name: the answer to a GraphRequest.
package com.facebook;

public final class GraphResponse {
    GraphResponse() {
    }
}
